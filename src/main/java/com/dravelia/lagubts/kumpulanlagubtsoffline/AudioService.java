/*
 * Drives a single MediaPlayer for the current track of a Playlist and reports every change as a
 * local broadcast. onStartCommand dispatches the command intents. play and startTrack pick the
 * track, build a player with the right data source and prepare it asynchronously, and onPrepared
 * starts playback once audio focus is granted. onCompletion asks the playlist for the next index,
 * and playback errors go through fail, which stops and sends a message. The bound activity reads
 * the state through the getters. The manager's calls come in through the static instance and are
 * posted, so all fields are touched only on the main thread.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the current item of its playlist. Started with the action intents below and bound by the
 * activity, which then calls the getters directly. Every state change is sent as a local
 * broadcast, and the playlist's playerState follows it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from startTrack until onPrepared. Only Playing and Paused have a prepared
     * player, which isPrepared and the position getters rely on.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dravelia.lagubts.kumpulanlagubtsoffline.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running service, so the playlist manager's static calls reach it. Those come from the
     * manager's worker thread and are posted to the main thread, where everything else runs.
     */
    private static volatile AudioService instance;
    /**
     * Bound to the main looper, so work posted from the manager's worker thread runs on the thread
     * that owns the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    /** The item in player; null when there is no player. */
    private AudioItem item;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    /** True while the player reads a URL, not a file or an asset. */
    private boolean streaming;
    /** The audio cache, bound while the service lives, so a downloaded track plays from its file. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the cache service. Until this runs, cacheService
            // is null and startTrack plays remote files by their URL.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    /**
     * Taken from each command intent, keeping the previous value when the extra is missing, and
     * echoed in every state broadcast.
     */
    private int playerType;
    /** Set when the service paused on a transient loss of audio focus; a user's action clears it. */
    private boolean autoResume;
    /**
     * Counts the manager's loads and expansions of the service's list since the activity last
     * handed a list over; the activity zeroes it.
     */
    int pendingUpdate;
    /** A PLAY waiting for the manager to load the list with this id. */
    private String pendingPlaylistId;
    /**
     * The index to play once the awaited list arrives; it may be -1 when the PLAY intent carried
     * no index.
     */
    private int pendingTrackIndex;

    static void onPlaylistLoaded(Playlist loaded) {
        post(loaded, true);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        post(expanded, false);
    }

    private static void post(final Playlist list, final boolean loaded) {
        final AudioService service = instance;
        if (service != null && list != null) {
            // These calls come from a worker thread, so the work is posted here rather than run
            // directly. A null list, or no running service, drops the update.
            service.handler.post(() -> service.playlistUpdated(list, loaded));
        }
    }

    private void playlistUpdated(Playlist list, boolean loaded) {
        // Only a load, not an expansion, can satisfy a waiting PLAY, and only for the id it asked
        // for: with pendingPlaylistId "b", a load of "a" is not played.
        if (loaded && pendingPlaylistId != null && pendingPlaylistId.equals(list.id)) {
            pendingPlaylistId = null;
            setPlaylist(list);
            play(pendingTrackIndex);
        } else if (playlist != null && playlist.isSame(list)) {
            // An update to the list the service already holds, with no PLAY waiting, only
            // increments the counter for the activity to notice.
            pendingUpdate++;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static calls made during startup find the service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // BIND_AUTO_CREATE creates the cache service if it is not running, and the binding lasts
        // until onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so updates the manager posts from now on find no service.
        instance = null;
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind call, wrapping this service for the activity.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Every command is a user's action: a pause made on losing focus stays, and a play
            // still waiting for its list is dropped (the latest command wins).
            autoResume = false;
            pendingPlaylistId = null;
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // The new current index is started only when previous() or advance() returns true;
                // otherwise the player is left as it was.
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The system is not asked to recreate the service with a null intent after killing it, so
        // playback does not restart on its own.
        return START_NOT_STICKY;
    }

    /**
     * A download's autoplay names its list by id. When the service holds another list, the
     * manager is asked to load it, and onPlaylistLoaded plays the track once it arrives.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is requested only when the intent names a list other than the one held, or when
        // no list is held. The same id plays directly.
        if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The pending intent could not be sent, so nothing waits any longer and a later
                // load of that id does not start playback.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * A valid index plays that track, unless it is the paused one, which resumes. Without one
     * the paused track resumes, or else the current index plays.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        boolean valid = playlist.isValidIndex(index);
        // Example: paused on track 3, both play(3) and play(-1) resume, while play(5) starts track
        // 5 from the beginning. Because isSame compares uris, a list entry with the paused item's
        // uri counts as the same track.
        if (state == PlayerState.Paused && (!valid || AudioItem.isSame(item, playlist.getItem(index)))) {
            resume();
        } else {
            startTrack(valid ? index : playlist.getCurrentIndex());
        }
    }

    private void startTrack(int index) {
        // The old player is released first, so at most one MediaPlayer exists, and item stays null
        // until it is set below.
        releasePlayer();
        // The index is stored before getItem, so a list with no item at that index still records
        // it and the service reports Stopped.
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        setState(PlayerState.Preparing);
        // Sent after Preparing, so listeners see the new state before the new title.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // Read from under the list's folder, as the activity's track info does.
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty
                // folder opens "a.mp3" at the asset root.
                String path = (folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // The offset and length pick out this asset's bytes inside the packaged file. fd
                // is closed once the player holds the data source.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded copy in the cache, else a local file's path, or the URL of a remote
                // file or a live stream.
                boolean cached = cacheService != null && cacheService.isCached(item.uri);
                // A cached copy takes priority over the URL, so a downloaded remote file plays as
                // a local file and streaming stays false.
                streaming = !cached && URLUtil.isNetworkUrl(item.uri);
                player.setDataSource(cached ? cacheService.getCachePath(item.uri) : item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also catches the IllegalStateException and IllegalArgumentException
            // that setDataSource can throw, and each is reported like a playback error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Without focus the prepared track waits in Paused, so a later play resumes it instead of
        // restarting.
        if (requestFocus()) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The repeat and shuffle rules live in Playlist; false means stop.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // fail stops and releases the player, then broadcasts the message.
        fail();
        // Handled, so onCompletion is not called as well.
        return true;
    }

    /**
     * Stopped goes out before the error, since the activity clears the title on Stopped and then
     * shows the message in it.
     */
    private void fail() {
        // The message is built before stop(), because releasePlayer clears item.
        String message = getString(R.string.error_unable_to_play, item.title);
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void resume() {
        if (requestFocus()) {
            // When focus is refused the state does not change, so the track stays Paused.
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        // In any other state, Preparing included, pausing does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /** Releases the player, so the next play starts the track from 0. */
    private void stop() {
        releasePlayer();
        // Focus is given back so that other apps can play sound.
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // item follows the player: it is null whenever there is no player, which getCurrentItem
        // and isStreaming rely on.
        item = null;
    }

    private boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only a track that is playing is marked for auto-resume, so a track the user
                // paused stays paused when focus returns.
                if (state == PlayerState.Playing) {
                    pause();
                    autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss cancels any pending auto-resume and gives up focus, so a later
                // GAIN resumes nothing.
                autoResume = false;
                pause();
                audioManager.abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only what a transient loss paused; the flag is cleared in either case.
                if (autoResume && state == PlayerState.Paused) {
                    resume();
                }
                autoResume = false;
                break;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so whoever holds the list can read it
            // without asking the service.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        // Every broadcast carries this category, so a receiver's filter must include
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // A newly set list takes on the service's current state.
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The item in the player, or the list's current item when there is none. */
    public AudioItem getCurrentItem() {
        if (item != null) {
            return item;
        }
        // After stop() item is null, so the list's current item is returned instead.
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return item != null && streaming;
    }

    public String getNowPlayingText() {
        AudioItem current = getCurrentItem();
        return current != null ? current.title : null;
    }

    public int getDuration() {
        // -1 whenever there is no prepared player, including while Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Ignored unless prepared. The broadcast carries the requested position, not the one
            // the player later reports.
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list, OFF and SEQUENTIAL are reported as defaults.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}
