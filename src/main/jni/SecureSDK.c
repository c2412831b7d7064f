/*
 * libSecureSDK: the native side of SecureSDK and LiveTools.
 * It reaches its server over HTTP/1.0 at the address in the environment
 * variable SECURESDK_SERVER (host:port); unset means no server.
 */
#include <jni.h>
#include <ctype.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* A Java string percent-encoded into a new C string; null goes as empty. */
static char *encode(JNIEnv *env, jstring value) {
    const char *raw = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    const char *p = raw ? raw : "";
    char *out = malloc(strlen(p) * 3 + 1), *q = out;
    for (; *p; p++) {
        unsigned char c = (unsigned char) *p;
        if (isalnum(c) || strchr("-._~", c)) {
            *q++ = (char) c;
        } else {
            q += sprintf(q, "%%%02X", c);
        }
    }
    *q = '\0';
    if (raw) (*env)->ReleaseStringUTFChars(env, value, raw);
    return out;
}

/* Sends "head HTTP/1.0" (with a form body when body is not NULL); returns the reply's body, or NULL with no server. */
static jstring http(JNIEnv *env, const char *head, const char *body) {
    const char *server = getenv("SECURESDK_SERVER");
    const char *colon = server ? strrchr(server, ':') : NULL;
    if (!colon) return NULL;
    char host[256];
    snprintf(host, sizeof host, "%.*s", (int) (colon - server), server);
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &ai) != 0) return NULL;
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    if (fd < 0) return NULL;

    size_t size = strlen(head) + strlen(server) + (body ? strlen(body) : 0) + 128;
    char *request = malloc(size);
    if (body) {
        snprintf(request, size, "%s HTTP/1.0\r\nHost: %s\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                 "Content-Length: %zu\r\n\r\n%s", head, server, strlen(body), body);
    } else {
        snprintf(request, size, "%s HTTP/1.0\r\nHost: %s\r\n\r\n", head, server);
    }
    size_t sent = 0, length = strlen(request);
    while (sent < length) {
        ssize_t n = send(fd, request + sent, length - sent, 0);
        if (n <= 0) break;
        sent += (size_t) n;
    }
    free(request);

    size_t capacity = 4096, used = 0;
    char *reply = malloc(capacity);
    ssize_t n;
    while ((n = recv(fd, reply + used, capacity - used - 1, 0)) > 0) {
        used += (size_t) n;
        if (capacity - used == 1) reply = realloc(reply, capacity *= 2);
    }
    close(fd);
    reply[used] = '\0';
    char *start = strstr(reply, "\r\n\r\n");
    jstring result = start ? (*env)->NewStringUTF(env, start + 4) : NULL;
    free(reply);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_solvevia_securitysdk_SecureSDK_verifyPlayerSdk(JNIEnv *env, jclass clazz,
        jstring appKey, jstring player, jstring expiredTime, jstring token, jstring listUrlSupport) {
    const char *names[] = {"appkey", "player", "expired_time", "token", "list_url_support"};
    jstring values[] = {appKey, player, expiredTime, token, listUrlSupport};
    char *fields[5];
    size_t size = 1;
    for (int i = 0; i < 5; i++) {
        fields[i] = encode(env, values[i]);
        size += strlen(names[i]) + strlen(fields[i]) + 2;
    }
    char *body = malloc(size);
    body[0] = '\0';
    for (int i = 0; i < 5; i++) {
        if (i > 0) strcat(body, "&");
        strcat(strcat(strcat(body, names[i]), "="), fields[i]);
        free(fields[i]);
    }
    jstring result = http(env, "POST /verify", body);
    free(body);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_solvevia_livetools_LiveTools_getLiveViewer(JNIEnv *env, jclass clazz,
        jstring videoIdOrUrl, jboolean byVideoId) {
    char *value = encode(env, videoIdOrUrl);
    char *head = malloc(strlen(value) + 32);
    sprintf(head, "GET /live?%s=%s", byVideoId ? "video_id" : "url", value);
    jstring result = http(env, head, NULL);
    free(value);
    free(head);
    return result;
}
