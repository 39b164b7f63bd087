package com.norralin.ubimaplib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.TestHost;
import com.norralin.ubimaplib.TestHost.Events;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;

import stubs.MapServer;

/** The downloader against the map-server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // This runs Loader.loadWindowParas. The last test shows that with a zero density
        // tryDownloadRes throws IllegalStateException.
        TestHost.activity();
        // Port 0 takes a free port, which is read back from the server's address.
        server = MapServer.start(0, new File("stubs/data"));
        System.setProperty("ubimap.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("ubimap.server");
        server.stop(0);
    }

    private static Events await(Events events, String name) {
        TestHost.await(() -> events.has(name));
        // offMainThread is never reset, so this checks every callback received so far, not only
        // the awaited one.
        assertFalse(events.offMainThread);
        return events;
    }

    @Test
    public void resourcePackIsFetchedForTheDensityAndUnzipped() {
        // Without res.ver the pack counts as not ready, forcing a download.
        new File(MapConfig.getResDir(), "res.ver").delete();
        UbiMapDownloader downloader = new UbiMapDownloader();
        assertFalse(downloader.isResFileReady());

        Events events = new Events();
        downloader.tryDownloadRes(events);
        await(events, "success");

        assertEquals("start", events.names.get(0));
        // progress keeps the last onDownloading value, so the download must have reported
        // completion before success.
        assertEquals(1f, events.progress, 0f);
        assertTrue(new File(MapConfig.getDataRoot(), "ubi.res").isFile());
        assertTrue(new File(MapConfig.getResDir(), "android_bg.png").isFile());
        // The version read back matches the one the pack carries.
        assertEquals(2, downloader.resVersion());
        assertTrue(downloader.isResFileReady());
    }

    @Test
    public void mapIsFetchedUnzippedAndThenNeedsNoDownload() {
        new File(MapFileLoader.getMapDirectory(1), "1.ver").delete();
        UbiMapDownloader downloader = new UbiMapDownloader();
        assertFalse(downloader.isMapFileReady(1));

        Events events = new Events();
        downloader.tryDownloadMap(1, events);
        await(events, "success");
        assertTrue(new File(MapConfig.getDataRoot(), "1.map").isFile());
        assertTrue(new File(MapFileLoader.getMapDirectory(1), "1.ubi").isFile());
        assertEquals(3, downloader.mapVersion(1));
        assertTrue(downloader.isMapFileReady(1));

        // The second request finds version 3 on disk. The server answers 204 because the client is
        // not older, which reaches the listener as noNeed without success.
        Events again = new Events();
        downloader.tryDownloadMap(1, again);
        await(again, "noNeed");
        assertFalse(again.has("success"));
    }

    @Test
    public void failuresReachTheListenerAndNothingIsThrown() throws Exception {
        UbiMapDownloader downloader = new UbiMapDownloader();
        Events missing = new Events();
        downloader.tryDownloadMap(77, missing);
        // Map 77 is not in the server folder, so it answers 400, surfaced with this message.
        assertEquals("no such file on server", await(missing, "failed").last);

        int closedPort;
        // The port is bound and then released, so nothing listens on it and the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("ubimap.server", "http://127.0.0.1:" + closedPort);
        await(tryMap(downloader), "failed");
        // The /none prefix falls outside the server's /maps/ context, so HttpServer itself answers
        // 404.
        System.setProperty("ubimap.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/none");
        assertEquals("server answered 404", await(tryMap(downloader), "failed").last);
        System.clearProperty("ubimap.server");
        // Even with the property cleared, the attempt must end in onFailed rather than throw.
        await(tryMap(downloader), "failed");

        Object config = ReflectionHelpers.callStaticMethod(MapConfig.class, "getInstance");
        float density = MapConfig.getDensity();
        // A zero density is the state before Loader.loadWindowParas. The finally block restores
        // the real value so later tests are unaffected.
        ReflectionHelpers.setField(config, "density", 0f);
        try {
            downloader.tryDownloadRes(new Events());
            fail("a download before Loader.loadWindowParas must throw");
        } catch (IllegalStateException expected) {
            // as documented
        } finally {
            ReflectionHelpers.setField(config, "density", density);
        }
    }

    private static Events tryMap(UbiMapDownloader downloader) {
        // A fresh Events for each attempt keeps has("failed") from matching an earlier call.
        Events events = new Events();
        downloader.tryDownloadMap(78, events);
        return events;
    }
}
