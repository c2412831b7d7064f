/*
 * Authenticates a player by building an HS256 JWT that carries appkey, player, platform and
 * package name, signs it with "appkey-secretkey" and sets it to expire one day out. It then passes
 * the token and a hashed expiry string to the native verifyPlayerSdk. The "code" field of the JSON
 * reply decides the outcome: 1 is success, -1 (from a missing or unparseable reply) maps to
 * CONFIG_PREBUILD, and any other value maps to PLAYER_DENIED_SERVER. reauthPlayer runs this on the
 * caller's thread and returns an AuthenResponse, while authPlayer runs it on a worker thread and
 * reports through an OnAuthPlayerListener. Both share the static authorizing flag and authThread,
 * but only authPlayer refuses a new request while the flag is set.
 */
package com.solvevia.securitysdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SecureSDK {

    /**
     * Result codes: 0–3 are failures and 200 is reauthPlayer's success code; authPlayer passes 1
     * to onAuthSuccessfully instead.
     */
    public static final int MANIFEST_PERMISSION = 0;
    public static final int PLAYER_DENIED_SERVER = 1;
    public static final int PARAMESTER_REQUIRED = 2;
    public static final int CONFIG_PREBUILD = 3;
    public static final int AUTHEN_SUCCESSFULLY = 200;

    /**
     * Volatile so that when the worker thread resets the flag to false, later authPlayer calls on
     * other threads see the change.
     */
    private static volatile boolean authorizing = false;
    /**
     * Most recent worker started by authPlayer; it is replaced on each new request.
     */
    private static Thread authThread;

    /**
     * expiredTime: MD5 hash of the token's expiration time in seconds
     */
    static native String verifyPlayerSdk(String appKey, String player, String expiredTime, String token, String listUrlSupport);

    /**
     * INTERNET is a normal permission granted at install, so this effectively checks that the
     * manifest declares it.
     */
    private static boolean hasPermission(Context context,String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calendar.add rolls over month and year boundaries (for example, Jan 31 becomes Feb 1) and
     * uses the default time zone.
     */
    private static Date addOneDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        return c.getTime();
    }

    /**
     * Hashes the input with a fixed suffix appended, so "1700000000" is digested as
     * "1700000000-player-verified". Returns the 16-byte digest as 32 lowercase hex characters, or
     * "" if MD5 is unavailable.
     */
    private static String md5Hex(String data) {
        data += "-player-verified";
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("MD5");
            msgDigest.update(data.getBytes());
            byte[] digest = msgDigest.digest();
            StringBuilder result = new StringBuilder();
            for (byte dig : digest) {
                // Masking turns the signed byte into 0..255, so -1 becomes "ff" rather than
                // "ffffffff"; the loop below pads 0x0a to "0a".
                String s = Integer.toHexString(0xFF & dig);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                result.append(s);
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Interrupts and stops the previous worker, then clears the reference; any exception thrown by
     * these calls is ignored.
     */
    private static void stopAuthThread() {
        try {
            if (authThread != null) {
                authThread.interrupt();
                authThread.stop();
                authThread = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Checks, in order, that the library loads, that INTERNET is granted and that both keys are
     * non-empty; each failure returns at once with null JSON. It does not look at the authorizing
     * flag, so it can run while an authPlayer request is in flight.
     */
    public static AuthenResponse reauthPlayer(Context context, String appkey, String secretkey, String player, String listSupport) {
        String token = "";
        String appkey_secret_key = "";
        try {
            // Catching Error as well covers UnsatisfiedLinkError; both catches map to
            // CONFIG_PREBUILD.
            System.loadLibrary("SecureSDK");
        } catch (Exception e) {
            Log.e("Player sdk: ", "Cannot load extension. Please try again.");
            AuthenResponse response = new AuthenResponse();
            response.setErrorCode(CONFIG_PREBUILD);
            response.setJsonResponse(null);
            return response;
        } catch (Error ex) {
            Log.e("Player sdk: ", "Cannot load extension. Please try again.");
            AuthenResponse response = new AuthenResponse();
            response.setErrorCode(CONFIG_PREBUILD);
            response.setJsonResponse(null);
            return response;
        }

        if (!hasPermission(context,Manifest.permission.INTERNET)) {
            Log.e("Player sdk: ", "OnPlayerCallback cannot null");
            AuthenResponse response = new AuthenResponse();
            response.setErrorCode(MANIFEST_PERMISSION);
            response.setJsonResponse(null);
            return response;
        }
        // Only the two keys are required; player goes into the claims as given, even if empty.
        if (!TextUtils.isEmpty(appkey) && !TextUtils.isEmpty(secretkey)) {
            Date currentDate = new Date();
            // The same expirationDate feeds the JWT exp claim and the hashed expiry string, so
            // both describe the same instant.
            Date expirationDate = addOneDay(currentDate);
            try {
                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("appkey", appkey);
                fields.put("player", player);
                fields.put("platform", "android");
                fields.put("package_name", context.getPackageName());
                // The signing key is the bytes of the joined keys; appkey "abc" and secretkey
                // "xyz" sign with "abc-xyz".
                appkey_secret_key = appkey + "-" + secretkey;
                JwtBuilder jwtBuilder = Jwts.builder()
                        .setClaims(fields)
                        .setHeaderParam("typ", "JWT")
                        .setIssuedAt(currentDate)
                        .setExpiration(expirationDate)
                        .signWith(SignatureAlgorithm.HS256, appkey_secret_key.getBytes());

                token = jwtBuilder.compact();

            } catch (Exception e) {
                // A failure while building or signing the token is reported as CONFIG_PREBUILD.
                Log.e("Player sdk: ", "OnPlayerCallback cannot null");
                AuthenResponse response = new AuthenResponse();
                response.setErrorCode(CONFIG_PREBUILD);
                response.setJsonResponse(null);
                return response;
            }
            stopAuthThread();
            authorizing = true;
            stopAuthThread();
            // Milliseconds are divided down to whole seconds before hashing; 1700000000123 becomes
            // "1700000000".
            final String result_json = verifyPlayerSdk(appkey, player, md5Hex(String.valueOf(expirationDate.getTime() / 1000)), token, listSupport);
            final JsonParser jp = new JsonParser();
            JSONObject jo = jp.parse(result_json);
            // Stays -1 for a null or unparseable reply; getInt also returns -1 when "code" is
            // missing, so both cases take the CONFIG_PREBUILD branch.
            int playerResponse = -1;
            if (jo != null) {
                playerResponse = jp.getInt("code", jo);
            }
            if (playerResponse == 1) {
                Log.e("Player sdk: ", "Create PlayerManagerment successfully.");
                authorizing = false;
                AuthenResponse response = new AuthenResponse();
                response.setErrorCode(AUTHEN_SUCCESSFULLY);
                response.setJsonResponse(jo);
                return response;
            } else if (playerResponse == -1) {
                Log.e("Player sdk: ", "Cannot get data");
                authorizing = false;
                AuthenResponse response = new AuthenResponse();
                response.setErrorCode(CONFIG_PREBUILD);
                // jo is still attached here and may be non-null when the reply parsed but had no
                // integer "code".
                response.setJsonResponse(jo);
                return response;
            } else {
                Log.e("Player sdk: ", "You have not permission!");
                authorizing = false;
                AuthenResponse response = new AuthenResponse();
                response.setErrorCode(PLAYER_DENIED_SERVER);
                response.setJsonResponse(jo);
                return response;
            }

        } else {
            Log.e("Player sdk: ", "AppKey, Secret Key must not empty! OnPlayerCallback cannot null");
            AuthenResponse response = new AuthenResponse();
            response.setErrorCode(PARAMESTER_REQUIRED);
            response.setJsonResponse(null);
            return response;
        }
    }

    /**
     * Synchronized on the class, so concurrent calls are serialized up to starting the worker,
     * after which the method returns at once. Failures detected before the worker starts are
     * reported on the caller's thread, or only logged when listener is null.
     */
    public static synchronized void authPlayer(Context context, String appkey, String secretkey, String player, String listSupport, OnAuthPlayerListener listener) {
        String token = "";
        String appkey_secret_key = "";
        try {
            System.loadLibrary("SecureSDK");
        } catch (Exception e) {
            if (listener == null) {
                Log.e("Player sdk: ", "Cannot load extension. Please try again.");
            } else {
                listener.onAuthFailed(CONFIG_PREBUILD, "Cannot load extension. Please try again.");

            }
            return;
        } catch (Error ex) {

            if (listener == null) {
                Log.e("Player sdk: ", "Cannot load extension. Please try again.");
            } else {
                listener.onAuthFailed(CONFIG_PREBUILD, "Cannot load extension. Please try again.");
            }
            return;
        }

        if (!hasPermission(context,Manifest.permission.INTERNET)) {
            if (listener == null) {
                Log.e("Player sdk: ", "OnPlayerCallback cannot null");
            } else {
                listener.onAuthFailed(MANIFEST_PERMISSION, "You not permission internet. Please check again!");
            }
            return;
        }
        // authorizing is set just before the worker starts and cleared inside it, so a repeat call
        // during that window gets only onAuthorizing and never a result.
        if (authorizing) {
            if (listener != null) listener.onAuthorizing();
            return;
        }
        // Fires before the keys are checked, so a PARAMESTER_REQUIRED failure can follow it.
        if (listener != null) listener.onAuthorizing();
        if (!TextUtils.isEmpty(appkey) && !TextUtils.isEmpty(secretkey)) {

            Date currentDate = new Date();
            Date expirationDate = addOneDay(currentDate);

            try {
                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("appkey", appkey);
                fields.put("player", player);
                fields.put("platform", "android");
                fields.put("package_name", context.getPackageName());
                appkey_secret_key = appkey + "-" + secretkey;
                JwtBuilder jwtBuilder = Jwts.builder()
                        .setClaims(fields)
                        .setHeaderParam("typ", "JWT")
                        .setIssuedAt(currentDate)
                        .setExpiration(expirationDate)
                        .signWith(SignatureAlgorithm.HS256, appkey_secret_key.getBytes());

                token = jwtBuilder.compact();

            } catch (Exception e) {
                if (listener == null) {
                    Log.e("Player sdk: ", "OnPlayerCallback cannot null");
                } else {
                    // A token-building failure is reported with CONFIG_PREBUILD.
                    listener.onAuthFailed(CONFIG_PREBUILD, "You not permission internet. Please check again!");
                }
                return;
            }
            stopAuthThread();
            authorizing = true;
            // Copied into a final local so the anonymous Runnable can capture it; the other
            // captured parameters are effectively final.
            final String token_authen = token;
            authThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String expiredTime = md5Hex(String.valueOf(expirationDate.getTime() / 1000));
                    final String result_json = verifyPlayerSdk(appkey, player, expiredTime, token_authen, listSupport);
                    final JsonParser jp = new JsonParser();
                    JSONObject jo = jp.parse(result_json);
                    int playerResponse = -1;
                    if (jo != null) {
                        playerResponse = jp.getInt("code", jo);
                    }
                    // Cleared before any callback runs, so a listener may start a new authPlayer
                    // from inside its callback.
                    authorizing = false;
                    if (playerResponse == 1) {
                        if (listener != null) {
                            // Passes 1, the server's code, rather than AUTHEN_SUCCESSFULLY.
                            listener.onAuthSuccessfully(1, jo);
                            return;
                        }
                    } else if (playerResponse == -1) {
                        if (listener == null) {
                            Log.e("Player sdk: ", "Cannot get data");
                        } else {
                            listener.onAuthFailed(CONFIG_PREBUILD, "Cannot get data");
                        }
                        return;
                    } else {
                        if (listener == null) {
                            Log.e("Player sdk: ", "You have not permission!");
                        } else {
                            listener.onAuthFailed(PLAYER_DENIED_SERVER, "You have not permission!");
                        }
                        return;
                    }
                    // Reached only on success with no listener, because the listener branch
                    // returns first.
                    Log.e("Player sdk: ", "Create PlayerManagerment successfully.");

                }
            },"ThreadAuthPlayerRequest");
            // The thread is named "ThreadAuthPlayerRequest", and this method returns without
            // waiting for it.
            authThread.start();
        } else {
            if (listener == null) {
                Log.e("Player sdk: ", "AppKey, Secret Key must not empty! OnPlayerCallback cannot null");
            } else {
                listener.onAuthFailed(PARAMESTER_REQUIRED, "AppKey, Secret Key must not empty!");
            }
        }
    }

    /**
     * Same swallow-and-default behaviour as LiveTools' helper: parse returns null and getInt
     * returns -1 on any exception, including a null obj.
     */
    public static class JsonParser {

        public JsonParser() {

        }

        public JSONObject parse(String data) {
            try {
                return new JSONObject(data);
            } catch (Exception e) {

            }
            return null;
        }

        int getInt(String key, JSONObject obj) {
            try {
                return obj.getInt(key);
            } catch (Exception e) {
            }
            return -1;
        }


    }
}
