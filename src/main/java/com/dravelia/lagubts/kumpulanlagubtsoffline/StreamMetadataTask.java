/*
 * Fetches a stream server's status page in the background, parses it and passes the result to a
 * Listener. doInBackground derives the page URL from the stream URL, reads a bounded body and
 * hands it to parse. Any failure along the way yields StreamMetadata.empty(), so the listener gets
 * an object rather than an exception.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from the 7.html page its server keeps beside the stream, at the
 * same host and port. The page's body is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
    public interface Listener {
        void onMetadataLoaded(StreamMetadata data);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * The page is a few hundred bytes; the cap stops the read if a server sends its audio instead.
     */
    private static final int MAX_BODY_CHARS = 8192;

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            // Keeps the protocol, host and port and replaces the path, dropping any query. A
            // stream URL with no port gives -1 here, which URL takes as the protocol's default
            // port.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The cap is checked before each read, so the body can end up to one 1024-char
                // buffer past 8192.
                while (body.length() < MAX_BODY_CHARS && (count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return parse(body.toString());
        } catch (Exception e) {
            // No page, a bad URL or a body that isn't the figures: the dialog shows none.
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata data) {
        this.listener.onMetadataLoaded(data);
    }

    /**
     * Parses the figures out of the page; the song title is all that follows the sixth comma, as
     * it may hold commas of its own. Throws when the body has fewer fields or a figure isn't a
     * number.
     */
    static StreamMetadata parse(String html) {
        // Tags are stripped first, so <body>12,1,40,100,30,128,Song, Live</body> becomes a bare
        // line. The limit of 7 keeps the title whole, giving status 1, current 12, peak 40, max
        // 100, unique 30, bitrate 128 and the title "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        return new StreamMetadata(
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6].trim());
    }
}
