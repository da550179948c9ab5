/*
 * Intents are handled one at a time on IntentService's worker thread. onHandleIntent reads the
 * item, asset folder and sound type from extras and calls setRingtone, which picks the target
 * folder and MediaStore flag column by type, fills the file by download, asset or file copy,
 * replaces any MediaStore row for that path and makes the new row the default sound. Exactly one
 * local broadcast goes out per intent, success or failure, so the requester can wait for it.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy in
 * MediaStore as that kind of sound and makes it the default one. Started by
 * Audio455533.startSetRingtone; answers with a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keeps the action and extra names distinct to this service; the requester and the receivers
     * must use these constants.
     */
    private static final String PREFIX = "com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the success reply and is swapped for ERROR only if reading the extras or
        // setRingtone throws.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (Exception e) {
            // Any failure ends in ERROR, including a SecurityException when the write-settings
            // or storage access was taken back meanwhile.
            e.printStackTrace();
            // The error message is the exception's toString, which holds its class name and
            // message.
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // With this category set, only receivers whose IntentFilter lists CATEGORY_DEFAULT match,
        // since every category on the intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kindColumn;
        // Any type other than notification or alarm, unknown ones included, is handled as a
        // ringtone, and the same type value later picks which default changes.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not used; if the folder still doesn't exist, opening the file
        // fails and the reply is ERROR.
        dir.mkdirs();
        // The copy is named after the last path segment of the item's uri, and an existing file of
        // that name is overwritten.
        File toFile = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        if (item.isDownloadable()) {
            // Downloadable items are fetched straight into toFile by Downloader, with the 64 KiB
            // buffer this listener asks for.
            Downloader.download(item.uri, toFile, "audio/*", Collections.singletonList("text/html"),
                    new Downloader.Listener() {
                        @Override
                        public int getBufferSize() {
                            return 64 * 1024;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            // false: never cancelled.
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
        } else {
            // Assets live under the playlist folder when one is set, as in Audio455533.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
            // Items that are neither downloadable nor assets are read from item.uri as a plain
            // file path; the input is closed in finally whether or not the copy fails.
            try {
                copy(in, toFile);
            } finally {
                in.close();
            }
        }

        String path = toFile.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // All three kind flags are cleared before the chosen one is set, so the row is listed as
        // exactly one kind of sound and never as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(kindColumn, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A row left by an earlier copy at the same path would clash with the new one.
        Uri tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Rows are matched by their DATA path; finding none to delete is fine.
        getContentResolver().delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri newUri = getContentResolver().insert(tableUri, values);
        // insert gives null when the provider refuses the row; throwing here sends ERROR instead
        // of setting a null default.
        if (newUri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        // The default for the same type that chose the folder now points at the new row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
    }

    private static void copy(InputStream in, File toFile) throws IOException {
        // Creates or truncates toFile, streams in 64 KiB chunks until read returns -1, and closes
        // the output even when a read or write fails; the caller closes the input.
        OutputStream out = new FileOutputStream(toFile);
        try {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
