/*
 * Exercises SecureSDK's blocking reauthPlayer and its listener-based authPlayer under Robolectric.
 * Each test gets a fresh stub server on PORT with no streams, and tearDown stops it. The error
 * tests reach each failure code by breaking one precondition at a time: an empty argument, then a
 * stopped server, then a denied INTERNET permission. The authPlayer helper turns the listener
 * callbacks into one comma-joined string, so a single assertion checks both their order and their
 * values.
 */
package com.solvevia.securitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SecureServerStub;

@RunWith(RobolectricTestRunner.class)
public class SecureSDKTest {

    static final int PORT = Integer.parseInt(System.getenv("SECURESDK_SERVER").split(":")[1]);

    private Application app;
    private SecureServerStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // INTERNET is granted before every test, so the permission check passes unless a test
        // denies it, as reauthPlayerErrorPaths does in its last step.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The empty map means the stub's /live answers 404 to everything; these tests use only its
        // /verify endpoint, which always refuses.
        server = new SecureServerStub(PORT, Collections.emptyMap());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reauthPlayerIsRefusedByTheLicenceServer() throws Exception {
        AuthenResponse response = SecureSDK.reauthPlayer(app, "key", "secret", "player", "list");
        assertEquals(SecureSDK.PLAYER_DENIED_SERVER, response.getErrorCode());
        assertEquals(0, response.getJsonResponse().getInt("code"));
        assertEquals("You have not permission!", response.getJsonResponse().getString("message"));
    }

    @Test
    public void reauthPlayerErrorPaths() {
        assertEquals(SecureSDK.PARAMESTER_REQUIRED, SecureSDK.reauthPlayer(app, "key", "", "player", "list").getErrorCode());

        // After this stop nothing answers on PORT, so the call is expected to give CONFIG_PREBUILD
        // and no JSON body.
        server.stop();
        AuthenResponse response = SecureSDK.reauthPlayer(app, "key", "secret", "player", "list");
        assertEquals(SecureSDK.CONFIG_PREBUILD, response.getErrorCode());
        assertNull(response.getJsonResponse());

        // This call differs from the one above only in the denied permission, so the switch to
        // MANIFEST_PERMISSION can only come from the permission check.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        assertEquals(SecureSDK.MANIFEST_PERMISSION, SecureSDK.reauthPlayer(app, "key", "secret", "player", "list").getErrorCode());
    }

    @Test
    public void authPlayerAnswersOnItsThreadAndCanRunAgain() throws Exception {
        // The same call is made twice, so a refusal must leave authPlayer usable for another run.
        // Each run expects onAuthorizing first, then onAuthFailed with code 1 and the server's
        // message.
        assertEquals("authorizing, failed 1 You have not permission!", authPlayer("key"));
        assertEquals("authorizing, failed 1 You have not permission!", authPlayer("key"));
    }

    @Test
    public void authPlayerErrorPaths() throws Exception {
        assertEquals("authorizing, failed 2 AppKey, Secret Key must not empty!", authPlayer(""));

        server.stop();
        assertEquals("authorizing, failed 3 Cannot get data", authPlayer("key"));
    }

    private String authPlayer(String appkey) throws InterruptedException {
        // The list is synchronized because the callbacks may run on a thread other than the
        // test's. Only the two final callbacks release the latch; onAuthorizing does not.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch answered = new CountDownLatch(1);
        SecureSDK.authPlayer(app, appkey, "secret", "player", "list", new OnAuthPlayerListener() {
            @Override
            public void onAuthSuccessfully(int errorCode, JSONObject jsonObject) {
                events.add("success " + errorCode);
                answered.countDown();
            }

            @Override
            public void onAuthFailed(int errorCode, String message) {
                events.add("failed " + errorCode + " " + message);
                answered.countDown();
            }

            @Override
            public void onAuthorizing() {
                events.add("authorizing");
            }
        });
        // The result of await is ignored. After 10 seconds with no final callback, the helper
        // returns whatever events arrived, so the assertion fails on the string instead of the
        // test hanging.
        answered.await(10, TimeUnit.SECONDS);
        return String.join(", ", events);
    }
}
