/*
 * Fetches a SHOUTcast server's /7.html statistics page for a stream URL and turns its
 * comma-separated body into ListenerStats. readPage derives the page URL and reads at most about 8
 * KiB of text. parse splits the first body element, and onPostExecute passes the song title and
 * the stats to the callback. Every network or format failure collapses to the shared empty
 * instance.
 */
package com.callera.kendangkoplo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the listener statistics of a live stream from its server's statistics page, the
 * SHOUTcast "/7.html" at the stream's host and port:
 * {@code <body>current,status,peak,max,unique,bitrate,song title</body>}.
 * The task runs with the stream's URL. A server that gives no answer, or a page that is not a
 * statistics page, yields ListenerStats.empty().
 */
public class HttpMetadataTask extends TrackInfoTask<String, ListenerStats> {

    public interface Callback {
        void onFinished(String description, ListenerStats stats);
    }

    /**
     * Listener of a stats lookup: the statistics, or an error code with the URL (or page) that
     * failed; -1 when the server gave no answer, -3 when the answer is not a statistics page.
     */
    public interface TrackLoaderListener {
        void onStatsLoaded(ListenerStats stats);

        void onResult(String badUrlOrHtml, int errorCode);
    }

    private static final Pattern BODY =
        Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 10000;
    // The page is one short line; a server that sends the audio stream instead is not read on.
    private static final int MAX_PAGE_CHARS = 8192;

    private final Callback callback;

    public HttpMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        String html;
        try {
            html = readPage(urls[0]);
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad stream URL, a refused
            // connection, a timeout and an HTTP error status all end here.
            return ListenerStats.empty();
        }
        return parse(html);
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (callback != null)
            callback.onFinished(stats.description(), stats);
    }

    private static String readPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps protocol, host and port and replaces path and query: a stream at path /live on
        // port 8000 gives /7.html on port 8000. A port of -1 means the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Both limits are 10 s: one for connecting and one for each read that waits for data.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers /7.html with the page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder html = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                // The length is checked before each read, so up to 1023 characters past the limit
                // can be kept. For example, 8000 characters plus a full 1024-character read gives
                // 9024.
                while (html.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1)
                    html.append(buffer, 0, n);
            } finally {
                reader.close();
            }
            return html.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static ListenerStats parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find())
            return ListenerStats.empty();
        // The limit of 7 keeps commas inside the song title: "5,1,10,100,4,128,A, B" gives the
        // title "A, B". Fewer than seven fields means the page is not a statistics page.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7)
            return ListenerStats.empty();
        try {
            // The fields follow the page order that the constructor takes: current, status, peak,
            // max, unique, bitrate, title. Any non-integer among the first six gives the empty
            // stats.
            return new ListenerStats(Integer.parseInt(fields[0].trim()),
                                     Integer.parseInt(fields[1].trim()),
                                     Integer.parseInt(fields[2].trim()),
                                     Integer.parseInt(fields[3].trim()),
                                     Integer.parseInt(fields[4].trim()),
                                     Integer.parseInt(fields[5].trim()),
                                     fields[6].trim());
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
    }
}
