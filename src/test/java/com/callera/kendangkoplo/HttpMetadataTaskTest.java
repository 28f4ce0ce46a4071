/*
 * Runs HttpMetadataTask against a local JDK HttpServer that serves one page at /7.html, and checks
 * how that page's body becomes ListenerStats. The task is handed a stream URL on the same host and
 * port, and since only /7.html answers, the stats must come from that page, never from the stream
 * path. run() waits on the background work, then drains the main looper so the callback has stored
 * the description and stats in fields before the assertions.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpMetadataTaskTest {
    private HttpServer server;
    /**
     * Reset to null before the last run so a value left from an earlier run cannot satisfy
     * assertSame.
     */
    private ListenerStats result;
    private String description;

    /** Serves page at /7.html only; returns the URL of a stream on that server. */
    private String serve(String page) throws Exception {
        // Stops a server from an earlier call in the same test; port 0 lets the system choose a
        // free port, read back for the URL.
        stop();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which is what gets written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mp3";
    }

    private void run(String url) throws Exception {
        HttpMetadataTask task = new HttpMetadataTask((d, stats) -> {
            description = d;
            result = stats;
        });
        task.execute(url);
        // A 20 s bound turns a hang into a TimeoutException; the looper then runs the callback
        // posted back to the main thread.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Null when a test fails before serve() ran.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void statisticsPageOfTheStreamsServerIsRead() throws Exception {
        // The first six comma-separated fields map in order to current, online, peak, max, unique
        // and bitrate; the description is everything after the sixth comma, so "Koplo, Live - Mix"
        // keeps its own comma.
        run(serve("<html><head></head><body>12,1,40,500,30,128,Koplo, Live - Mix</body></html>"));
        assertEquals("Koplo, Live - Mix", description);
        assertEquals("Koplo, Live - Mix", result.description());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(30, result.uniqueListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void otherPageOrNoAnswerGivesEmptyStats() throws Exception {
        run(serve("<html><body>It works!</body></html>"));
        // assertSame holds only because each failure yields the one shared instance that empty()
        // returns.
        assertSame(ListenerStats.empty(), result);
        // Seven fields, but "x" in the bitrate place is not a number, which also gives empty
        // stats.
        String url = serve("<body>1,2,3,4,5,x,t</body>");
        run(url);
        assertSame(ListenerStats.empty(), result);
        // With the server gone the connection fails, and that failure too reaches the callback as
        // empty stats.
        server.stop(0);
        result = null;
        run(url);
        assertSame(ListenerStats.empty(), result);
    }
}
