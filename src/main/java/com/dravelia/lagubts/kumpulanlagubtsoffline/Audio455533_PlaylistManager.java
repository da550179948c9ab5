package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that, in the background, loads, expands and saves playlists. It can be cancelled. When done, it sends a local broadcast with the
 * resulting playlist, or an error.
 * <p/>
 * The playlist that was last loaded or expanded is kept in memory, and the status is always stored in a shared preference so it can be queried
 * when no instance of this service is alive.
 * <p/>
 * Intents to load, save, expand and cancel are sent via {@link Context#startService(Intent)}. Use the broadcasted {@link Intent}s with action
 * names starting with {@link #getActionPrefix()} to get notified about the result of the operations.
 */
public class Audio455533_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written by the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and stays reachable through
     * getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    /**
     * Use the action constants with {@link Context#startService(Intent intent)}.
     */
    public static final String actionPrefix = "com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.";
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Makes an Intent for this service with {@link #ACTION_LOAD}, the file name in {@link #EXTRA_FILENAME} and 0 milliseconds in
     * {@link #EXTRA_MAX_AGE_MILLISECS} (which means the loaded playlist is never considered stale).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audio455533_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, fileName);
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intentLoad;
    }

    /**
     * Loads the playlist stored in the file {@code fileName}. If {@code maxAgeMs} is positive and the difference between now and the
     * {@link Playlist.PlaylistLoader#timestamp stored timestamp} is negative or greater than {@code maxAgeMs}, the playlist is considered
     * <i>stale</i> and not returned (see {@link PlaylistStatus#STALE}).
     *
     * @param maxAgeMs Maximum age of the stored playlist in milliseconds; 0 or less means no limit.
     * @return Null if the playlist was not loaded, loading was cancelled or failed, or the playlist was stale. Otherwise, a Playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // 0. Determine current time.
                long now = System.currentTimeMillis();

                // 1. Try to load.
                loader.load(this, fileName);
                if (loader.isCancelled()) return null;
                if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) return null;

                // 2. Check modification timestamp.
                long age = now - loader.timestamp;
                // With maxAgeMs = 86400000, a timestamp 90000000 ms old is stale. So is a
                // timestamp 1000 ms in the future, because its age is -1000. With maxAgeMs = 0 the
                // age is ignored.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // 3. Create the Playlist.
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the LOADED broadcast is sent.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fileNotFound) {
                // 1b. File was not found. Leave playlist as null and send appropriate new status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                // 1c. Error reading file. Leave playlist as null and send appropriate new status.
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last stored status from the shared preferences.
     *
     * @param contextWrapper used to access the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PM_STATUS_PREFERENCE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored string must match a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException otherwise.
            if (sharedPreferences.contains(RECORD_ID_STATUS)) statusRead = PlaylistStatus.valueOf(sharedPreferences.getString(RECORD_ID_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return statusRead;
    }

    public Audio455533_PlaylistManager() {
        super("Audio455533_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished load unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistLoader.LoadState.LOADING || loader.state == Playlist.PlaylistLoader.LoadState.SAVING) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Stop an unfinished expansion.
        if (expander != null) {
            // Only a builder that is still PENDING or BUILDING is cancelled, and a finished one is
            // left as it is.
            if (expander.state == Playlist.PlaylistBuilder.BuilderSourceKind.PENDING || expander.state == Playlist.PlaylistBuilder.BuilderSourceKind.BUILDING) expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method handles {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE} intents.
     * <p/>
     * Expanding uses the fields of {@link #currentPlaylist} to set up the expander, together with the string array resources given in
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always passes 0L, so its loads never go stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING and an error broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // loadPlaylist returns null on cancellation without setting a status. This
                    // check must come before the null-playlist branch, so a cancel reports
                    // CANCELLED_LOADING instead of a PLAYLIST_NOT_LOADED broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (newPlaylist != null) {
                        // Send the broadcast.
                        Intent mIntent = new Intent();
                        mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers calling
                        // getCurrentPlaylist() get the new playlist.
                        currentPlaylist = newPlaylist;
                        mIntent.putExtra(EXTRA_FILENAME, fileName);
                        mIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(mIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Reached only when no playlist came back and nothing was cancelled. EXTRA_STATUS
                // tells which of STALE, NOT_FOUND or ERROR_LOADING applied. If the loader reported
                // FAILED without an exception, it is still LOADING.
                Intent mIntent = new Intent();
                mIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                mIntent.putExtra(EXTRA_STATUS, status.name());
                mIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(mIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist;
                boolean saveAfterParsing;
                String currentPlaylistId;
                if (currentPlaylist != null) {
                    // Read Intent.
                    currentPlaylistId = currentPlaylist.id;
                    // All four IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name (null) passes this test. savePlaylist then rejects it
                    // with ERROR_SAVING.
                    saveAfterParsing = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the current playlist into a new one.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        newPlaylist = null;
                        return;
                    } else {
                        newPlaylist = currentPlaylist;
                        if (newPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder reuses the current id and name, so the EXPANDED
                                // broadcast carries the same playlist id as before.
                                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                                if (expander != null) {
                                    String[] files, titles, descriptions, trackTypes;
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the playback state so the expanded playlist keeps its
                                    // index, position, repeat and shuffle settings.
                                    expander.currentIndex = newPlaylist.currentIndex;
                                    expander.repeatMode = newPlaylist.repeatMode;
                                    expander.currentPosition = newPlaylist.currentPosition;
                                    expander.shuffleMode = newPlaylist.shuffleMode;
                                    newPlaylist = expander.setItems(files, titles, descriptions, trackTypes).build();
                                } else {newPlaylist = null;}
                            } else {newPlaylist = null;}
                        }}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel can arrive while build() runs. Checking here keeps a cancelled
                // expansion from replacing currentPlaylist or being saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Send the broadcast.
                    Intent mIntent = new Intent();
                    mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting, so receivers see the expanded playlist
                    // through getCurrentPlaylist().
                    currentPlaylist = newPlaylist;
                    mIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(mIntent);

                    // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterParsing) savePlaylist(newPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles {@link #ACTION_CANCEL} here instead of in {@link #onHandleIntent}, because {@link #onHandleIntent} may be busy with
     * {@link #loadPlaylist(String, long)} or {@link #ACTION_EXPAND}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // This stops ongoing operations in the onHandleIntent().
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to the file with the name {@code fileName} and broadcasts the result. Without a playlist or a file name, or when
     * writing fails, an error is broadcast.
     *
     * @param newPlaylist the playlist to save
     * @param fileName the name of the file to write
     */
    private void savePlaylist(Playlist newPlaylist, String fileName) {
        if (newPlaylist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onStartCommand and onDestroy can see and change its state during
        // the write.
        loader = new Playlist.PlaylistLoader(newPlaylist);
        if (loader == null) return;
        try {
            loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
            DataOutputStream dos = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name in the app's private files
                // directory.
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                loader.write(dos);
                loader.state = Playlist.PlaylistLoader.LoadState.DONE;
            } catch (IOException e) {
                loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                // Rethrown so the outer catch reports ERROR_SAVING. The finally block flushes and
                // closes first, and an IOException from flush or close also ends in the outer
                // catch.
                throw e;
            } finally {
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);

            // Send the broadcast.
            Intent mIntent = new Intent();
            mIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(mIntent);
            // Skips the error tail below, which is reached only after an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Shared preferences file and key holding the status.
    private static final String PM_STATUS_PREFERENCE_KEY = "com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager",
            RECORD_ID_STATUS = "STATUS";

    /**
     * Keeps the status in memory and stores it in the {@link SharedPreferences}.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences(PM_STATUS_PREFERENCE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(RECORD_ID_STATUS, newStatus.name());
                // commit() rather than apply(), so readStatus() in other components sees the new
                // status as soon as this returns.
                editor.commit(); // Written synchronously.
            }
        }
    }

    /**
     * Broadcasts an error message with the current status and possibly also a filename and/or playlist Id.
     *
     * @param fileName the file name, or null if none is known
     * @param playlistId the playlist Id, or null if none is known
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent mIntent = new Intent();
        mIntent.setAction(BROADCAST_ERROR);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) mIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(mIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper used to read the stored status
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)== PlaylistStatus.EXPANDING ;
    }

    /**
     * @param contextWrapper used to read the stored status
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // Also true while the status is EXPANDING.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper used to read the stored status
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // Also true while the status is EXPANDING.
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the prefix of the action names used by this service.
     */
    static public String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * <b>This doesn't expand the Playlist.</b> The method only changes the {@link #currentPlaylist}.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
}
