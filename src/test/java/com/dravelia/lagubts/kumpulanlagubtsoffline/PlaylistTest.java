/*
 * Drives the playlist lifecycle under Robolectric. Each test launches the Audio455533 screen
 * through AppHost, and a local-broadcast receiver registered in setUp records every playlist
 * broadcast, in order, into got. Tests then compare the recorded actions, the status extra, the
 * stored PlaylistStatus and the JSON file in app storage. launch clears got first, so each check
 * covers only what happened since the latest launch or clear. firstStart and close leave a saved
 * file for the next launch to read. Playback tests click buttons and menu items, then read the
 * index from the AudioService player.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's private files dir; json and write resolve it through
     * getFileStreamPath.
     */
    private static final String FILE = "Audio455533_playlist.json";
    /**
     * One hour in milliseconds, used to age the saved timestamp or push it forward.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; cleared by launch, and by tests before each step they check.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Controller of the latest launch, kept so close can take it through pause, stop and destroy.
     */
    private ActivityController<Audio455533> screen;

    @Test
    public void firstStartExpandsShowsAndSavesTheList() throws Exception {
        Audio455533 activity = launch();
        // No file exists yet, so the load reports NOT_LOADED with status NOT_FOUND; then the
        // bundled list is expanded and saved.
        assertEquals(asList(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), actions());
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA_STATUS));
        String[] titles = app.getResources().getStringArray(R.array.Audio455533_track_titles);
        for (String title : titles) {
            assertTrue(AppHost.describe(activity).contains(title));
        }
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        // The saved file holds one item per bundled title.
        assertEquals(titles.length, json(FILE).getJSONArray("items").length());
    }

    @Test
    public void laterStartLoadsTheFileUnderTheStoredModes() throws Exception {
        firstStart();
        JSONObject json = json(FILE);
        // A file saved 23 hours ago still counts as fresh, while the staleness test shows that 25
        // hours does not; the file's own modes are set to SEQUENTIAL and OFF.
        json.put("timestamp", json.getLong("timestamp") - 23 * HOUR).put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF");
        json.getJSONArray("items").getJSONObject(0).put("title", "From the file");
        write(json.toString());
        // The shared preferences hold different modes, and the assertions below show that these
        // win over the modes stored in the file.
        app.getSharedPreferences("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio455533 activity = launch();
        assertEquals(asList(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_SAVED), actions());
        assertTrue(AppHost.describe(activity).contains("From the file"));
        Playlist list = getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        // The activity saves the loaded list back with its modes.
        assertEquals("ALL_TRACKS", json(FILE).getString("repeatMode"));
    }

    @Test
    public void staleFutureOrUnreadableFilesAreExpandedAgain() throws Exception {
        firstStart();
        JSONObject json = json(FILE);
        long saved = json.getLong("timestamp");
        json.getJSONArray("items").getJSONObject(0).put("title", "From the file");
        // Each case is a file body and its expected status. json.put changes the same object, so
        // each string is taken before the timestamp moves again: 25 hours old, then one hour in
        // the future, then a truncated array.
        String[][] cases = {
                {json.put("timestamp", saved - 25 * HOUR).toString(), "STALE"},
                {json.put("timestamp", saved + HOUR).toString(), "STALE"},
                {"{\"timestamp\": 1, \"items\": [", "ERROR_LOADING"}};
        for (String[] c : cases) {
            write(c[0]);
            Audio455533 activity = launch();
            assertEquals(asList(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), actions());
            assertEquals(c[1], got.get(0).getStringExtra(EXTRA_STATUS));
            // The expanded bundled list replaces the file's contents, so the edited title is gone.
            assertFalse(AppHost.describe(activity).contains("From the file"));
            assertTrue(AppHost.describe(activity).contains("Track 1"));
            // The file is saved again with a fresh timestamp, within half an hour of the first
            // save's.
            assertEquals(saved, json(FILE).getLong("timestamp"), HOUR / 2);
            // Closing inside the loop lets the next case launch a new screen over the file written
            // for it.
            close();
        }
    }

    @Test
    public void saveAndCancelThroughTheIntents() throws Exception {
        launch();
        // Drops the launch broadcasts, so only the service's replies to the intents below are
        // compared.
        got.clear();
        send(ACTION_SAVE, "copy.json");
        AppHost.settle();
        assertEquals(asList(BROADCAST_PLAYLIST_SAVED), actions());
        assertEquals("copy.json", got.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        JSONObject copy = json("copy.json"), file = json(FILE);
        // The two saves happen at different moments, so timestamps are removed before the rest is
        // compared.
        copy.remove("timestamp");
        file.remove("timestamp");
        assertEquals(file.toString(), copy.toString());

        got.clear();
        // A save with no file name fails and is reported as BROADCAST_ERROR with ERROR_SAVING.
        send(ACTION_SAVE, null);
        AppHost.settle();
        assertEquals(asList(BROADCAST_ERROR), actions());
        assertEquals("ERROR_SAVING", got.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));

        // The cancel reaches onStartCommand while the load waits for the worker.
        got.clear();
        send(ACTION_LOAD, FILE);
        send(ACTION_CANCEL, null);
        AppHost.settle();
        assertEquals(asList(BROADCAST_ERROR), actions());
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));

        // A later load is not cancelled.
        got.clear();
        send(ACTION_LOAD, FILE);
        AppHost.settle();
        assertEquals(BROADCAST_PLAYLIST_LOADED, actions().get(0));
    }

    @Test
    public void movingFollowsShuffleWrapAndRepeat() throws Exception {
        Audio455533 activity = launch();
        AudioService player = AppHost.service(AudioService.class);
        activity.onTrackSelected(0);
        AppHost.settle();
        // With three bundled tracks and track 0 current, prev wraps to the last index, 2, and next
        // wraps back to 0.
        assertEquals(asList(2, 0), moves(activity, player, R.id.prev, R.id.next));

        // Each pair is the index at the track's end, then -1 if playback stopped: SINGLE replays
        // track 1, ALL goes from the last track, 2, back to 0, and OFF stays on 2 and stops.
        assertEquals(asList(1, 1), ends(activity, player, R.id.repeat_mode_single, 1));
        assertEquals(asList(0, 0), ends(activity, player, R.id.repeat_mode_all, 2));
        assertEquals(asList(2, -1), ends(activity, player, R.id.repeat_mode_off, 2));

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        List<Integer> order = player.getPlaylist().shuffleOrder;
        // The shuffle order must hold each of the three indexes exactly once, in any order.
        assertEquals(asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(order)));
        order.clear();
        // A fixed order makes the moves predictable: from 0, next gives 2, then 1, then wraps to
        // 0, and prev goes back to 1.
        order.addAll(asList(0, 2, 1));
        activity.onTrackSelected(0);
        AppHost.settle();
        assertEquals(asList(2, 1, 0, 1), moves(activity, player, R.id.next, R.id.next, R.id.next, R.id.prev));
        // OFF stops after the last track of the shuffled order, not of the list.
        assertEquals(asList(1, -1), ends(activity, player, R.id.repeat_mode_off, 1));
    }

    /** The current index after each button click. */
    private List<Integer> moves(Audio455533 activity, AudioService player, int... buttons) {
        List<Integer> indexes = new ArrayList<>();
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            AppHost.settle();
            indexes.add(player.getPlaylist().getCurrentIndex());
        }
        return indexes;
    }

    /** Plays track {@code from} to its end under a repeat mode: the index then, and -1 if it stopped. */
    private List<Integer> ends(Audio455533 activity, AudioService player, int repeatItem, int from) {
        shadowOf(activity).clickMenuItem(repeatItem);
        activity.onTrackSelected(from);
        AppHost.settle();
        assertTrue(player.isPlaying());
        // Advances the main looper 100 ms past TRACK_MILLIS, so the track's end has been reached
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        AppHost.settle();
        return asList(player.getPlaylist().getCurrentIndex(), player.isPlaying() ? player.getPlaylist().getCurrentIndex() : -1);
    }

    @Before
    public void setUp() {
        AppHost.setUpDevice();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : asList(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        // Local broadcasts only; each one is appended to got in delivery order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    private void firstStart() {
        // Runs one full launch and close, which leaves a saved playlist file for the test to edit.
        launch();
        close();
    }

    /** Leaves the app, which saves the list once more. */
    private void close() {
        screen.pause().stop().destroy();
        AppHost.settle();
    }

    private Audio455533 launch() {
        got.clear();
        screen = AppHost.launch();
        return screen.get();
    }

    private void send(String action, String fileName) {
        // fileName may be null; the extra is then present but holds null.
        app.startService(new Intent(action, null, app, Audio455533_PlaylistManager.class).putExtra(EXTRA_FILENAME, fileName));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : got) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private JSONObject json(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8"));
    }

    private void write(String text) throws Exception {
        Files.write(app.getFileStreamPath(FILE).toPath(), text.getBytes("UTF-8"));
    }
}
