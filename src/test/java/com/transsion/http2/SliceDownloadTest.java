/*
 * Tests sliced downloads against TestServer: whole downloads with cleanup, a checksum manifest
 * beside the target, failure with no server, pause and resume from bytes on disk, cancel, and
 * engine shutdown. download() runs one request to its end and waits for the job's cleanup; the
 * manifest tests write target + ".checksum.json" with writeManifest before starting the request.
 */
package com.transsion.http2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.core.CoreUtil;
import com.transsion.http2.TestServer.Recorder;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sliced download on SDK 26+ through DownloadEngine, Netty and SliceDownloadJob. */
@RunWith(RobolectricTestRunner.class)
public class SliceDownloadTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    TestServer server;
    DownloadEngine engine;
    File target;

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        server = new TestServer();
        engine = DownloadEngine.getEngine(3);
        target = new File(dir.getRoot(), "app.apk");
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
        server.close();
    }

    Recorder download(String url) throws Exception {
        Recorder recorder = new Recorder();
        engine.execute(TestServer.request("GET", url, target, null), (DownloadCallback) recorder);
        assertTrue(recorder.await());
        Thread.sleep(300); // the job cleans up after onSuccess
        return recorder;
    }

    @Test
    public void downloadsInSlicesWithProgressAndCleansUp() throws Exception {
        for (int round = 0; round < 2; round++) { // the second download of the same URL gives the whole file again
            Recorder recorder = download(server.url("/file"));
            // This path reports start before success, and hands back the target file itself.
            assertEquals(Arrays.asList("start", "success " + server.url("/file")), recorder.events);
            assertEquals(target, recorder.file);
            assertArrayEquals(server.data, Files.readAllBytes(target.toPath()));
            // Final progress reaches the full 6291463 bytes; Recorder would log an "over" event if
            // it went past the total.
            assertEquals(server.data.length, (long) recorder.progress.get(recorder.progress.size() - 1));
            // Only the target may remain in the folder: no temp or manifest file is left after
            // success.
            assertEquals(Arrays.asList("app.apk"), Arrays.asList(dir.getRoot().list()));
        }
        // A later slice is requested from byte 5242880 to the last byte, 6291462.
        assertTrue(server.ranges.contains("bytes=5242880-" + (server.data.length - 1)));
    }

    @Test
    public void checksumManifestBesideTargetDecidesByMd5() throws Exception {
        // writeTemp puts a copy of the server data in a file so FileUtils can hash it.
        String md5 = FileUtils.getFileMD5String(writeTemp(server.data));
        // The first round uses the true MD5 and must succeed, the second a wrong one and must
        // fail.
        for (String sum : new String[]{md5, "0123456789abcdef0123456789abcdef"}) {
            // Two shards: bytes up to 4000000, then the rest up to the file length.
            writeManifest(sum, "{\"segmentTo\":4000000,\"checksum\":\"\"},");
            Recorder recorder = download(server.url("/file"));
            boolean right = sum.equals(md5);
            assertEquals(right, recorder.events.contains("success " + server.url("/file")));
            // The second shard is fetched with a Range from 4000000 whether the checksum is right
            // or wrong.
            assertTrue(server.ranges.contains("bytes=4000000-" + (server.data.length - 1)));
            // Manifest and .temp file are removed whether the check passed or failed.
            assertFalse(new File(target + ".checksum.json").exists());
            assertFalse(new File(target + ".temp").exists());
            // The target exists only when the MD5 matched.
            assertEquals(right, target.exists());
            target.delete();
        }
        // a complete temp file matching the manifest is taken as it is, with no request
        Files.write(new File(target + ".temp").toPath(), server.data);
        // A single shard covering the whole file.
        writeManifest(md5, "");
        // Range requests so far; the count must not change during this download.
        int requests = server.ranges.size();
        assertTrue(download(server.url("/file")).events.contains("success " + server.url("/file")));
        assertEquals(requests, server.ranges.size());
        assertArrayEquals(server.data, Files.readAllBytes(target.toPath()));
        // a manifest that can't be read ends in a failure
        FileUtils.write(target + ".checksum.json", "{\"name\":".getBytes("UTF-8"));
        // Index 1 because the first event is start; a truncated manifest must end in failure.
        assertTrue(download(server.url("/file")).events.get(1).startsWith("failure " + server.url("/file")));
    }

    /** A manifest beside the target whose shards are {@code firstShards} then one ending at the file's end. */
    void writeManifest(String md5, String firstShards) throws Exception {
        // With md5 M and firstShards empty this gives checksum M and the single shard
        // {"segmentTo":6291463,"checksum":""}.
        FileUtils.write(target + ".checksum.json", ("{\"name\":\"app.apk\",\"checksum\":\"" + md5 + "\",\"checksumAlgo\":\"MD5\","
                + "\"origin\":\"x\",\"shards\":[" + firstShards + "{\"segmentTo\":" + server.data.length + ",\"checksum\":\"\"}]}").getBytes("UTF-8"));
    }

    /**
     * Made by TemporaryFolder in the same folder as the target.
     */
    File writeTemp(byte[] bytes) throws Exception {
        File file = dir.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void failsWhenNothingListens() throws Exception {
        String url = server.url("/file");
        // Closing the server first makes the connection fail.
        server.close();
        Recorder recorder = download(url);
        // Start is still reported before the generic failure message.
        assertEquals(Arrays.asList("start", "failure " + url + " file download failed"), recorder.events);
        // Nothing is left at the target path after the failure.
        assertFalse(target.exists());
    }

    @Test
    public void pauseThenResumeGoesOnFromTheBytesOnDisk() throws Exception {
        server.throttled = true;
        Recorder recorder = new Recorder();
        engine.execute(TestServer.request("GET", server.url("/file"), target, "tag"), (DownloadCallback) recorder);
        while (recorder.progress.isEmpty() || recorder.progress.get(recorder.progress.size() - 1) < 1000000) Thread.sleep(20);
        // Pause and resume here go by the tag given to the request, not the URL.
        engine.pause("tag");
        Thread.sleep(500);
        // Unlike the legacy path, pause is reported as an event.
        assertEquals(Arrays.asList("start", "pause"), recorder.events);
        // Range requests made before the resume, so only later ones are checked.
        int before = server.ranges.size();

        engine.resume("tag");
        assertTrue(recorder.await());
        assertEquals("success " + server.url("/file"), recorder.events.get(recorder.events.size() - 1));
        assertArrayEquals(server.data, Files.readAllBytes(target.toPath()));
        boolean fromDisk = false;
        for (String range : server.ranges.subList(before, server.ranges.size())) {
            // Skips "bytes=" and reads the start: "bytes=1048576-5242879" gives 1048576.
            long from = Long.parseLong(range.substring(6, range.indexOf('-')));
            // No range after the resume may restart at byte 0.
            assertTrue(range, from > 0);
            // A start below 5242880 shows the first slice went on from its partial data instead of
            // being fetched again.
            fromDisk |= from < 5242880;
        }
        assertTrue(fromDisk);
    }

    @Test
    public void cancelNotifiesAndCloseEndsTheEngine() throws Exception {
        server.throttled = true;
        Recorder recorder = new Recorder();
        engine.execute(TestServer.request("GET", server.url("/file"), target, "tag"), (DownloadCallback) recorder);
        while (recorder.progress.isEmpty()) Thread.sleep(20);
        // Cancel by tag must report cancel and leave no target file.
        engine.cancel("tag");
        Thread.sleep(500);
        assertEquals(Arrays.asList("start", "cancel"), recorder.events);
        assertFalse(target.exists());

        engine.close();
        assertTrue(engine.isClosed());
        // close must stop the event loop within 10 seconds.
        assertTrue(engine.nettyGroup.eventLoopGroup.awaitTermination(10, TimeUnit.SECONDS));
        Recorder late = new Recorder();
        // A request after close gets no callback at all within 300 ms.
        engine.execute(TestServer.request("GET", server.url("/file"), target, null), (DownloadCallback) late);
        Thread.sleep(300);
        assertTrue(late.events.isEmpty());
    }
}
