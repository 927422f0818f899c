/*
 * Starts a RawFetchTask twice against one local server and reads what it posts to a handler
 * running on its own HandlerThread. The server's queued replies are a JSON body and then a 404, so
 * the first run must post message 106 carrying the body text, and the second must post 107 with
 * arg1 set to 17. A blocking queue carries each message from the handler thread to the test
 * thread.
 */
package com.alvabex.android.common.businesslib.common.app.settings.fetch;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download white-list file BaseAppData fetches: its text in message 106, a failure in 107. */
@RunWith(RobolectricTestRunner.class)
public class RawFetchTaskTest {

    @Test
    public void bodyGoesOutAs106AndAMissingFileAs107() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer answers queued responses in order, so both tasks can use the same URL and
        // still get different replies.
        server.enqueue(new MockResponse().setBody("[\"a.apk\"]"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        HandlerThread thread = new HandlerThread("white-list");
        thread.start();
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message once
                // handleMessage returns, which would clear its what, arg1 and obj.
                messages.add(Message.obtain(msg));
            }
        };
        String url = server.url("/white_list.json").toString();
        try {
            new RawFetchTask(RuntimeEnvironment.getApplication(), handler, url).start();
            // poll gives null after 10 s with no message, so a silent task fails the next
            // assertion instead of hanging the test.
            Message loaded = messages.poll(10, TimeUnit.SECONDS);
            assertEquals(106, loaded.what);
            assertEquals("[\"a.apk\"]", loaded.obj);

            new RawFetchTask(RuntimeEnvironment.getApplication(), handler, url).start();
            Message failed = messages.poll(10, TimeUnit.SECONDS);
            assertEquals(107, failed.what);
            assertEquals(17, failed.arg1);
        } finally {
            // Quitting the looper and stopping the server in finally keeps a failed assertion from
            // leaving either one running.
            thread.quit();
            server.shutdown();
        }
    }
}
