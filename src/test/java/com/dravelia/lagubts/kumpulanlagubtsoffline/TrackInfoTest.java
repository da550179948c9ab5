package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Counts every request, to check that a stream is asked only once.
     */
    private final AtomicInteger asks = new AtomicInteger();
    /**
     * With count 0, the handler's await returns at once; a test sets count 1 to stall the handler
     * until it is released.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    private ActivityController<Audio455533> controller;

    @Before
    public void setUp() {
        AppHost.setUpDevice();
    }

    @After
    public void tearDown() {
        // Releases any held request, so the server thread is not left waiting when the server
        // stops.
        hold.countDown();
        if (server != null) server.stop(0);
    }

    /** A stream server answering 7.html with body (404 when empty); returns the stream's URL. */
    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asks.incrementAndGet();
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // Only /7.html with a non-empty body gets 200 and the body; any other path, or an
            // empty body, gets 404.
            boolean ok = b.length > 0 && "/7.html".equals(ex.getRequestURI().getPath());
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? b.length : -1);
            ex.getResponseBody().write(ok ? b : new byte[0]);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Launches with a saved list: 0 the stream, 1 a bundled track, 2 a missing asset. */
    private Audio455533 launch(String streamUrl) throws Exception {
        // The four arrays run in parallel per item: URI or file name, title, description and type.
        Playlist list = new Playlist.PlaylistBuilder("Audio455533/playlist_882425_636870_455533", "playlist_882425_636870_455533")
                .setItems(new String[]{streamUrl, "track1.mp3", "gone.mp3"}, new String[]{"Radio", "Track 1", "Gone"},
                        new String[]{"On air", "A low tone", ""}, new String[]{"LIVE_STREAM", "ASSET", "ASSET"})
                .build();
        try (DataOutputStream out = new DataOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput("Audio455533_playlist.json", 0))) {
            // Written as the saved playlist file, so the launch below loads these items.
            new Playlist.PlaylistLoader(list).write(out);
        }
        controller = AppHost.launch();
        return controller.get();
    }

    /** Long-press Track info on a row; returns the progress dialog it opens. */
    private static Dialog ask(Audio455533 activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing before anything settles.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static boolean shown(Dialog dialog, int... ids) {
        for (int id : ids) {
            if (dialog.findViewById(id).getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        Audio455533 activity = launch("http://127.0.0.1:1/live");
        // Each openFd is a new descriptor object: key the stand-in's tags by the asset's offset.
        DataSource.setFileDescriptorTransform((d, offset) -> "apk@" + offset);
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio455533/track1.mp3");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");

        Dialog progress = ask(activity, 1);
        AppHost.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Ann Singer", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A low tone", text(info, R.id.description_text));
        // Sections that have a value show their heading; album has no tag and the track is not a
        // stream, so those sections stay hidden.
        assertTrue(shown(info, R.id.artist_heading, R.id.artist_line, R.id.year_heading, R.id.description_heading));
        assertFalse(shown(info, R.id.album_heading) || shown(info, R.id.album_line) || shown(info, R.id.album_text));
        assertFalse(shown(info, R.id.shoutcast_heading) || shown(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheSongAndTheServersFigures() throws Exception {
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        Audio455533 activity = launch(serve("<html><body>12,1,30,100,25,128,Song, with commas</body></html>"));
        ask(activity, 0);
        AppHost.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The stream title is followed by a blank line and the song title; commas in the song
        // survive because it is the last field.
        assertEquals("Radio\n\nSong, with commas", text(info, R.id.title_text));
        // One line per figure: status, current listeners with unique listeners (12 and 25), peak,
        // max and bitrate; STREAMSTATUS 1 shows as online.
        assertEquals(String.join("\n", activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 12, 25),
                activity.getString(R.string.metadata_peak_listeners, 30),
                activity.getString(R.string.metadata_max_listeners, 100),
                activity.getString(R.string.metadata_bitrate, 128)), text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
        // Artist and year stay hidden for a stream, and the server was asked only once.
        assertFalse(shown(info, R.id.artist_heading) || shown(info, R.id.year_text));
        assertEquals(1, asks.get());
    }

    @Test
    public void streamWithoutFiguresShowsThePlainDialogAndIsNotAskedAgain() throws Exception {
        // An empty body makes every request a 404, so no figures come back.
        Audio455533 activity = launch(serve(""));
        ask(activity, 0);
        AppHost.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading) || shown(info, R.id.shoutcast_text));
        assertEquals(1, asks.get());

        // Recreated with the dialog open: the same text, and the bad stream is still known.
        controller.recreate();
        AppHost.settle();
        activity = controller.get();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("On air", text(info, R.id.description_text));
        info.dismiss();

        // Asking again shows the plain dialog without a new request, because the request count
        // stays at 1.
        ask(activity, 0);
        AppHost.settle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(1, asks.get());
    }

    @Test
    public void missingAssetJustDropsTheProgressDialog() throws Exception {
        // gone.mp3 is not among the assets, so the progress dialog is dismissed and no info dialog
        // follows.
        Dialog progress = ask(launch("http://127.0.0.1:1/live"), 2);
        AppHost.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Holds the server's answer, so the task is still running when the dialog is cancelled.
        hold = new CountDownLatch(1);
        Audio455533 activity = launch(serve("1,1,1,1,1,1,Song"));
        Dialog progress = ask(activity, 0);
        // pendingTask is read straight from the activity, so its state can be checked after the
        // cancel.
        MetadataTask task = activity.pendingTask;
        progress.cancel();
        // Runs the cancel handling queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Lets the held request finish; after settling, no info dialog has replaced the progress
        // one.
        hold.countDown();
        AppHost.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
