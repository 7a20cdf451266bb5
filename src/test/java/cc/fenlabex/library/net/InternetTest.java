/*
 * Tests Internet against a MockWebServer. Every callback adds one string to a blocking queue, and
 * next() takes them on the test thread in arrival order. The tests cover how status codes are
 * reported, how calls are refused while others are in flight, and how a download resumes from a
 * leftover temp file.
 */
package cc.fenlabex.library.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cc.fenlabex.printservice.Printer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Callbacks run on other threads; this queue hands their results to the test thread.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String next() throws InterruptedException {
        // Returns null after 10 s, so a missing callback fails an assertEquals instead of hanging.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private final Internet.InternetCallback internetCallback = new Internet.InternetCallback() {
        @Override
        public void success(int code, String message) {
            // Records the result as "code message", for example "200 hello".
            results.add(code + " " + message);
        }

        @Override
        public void fail(Exception e) {
            results.add("fail " + e.getMessage());
        }
    };

    private final Internet.DownloadCallback downloadCallback = new Internet.DownloadCallback() {
        @Override
        public void onMaximumDownloadsExceeded(int size) {
            results.add("max " + size);
        }

        @Override
        public void onStart(long size) {
        }

        @Override
        public void onDownloading(int percent) {
        }

        @Override
        public void onComplete() {
            results.add("complete");
        }

        @Override
        public void onFail(Exception e) {
            results.add("fail " + e);
        }
    };

    @Test
    public void getAndPostReportTheCode() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(404));
        Internet internet = new Internet();
        internet.get(server.url("/a").toString(), internetCallback);
        assertEquals("200 hello", next());
        internet.post(server.url("/b").toString(), internetCallback);
        // A 404 is reported through fail, with the message "response code 404".
        assertEquals("fail response code 404", next());
        // takeRequest returns requests in the order they arrived.
        assertEquals("GET", server.takeRequest().getMethod());
        assertEquals("POST", server.takeRequest().getMethod());
        // each callback runs before removeDownloadTask frees its url
        Printer.await(() -> internet.getTasks().isEmpty());
    }

    @Test
    public void refusesACallInFlightAndTooManyDownloads() throws Exception {
        // Every reply waits on this latch, so each accepted call stays in flight until release.
        CountDownLatch release = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                release.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody("body");
            }
        });
        Internet internet = new Internet();
        internet.post(server.url("/p").toString(), internetCallback);
        // A second call to a URL already in flight is refused without any callback; the assertNull
        // below confirms that.
        internet.post(server.url("/p").toString(), internetCallback);
        internet.download(server.url("/1").toString(), new File(folder.getRoot(), "1").getPath(), downloadCallback);
        internet.download(server.url("/1").toString(), new File(folder.getRoot(), "1").getPath(), downloadCallback);
        internet.download(server.url("/2").toString(), folder.getRoot().getPath(), "2", downloadCallback);
        // In flight now: post /p, download /1 and download /2, which makes three, so /3 is refused
        // with "max 3".
        internet.download(server.url("/3").toString(), folder.getRoot().getPath(), "3", downloadCallback);
        assertEquals("max 3", next());
        // get has no limit of its own, but a fourth call in flight still keeps downloads out
        internet.get(server.url("/g").toString(), internetCallback);
        internet.download(server.url("/4").toString(), folder.getRoot().getPath(), "4", downloadCallback);
        // Four calls are in flight yet the report is still "max 3", so the number given is the
        // limit, not the current count.
        assertEquals("max 3", next());
        release.countDown();
        // The four accepted calls finish: post /p and get /g with "200 body", and downloads /1 and
        // /2 with "complete".
        for (int i = 0; i < 4; i++) {
            String result = next();
            assertTrue(result, result.equals("200 body") || result.equals("complete"));
        }
        // No fifth result arrives: the refused calls never call back.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        // Only the four accepted calls reach the server.
        assertEquals(4, server.getRequestCount());
        assertEquals("body", Files.readString(new File(folder.getRoot(), "1").toPath()));
        assertEquals("body", Files.readString(new File(folder.getRoot(), "2").toPath()));
    }

    @Test
    public void resumesFromTheBytesOfAnEarlierTempFile() throws Exception {
        // a partial reply of unknown length, then a server that ignores the range, then an error
        server.enqueue(new MockResponse().setResponseCode(206).setChunkedBody(" world", 2));
        server.enqueue(new MockResponse().setBody("whole"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        // The temp file is named after the target with "_temp_file" and already holds the 5 bytes
        // "hello".
        Files.writeString(new File(folder.getRoot(), "app_temp_file").toPath(), "hello");
        Internet internet = new Internet();
        internet.download(server.url("/app").toString(), folder.getRoot().getPath(), "app", ".apk", downloadCallback);
        assertEquals("complete", next());
        // The range starts at the temp file's length, 5.
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        // The 206 reply is appended to "hello", and the result gets the name plus the ".apk"
        // suffix.
        assertEquals("hello world", Files.readString(new File(folder.getRoot(), "app.apk").toPath()));
        // This time the 200 reply ignores the range, so the file must be "whole" and not
        // "stalewhole".
        Files.writeString(new File(folder.getRoot(), "app_temp_file").toPath(), "stale");
        internet.download(server.url("/app").toString(), folder.getRoot().getPath(), "app", ".apk", downloadCallback);
        assertEquals("complete", next());
        assertEquals("whole", Files.readString(new File(folder.getRoot(), "app.apk").toPath()));
        internet.download(server.url("/page").toString(), new File(folder.getRoot(), "page").getPath(), downloadCallback);
        // Download failures pass the exception itself, so its toString includes the class name.
        assertEquals("fail java.lang.Exception: response code 404", next());
        // A failed download leaves no target file behind.
        assertFalse(new File(folder.getRoot(), "page").exists());
    }
}
