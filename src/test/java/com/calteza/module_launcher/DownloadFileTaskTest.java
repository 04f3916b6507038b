/*
 * Runs DownloadFileTask and JNIBridge against a local HttpServer that serves a fixed page. Async
 * callbacks are seen only through the file named by the calteza.record system property, which
 * @Before sets and @After clears. The test polls that file until the expected line shows up. The
 * server is rebuilt for each test on a port the system picks.
 */
package com.calteza.module_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {
    private static final byte[] PAGE = "<html>patch list v2</html>".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String base;
    private File record;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            exchange.sendResponseHeaders(200, PAGE.length);
            exchange.getResponseBody().write(PAGE);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the engine stand-in appends the callbacks it receives to this file
        record = File.createTempFile("calteza", ".txt");
        System.setProperty("calteza.record", record.getPath());
    }

    @After
    public void stop() {
        server.stop(0);
        // The property is cleared so later tests do not append to this file.
        System.clearProperty("calteza.record");
    }

    private String recorded() throws Exception {
        return new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s). It returns the contents either way, so a
     * failed assert shows what was recorded.
     */
    private String awaitRecorded(String line) throws Exception {
        for (int i = 0; i < 100 && !recorded().contains(line); i++) {
            Thread.sleep(50);
        }
        return recorded();
    }

    // D1 launcher download
    @Test
    public void syncReturnsThePageAndAsyncCallsBackWithItsHandle() throws Exception {
        SyncDownloadFileResult result = DownloadFileTask.AndroidThunkJava_StartSyncDownload(base + "/page");
        assertTrue(result.bSucceed);
        assertArrayEquals(PAGE, result.downloadedBuffer);
        assertNull(result.errorMessage);

        // the handle comes back while the server still holds the answer
        CountDownLatch answer = new CountDownLatch(1);
        // /slow holds its answer until the latch is counted down, or for 5 s at most.
        server.createContext("/slow", exchange -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, PAGE.length);
            exchange.getResponseBody().write(PAGE);
            exchange.close();
        });
        int handle = DownloadFileTask.AndroidThunkJava_StartAsyncDownload(base + "/slow");
        // Right after the handle comes back nothing is recorded for it, which shows the download
        // has not finished yet.
        assertFalse(recorded().contains("handle=" + handle));
        answer.countDown();
        assertTrue(awaitRecorded("handle=" + handle).contains("download succeed handle=" + handle + " bytes=" + PAGE.length + "\n"));
        // Cancelling after the success callback must not throw.
        DownloadFileTask.AndroidThunkJava_CancelAsyncDownload(handle);
    }

    @Test
    public void failedDownloadGivesErrorMessageAndFailedCallback() throws Exception {
        // No context serves /missing, so the server answers 404 and the sync call fails with the
        // URL as its error message.
        SyncDownloadFileResult result = DownloadFileTask.AndroidThunkJava_StartSyncDownload(base + "/missing");
        assertFalse(result.bSucceed);
        assertNull(result.downloadedBuffer);
        assertEquals(base + "/missing", result.errorMessage);

        int handle = DownloadFileTask.AndroidThunkJava_StartAsyncDownload(base + "/missing");
        // A failed async download records the URL as its error and never a success line.
        assertTrue(awaitRecorded("handle=" + handle).contains("download failed handle=" + handle + " error=" + base + "/missing\n"));
        assertFalse(recorded().contains("succeed"));
    }

    // D2 JNIBridge natives reach the engine
    @Test
    public void bridgeNativesLinkAndDecompressFileAnswersFromItsSource() throws Exception {
        File source = File.createTempFile("obb", ".zip");
        Files.write(source.toPath(), PAGE);
        // An existing source gives 0 and a missing one a negative result, with the same target, 4
        // and "salt".
        assertEquals(0, JNIBridge.decompressFile(source.getPath(), source.getParent(), 4, "salt"));
        assertTrue(JNIBridge.decompressFile(source.getPath() + ".gone", source.getParent(), 4, "salt") < 0);

        // each of the others links (an unlinked native throws UnsatisfiedLinkError)
        JNIBridge.initEngineNecessaryPaths(null, "assets", "obb", source.getParent(), "en");
        JNIBridge.initEngineGcloud(1L, 2, "key", "open", false, true, "127.0.0.1");
        JNIBridge.initGameCsbPaths("game.csb", source.getParent(), source.getParent());
        JNIBridge.nativeSetLocale("en", "US", "");
        JNIBridge.nativeStartCalteZa();
        JNIBridge.nativeTickCalteZa();
        JNIBridge.nativeStopCalteZa();
        // The buffer from nativeCreateBuffer goes straight back to nativeFreeBuffer.
        JNIBridge.nativeFreeBuffer(JNIBridge.nativeCreateBuffer(16));
        JNIBridge.getPointerSize();
        JNIBridge.decompress(null, source.getParent(), 4, "salt");
        JNIBridge.checkFileIntegrity(source.getPath(), "0");
        JNIBridge.dumpLauncherState();
        JNIBridge.getLauncherStateWithKey(2);
    }
}
