/*
 * Checks the song list screen under Robolectric. start launches Audio455533 through AppHost and
 * keeps its controller, activity, RecyclerView and bundled titles for every test. Tests click
 * rows, toolbar buttons and options menu items, then read text views, icons, color filters,
 * toasts, started intents and the AudioService modes. item rebuilds the options menu before a
 * checked state is read, and shared takes the next started activity, which must be a send intent.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongListScreenTest {
    private ActivityController<Audio455533> c;
    private Audio455533 a;
    private RecyclerView list;
    private String[] titles;

    @Before
    public void start() {
        AppHost.setUpDevice();
        c = AppHost.launch();
        a = c.get();
        list = a.findViewById(R.id.recycler);
        titles = a.getResources().getStringArray(R.array.Audio455533_track_titles);
    }

    private static String text(Audio455533 x, int id) {
        return ((TextView) x.findViewById(id)).getText().toString();
    }

    private void click(int menuId) {
        shadowOf(a).clickMenuItem(menuId);
        AppHost.settle();
    }

    /** The options menu item, after the menu was built and prepared again. */
    private static MenuItem item(Audio455533 x, int id) {
        // Invalidating and then settling rebuilds the menu, so the checked states match the
        // current modes.
        x.supportInvalidateOptionsMenu();
        AppHost.settle();
        return ((Toolbar) x.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String shared() {
        // Takes the next started activity off the queue, so each call to shared uses up one
        // intent.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String listening(String s) {
        return a.getString(R.string.listening_to, s);
    }

    @Test
    public void opensWithTheListNoTrackAndADisabledSeekBar() {
        // One row is bound for each bundled title, in order.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
        }
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        // The only screen of activity_000_classes has no parent to go up to.
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void timesShowMinutesAndHours() {
        // Every source reports 3723000 ms, which is 1 h 2 min 3 s and is shown with an hour field
        // as 1:02:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3723000, 0));
        list.getChildAt(0).performClick();
        AppHost.settle();
        assertEquals("1:02:03", text(a, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(188));
        // Under an hour, the time has no hour field, only minutes and padded seconds.
        assertEquals("3:07", text(a, R.id.time_current));
    }

    @Test
    public void shuffleButtonAndSubmenuAreStoredAcrossStarts() {
        ImageView button = a.findViewById(R.id.indicator_shuffle);
        // The color filter with shuffle off, kept for comparison later.
        ColorFilter off = button.getColorFilter();
        assertTrue(item(a, R.id.shuffle_mode_off).isChecked());
        button.performClick();
        // The toast, the button tint and the service's mode all change together.
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter on = button.getColorFilter();
        assertNotEquals(off, on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.service(AudioService.class).getShuffleMode());

        // A second launch must read the stored shuffle mode back.
        Audio455533 second = AppHost.launch().get();
        assertEquals(on, ((ImageView) second.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(item(second, R.id.shuffle_mode_on).isChecked());

        // Clicking the first screen's button again turns shuffle off.
        button.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, button.getColorFilter());
        // The submenu item sets the same mode as the button.
        click(R.id.shuffle_mode_on);
        assertEquals(on, button.getColorFilter());
        assertTrue(item(a, R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndTheSubmenuSetsEachMode() {
        ImageView button = a.findViewById(R.id.indicator_repeat);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Single repeat has its own icon, while all and off share one icon.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Click i leaves values()[(i + 1) % 3], so the third click returns the service to
        // values()[0].
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 0; i < 3; i++) {
            button.performClick();
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(modes[(i + 1) % 3], AppHost.service(AudioService.class).getRepeatMode());
        }
        for (int i = 0; i < 3; i++) {
            // Submenu item i sets the same mode as click i above and is checked afterwards.
            click(items[i]);
            assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(modes[(i + 1) % 3], AppHost.service(AudioService.class).getRepeatMode());
            assertTrue(item(a, items[i]).isChecked());
        }
    }

    @Test
    public void sharesARowTheCurrentTrackOrTheTitle() {
        AudioItem track = ((PlaylistAdapter) list.getAdapter()).playlist.getItem(1);
        track.artist = "Ann";
        track.year = "1999";
        track.uri = "http://127.0.0.1/t.mp3";
        // The expected text is the title, then the artist and year in parentheses, then the URI,
        // all inside the listening_to string.
        String label = listening(titles[1] + " (Ann, 1999) http://127.0.0.1/t.mp3");
        // A long press opens the window's context menu, shown as a list dialog.
        list.getChildAt(1).performLongClick();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            entries.add(rows.getAdapter().getItem(i).toString());
        }
        assertTrue(entries.contains(a.getString(R.string.audio_context_menu_track_info)));
        int share = entries.indexOf(a.getString(R.string.audio_context_menu_share));
        // Clicks the share entry by its position in the dialog's list.
        rows.performItemClick(null, share, share);
        assertEquals(label, shared());

        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        // Index -1 means there is no current track, so the toolbar share uses the activity title.
        playlist.setCurrentIndex(-1);
        click(R.id.share);
        assertEquals(listening(a.getString(R.string.Audio455533_activity_title)), shared());
        // With row 1 current, the toolbar share sends the same text as the row's own share.
        playlist.setCurrentIndex(1);
        click(R.id.share);
        assertEquals(label, shared());
        // Tapping row 2 makes it current; the expected share text is then just its title.
        list.getChildAt(2).performClick();
        AppHost.settle();
        click(R.id.share);
        assertEquals(listening(titles[2]), shared());
    }

    @Test
    public void gotoCurrentTrackAndRefreshWithTheSpinner() {
        click(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Playlist before = ((PlaylistAdapter) list.getAdapter()).playlist;
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        shadowOf(a).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item shows an action view, and the view is removed once
        // the work settles.
        assertNotNull(refresh.getActionView());
        AppHost.settle();
        assertNull(refresh.getActionView());
        Playlist after = ((PlaylistAdapter) list.getAdapter()).playlist;
        // Refreshing swaps in a new Playlist object that holds all the bundled titles.
        assertNotSame(before, after);
        assertEquals(titles.length, after.size());
    }

    @Test
    public void recreatingKeepsTheTitles() {
        list.getChildAt(0).performClick();
        AppHost.settle();
        assertEquals(titles[0], text(a, R.id.track_title));
        // Recreation must restore the playing track's title and the action bar title on the new
        // instance.
        Audio455533 b = c.recreate().get();
        AppHost.settle();
        assertNotSame(a, b);
        assertEquals(titles[0], text(b, R.id.track_title));
        assertEquals(a.getString(R.string.Audio455533_activity_title), b.getSupportActionBar().getTitle());
    }

    @Test
    public void theListLetsGoOfItsAdapterOnTeardown() {
        assertNotNull(list.getAdapter());
        c.pause().stop().destroy();
        // Destroying the screen detaches the adapter from the RecyclerView.
        assertNull(list.getAdapter());
    }
}
