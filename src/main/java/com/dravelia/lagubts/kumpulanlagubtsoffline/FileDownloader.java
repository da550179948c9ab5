/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URL, target path and options
 * from the intent, and downloadFile resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to Downloader with a ProgressListener. A CANCEL intent is handled in onStartCommand on
 * the main thread, so it can act while a download runs. It sets the shared volatile cancelled
 * flags on the service and the current listener, which the worker reads after the transfer and
 * which the listener returns from onProgress. Broadcasts carry the extras of the triggering intent
 * when one is given.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String FILEDOWNLOADER_ACTION_CANCEL = "com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.action.CANCEL";
    private static final String FILEDOWNLOADER_BROADCAST_CANCELLED = "com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.CANCELLED";
    private static final String FILEDOWNLOADER_BROADCAST_DOWNLOADED = "com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILEDOWNLOADER_BROADCAST_DOWNLOADING = "com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILEDOWNLOADER_BROADCAST_ERROR = "com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.ERROR";
    private static final String FILEDOWNLOADER_BROADCAST_PROGRESS = "com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.PROGRESS";
    private static final String FILEDOWNLOADER_EXTRA_FROM_URI = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI";
    private static final String FILEDOWNLOADER_EXTRA_TO_PATH = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH";
    private static final String FILEDOWNLOADER_EXTRA_TIMESTAMP = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TIMESTAMP";
    private static final String FILEDOWNLOADER_EXTRA_ACCEPT_HEADER = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ACCEPT_HEADER";
    private static final String FILEDOWNLOADER_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String FILEDOWNLOADER_EXTRA_OVERWRITE = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.OVERWRITE";
    private static final String FILEDOWNLOADER_EXTRA_ERROR_MESSAGE = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ERROR_MESSAGE";
    private static final String FILEDOWNLOADER_EXTRA_PROGRESS_BYTES = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PROGRESS_BYTES";
    private static final String FILEDOWNLOADER_EXTRA_TOTAL_BYTES = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TOTAL_BYTES";

    /**
     * Set in onCreate and used by every broadcast helper and by the listener.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
     * onHandleIntent; volatile so the worker sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download and kept here so a cancel can reach the transfer in progress.
     */
    ProgressListener listener;
    /**
     * Timestamp and source URL of the current download, read by onStartCommand to decide whether a
     * cancel request targets it; a timestamp of 0 means none was given.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already present file. Returns null when a parameter is null or the
     * transfer raised an IOException, after an ERROR broadcast. Throws IllegalArgumentException if
     * a directory target yields no file name.
     */
    private File downloadFile(final String fromUriString, final String toPathString, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        // onHandleIntent already checks both values, so this branch only falls through to return
        // null.
        if (fromUriString == null || toPathString == null) {
            // no-op
        } else {
            // If the target is a directory, a file name is derived from the source URL and the
            // file goes inside that directory.
            File toFile = new File(toPathString);
            if (toFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUriString, null,null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwrite off, an existing file counts as done: no download and no DOWNLOADING
            // broadcast happen, and onHandleIntent still sends DOWNLOADED for it.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            // A full Wi-Fi lock keeps the radio on during the transfer. It is not reference
            // counted, so a single release frees it.
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        // If acquiring is unsupported, the error is only logged and the download
                        // continues without the lock.
                        e.printStackTrace();
                    }
                }
                final String toPath = toFile.getAbsolutePath();
                // DOWNLOADING carries the resolved absolute path, which for a directory target
                // includes the derived file name.
                broadcastDownloading(fromUriString, toPath, originalIntent);
                // The listener gets a copy of the intent and is stored in the field before the
                // transfer starts, so a cancel from onStartCommand can flag it mid-download.
                listener = new ProgressListener(fromUriString, new Intent(originalIntent));
                // A normal return yields the file even when the listener asked to stop;
                // onHandleIntent checks cancelled first to tell the cases apart.
                Downloader.download(fromUriString, toFile, acceptHeader, unacceptableMimeTypes, listener);
                return toFile;
            }
            catch (IOException e) {
                // An IOException becomes an ERROR broadcast with the exception message and a null
                // result.
                e.printStackTrace();
                broadcastError(fromUriString, e.getMessage(), originalIntent);
            }
            finally {
                // Released in finally so the lock is freed after success, failure and thrown
                // exceptions alike.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies all extras of the intent through putExtras(Intent), then sets FROM_URI, so the URL
     * passed here replaces any FROM_URI already among those extras.
     */
    private void broadcastCancelled(final String fromUriString, final Intent originalIntent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(FILEDOWNLOADER_BROADCAST_CANCELLED);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent);
        }
        progressIntent.putExtra(FILEDOWNLOADER_EXTRA_FROM_URI, fromUriString);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Copied extras go in first so that FROM_URI and TO_PATH set afterwards win over copied
     * values.
     */
    private void broadcastDownloaded(final String fromUriString, final String toPath, final Intent originalIntent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(FILEDOWNLOADER_BROADCAST_DOWNLOADED);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(FILEDOWNLOADER_EXTRA_FROM_URI, fromUriString);
        progressIntent.putExtra(FILEDOWNLOADER_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastDownloading(final String fromUriString, final String toPath, final Intent originalIntent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(FILEDOWNLOADER_BROADCAST_DOWNLOADING);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(FILEDOWNLOADER_EXTRA_FROM_URI, fromUriString);
        progressIntent.putExtra(FILEDOWNLOADER_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * fromUriString may be null here when the intent lacked FROM_URI; ERROR_MESSAGE is added after
     * the copied extras.
     */
    private void broadcastError(final String fromUriString, final String error, final Intent originalIntent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(FILEDOWNLOADER_BROADCAST_ERROR);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent);
        }
        progressIntent.putExtra(FILEDOWNLOADER_EXTRA_FROM_URI, fromUriString);
        progressIntent.putExtra(FILEDOWNLOADER_EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast made during the service's life depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so a transfer still in progress stops
        // being reported at its next progress call.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was done in onStartCommand; it has no TO_PATH and is no download, and an
        // invalid-parameters ERROR here would overwrite the CANCELLED state.
        if (FILEDOWNLOADER_ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of the download before this one must not cancel this one.
        cancelled = false;
        // Stored in fields so onStartCommand can match later cancel requests against this
        // download.
        fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which lets any cancel for the same URL match.
        timestamp = intent.getLongExtra(FILEDOWNLOADER_EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(FILEDOWNLOADER_EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FILEDOWNLOADER_EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the intent says otherwise.
        final boolean overwrite = intent.getBooleanExtra(FILEDOWNLOADER_EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancelled takes priority over the result, so a stopped transfer is never reported as
            // DOWNLOADED; a null file without a cancel means an ERROR was already sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(FILEDOWNLOADER_ACTION_CANCEL)) {
                    final String fileUrl = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
                    final long otherTimestamp = intent.getLongExtra(FILEDOWNLOADER_EXTRA_TIMESTAMP, 0L);
                    // A cancel request older than the current download is ignored
                    boolean isMatch = otherTimestamp == 0L || timestamp == 0L || otherTimestamp >= timestamp;
                    // A cancel with no URL stops whatever is running. Otherwise the URL must be
                    // non-empty, equal the current one and pass the timestamp check. Because &&
                    // binds tighter than ||, isMatch does not apply to the null-URL case.
                    if (fileUrl == null || fileUrl.length() > 0 && fileUrl.equals(fromUri) && isMatch) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // Sent at once with the current download's URL, not the one in the
                        // request.
                        broadcastCancelled(fromUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and carries a stop request back through
     * the value onProgress returns.
     */
    private final class ProgressListener implements Downloader.Listener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but never under 2 MiB. For 100,000,000 total bytes, 5% is 5,000,000
            // and is used. For 10,000,000 bytes, 5% is 500,000, so 2,097,152 is returned. Before
            // setTotalBytes, totalBytes is 0 and the result is 2 MiB.
            final int result = (int)(totalBytes * 0.05);
            return Math.max(result, 2*1024*1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no further PROGRESS is sent and the method returns true.
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction(FILEDOWNLOADER_BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra(FILEDOWNLOADER_EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(FILEDOWNLOADER_EXTRA_PROGRESS_BYTES, progressBytes);
                // Whatever setTotalBytes last stored, or 0 if it was never called.
                progressIntent.putExtra(FILEDOWNLOADER_EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
