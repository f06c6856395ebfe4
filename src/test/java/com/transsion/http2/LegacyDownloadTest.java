/*
 * Runs DownloadEngine with SDK_INT forced to 25 against TestServer: a full download with progress,
 * a 404 failure, pause and resume by URL, and a second download of the same URL replacing the
 * first before the URL is cancelled.
 */
package com.transsion.http2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.transsion.core.CoreUtil;
import com.transsion.http2.TestServer.Recorder;
import com.transsion.http2.impl.DownloadCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Below SDK 26 DownloadEngine hands downloads to the legacy com.transsion.http library. */
@RunWith(RobolectricTestRunner.class)
public class LegacyDownloadTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    TestServer server;
    DownloadEngine engine;
    File target;

    @Before
    public void setUp() throws Exception {
        // Set before getEngine so the engine is built for SDK 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        CoreUtil.init(RuntimeEnvironment.getApplication());
        server = new TestServer();
        engine = DownloadEngine.getEngine(2);
        target = new File(dir.getRoot(), "app.apk");
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
        server.close();
    }

    @Test
    public void downloadsWithProgressAndReportsFailureWithUrlFirst() throws Exception {
        Recorder recorder = new Recorder();
        engine.execute(TestServer.request("GET", server.url("/file"), target, null), (DownloadCallback) recorder);
        assertTrue(recorder.await());
        // This path reports no start event, so success is the only one.
        assertEquals(Collections.singletonList("success " + server.url("/file")), recorder.events);
        assertArrayEquals(server.data, Files.readAllBytes(target.toPath()));
        // The last progress value must equal the full length, 6291463 bytes.
        assertEquals(server.data.length, (long) recorder.progress.get(recorder.progress.size() - 1));

        Recorder missing = new Recorder();
        engine.execute(TestServer.request("GET", server.url("/missing"), target, null), (DownloadCallback) missing);
        assertTrue(missing.await());
        // The failure message carries the status code and reason after the URL.
        assertEquals(Collections.singletonList("failure " + server.url("/missing") + " HTTP 404 Not Found"), missing.events);
    }

    @Test
    public void pauseResumeAndCancelByUrl() throws Exception {
        // Throttled so the download is still running when pause is called.
        server.throttled = true;
        String url = server.url("/file");
        Recorder recorder = new Recorder();
        engine.execute(TestServer.request("GET", url, target, null), (DownloadCallback) recorder);
        while (recorder.progress.isEmpty() || recorder.progress.get(recorder.progress.size() - 1) < 1000000) Thread.sleep(20);
        // Paused after more than 1000000 bytes arrived, so there is data on disk to resume from.
        engine.pause(url);
        Thread.sleep(300);
        // This path reports nothing on pause, so events stay empty.
        assertTrue(recorder.events.isEmpty());
        engine.resume(url);
        assertTrue(recorder.await());
        assertArrayEquals(server.data, Files.readAllBytes(target.toPath()));
        // TestServer records only requests with a Range header: the first request had none, so the
        // single entry is the resume, and it must not start at byte 0.
        assertEquals(1, server.ranges.size());
        assertFalse(server.ranges.get(0).startsWith("bytes=0-"));

        target.delete();
        Recorder replaced = new Recorder(), cancelled = new Recorder();
        // Downloads the same URL afresh after the first file was deleted.
        engine.execute(TestServer.request("GET", url, target, null), (DownloadCallback) replaced);
        while (replaced.progress.isEmpty()) Thread.sleep(20);
        // the same url again replaces the running task; the old one's end must not drop the new one
        engine.execute(TestServer.request("GET", url, target, null), (DownloadCallback) cancelled);
        while (cancelled.progress.isEmpty()) Thread.sleep(20);
        // Lets the second task write some data before cancel.
        Thread.sleep(100);
        engine.cancel(url);
        Thread.sleep(300);
        // Read after cancel has settled; the count must not grow over the next 100 ms.
        int seen = cancelled.progress.size();
        Thread.sleep(100);
        assertEquals(seen, cancelled.progress.size());
        // Neither the replaced nor the cancelled download may report anything, not even a cancel.
        assertTrue(replaced.events.isEmpty() && cancelled.events.isEmpty());
        // No target, partial or temp file may remain in the folder after the cancel.
        assertEquals(Collections.emptyList(), Arrays.asList(dir.getRoot().list()));
    }
}
