/*
 * Tests setting a track as the ringtone, notification or alarm sound under Robolectric. The Media
 * provider is registered under the media authority and stands in for MediaStore: the app's insert
 * lands in rows, and getType answers from the stored MIME type. Each test reads the default sound
 * URIs back from RingtoneManager. select feeds a context-menu item to the activity; its group
 * picks the kind and its item id picks the track. Other tests change WRITE_SETTINGS through
 * AppOpsManager, storage permission, telephony or storage state, or point tracks at a local HTTP
 * server.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.Media.IS_ALARM;
import static android.provider.MediaStore.Audio.Media.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.Media.IS_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * TYPES and FLAGS run in parallel: index k is one kind, chosen by menu group k + 1.
     */
    private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    private static final String[] FLAGS = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};

    /** Stands for MediaStore: keeps the inserted rows, and answers getType with a row's MIME type. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates and the test share it; launch
         * clears it before each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so ids start at 1, and row maps id n back to rows.get(n
            // - 1); for example, the first insert gets id 1 and index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String where, String[] args, String order) { return null; }
        static ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private Audio455533 activity;

    @Before
    public void launch() {
        Media.rows.clear();
        // Taking the media authority routes the app's MediaStore calls to this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        AppHost.setUpDevice();
        activity = AppHost.launch().get();
    }

    private void select(int group, int track) {
        // The item id carries the track index, and the group id carries the kind.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        AppHost.settle();
    }

    private AudioItem item(int track) {
        // Reads the activity's private playlist by reflection, so a test can change an item's type
        // or uri before selecting it.
        return ReflectionHelpers.<Playlist>getField(activity, "playlist").items.get(track);
    }

    private void canWrite(boolean allowed) {
        // MODE_IGNORED makes the app see WRITE_SETTINGS as not granted, and MODE_ALLOWED grants
        // it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private void assertNothingSet() {
        for (int type : TYPES) {
            // A null URI for every kind means no default sound was written.
            assertNull(getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void eachKindBecomesTheDefaultPointingAtTheCopiedTrack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] files = activity.getResources().getStringArray(R.array.Audio455533_track_files);
        for (int k = 0; k < 3; k++) {
            // Group 1 sets track 0 as the ringtone, group 2 sets track 1 as the notification
            // sound, and group 3 sets track 2 as the alarm.
            select(k + 1, k);
            Uri uri = getActualDefaultRingtoneUri(app, TYPES[k]);
            // Robolectric's setActualDefaultRingtoneUri skips Android's check for an audio type.
            assertTrue(app.getContentResolver().getType(uri).startsWith("audio/"));
            ContentValues row = Media.row(uri);
            for (int j = 0; j < 3; j++) {
                // Only the flag of the kind just set is true on the inserted row.
                assertEquals(j == k, row.getAsBoolean(FLAGS[j]));
            }
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // The track is copied into the public directory for its kind, byte for byte from the
            // bundled asset.
            assertEquals(Environment.getExternalStoragePublicDirectory(dirs[k]), copy.getParentFile());
            try (InputStream in = app.getAssets().open("Audio455533/" + files[k])) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToSettingsThenTheStorageRequest() {
        // Without WRITE_SETTINGS the app first shows a dialog; its positive button opens the
        // settings screen for this package with request code 50.
        canWrite(false);
        select(2, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.intent.getAction());
        assertEquals("package:" + app.getPackageName(), next.intent.getDataString());
        assertEquals(50, next.requestCode);

        canWrite(true);
        // Returning from settings with the permission now granted moves on to the storage
        // permission request.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Denying storage ends the flow without writing any default.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.settle();
        assertNothingSet();
    }

    @Test
    public void noRingtoneItemWithoutTelephony() {
        // With no phone type, the ringtone group 1 is left out, while notification and alarm stay.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(activity);
        // Builds the first row's context menu directly, so its group ids can be listed.
        list.getChildAt(0).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertFalse(groups.contains(1));
        assertTrue(groups.contains(2) && groups.contains(3));
    }

    @Test
    public void aLiveStreamOrMissingStorageGetsItsToastAndSetsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A live stream can't be set, and the toast names the alarm kind chosen by group 3.
        item(0).type = AudioItem.Type.LIVE_STREAM;
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the notification request fails with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void aRemoteTrackIsDownloadedAndAPageInsteadOfAudioSetsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        byte[] body = {1, 2, 3, 4};
        // Port 0 lets the system pick a free port, which is read back below for the track URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Only /a.mp3 is served as audio; every other path gets the same bytes labelled
            // text/html.
            x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().equals("/a.mp3") ? "audio/mpeg" : "text/html");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        for (int i = 0; i < 2; i++) {
            item(i).type = AudioItem.Type.FILE;
            // Track 0 points at a.mp3, and track 1 points at b.mp3.
            item(i).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + (char) ('a' + i) + ".mp3";
        }
        try {
            // Track 1 gets an HTML answer, so the notification sound is not set.
            select(2, 1);
            assertNothingSet();
            select(3, 0);
        } finally {
            server.stop(0);
        }
        Uri uri = getActualDefaultRingtoneUri(app, TYPE_ALARM);
        // The alarm's row points at the downloaded copy, whose bytes match the served body.
        assertArrayEquals(body, Files.readAllBytes(new File(Media.row(uri).getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }
}
