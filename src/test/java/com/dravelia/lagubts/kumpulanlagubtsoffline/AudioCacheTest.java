/*
 * Robolectric tests of the audio cache. A local HttpServer serves generated bytes, an HTML page, a
 * 404 and a response held halfway, while a receiver records every cache and downloader broadcast
 * into events and progress. The tests drive AudioCacheService by intent, through the screen's
 * context menu or through FileDownloader directly. They then assert on the recorded broadcasts,
 * the cache map's entries and the files on disk. freshProcess stands in for a process restart
 * between phases, and the two latches let one test cancel a download while the server still holds
 * its last bytes.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.dravelia.lagubts.kumpulanlagubtsoffline.";
    /**
     * 2 << 20 is 2,097,152; every progress and length check below is reckoned from it.
     */
    private static final int PART = 2 << 20; // FileDownloader's smallest buffer
    private final Application app = RuntimeEnvironment.getApplication();
    // more than one buffer, so the file is written in two chunks
    private final byte[] bytes = new byte[PART + 3000];
    private final List<String> events = new ArrayList<>();
    /**
     * sent opens once the slow response has flushed its first PART bytes, and release lets the
     * server finish that response. tearDown opens release so that a held handler never waits out
     * its ten seconds.
     */
    private final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Written on the server's own thread and read by the test, hence volatile; it holds the Accept
     * header of the latest request.
     */
    private volatile String accept;
    private final List<String> progress = new ArrayList<>();
    private ActivityController<Audio455533> controller;
    /**
     * The last ERROR broadcast, kept for its extras.
     */
    private Intent error;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < bytes.length; i++) {
            // Fills the body with a pattern that varies from byte to byte and shifts every 4096
            // bytes, so the cached file is compared against known contents.
            bytes[i] = (byte) (i * 31 + i / 4096);
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            boolean slow = path.equals("/slow.mp3"), page = path.equals("/page.mp3");
            // slow.mp3 sends PART + 1000 zero bytes in two steps and page.mp3 sends a short HTML
            // page. Every other path, including missing.mp3 with its 404, sends the generated
            // bytes.
            byte[] body = slow ? new byte[PART + 1000] : page ? "<html></html>".getBytes() : bytes;
            ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is declared up front, so a client sees the slow body as unfinished until
            // the last 1000 bytes arrive.
            ex.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, slow ? PART : body.length);
                if (slow) {
                    // holds the rest back until the test has cancelled
                    out.flush();
                    sent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, PART, 1000);
                }
            } catch (Exception e) {
                // the cancelled client may hang up first
            }
        });
        server.start();
        freshProcess();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** What a new process has: new services and no cache maps of earlier runs. */
    private void freshProcess() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        AppHost.setUpDevice();
        NotificationManager nm = (NotificationManager) cache().getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Listens for the downloader's progress and for each cache broadcast named here. Adding
        // the default category lets intents that carry it still match, since every category of an
        // intent must be in the filter.
        for (String action : new String[] {"STATUS_CHANGE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("PROGRESS")) {
                    // the service has just posted it
                    Bundle extras = shadowOf(nm).getNotification(R.id.audio_download_notification).extras;
                    // Records the notification's bar as progress/max, for example 2097152/2100152
                    // after the first chunk.
                    progress.add(extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else if (action.endsWith("STATUS_CHANGE")) {
                    // Status changes are recorded by their status extra, in upper case, such as
                    // QUEUED.
                    events.add(intent.getStringExtra(P + "extra.STATUS"));
                } else {
                    error = action.endsWith("ERROR") ? intent : error;
                    // Other broadcasts are recorded by the last part of their action in lower
                    // case: ...AudioCache.broadcast.SAVED becomes saved.
                    events.add(action.substring(action.lastIndexOf('.') + 1).toLowerCase());
                }
            }
        }, filter);
    }

    /**
     * The cache service instance AppHost currently holds; after freshProcess it is a new one.
     */
    private AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private File cached(String url) {
        // The path the cache map gives the URL, whether or not a file is there yet.
        return new File(cache().cacheMap.makePath(url));
    }

    private void send(String action, String url) {
        // Sends the action to AudioCacheService with the URL as FROM_URI, then lets AppHost.settle
        // run what follows.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
        AppHost.settle();
    }

    private void item(int group, int track) {
        // The item's id is the row and its group id is the action, as used below: 11 plays, 12
        // downloads, 13 cancels, 18 rewinds and clears progress, and 19 deletes.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    /** Delivers started services by hand, where AppHost.settle would wait for the held download. */
    private void deliver() throws Exception {
        // Each pending start goes to the service instance AppHost holds; the main looper then runs
        // what those calls posted.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            AppHost.service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the screen on a saved list of two remote tracks. */
    private void launchWith(String song, String slow) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio455533/playlist_882425_636870_455533";
        builder.sourceKind = Playlist.Builder.SourceKind.RESOURCES;
        builder.setTracks(new String[] {song, slow}, new String[] {"Web song", "Slow song"}, new String[] {"", ""}, new String[] {"FILE", "FILE"});
        // The playlist file is written and closed before the launch, so the screen finds it when
        // it starts.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio455533_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
        controller = AppHost.launch();
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheAndANewServiceLoadsTheSavedMap() throws Exception {
        controller = AppHost.launch();
        // no activity cache file to merge: it is marked not found
        assertTrue(AudioCacheService.wasNotFound(app, "Audio455533_cache.dat"));
        String song = url("song.mp3");
        File file = cached(song);
        events.clear();
        send("DOWNLOAD", song);
        // One download goes through QUEUED, DOWNLOADING and DOWNLOADED, and then the map is saved.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "saved"), events);
        assertEquals("audio/*", accept);
        // Two progress reports, one per chunk: 2097152/2100152, then 2100152/2100152.
        assertEquals(Arrays.asList(PART + "/" + bytes.length, bytes.length + "/" + bytes.length), progress);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The map itself is written to audio_cache.dat, which the next phase reads.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a new process: the new cache service reads the saved map back
        controller.pause().stop().destroy();
        freshProcess();
        controller = AppHost.launch();
        CacheItem item = cache().getCacheItem(song);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertEquals(file.getPath(), item.filename);
        // a cached file is not fetched again
        events.clear();
        send("DOWNLOAD", song);
        assertEquals(Arrays.asList("READY", "saved"), events);

        // a file already gone only resets the entry
        assertTrue(file.delete());
        events.clear();
        send("DELETE", song);
        assertEquals(Arrays.asList("READY"), events);
        assertFalse(cache().isCached(song));
    }

    @Test
    public void anHtmlAnswerOrAFailingStatusIsAnError() {
        controller = AppHost.launch();
        // page.mp3 answers 200 with text/html and missing.mp3 answers 404. Each must leave an
        // ERROR entry, an error broadcast naming the URL, and no file.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String url = url(name);
            events.clear();
            send("DOWNLOAD", url);
            assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(url).status);
            assertTrue(events.contains("error"));
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").endsWith(url));
            assertFalse(cached(url).exists());
        }
    }

    @Test
    public void startUpSelectsTheSharedCacheAndMergesTheActivityCache() throws Exception {
        String shared = url("shared.mp3"), old = url("old.mp3");
        // Two maps are written before the launch: the shared file holds shared.mp3 as downloaded,
        // and the screen's own file holds old.mp3 with a path and the saved flag.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(shared, CacheItem.CacheState.DOWNLOADED);
        map.write(app, "audio_cache.dat");
        map = new AudioCacheMap(null);
        map.setPath(old, "/music/old.mp3");
        map.setSaved(old, true);
        map.write(app, "Audio455533_cache.dat");

        controller = AppHost.launch();
        // After the merge, the shared file stays current and gains old.mp3, while the screen's
        // file is deleted and marked not found.
        assertEquals("audio_cache.dat", cache().currentKey);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(shared).status);
        assertEquals("/music/old.mp3", cache().getCachePath(old));
        assertTrue(cache().getCacheItem(old).saved);
        assertFalse(app.getFileStreamPath("Audio455533_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio455533_cache.dat"));

        // closing the screen ends the cache service, which saves the merged map
        controller.pause().stop().destroy();
        AppHost.settle();
        assertEquals("/music/old.mp3", AudioCacheMap.read(app, "audio_cache.dat").getPath(old));

        // loading a file that is not the current one answers each time
        map.write(app, "other.dat");
        events.clear();
        for (int i = 0; i < 2; i++) {
            app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "other.dat"));
            AppHost.settle();
        }
        // Both loads answer with loaded, so a second request for the same file is not skipped.
        assertEquals(Arrays.asList("loaded", "loaded"), events);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndAnotherStreams() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records each source the player is given and reports every one as a track of
        // AppHost.TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        });
        String song = url("song.mp3"), other = url("other.mp3");
        launchWith(song, other);
        // Group 11 on a track not yet cached: the last source is the cached file's path, so the
        // file is fetched before it plays.
        item(11, 0);
        AppHost.settle();
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(cached(song).getPath()), sources.get(sources.size() - 1));
        assertFalse(player.isStreaming());

        controller.get().onTrackSelected(1);
        AppHost.settle();
        assertTrue(player.isPlaying());
        // The second track was never downloaded, so it plays from its URL.
        assertEquals(DataSource.toDataSource(other), sources.get(sources.size() - 1));
        assertTrue(player.isStreaming());
    }

    @Test
    public void contextItemsDownloadPlayResetDeleteAndCancel() throws Exception {
        String song = url("song.mp3"), slow = url("slow.mp3");
        launchWith(song, slow);
        File file = cached(song);

        // 12 fetches the file into the cache.
        item(12, 0);
        AppHost.settle();
        assertTrue(file.exists());
        assertTrue(cache().isCached(song));

        events.clear();
        item(19, 0);
        AppHost.settle();
        assertTrue(events.contains("deleted"));
        assertFalse(file.exists());
        assertFalse(cache().isCached(song));

        // 11 on the deleted track fetches it again before playing it.
        item(11, 0);
        AppHost.settle();
        assertTrue(file.exists());
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(song, player.getCurrentItem().uri);

        // 18 rewinds the current track and clears the saved progress of any track
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        int played = player.getCurrentPosition();
        assertTrue(played > 0);
        cache().setProgress(song, 400);
        cache().setProgress(slow, 300);
        item(18, 0);
        item(18, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < played);
        assertEquals(0, cache().getCacheItem(song).progress);
        assertEquals(0, cache().getCacheItem(slow).progress);

        // 13 cancels a running download by its URL
        item(12, 1);
        deliver();
        // Waits until the server has flushed the first PART bytes, so the download is mid-transfer
        // when it is cancelled.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The entry reads DOWNLOADING while the server holds the rest back.
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getCacheItem(slow).status);
        // a download queued behind it
        String later = url("later.mp3");
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", later));
        deliver();
        item(13, 1);
        deliver();
        // a downloader that stops itself is destroyed by Android, with the queued download
        assertFalse(shadowOf(AppHost.service(FileDownloader.class)).isStoppedBySelf());
        // Only now does the server send the last 1000 bytes, after the cancel has reached the
        // downloader.
        release.countDown();
        AppHost.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(slow).status);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(later).status);
        assertFalse(cached(slow).exists());
        assertFalse(new File(cached(slow) + ".part").exists());

        // a download after the cancel is not cancelled
        item(12, 1);
        AppHost.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(slow).status);
        assertTrue(cache().getCacheItem(slow).saved);
        // The full body of PART + 1000 = 2,098,152 bytes, so the earlier cancel does not cut this
        // download short.
        assertEquals(PART + 1000, cached(slow).length());
    }

    @Test
    public void theDownloaderNamesAFileInAFolderByItsUrlAndAnswersIntentsWithoutExtras() throws Exception {
        AppHost.setUpDevice(); // no cache service listens
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each reply is recorded as the action's last part and the TO_PATH extra, for
                // example DOWNLOADED followed by the file's path.
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(P + "extra.TO_PATH"));
            }
        }, filter);
        File dir = app.getCacheDir();
        // A download into a folder, a CANCEL with no extras and a bare start with no extras; each
        // is settled before the next is sent.
        Intent[] requests = {
            new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("song.mp3")).putExtra(P + "extra.TO_PATH", dir.getPath()),
            new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class),
            new Intent(app, FileDownloader.class)};
        for (Intent request : requests) {
            app.startService(request);
            AppHost.settle();
        }
        // Given a folder as TO_PATH, the downloader names the file after the URL's last path
        // segment.
        File file = new File(dir, "song.mp3");
        assertEquals(Arrays.asList("DOWNLOADED " + file.getPath(), "CANCELLED null", "ERROR null"), replies);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }
}
