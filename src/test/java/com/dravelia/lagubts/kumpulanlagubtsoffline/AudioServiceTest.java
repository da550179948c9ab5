/*
 * Robolectric tests that drive AudioService through the screen's rows, buttons, menu and seek bar,
 * then check the service's state, the shown views and the broadcast states. Every helper ends with
 * AppHost.settle so that the service's work is done before the assertions. idle also moves the
 * main looper clock forward, which is what ends tracks and drives the seek bar and the blinking
 * time.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player driven from the screen: rows, the control buttons, the menu and the seek bar. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final int T = AppHost.TRACK_MILLIS;
    private Audio455533 a;
    private AudioService s;
    /**
     * The STATE extras of each STATE_CHANGED broadcast after the launch, in order.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void launch() {
        AppHost.setUpDevice();
        a = AppHost.launch().get();
        s = AppHost.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.STATE"));
            }
        }, filter);
    }

    private RecyclerView list() {
        return a.findViewById(R.id.recycler);
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        AppHost.settle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        AppHost.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        AppHost.settle();
    }

    private void idle(int millis) {
        // Moves the main looper's clock forward, running the player's timed events such as
        // position updates and track ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private String title(int track) {
        return a.getResources().getStringArray(R.array.Audio455533_track_titles)[track];
    }

    private int index() {
        return s.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappedRowPlaysAndTheSeekBarFollows() {
        tap(1);
        // A tap prepares and then plays; no other state is broadcast in between.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The bar's range is the track length in milliseconds.
        assertEquals(T, bar.getMax());
        // Layout frames move the clock a few ms as well.
        idle(1000);
        // Integer division accepts any progress from 1000 to 1999 ms.
        assertEquals(1, bar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesAndStopRewinds() {
        tap(0);
        idle(500);
        click(R.id.pause);
        assertTrue(s.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // The position when paused; it must not move while the time blinks.
        int at = s.getCurrentPosition();
        int[] seen = new int[3];
        for (int i = 0; i < 3; i++) {
            idle(500);
            seen[i] = shown(R.id.time_current);
        }
        // While paused, time_current changes visibility every 500 ms, so each reading differs from
        // the one before.
        assertNotEquals(seen[0], seen[1]);
        assertNotEquals(seen[1], seen[2]);
        assertEquals(at, s.getCurrentPosition());

        click(R.id.play);
        assertTrue(s.isPlaying());
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        idle(300);
        // At least the 300 ms idled must have been played since resuming.
        assertTrue(s.getCurrentPosition() >= at + 300);
        // Another row while paused plays that row from its start.
        click(R.id.pause);
        tap(1);
        assertTrue(s.isPlaying());
        assertEquals(title(1), text(R.id.track_title));
        assertTrue(s.getCurrentPosition() < at);

        menu(R.id.stop);
        assertTrue(s.isStopped());
        // Stop rewinds: the time reads 0:00, the bar is at 0 and only play is shown.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPrevPlayOnlyWhenThePlayerIsOnThisList() {
        tap(0);
        click(R.id.next);
        assertEquals(1, index());
        assertTrue(s.isPlaying());
        assertEquals(title(1), text(R.id.track_title));
        // Two prevs from row 1 go to row 0 and then wrap to row 2, the last row.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, index());
        assertEquals(title(2), s.getNowPlayingText());

        // The player moves to another list; the screen's buttons then only move its own cursor.
        String[] one = {"track1.mp3"};
        Playlist other = new Playlist.PlaylistBuilder("Audio455533/other", "other")
                .setItems(one, one, one, new String[]{"ASSET"}).build();
        s.setPlaylist(other);
        // After setPlaylist and the play action, the player runs the other list and is no longer
        // on the screen's list.
        a.startService(new Intent(s.getPlayAction(), null, a, AudioService.class));
        AppHost.settle();
        // The screen's own playlist, whose cursor the buttons now move instead of the player's.
        Playlist mine = ((PlaylistAdapter) list().getAdapter()).playlist;
        click(R.id.next);
        // From row 2, next wraps to 0; then next, prev and prev go to 1, 0 and 2.
        assertEquals(0, mine.getCurrentIndex());
        click(R.id.next);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, mine.getCurrentIndex());
        assertTrue(s.isPlaying());
        assertEquals(0, index());
        assertEquals("track1.mp3", s.getCurrentItem().uri);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // fromUser is true, as a drag reports it, so the listener seeks the player to 1500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        AppHost.settle();
        assertEquals(1500, s.getCurrentPosition());
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
        // The track now ends 500 ms later.
        idle(600);
        assertEquals(1, index());
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatAndShuffleModes() {
        tap(2);
        idle(T + 100);
        // Repeat off on the last row: the end stops the player and the cursor stays on row 2.
        assertTrue(s.isStopped());
        assertEquals(2, index());
        assertEquals(View.VISIBLE, shown(R.id.play));

        menu(R.id.repeat_mode_single);
        tap(1);
        idle(T + 100);
        assertTrue(s.isPlaying());
        assertEquals(1, index());
        // Single repeat replays row 1 from its start, so the position is back near 0.
        assertTrue(s.getCurrentPosition() < 200);

        menu(R.id.repeat_mode_all);
        tap(2);
        idle(T + 100);
        assertTrue(s.isPlaying());
        // Repeat all wraps from the last row to row 0.
        assertEquals(0, index());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_off);
        tap(2);
        // The order is set after the tap and followed at each track end: from 2 to 0, then to 1.
        // Since 1 is last in the order and repeat is off, the player then stops.
        s.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1);
        idle(T + 100);
        assertEquals(0, index());
        idle(T);
        assertEquals(1, index());
        assertTrue(s.isPlaying());
        idle(T);
        assertTrue(s.isStopped());
        assertEquals(1, index());
    }

    @Test
    public void anUnplayableTrackShowsTheError() {
        // An item whose asset is missing fails at once.
        ((PlaylistAdapter) list().getAdapter()).playlist.getItem(0).uri = "missing.mp3";
        tap(0);
        assertTrue(s.isStopped());
        // The error string takes the track's title, so the message names the row that failed.
        assertEquals(a.getString(R.string.error_unable_to_play, title(0)), text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));

        // A source the player reports an error for while playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(T, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tap(1);
        assertTrue(s.isPlaying());
        // 600 ms is past the scheduled error, which stops the player and shows the same message
        // for row 1.
        idle(600);
        assertTrue(s.isStopped());
        assertEquals(a.getString(R.string.error_unable_to_play, title(1)), text(R.id.track_title));
    }
}
