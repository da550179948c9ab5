/*
 * Shows one playlist of audio tracks, drives a bound playback service from it, and keeps the
 * on-screen controls, cache states and per-track actions in step with that service. The tracks
 * come straight from four string-array resources, or, when the playlist is expandable, from
 * Audio455533_PlaylistManager, a service that loads, expands and saves the playlist and replies
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache
 * services and registers three local receivers, and onStop undoes all of this, so service fields
 * can be null at any time between those calls. Player broadcasts update the seek bar, time labels,
 * title and play/pause buttons, while a CacheSyncTask started on each cache connection reconciles
 * every track's cache entry with storage and the player. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local playlist and the service's copy.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio455533 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Ids for the two managed dialogs used with showDialog and removeDialog: DIALOG_TRACK_INFO
	 * shows the collected details, and DIALOG_GETTING_TRACK_INFO is the progress dialog whose
	 * onPrepareDialog starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Name of the private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is
	 * separate from getPreferences(MODE_PRIVATE), which savePlaybackState and
	 * refreshPlaylistAdapter use for the list scroll index and player state.
	 */
	private static final String PREFS = "com.dravelia.lagubts.kumpulanlagubtsoffline.AudioActivity";

	private static boolean defaultFlag = true;

	private Playlist playlist;
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	// Reference to localBroadcastManager
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Switches read when the track context menu is built and again when one of its items is
	 * chosen; all start true and no code in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;

	private CacheListener cacheListener;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created and executed in cacheConnection.onServiceConnected, then cancelled and cleared in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;


	/**
	 * The checks run in a fixed order: storage mounted, playlist present, index valid with an
	 * item, track not a live stream, and for TYPE_RINGTONE a phone radio. The first one that fails
	 * shows a toast and ends the call. Only when all pass does SetRingtoneService start, with the
	 * item, the playlist folder and the type. setTo must be one of the three RingtoneManager
	 * types, because getRingtoneTypeLabel throws for any other value on the live-stream and
	 * no-storage paths. Notification and alarm sounds are still allowed on devices without
	 * telephony.
	 */
	private void startSetRingtone(int trackIndex, int setTo) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				// isValidIndex is checked first, so an out-of-range index leads to the "could not
				// get selected item" toast instead of a getItem call with a bad index.
				AudioItem selectedItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(setTo)
						), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && setTo == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else {
						// The service receives everything it needs through extras; this method
						// does not wait for a result.
						Intent intent = new Intent(Audio455533.this, SetRingtoneService.class);
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.RINGTONE_TYPE", setTo);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(setTo)
			), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current index on the activity's playlist, then reads the item through the adapter's
	 * playlist. If the adapter has no item there, or the service is not connected yet, nothing is
	 * sent. Otherwise it hands the playlist to the service, clears pendingUpdate and auto-resume,
	 * and starts the service's play action with TRACK_INDEX set. The same intent is used to bind
	 * when no binding exists yet.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null && adapter.playlist != null) {
			selectedItem = adapter.playlist.getItem(trackIndex);
		}
		if (selectedItem != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.pendingUpdate = 0;
			playerService.setAutoResume(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, Audio455533.this, playerService.getClass());
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes setTrackTitle look the view up again, and makes
			// updatePlayerControls treat the title as unknown so that it refreshes it from
			// getNowPlayingText.
			titleView = null;
			// Setting serviceBindRequested stops onStart from binding a second time before the
			// connection arrives; in that case the controls are updated in onServiceConnected
			// instead.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}

		}
	}


	/**
	 * Maps a RingtoneManager type to its user-facing label for toasts. Callers must pass the
	 * RingtoneManager constants, not the context-menu codes 1, 2 and 3: the code 3, for example,
	 * matches no case here and throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String ringtoneLabel = null;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneLabel;
	}

	/**
	 * Builds the share text for one track. For title "Song", artist "A", no composer, year "2001"
	 * and a shareable uri "u", the label is "Song (A, 2001) u". A track without a title falls back
	 * to its uri alone, with no parenthetical part, and a null item gives an empty label. The
	 * label is always passed through the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem trackItem) {
		String trackLabel = "";

		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				trackLabel = title;
				String artist = trackItem.artist;
				String composer = trackItem.composer;
				String year = trackItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasComposer = (composer != null && composer.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The optional fields keep the fixed order artist, composer, year, joined by ", ".
				// Missing ones are skipped without leaving a stray comma, and the parentheses
				// appear only if at least one field is present.
				if (hasArtist || hasComposer || hasYear) {
					// There's at least one parenthetical field
					trackLabel += " (";

					if (hasArtist) {
						trackLabel += artist;
						if (hasComposer) {
							trackLabel += ", " + composer;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					}
					else if (hasComposer) {
						trackLabel += composer;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					}
					else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				}
				// The uri is appended only in the titled branch; the untitled branch below already
				// uses the uri as the whole label.
				if (trackItem.isShareable()) {
					// The track item has a URI to include in the message
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += trackItem.uri;
				}
			}
			else if (trackItem.uri != null && trackItem.uri.length() > 0) {
				trackLabel = trackItem.uri;
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * maxFileExpiryMs is passed on as the file's maximum age. onCreate passes one day.
	 */
	private void loadPlaylistFromFile(long maxFileExpiryMs) {
		// The manager answers asynchronously with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, which PlaylistManagerReceiver handles. onRestart also calls this with one
		// day, and onCreate passes 0 when it is restoring the track-info dialog or a pending info
		// request.
		Intent intent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.action.LOAD",
				null, this, Audio455533_PlaylistManager.class);
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.FILENAME",
				"Audio455533_playlist.json");
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxFileExpiryMs);
		startService(intent);
	}

	/**
	 * Contents of the track-info dialog. They are filled by showTrackInfo or by the metadata
	 * listener in onPrepareDialog, read when DIALOG_TRACK_INFO is prepared, and written to and
	 * read back from the instance-state bundle so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
	 * cleared when a result arrives or the fetch is cancelled. It is saved as "GettingTrackInfo",
	 * and a non-null value after restore makes onCreate treat the start as reloaded.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Metadata task in flight. The progress dialog's cancel listener and onDestroy cancel it;
	 * result handlers clear it.
	 */
	MetadataTask pendingTask;

	/**
	 * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Clears the pending fetch state at once, then posts the dialog switch to handler, so the
	 * dialog calls run on the thread that built the activity. If handler is null, nothing is
	 * shown.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
		this.pendingTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastData = "";
					// Metadata counts only when it is non-null and not the shared
					// StreamMetadata.empty() instance, compared by identity. A station titled
					// "Radio X" playing "Tune" gets the title "Radio X", two line separators, then
					// "Tune".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String eol = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + eol + eol + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = trackItem.title;
						}

						// The status line reads online for any nonzero status. The listener and
						// bitrate lines follow, each ending with the platform line separator
						// except the last.
						shoutcastData = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = trackItem.title;
					}
					trackInfoShoutcast = shoutcastData;
					// Live streams have no artist, album or year, so these fields are cleared to
					// keep values from an earlier dialog from showing.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The stream callback sets lastBadHtml before it calls this method, so a
					// stream that just returned no metadata is logged with the invalid label.
					Analytics.logDetail("Audio", "Show Track Info",
							isNewTrackInfoUrl(trackItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Last stream uri whose metadata lookup gave null or the empty instance. It is volatile
	 * because the metadata callback writes it. onPrepareDialog skips a new lookup for that uri,
	 * and the value is kept in the saved state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * A null uri counts as not new, so such a stream goes straight to showTrackInfo with empty
	 * metadata.
	 */
	private boolean isNewTrackInfoUrl(String trackInfoUrl) {
		return (trackInfoUrl != null) && !trackInfoUrl.equals(this.lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * whether the file exists at the path the service maps the name to. Callers pass the track uri
	 * as the name.
	 */
	private boolean cacheFileExists(String cacheFilename) {
		return this.cacheService != null && cacheFilename != null && cacheFilename.length() > 0
				&& new File(this.cacheService.getCachePath(cacheFilename)).exists();
	}

	/**
	 * Runs once per cache-service connection. doInBackground walks every playlist track, rewrites
	 * its cache entry to match storage and the player, and returns whether anything changed;
	 * onPostExecute then redraws the list. The activity field must be set before execute, because
	 * doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio455533 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] parms) {
			// markNotFound is true when external storage is mounted, read-write or read-only. Only
			// then can a cached file be confirmed present; otherwise every saved entry is treated
			// as missing.
			boolean markNotFound;
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				markNotFound = (Environment.MEDIA_MOUNTED.equals(storageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
				boolean hasConnection = ConnectivityChecker.isConnected();
				if (this.activity.playerService != null) {
					// isPlaylist says whether the service is playing this same playlist. When it
					// is not, AudioItem.empty() takes the current-track role, and the foundCurrent
					// branch below is also gated on isPlaylist.
					boolean isPlaylist = this.activity.playlist.isSame(this.activity.playerService.getPlaylist());
					AudioItem currentTrack;
					if (isPlaylist) {
						currentTrack = this.activity.playerService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}
					int count = this.activity.playlist.size();
					boolean foundCurrent;
					CacheItem cacheItem;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							foundCurrent = false;
							// The two tracks match when their normalized uris are equal ignoring
							// case.
							if (currentTrack != null && track.uri != null && currentTrack.uri != null) {
								foundCurrent = AudioItem.normalizeUri(track.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
							}
							// Tracks with no cache entry are only touched by the current-track
							// step below.
							if (this.activity.cacheService.hasItem(fromUri)) {
								cacheItem = this.activity.cacheService.getCacheItem(fromUri);
								// A saved entry whose file cannot be confirmed (storage unreadable
								// or file gone) loses its saved flag. An unsaved DOWNLOADED entry
								// becomes saved if its file exists, and otherwise goes back to
								// NONE. For example, a saved track on mounted storage with its
								// file deleted ends up unsaved, and changed becomes true.
								if (cacheItem.saved) {
									// Saved item
									if (!(markNotFound && this.activity.cacheFileExists(fromUri))) {
										this.activity.cacheService.setSaved(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									// File item that hasn't been saved
									if (markNotFound && this.activity.cacheFileExists(fromUri)) {
										// Convert DOWNLOADED state to SAVED state
										this.activity.cacheService.setSaved(fromUri, true);
									}
									else {
										// Set UI state to NONE
										this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// A QUEUED entry starts downloading once there is a connection,
								// unless the track cannot be downloaded or is a live stream.
								CacheItem.CacheState status = cacheItem.status;
								if (hasConnection && status == CacheItem.CacheState.QUEUED) {
									// If the item is queued for download, and the app now has Internet
									// connectivity, go ahead and download it.
									if (track.isDownloadable() &&
											!track.type.isLiveStream()) {
										this.activity.cacheService.downloadSimple(track.uri);
									}
								}

								// If item is playing and it shouldn't be, change it
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!isPlaylist || !foundCurrent)) {
									// An entry still marked PLAYING or STREAMING is reset to
									// STOPPED when it is not the service's current track, or when
									// the service is on another playlist.
									this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If item is playing and it should be, change its status
							if (isPlaylist && foundCurrent) {
								// The current track's entry follows the service: playing gives
								// STREAMING or PLAYING, paused gives PAUSED, and any other state,
								// such as stopped, leaves it as it is through the continue.
								CacheItem.CacheState newStatus;
								if (this.activity.playerService.isPlaying()) {
									if (this.activity.playerService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!this.activity.playerService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setStatus(fromUri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Handle case where playerService is NULL and can't check or match currently playing item
					CacheItem cacheItem;
					// Only the saved/downloaded reconciliation runs here, so PLAYING, STREAMING
					// and QUEUED entries are left unchanged.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							if (this.activity.cacheService.hasItem(fromUri)) {
								cacheItem = this.activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.saved) {
									// Saved item
									if (markNotFound && this.activity.cacheFileExists(fromUri)) {
										continue;
									}
									this.activity.cacheService.setSaved(fromUri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// File item that hasn't been saved
									if (markNotFound && this.activity.cacheFileExists(fromUri)) {
										// Convert DOWNLOADED state to SAVED state
										this.activity.cacheService.setSaved(fromUri, true);
									}
									else {
										// Set UI state to NONE
										this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Returned as a boxed Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The whole adapter is redrawn, and only when at least one entry changed.
			boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED adopts the manager's current playlist with
	 * the stored modes, syncs the service, refreshes the list, saves and updates the controls.
	 * NOT_LOADED asks for an expansion from resources instead. EXPANDED adopts the playlist the
	 * same way without saving here, since the expand request already asks for a save. ERROR stops
	 * the refresh spinner only for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				AudioService service = playerService;
				// playerIsPlaying is true when a service exists and either has no playlist or
				// holds one that isSame as the current one. A connected service with a null
				// playlist therefore counts as true.
				boolean playerIsPlaying;
				if (service == null || (service.getPlaylist() != null &&
						!service.getPlaylist().isSame(playlist))) {
					playerIsPlaying = false;
				}
				else {
					playerIsPlaying = true;
				}

				// Use the playlist the manager has loaded
				Playlist.RepeatMode mode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio455533_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The modes come from preferences, not from the loaded file, so the user's
					// latest choice wins over whatever the file held.
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					// this.playlist already refers to the new list at this point, so
					// syncServicePlaylist compares the service's list against it.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// savePlaylist also makes this list the manager's current playlist before
					// asking it to write the file.
					savePlaylist();

					// Passes the new instance to the service only when it was idle or on this
					// playlist; syncServicePlaylist has already done so in most of those cases.
					if (playerIsPlaying) {
						playerService.setPlaylist(playlist);
						playerService.pendingUpdate = 0;
					}

					updatePlayerControls();

					if (playerService != null && isPlayingThisPlaylist()
							&& playerService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The manager found no usable saved file, so the playlist is rebuilt from the
				// resource arrays and saved once expanded.
				requestPlaylistExpand();
			}

			else if ("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				AudioService service = playerService;
				boolean playerIsPlaying;
				if (service == null || (service.getPlaylist() != null &&
						!service.getPlaylist().isSame(playlist))) {
					playerIsPlaying = false;
				}
				else {
					playerIsPlaying = true;
				}

				// Use the playlist the manager has expanded
				Playlist.RepeatMode mode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio455533_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playerIsPlaying) {
						playerService.setPlaylist(playlist);
						playerService.pendingUpdate = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			}

			else if ("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String extra = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// Enum.valueOf throws IllegalArgumentException for a name with no matching
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands syncToPlaylist to the service while keeping the service on the track it is playing. If
	 * the service's list differs from this.playlist in any compared field but isSame as
	 * syncToPlaylist, the current index is recomputed: the service's index is kept if the item
	 * there matches, else the item is searched by equals, then by uri ignoring case. If the
	 * service plays an unrelated playlist, the method returns without changes. Example: the
	 * service is on index 3, "b.mp3", but the new list holds it at 5, so the index becomes 5.
	 */
	private void syncServicePlaylist(Playlist syncToPlaylist) {
		if (this.playerService != null && syncToPlaylist != null) {
			Playlist localPlaylist = this.playerService.getPlaylist();
			if (localPlaylist != null) {
				// Compare this playlist with the one the service is using.
				// If they are different, update the service's playlist.
				Playlist current = this.playlist;
				boolean equal = true;
				// The same instance counts as equal without comparing fields; a null this.playlist
				// counts as different.
				if (current != localPlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(localPlaylist.title, current.title)
								|| !ObjectUtils.equal(localPlaylist.id, current.id)
								|| !ObjectUtils.equal(localPlaylist.source, current.source)
								|| !ObjectUtils.equal(localPlaylist.folder, current.folder)
								|| !ObjectUtils.equal(localPlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(localPlaylist.properties, current.properties)
								|| !ObjectUtils.equal(localPlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(localPlaylist.extras, current.extras)
								|| !ObjectUtils.equal(localPlaylist.items, current.items)
								|| !ObjectUtils.equal(localPlaylist.shuffleOrder, current.shuffleOrder)) {
							equal = false;
						}
					}
					else {
						equal = false;
					}
				}
				if (!equal) {
					// A playlist that isSame does not accept is never pushed into the service, so
					// that playback is left as it is.
					if (!localPlaylist.isSame(syncToPlaylist)) {
						return;
					}
					// -1 means the service's list has no current index, so the search below runs.
					int trackIndex = localPlaylist.getCurrentIndex();
					// Cross-check the index that's playing
					if (trackIndex == -1 ||
							!AudioItem.isSame(syncToPlaylist.getItem(trackIndex), this.playerService.getCurrentItem())) {
						trackIndex = -1;
						// Find the current item in the updated playlist
						AudioItem playerTrackItem = this.playerService.getCurrentItem();
						if (playerTrackItem != null) {
							if (syncToPlaylist.items != null) {
								int count = syncToPlaylist.items.size();
								for (int i = 0; i < count; i++) {
									if (playerTrackItem.equals(syncToPlaylist.items.get(i))) {
										trackIndex = i;
										break;
									}
								}
							}
							if (trackIndex == -1) {
								// Fall back to matching on URI
								String playerTrackUri = playerTrackItem.uri;
								if (syncToPlaylist.items != null && playerTrackUri != null) {
									int count = syncToPlaylist.items.size();
									for (int i = 0; i < count; i++) {
										if (playerTrackUri.equalsIgnoreCase(syncToPlaylist.items.get(i).uri)) {
											trackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// Only a valid index is applied; when nothing matched, syncToPlaylist keeps
					// its own current index.
					if (syncToPlaylist.isValidIndex(trackIndex)) {
						syncToPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playlist records the service's player state, which savePlaybackState later
				// stores by name.
				syncToPlaylist.playerState = this.playerService.getState();
			}
			// Reached both after the comparison and when the service had no playlist at all.
			this.playerService.setPlaylist(syncToPlaylist);
			this.playerService.pendingUpdate = 0;
		}
	}


	/**
	 * Starts a rebuild of the playlist from the four resource arrays. A playlist with path,
	 * source, modes and class name, built without calling setTracks, becomes the manager's current
	 * playlist; the intent then carries the array ids and asks for a save afterwards. The manager
	 * answers with PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio455533_PlaylistManager.class
		);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio455533/playlist_882425_636870_455533";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();
		// The manager reads this object as the base it fills, so it must be set before the service
		// handles the intent.
		Playlist immutablePlaylist = builder.build();
		Audio455533_PlaylistManager.setCurrentPlaylist(immutablePlaylist);
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio455533_track_files);
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio455533_track_titles);
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio455533_track_descriptions);
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio455533_track_types);
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.FILENAME",
				"Audio455533_playlist.json");
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The application context is used for the intent, so the request does not hold on to this
		// activity.
		startService(intent);

		this.startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name, so the playlist itself reaches the manager through
	 * its static current-playlist slot, set just before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.action.SAVE",
				null, this, Audio455533_PlaylistManager.class);
		intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.PlaylistManager.extra.FILENAME",
				"Audio455533_playlist.json");
		Audio455533_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver playerReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	/**
	 * Ignores every player broadcast unless the service is playing this activity's playlist. It
	 * handles state changes, position ticks, now-playing text and errors; TRACK_CHANGED is in the
	 * filter from onStart but has no branch here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.STATE");
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
				// Preparing resets the position to zero and shows the pause button; Playing
				// rebuilds the controls; Paused makes the current time blink; Stopped resets the
				// position, shows play and clears the title.
				switch(newState) {
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast that arrives first after a
						// restart looks the view up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the track title unless it shows the no-track message
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Each state change redraws the list so that row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updatePlayerControls sets from getDuration; a missing extra is taken as 0.
					int position = intent.getIntExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track message. While the service is stopped,
				// new text is blanked unless the title already reads no_track, which keeps a
				// stopped player from showing a stale track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (playerService != null && playerService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * True only when a service is connected, a playlist is loaded, and the service's playlist
	 * isSame as it. Most controls use this to decide between driving the service and just moving
	 * the local selection.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.playerService != null && this.playlist != null &&
				this.playlist.isSame(this.playerService.getPlaylist()));
	}


	/**
	 * Settings.System.canWrite exists from API 23 on; on older versions this returns true and the
	 * write-settings step is skipped.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; false only when the reported phone
	 * type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean has = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			has = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return has;
	}

	/**
	 * Carry the request code (1 ringtone, 2 notification, 3 alarm, the same as the context-menu
	 * group ids) and the track across the permission dialog, the runtime permission request and
	 * the settings screen. Both go back to -1 once consumed or refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request codes 1, 2 and 3 map to the three ringtone types, and a grant continues with the
	 * stored track. Both pending values are cleared afterwards on every path, including the super
	 * call for other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared even on denial, so a later grant from another route cannot replay an old track
		// choice.
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * If storage writing is already granted, it dispatches at once and clears the pending values.
	 * Otherwise it shows a rationale dialog when the system suggests one, or requests the
	 * permission directly using permissionRequest as the request code; the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermissionAndSet(int permissionRequest, int trackIndex) {
		this.pendingPermissionRequest = permissionRequest;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain to the user why we need to write the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button requests the permission with the stored code; every
						// other button clears the pending values, as does cancelling the dialog.
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio455533.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequest);
			}
		}
		else {
			// A code other than 1, 2 or 3 starts nothing but still clears the pending values.
			switch(permissionRequest) {
				case 1:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Reached only when canWriteSettings is false, which happens only on API 23 and later. It
	 * explains the need, then OK opens the system write-settings screen for this package with
	 * request code 50, whose result comes back in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
		this.pendingPermissionRequest = permissionRequest;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The data uri is the package: scheme with this package name,
								// which the settings screen uses to show this app's switch.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dravelia.lagubts.kumpulanlagubtsoffline"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * After the settings screen, write access is checked again. If it was granted and both pending
	 * values are still set, the chain continues with the storage permission step, and the sound is
	 * applied only after both permissions are in place; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case 50:
				if (this.canWriteSettings()) {
					if (this.pendingPermissionRequest != -1 &&
							this.pendingTrackIndex != -1) {
						this.requestStoragePermissionAndSet(this.pendingPermissionRequest, this.pendingTrackIndex);
					}
				}
				else {
					this.pendingPermissionRequest = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dismissing the dialog with back or outside goes to onCancel; both buttons report their which
	 * value to onOK.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onOK,
		DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onOK);
		// The cancel button uses the same listener
		builder.setNegativeButton(android.R.string.cancel, onOK);
		builder.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Cancels any metadata fetch and drops the track and service references. The service itself is
	 * unbound earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackItem = null;

		this.playerService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBindRequested blocks a second
	 * bindService call while a connection is pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * startProgressWhenReady records a spinner request made before the options menu existed, and
	 * onCreateOptionsMenu uses it. needRefreshAction decides whether the refresh item stays in the
	 * menu. retainingInstance is set when the instance is retained and cleared in onPause.
	 * playlistExpandable selects the manager path in onCreate, onRestart and onStop.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	private boolean playlistExpandable;

	/**
	 * Looks the seek bar up again on every call, because onStop clears it. When the service plays
	 * this playlist, it enables the bar, and if the player is prepared it sets the maximum,
	 * position, times and title and schedules progressUpdater while playing, then installs a
	 * listener that seeks on user drags. Otherwise it resets the bar, times and buttons, shows
	 * no_track, stops blinking and redraws the list.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					// The title is taken from the service only when it is unknown or shows
					// no_track, so an error message set by a broadcast is not overwritten.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					String time;
					int currentPosition = playerService.getCurrentPosition();
					// -1 means the player has no position yet, shown as 0 and "0:00"; the total
					// time follows the same rule.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int totalTime = playerService.getDuration();
					if (totalTime != -1) {
						time = TimeFormatter.format(totalTime);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);

					if (playerService.isPlaying()) {
						// progressUpdater posts itself again every second for as long as the
						// service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek. The updater's own setProgress calls arrive with fromUser
				// false, so they do not feed back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isPlayingThisPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Null until the player connection arrives and again after onDestroy, so nearly every use
	 * checks it first.
	 */
	AudioService playerService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder whose reference yields the service object; later code
			// checks for null before using it.
			playerService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;

			updatePlayerControls();

			if (playerService != null && isPlayingThisPlaylist()
					&& playerService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && playerService != null) {
				Playlist localPlaylist = playerService.getPlaylist();
				// A service with no playlist or an empty one takes this activity's list. A service
				// already on the same playlist keeps its instance, and the activity and adapter
				// switch to it so that both share one state.
				if (localPlaylist == null ||
						localPlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.pendingUpdate = 0;
					playerService.setAutoResume(false);
				}
				else {
					if (playlist.isSame(localPlaylist)) {
						// Never set a different playlist
						playlist = localPlaylist;

						playerService.pendingUpdate = 0;

						playerService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(localPlaylist);
						}
					}
				}
				// The auto-play request from the launching intent runs once, now that the service
				// can accept it, and is then cleared; autoPlayPending plays track 0 instead.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; playerService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. The playlist, the service and finally OFF are
	 * fallbacks used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored value is an enum name written by setRepeatMode; Enum.valueOf throws on a
			// name with no matching constant.
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (playerService != null) {
				mode = playerService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * One MODE_PRIVATE file, named by PREFS, shared by all instances of this activity.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(Audio455533.PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Same scheme as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.playerService != null) {
				mode = this.playerService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * On connection it makes "audio_cache.dat" the service's active cache. If the service held a
	 * map under another key, that map is registered and saved before the switch; selectCache gets
	 * true only when a map existed without a key. An older "Audio455533_cache.dat" that is not
	 * recorded as not found and is not the current key is sent to AudioCacheLoader to merge and
	 * delete. Finally a new CacheSyncTask reconciles the entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheServiceBound = true;

			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					// Nothing is reselected when the desired cache is already active.
					if (!cacheFilename.equals(cacheService.currentKey)) {
						if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
							cacheService.selectCache(cacheFilename, true);
						}
						else {
							AudioCacheService.registerCache(cacheService.currentKey, cacheService.cacheMap);
							cacheService.saveCache(cacheService.currentKey);
							cacheService.selectCache(cacheFilename, false);
						}
					}
				}
				else {
					cacheService.selectCache(cacheFilename, false);
				}
			}

			String previousFilename = "Audio455533_cache.dat";
			if (previousFilename.length() > 0) {
				if (!AudioCacheService.wasNotFound(cacheService, previousFilename)) {
					if (!previousFilename.equals(cacheService.currentKey)) {
						Intent intent = new Intent(cacheService, AudioCacheLoader.class);
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME", previousFilename);
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.MERGE_AND_DELETE", true);
						cacheService.startService(intent);
					}
				}
			}

			// A new task on each connection; onStop cancels whichever one is current.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio455533.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheService keeps its last reference; only the bound flag and the listener are
			// cleared.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshes the position and current time from the service, then reposts itself after 1000 ms
	 * while the service is playing. Once playback stops, the chain ends until updatePlayerControls
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null && seekBar != null) {
				int currentPosition = playerService.getCurrentPosition();
				String time;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					time = TimeFormatter.format(currentPosition);
				}
				else {
					seekBar.setProgress(currentPosition);
					time = "0:00";
				}
				setCurrentTimeText(time);

				if (playerService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * The running flag keeps the blink task from being posted twice; the first toggle comes after
	 * the blinker's interval.
	 */
	private void startBlinking() {
		if (this.blinker != null) {
			if (!this.blinker.running) {
				this.blinker.handler.postDelayed(this.blinker.task, this.blinker.interval);
				this.blinker.running = true;
			}
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up. It leaves the time visible so that a
	 * blink does not stop on the hidden phase.
	 */
	private void stopBlinking() {
		if (this.blinker != null) {
			if (this.currentTimeView != null) {
				this.blinker.handler.removeCallbacks(this.blinker.task);
				this.blinker.running = false;
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The view is found once and kept; setTotalTimeText follows the same pattern.
	 */
	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private String statusText;
	/**
	 * statusText keeps the last text even when the view is missing. Other code compares it with
	 * the no_track string, and it is saved in the instance state.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Pause is shown only when isPlaying is true and the service is on this playlist; otherwise
	 * play is shown. A service playing another playlist therefore still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playIsPlaying = (isPlaying && isPlayingThisPlaylist());
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playIsPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playIsPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
	 * service's copy, shows the new indicator, stores PLAYLIST_MODE and shows the toast. For
	 * SHUFFLE the service copy takes the activity's order when the sizes match or the copy has no
	 * items, so both play in the same order. Example: a 10-entry order with 10 service items is
	 * copied; with 12 service items the service list shuffles on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist syncPlaylist = this.playlist;
		if (syncPlaylist != null) {
			syncPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				syncPlaylist.shuffle();
			}
		}

		AudioService service = playerService;
		Playlist localPlaylist = null;
		if (service != null) {
			localPlaylist = service.getPlaylist();
		}
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistIsEqual = false;
				if (syncPlaylist != null) {
					syncPlaylist = this.playlist;
					if (syncPlaylist != null &&
							syncPlaylist.shuffleOrder != null &&
							(localPlaylist.items == null ||
									localPlaylist.items.size() == 0 ||
									syncPlaylist.shuffleOrder.size() == localPlaylist.items.size())) {
						// A new list is made, so later changes to one order do not affect the
						// other.
						localPlaylist.shuffleOrder = new ArrayList<>(syncPlaylist.shuffleOrder);
						playlistIsEqual = true;
					}
				}
				if (!playlistIsEqual) {
					localPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);


		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next loadShuffleMode reads the new value.
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, updates the indicator and stores
	 * REPEAT_MODE, which loadRepeatMode reads on the next click or menu preparation.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		AudioService service = playerService;
		if (service != null) {
			service.setRepeatMode(mode);
		}
		Playlist localPlaylist = this.playlist;
		if (localPlaylist != null) {
			localPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences pref = this.getPrefs();
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the message instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in activeTint and SHUFFLE uses normalTint; any other mode
	 * shows the shuffle icon in activeTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int c;
			switch(mode) {
				case SEQUENTIAL:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					c = this.activeTint;
					break;
				case SHUFFLE:
					c = this.normalTint;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in activeTint, ONE_TRACK the repeat-one icon, and ALL_TRACKS the
	 * repeat icon; both of the latter end up tinted with normalTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int c;
			switch(mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					c = this.activeTint;
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					c = this.normalTint;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					c = this.normalTint;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
	 * refreshPlaylistAdapter or onServiceConnected runs first with both a playlist and a service
	 * uses it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Plays track 0 in the same places when set; onCreate clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the item id carries the track index; onContextItemSelected decodes both. The
	 * ringtone entry also requires telephony. Invalid indexes add nothing.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null &&
				this.playlist.isValidIndex(trackIndex)) {
			AudioItem trackItem = this.playlist.getItem(trackIndex);
			if (trackItem != null) {
				// The info entry is added only when the item exists; otherwise the header falls
				// back to a generic title.
				menu.setHeaderTitle(trackItem.title);
				menu.add(6,
						trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1,
						trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
						trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,
						trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,
						trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index, or 0 without a
	 * playlist. Pause and stop forward actions to the service. Previous and next drive the service
	 * when it plays this playlist, and otherwise only move the local selection. The shuffle button
	 * toggles, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Play, pause and stop are ignored until the player service is connected.
				if (playerService == null) {
					return;
				}
				playerService.setPlaylist(playlist);
				playerService.pendingUpdate = 0;
				Intent intent = new Intent(playerService.getPlayAction(), null, Audio455533.this, playerService.getClass());
				intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				Analytics.logEvent("Audio", "Play", "Audio455533");
			} else if (viewId == R.id.pause) {
				if (playerService == null) {
					return;
				}
				Intent intent = new Intent(playerService.getPauseAction(), null, Audio455533.this, playerService.getClass());
				startService(intent);
			} else if (viewId == R.id.stop) {
				if (playerService == null) {
					return;
				}
				Intent intent = new Intent(playerService.getStopAction(), null, Audio455533.this, playerService.getClass());
				startService(intent);
			} else if (viewId == R.id.prev) {
				// When another playlist (or none) is playing, only the highlighted row moves and
				// nothing starts.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(playerService.getPrevAction(), null, Audio455533.this, playerService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(playerService.getNextAction(), null, Audio455533.this, playerService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The current mode is read from preferences, not from the playlist, so preferences
				// are the source of truth for the toggle.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				String toastMessage;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = this.getString(R.string.audio_shuffle_is_off);
				}
				this.setShuffleMode(shuffleMode, toastMessage);
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				String toastMessage;
				// Any other stored value returns without changing the mode.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastMessage = this.getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMessage = this.getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastMessage = this.getString(R.string.repeat_is_off);
						break;
					default:
						return;
				}
				this.setRepeatMode(repeatMode, toastMessage);
			}
		}
	}


	/**
	 * Sets up the toolbar, the controls stub, the click listeners and the list, finds this
	 * activity's index, and restores the saved dialog and refresh state. It then obtains the
	 * playlist. When the manager is idle, an expandable playlist is loaded from file and arrives
	 * by broadcast, while a fixed one is built from resources at once. When the manager is already
	 * loading, nothing new is requested and only the flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio455533_activity_title);

		// The stub is replaced by the music_controls layout; if inflation yields nothing, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout instead of taking one from the
			// stub.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Fixed size is set because the row layout does not change the list's bounds.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);


		// Find this activity's index in the activity class list
		if (activityIndex == -1) {
			// The search runs only while the field is still -1; this local shadows it. Entries are
			// class names relative to the package: "Audio455533" matches
			// "com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533". No match leaves -1.
			int activityIndex = -1;
			Resources resources = this.getResources();
			String[] classNames = resources.getStringArray(R.array.activity_000_classes);
			String packageName = this.getPackageName();
			String className = this.getClass().getName();
			for (int i = 0, size = classNames.length; i < size; i++) {
				if (className.equals(packageName + "." + classNames[i])) {
					activityIndex = i;
					break;
				}
			}
			this.activityIndex = activityIndex;
		}

		boolean reloaded = false;
		// A non-null pending track after restore marks the start as reloaded, which changes the
		// maximum file age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				reloaded = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which disables auto-play.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;
		// isLoading prevents a second load request when the activity is recreated while an earlier
		// one is still running.
		if (!Audio455533_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// When an open info dialog or a pending track-info request is being restored, 0 is
				// passed instead.
				long maxFileExpiry = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || reloaded) {
					maxFileExpiry = 0L;
				}
				this.loadPlaylistFromFile(maxFileExpiry);
			}
			else {
				// Builds the playlist directly from the four parallel resource arrays and shows it
				// at once; the manager is not involved and nothing is saved to file.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio455533/playlist_882425_636870_455533";
				builder.sourceKind = Playlist.Builder.SourceKind.RESOURCES;
				Resources resources = this.getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio455533_track_files),
						resources.getStringArray(R.array.Audio455533_track_titles),
						resources.getStringArray(R.array.Audio455533_track_descriptions),
						resources.getStringArray(R.array.Audio455533_track_types));
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.className = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start during a load the flags are computed here; after recreation they
			// came from the bundle.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio455533_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Both tints start at the same literal and are replaced by applyThemeColors.
	 */
	private int normalTint = 0xDFFFFFFF;
	private int activeTint = 0xDFFFFFFF;
	/**
	 * With -1, normalTint becomes the toolbar theme's text color, or stays unchanged if there is
	 * no theme; any other value is used directly. activeTint is the theme's secondary color
	 * derived from normalTint, or equals normalTint. normalTint goes to the transport buttons and
	 * text, and activeTint to the shuffle and repeat indicators. -1 as an int is also opaque
	 * white, so passing white is treated like "use the theme".
	 */
	private void applyThemeColors(int albumColor) {
		if (albumColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				albumColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				this.normalTint = albumColor;
			}
		}
		else {
			this.normalTint = albumColor;
		}
		this.activeTint = this.normalTint;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.normalTint);
		}
		ImageView image;
		image = (ImageView) this.findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView) this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.normalTint);
		}
		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.normalTint);
		}
		image = (ImageView) this.findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) this.findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.normalTint);
		}
	}

	int activityIndex = -1;

	private int displayRotation = -1;


	/**
	 * A color of -1 leaves the controls background unchanged; textColor is forwarded as is, so -1
	 * there also falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}
	private int toolbarColor;

	/**
	 * Creates the adapter on first use, with this activity as context and as both listeners; later
	 * calls only swap the playlist. It then restores the saved scroll row. With a service
	 * connected, an auto-play request plays only when the service is stopped, or paused on another
	 * playlist, so a launch never interrupts music already playing. The request is cleared either
	 * way.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			this.recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// These are the activity's own preferences, written by savePlaybackState, with 0 as the
		// default row.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedListIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(savedListIndex);
			}
		}
		// Without a connected service, nothing plays here, and onServiceConnected takes over the
		// auto-play request.
		if (this.playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = this.playlist.isSame(playerService.getPlaylist());
				if (playerService.isStopped() ||
						(playerService.isPaused() && !isPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlaylist = this.playlist.isSame(playerService.getPlaylist());
				if (playerService.isStopped() ||
						(playerService.isPaused() && !isPlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
	 * and current index, in the activity's own preferences. It runs from onPause and before a
	 * refresh, so the scroll position survives the playlist being replaced.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Store the index as a shared preference so it's available even if the playlist data isn't
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative indexes, such as a position that no longer exists in the list, are ignored.
	 */
	@Override
	public void onTrackSelected(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		this.playTrackAt(trackIndex);

		Analytics.logEvent("Audio", "Play", "Audio455533");
	}

	/**
	 * Saving here, and not in onStop, stores the scroll row even when the activity is only partly
	 * covered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Preparing the progress dialog starts a fetch chosen by track type: a live stream uses
	 * StreamMetadataTask unless its uri failed before, an asset uses AssetMetadataTask on a
	 * descriptor opened from the playlist folder, and any other track uses FileMetadataTask on its
	 * uri. Each result replaces the progress dialog with DIALOG_TRACK_INFO. Preparing
	 * DIALOG_TRACK_INFO fills every section from the trackInfo fields, hiding the heading, rule
	 * and text of any empty one.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		AudioItem trackItem;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				trackItem = this.pendingTrackItem;
				if (trackItem != null) {
					final AudioItem finalTrackItem = trackItem;
					final Audio455533 activity = this;
					// A uri that already gave no metadata goes straight to the info dialog with
					// empty metadata, without a new request.
					if (trackItem.type.isLiveStream()) {
						if (isNewTrackInfoUrl(trackItem.uri)) {
							this.pendingTrackItem = trackItem;

							StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
								@Override
								public void onMetadataLoaded(StreamMetadata data) {
									// Remember stream URLs that returned no metadata
									if (data == null ||
											data == StreamMetadata.empty()) {
										lastBadHtml = finalTrackItem.uri;
									}
									activity.showTrackInfo(finalTrackItem, data);
								}
							});
							this.pendingTask = task;
							task.execute(new String[]{trackItem.uri});
						} else {
							this.showTrackInfo(trackItem, StreamMetadata.empty());
						}
					} else {
						this.pendingTrackItem = trackItem;
						final MetadataTaskListener trackInfoListener = new MetadataTaskListener() {
							@Override
							public void onMetadataLoaded(final AudioMetadata metadata) {
								activity.pendingTask = null;
								activity.pendingTrackItem = null;
								if (activity.handler != null) {
									activity.handler.post(new Runnable() {
										@Override
										public void run() {
											activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

											activity.trackInfoTitle = finalTrackItem.title;
											activity.trackInfoShoutcast = "";
											if (metadata != null) {
												activity.trackInfoArtist = metadata.artist;
												activity.trackInfoAlbum = metadata.album;
												activity.trackInfoYear = metadata.year;
											}
											else {
												activity.trackInfoArtist = "";
												activity.trackInfoAlbum = "";
												activity.trackInfoYear = "";
											}
											activity.trackInfoDescription = finalTrackItem.description;

											activity.trackInfoScrollY = 0;
											activity.showingTrackInfo = true;
											activity.showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						// For a file or asset track the listener clears the pending state, then on
						// the handler's thread swaps the progress dialog for the info dialog; a
						// null metadata result gives empty artist, album and year.
						if (trackItem.isAsset()) {
							// Get the metadata for the asset
							AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
							pendingTask = task;
							try {
								String uri = trackItem.uri;
								String folder = this.playlist.folder;
								String assetPath;
								// With folder "music" and uri "a.mp3" the asset path is
								// "music/a.mp3"; a null or empty folder leaves "a.mp3".
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + uri;
								}
								else {
									assetPath = uri;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e) {
								// If the asset cannot be opened, the pending state is cleared and
								// the progress dialog closes without an info dialog.
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingTrackItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Get the metadata for the file
							FileMetadataTask task = new FileMetadataTask(trackInfoListener);
							pendingTask = task;
							task.execute(new String[]{trackItem.uri});
						}
					}
				}
				else {
					// With no pending track there is nothing to fetch, so the progress dialog is
					// closed and the error is logged.
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								Audio455533.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;

			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the info dialog is meant to be showing and its view has
				// been inflated.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView textView;

					textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String message;
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							message = this.trackInfoTitle;
						}
						else {
							message = getString(R.string.track_has_no_title);
						}
						textView.setText(message);
					}

					final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Each section follows the same pattern: non-empty text shows the heading,
					// rule and value, and empty or null hides all three.
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after layout, using the
							// offset saved in onSaveInstanceState; it applies only when a
							// description is shown.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio455533.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

		}
	}


	/**
	 * The progress dialog can be cancelled, which cancels the fetch and removes the dialog so the
	 * next showDialog builds and prepares it afresh. The info dialog inflates a new trackInfoView
	 * each time; OK and cancel both clear showingTrackInfo so it is not shown again after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// When no task is pending, cancelling dismisses the dialog without removing it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			// The view is kept in a field because onPrepareDialog and onSaveInstanceState both
			// need it after creation.
			case DIALOG_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The item id is the track index, and -1 goes to the superclass. The group id selects the
	 * action: 6 info, 1 to 3 sounds, 4 share, 11 download and play, 12 download, 13 cancel
	 * download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete download. Unknown
	 * groups also go to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem selectedItem;
		switch (item.getGroupId()) {

			// The track is stored first because onPrepareDialog reads pendingTrackItem when
			// showDialog prepares the progress dialog.
			case 6: // track info
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {
						this.pendingTrackItem = selectedItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Write-settings access is checked before storage permission; each missing one starts
			// the request chain, which ends in startSetRingtone.
			case 1: // ringtone
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionAndSet(1, trackIndex);
					} else {
						this.requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2: // notification sound
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionAndSet(2, trackIndex);
					} else {
						this.requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3: // alarm sound
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionAndSet(3, trackIndex);
					} else {
						this.requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			// Shares plain text through the system chooser flow of ACTION_SEND.
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String trackLabel = this.buildTrackLabel(selectedItem);
							// An empty label falls back to the listening_to string with this
							// activity's title.
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;

			// Downloads the track, then plays it through a PendingIntent to AudioService's play
			// action. The intent carries the track index, playlist id, manager prefix and title,
			// plus a nested PendingIntent that reloads the playlist file. The bound cache service
			// gets the request directly; without a binding, the same request goes to
			// AudioCacheService as a DOWNLOAD intent.
			case 11: // download and play
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null &&
							selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntent matching ignores extras, so two tracks' play intents with
						// the same code would collapse into one.
						int requestCode = IdGenerator.next();
						Playlist baseList = this.playlist;
						String actionBarTitle = selectedItem.title;
						Intent intent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PLAYER_TYPE", 0);

						if (baseList != null) {
							intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PLAYLIST_ID", baseList.id);
						}
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio455533_PlaylistManager.getActionPrefix());

						if (actionBarTitle != null && !actionBarTitle.isEmpty()) {
							intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TITLE", actionBarTitle);
						}
						Intent loadIntent = Audio455533_PlaylistManager.createLoadIntent(this,
								"Audio455533_playlist.json");
						intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
						);
						// A null PendingIntent ends the request with a toast; the menu item still
						// counts as handled.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// Live streams and non-downloadable tracks never reach this point.
						if (this.cacheService != null) {
							this.cacheService.download(selectedItem.uri, false, true, autoplayIntent);
						} else {
							Intent cacheIntent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							this.startService(cacheIntent);
						}
						Analytics.logEvent("Audio", "Play", "Audio455533");
					}
				}
				break;

			case 12: // download
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null &&
							selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadSimple(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service, because it reads the entry's state and the
			// current cache key from it.
			case 13: // cancel download
				if (this.playlist != null &&
						this.cacheService != null) {
					selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {
						AudioCacheService service = this.cacheService;
						String fromUri = selectedItem.uri;
						if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
							CacheItem.CacheState state = service.cacheMap.getStatus(fromUri);
							// Only QUEUED or DOWNLOADING entries are cancelled, through
							// FileDownloader with the uri, the current time and the active cache
							// file name.
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent intent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class
								);
								intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", fromUri);
								intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TIMESTAMP",
										System.currentTimeMillis());
								intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUDIO_CACHE_FILENAME",
										service.currentKey);
								service.startService(intent);
							}
						}
					}
				}
				break;

			// Both groups play the chosen track.
			case 14:
			case 15: // play
				playTrackAt(trackIndex);
				Analytics.logEvent("Audio", "Play", "Audio455533");
				break;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing; both clear pendingUpdate and auto-resume first.
			case 16: // pause
				if (this.playerService != null &&
						this.playlist != null &&
						this.playlist.isSame(this.playerService.getPlaylist()) &&
						this.playlist.isCurrentIndex(trackIndex)) {
					this.playerService.pendingUpdate = 0;
					this.playerService.setAutoResume(false);
					Intent intent = new Intent(this.playerService.getPauseAction(), null, Audio455533.this,
							this.playerService.getClass());
					this.startService(intent);
				}
				break;

			case 17: // stop
				if (this.playerService != null &&
						this.playlist != null &&
						this.playlist.isSame(this.playerService.getPlaylist()) &&
						this.playlist.isCurrentIndex(trackIndex)) {
					this.playerService.pendingUpdate = 0;
					this.playerService.setAutoResume(false);
					Intent intent = new Intent(this.playerService.getStopAction(), null, Audio455533.this,
							this.playerService.getClass());
					this.startService(intent);
				}
				break;

			// For the service's current track, playback seeks to 0 and the saved progress is
			// zeroed when the cache service is bound. For any other track, only the saved progress
			// is zeroed, which needs the cache service. The list redraws only when something was
			// reset.
			case 18: { // reset item
				boolean removedItem = false;
				if (this.playerService != null &&
						this.playlist != null) {
					if (this.playlist.isSame(this.playerService.getPlaylist()) &&
							this.playlist.isCurrentIndex(trackIndex)) {
						this.playerService.pendingUpdate = 0;
						this.playerService.setAutoResume(false);
						this.playerService.seekTo(0);

						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
						}
						removedItem = true;
					}
					else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getItemKey(trackIndex), 0);
						removedItem = true;
					}
					if (removedItem) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes through the bound cache service, or by a DELETE intent when it is not bound.
			case 19: { // delete download
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCache(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", selectedItem.uri);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Built with the activity, so posts run on that thread's looper; showTrackInfo and the
	 * metadata listeners use it to return there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips currentTimeView between visible and invisible, alternating through
	 * blinkVisible; startBlinking and stopBlinking schedule and remove it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Repeat items apply only with a playlist loaded; shuffle items apply the mode directly. Share
	 * builds the text from the service when it is prepared, from the playlist's current track
	 * otherwise, and from the activity title as a last resort. Refresh saves the scroll row, then
	 * asks the manager to rebuild. Items left unhandled go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// Shuffle choices apply even without a playlist, because the mode is also stored in
			// preferences.
			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
			{
				AudioService service = playerService;
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null, Audio455533.this, service.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
			}

			// When the service is prepared, the text is listening_to with the now-playing title,
			// plus the uri for a shareable track, joined by one space.
			case R.id.share:
			{
				String from = "";
				AudioService service = playerService;
				if (service != null && service.isPrepared()) {
					String title = service.getNowPlayingText();
					// A no_track title is never shared.
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						from = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = service.getCurrentItem();
					if (currentItem != null &&
						currentItem.isShareable()) {
						if (from.length() > 0) {
							from += " ";
						}
						from += currentItem.uri;
					}
				}
				else if (this.playlist != null &&
						this.playlist.getCurrentIndex() != -1) {
					// buildTrackLabel already wraps the result in listening_to.
					from = buildTrackLabel(this.playlist.getCurrentItem());
				}
				if (from.length() == 0) {
					from = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, from);
				this.startActivity(intent);
				handled = true;
				break;
			}

			// savePlaybackState runs first so the scroll row survives the replaced playlist.
			case R.id.refresh:
			{
				this.savePlaybackState();
				this.requestPlaylistExpand();

				Analytics.logEvent("Audio", "Refresh", "Audio455533");
				Analytics.logDetail("Audio", "Refresh", null);

				handled = true;
			}
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	private boolean showingTrackInfo;

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode current = this.loadShuffleMode();
				MenuItem shuffleItem = null;
				if (current == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode current = this.loadRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (current) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only for expandable playlists: it resets ads and reads the manager's last status. EXPANDED
	 * rebuilds from resources, SAVED reloads the file with a one-day maximum age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio455533_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Reads the playback mode, binds the player service with a START intent unless bound or
	 * already requested, binds the cache service, and registers the player, ringtone and playlist
	 * receivers with the local broadcast manager, each only if not already registered. It then
	 * updates the controls, which show the idle state until the player connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playbackMode = PodcastPreferences.getPlaybackMode(this);

		// The player intent carries PLAYER_TYPE 0, the same value the play actions send.
		if (!serviceBound &&
				!this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The filter registers TRACK_CHANGED and ERROR as well; AudioServiceReceiver acts only on
		// the actions it has branches for.
		if (this.playerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playerReceiver = new AudioServiceReceiver();
			if (this.playerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playerReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.Audio455533.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters all three receivers, drops the cached title and seek bar
	 * views, and stops the spinner. onStart redoes each step, so the two must stay in step.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// isSaving prevents a second save request while one is still running.
		if (this.playlistExpandable &&
				!Audio455533_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// serviceBindRequested is also cleared so that the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (this.playerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playerReceiver);
			this.playerReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again after a restart, which also makes updatePlayerControls
		// refresh the title.
		this.titleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * Removes the spinner action view and drops any deferred spinner request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is recorded and onCreateOptionsMenu starts the spinner
	 * once the item exists.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		}
		else {
			// Start the animation once the menu item exists
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * The share item is forced into the toolbar with an icon, or removed when the share icon is
	 * disabled. The refresh item stays only when needRefreshAction is set, and a spinner requested
	 * earlier starts now. The base overload receives the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareIconEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is nulled when the item is removed, so later spinner calls defer instead
		// of touching a missing item.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Saves every key that onCreate reads back: the pending track, the last failed stream uri, the
	 * dialog contents and flags, the refresh flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise no offset is written and onCreate falls back to 0.
		if (showingTrackInfo &&
				trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio455533_activity_title);
	}

	/**
	 * The same array onCreate searches to find activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared static checker, passing this activity and "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.check(this, "material");
	}
}
