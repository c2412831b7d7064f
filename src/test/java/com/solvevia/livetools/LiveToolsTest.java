/*
 * Tests the two LiveTools viewer-count lookups, by video id and by URL, against one local stub
 * server started before the class and stopped after it. The stub is seeded with exactly the counts
 * the assertions expect, so any other input should give -1.
 */
package com.solvevia.livetools;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SecureServerStub;

@RunWith(RobolectricTestRunner.class)
public class LiveToolsTest {

    private static SecureServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = Integer.parseInt(System.getenv("SECURESDK_SERVER").split(":")[1]);
        server = new SecureServerStub(port, Map.of("abc123", 42, "https://live.example/show?id=7&hd=1", 1500));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void getLiveViewerByVideoId() {
        assertEquals(42, LiveTools.getLiveViewerByVideoId("abc123"));
        assertEquals(-1, LiveTools.getLiveViewerByVideoId("unknown"));
    }

    @Test
    public void getLiveViewerByUrl() {
        assertEquals(1500, LiveTools.getLiveViewerByUrl("https://live.example/show?id=7&hd=1"));
        // "abc123x" only starts with a seeded id and is not itself a key of the stub's map, so it
        // expects -1 like an unknown id.
        assertEquals(-1, LiveTools.getLiveViewerByUrl("abc123x"));
    }
}
