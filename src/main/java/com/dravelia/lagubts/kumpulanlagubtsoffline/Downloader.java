/*
 * Downloads an HTTP(S) URL to a file through HttpURLConnection, using timeouts, an optional Accept
 * header and a set of refused MIME types. The body is copied through a buffer whose size the
 * listener chooses. The listener is told the total length first, then the running byte count after
 * each written chunk, and it can cancel the download at that point. The finally block always
 * disconnects, and it deletes the partial file unless the rename to the target succeeded.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET. The body goes to a temporary file beside the target
 * and is renamed at the end, so a cancelled or failed download leaves no file at the target path;
 * FileDownloader takes an existing file there as already downloaded.
 */
public final class Downloader {
    /**
     * Timeouts, so a stalled server fails the download instead of holding the downloader's only
     * worker thread for ever.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public interface Listener {
        int getBufferSize();

        /**
         * Called after each chunk with the bytes read so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * The Content-Length, or 0 when the server gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    public static void download(final String url, final File toFile, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes, final Listener listener) throws IOException {
        final URLConnection urlConnection = new URL(url).openConnection();
        // file:, ftp: and other non-HTTP schemes are refused here, before any file is created.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        final HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // Example: a target of "/cache/a.mp3" is written as "/cache/a.mp3.part" until the download
        // completes.
        final File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Anything but a 2xx answer, including a redirect that was not followed (http to
            // https), has no file in its body.
            final int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is checked as "text/html"
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                // The header's type is lowercased, so "TEXT/HTML" becomes "text/html"; the entries
                // of unacceptableMimeTypes must be lower case to match.
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the header is missing or too large for an int, and
            // that becomes 0 here.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            // The buffer size is asked after setTotalBytes, since it may depend on the total.
            final byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int filled = 0;
                int count;
                do {
                    // read may return fewer bytes than asked for, so filled adds up partial reads
                    // until the buffer is full. With an 8192-byte buffer, reads of 3000, 3000 and
                    // 2192 produce a single write and one progress call with 8192.
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                        progressBytes += count;
                    }
                    // A chunk is reported when the buffer is full or the body has ended.
                    if (filled == buffer.length || (count < 0 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        filled = 0;
                        if (listener.onProgress(progressBytes)) {
                            // A cancel returns normally with complete still false, so the part
                            // file is deleted, the target never appears and the caller sees no
                            // exception.
                            return;
                        }
                    }
                } while (count >= 0);
            }
            // The rename runs after try-with-resources has closed both streams, so every byte has
            // reached the part file first.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
            complete = true;
        }
        finally {
            // Runs on every way out: success, cancel, an HTTP error, a refused type or any
            // IOException.
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
