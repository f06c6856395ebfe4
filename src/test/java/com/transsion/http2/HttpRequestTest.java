/*
 * Checks the upload end to end against TestServer at two SDK levels: which body is sent (file,
 * bytes or none) and how the JSON reply maps to HttpCallback events. Each test builds a fresh
 * engine per level through engine(sdk).
 */
package com.transsion.http2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.transsion.core.CoreUtil;
import com.transsion.http2.TestServer.Recorder;
import com.transsion.http2.impl.HttpCallback;

import h2.h2.h2.h15.h3_2;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The upload POST through DownloadEngine: task HttpRequestJob on SDK 26+, the legacy HttpBuilder below. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    TestServer server;
    DownloadEngine engine;

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        server = new TestServer();
    }

    @After
    public void tearDown() throws Exception {
        engine.close();
        server.close();
    }

    /**
     * Closes any earlier engine, then sets Build.VERSION.SDK_INT by reflection before getEngine,
     * so the engine built next sees that level.
     */
    DownloadEngine engine(int sdk) throws Exception {
        if (engine != null) engine.close();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        return engine = DownloadEngine.getEngine(2);
    }

    Recorder send(String method, byte[] body, File bodyFile) throws Exception {
        // h7 and h16 are set exactly as given, so passing only a file, only bytes or neither picks
        // the body that is sent.
        h3_2 request = TestServer.request(method, server.url("/upload"), null, null);
        request.h7 = body;
        request.h16 = bodyFile;
        Recorder recorder = new Recorder();
        engine.execute(request, (HttpCallback) recorder);
        assertTrue(recorder.await());
        return recorder;
    }

    @Test
    public void getOrPostWithBytesOrFileAnswersOnBothPaths() throws Exception {
        File file = dir.newFile();
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        // Recorder's success line is "ok", the code, the request URL and the id from data.url in
        // the default answer.
        String ok = "ok 0 " + server.url("/upload") + " http://files/1";
        // Each level runs the same three requests and must give the same answer and the same
        // uploaded bytes.
        for (int sdk : new int[]{35, 25}) {
            engine(sdk);
            assertEquals(ok, send("POST", null, file).events.get(0));
            assertArrayEquals("file body".getBytes("UTF-8"), server.uploaded);
            assertEquals(ok, send("POST", "bytes body".getBytes("UTF-8"), null).events.get(0));
            assertArrayEquals("bytes body".getBytes("UTF-8"), server.uploaded);
            assertEquals(ok, send("GET", null, null).events.get(0));
        }
        // Cleared so the polling below sees this request's body and not the previous one.
        server.uploaded = null;
        // Sent without a callback on the last engine built, SDK 25; up to 100 polls of 20 ms (2
        // seconds) wait for the server, and a POST with no body arrives as zero bytes.
        engine.execute(TestServer.request("POST", server.url("/upload"), null, null));
        for (int i = 0; i < 100 && server.uploaded == null; i++) Thread.sleep(20);
        assertArrayEquals(new byte[0], server.uploaded);
    }

    @Test
    public void failureAnswersOnBothPaths() throws Exception {
        String url = server.url("/upload");
        for (int sdk : new int[]{35, 25}) {
            engine(sdk);
            // code 3 with uploadCode 1 must give "fail 3 <url> too big".
            server.answer = "{\"code\":3,\"message\":\"too big\",\"data\":{\"uploadCode\":1,\"url\":\"\"}}";
            assertEquals("fail 3 " + url + " too big", send("POST", new byte[1], null).events.get(0));
            // A non-JSON reply can't be parsed, so the failure has code -1 and only its prefix is
            // checked.
            server.answer = "<html>busy</html>";
            assertTrue(send("POST", new byte[1], null).events.get(0).startsWith("fail -1 " + url + " "));
        }
    }
}
