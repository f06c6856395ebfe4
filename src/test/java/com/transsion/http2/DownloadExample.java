/*
 * Downloads the url system property into the path property through DownloadEngine, prints each
 * event, and blocks until success or failure before closing the engine.
 */
package com.transsion.http2;

import com.transsion.core.CoreUtil;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.reqeust.DownloadRequestBuilder;

import h2.h2.h2.h15.h3_2;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's part of a download: mvn -q test -Dtest=DownloadExample -Durl=URL -Dpath=FILE */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        DownloadEngine engine = DownloadEngine.getEngine(3);
        h3_2 request = new DownloadRequestBuilder("GET", false).setUrl(System.getProperty("url")).build();
        request.h27 = System.getProperty("path");
        // Only onSuccess and onFailure count it down, so a pause or cancel leaves await waiting.
        final CountDownLatch end = new CountDownLatch(1);
        engine.execute(request, new DownloadCallback() {
            // Starts at -1 so the first progress call always prints.
            long percent = -1;

            @Override public void onStart() { System.out.println("start"); }

            @Override public void onLoading(int index, String url, long current, long total) {
                // Prints only when the whole percentage changes: with total 1000, current 15 and
                // 19 both give 1, so only the first of them prints.
                if (current * 100 / total != percent) {
                    percent = current * 100 / total;
                    System.out.println("progress " + current + "/" + total);
                }
            }

            @Override public void onSuccess(String url, File file) {
                System.out.println("success " + file);
                end.countDown();
            }

            @Override public void onFailure(String url, String msg) {
                System.out.println("failure " + msg);
                end.countDown();
            }

            @Override public void onPause() { System.out.println("pause"); }

            @Override public void onCancel() { System.out.println("cancel"); }
        });
        end.await();
        // Runs once the latch has opened, after the download ended.
        engine.close();
    }
}
