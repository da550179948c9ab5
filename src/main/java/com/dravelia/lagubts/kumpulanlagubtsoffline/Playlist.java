/*
 * Holds a song list with its playback state and moves the current index through it, either in item
 * order or along the shuffleOrder permutation. Builder makes a list from a path and optional track
 * arrays, PlaylistBuilder rebuilds one on a worker thread while carrying over index, position and
 * modes, and PlaylistLoader saves a list as one JSON object and reads it back, after which the
 * public constructor copies the loaded fields. advance and previous both go through orderPosition
 * and moveToPosition, so they follow whichever shuffle mode is set; shuffleOrder must stay a
 * permutation of the current item indexes for SHUFFLE to work.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The song list: its tracks, the order they play in and where playback is. Lists are made by {@link Builder} (from the track arrays, or
 * empty for the manager to expand), by {@link PlaylistBuilder} (the manager's expander) and from a file read by {@link PlaylistLoader}.
 */
public class Playlist {
    /**
     * OFF stops at the end of the order when a track ends, ONE_TRACK replays the current track,
     * ALL_TRACKS wraps to the start; advance applies these.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * SHUFFLE follows shuffleOrder, SEQUENTIAL follows item order; switching modes does not
     * reshuffle.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Where the tracks come from. AUTOMATIC: the app's own track arrays.
     */
    public enum PlaylistSource {AUTOMATIC}

    /**
     * Why the list moves on: the user asked (wraps at either end), or a track ended (the repeat mode decides).
     */
    public enum AdvanceReason {MANUAL, TRACK_END}

    public String id;
    public String name;
    /**
     * Set equal to the name by the constructor that builds from a path.
     */
    public String title;
    // The asset folder that bundled tracks' uris are relative to.
    public String folder;
    // The activity that shows this list.
    public String className;
    public PlaylistSource source;
    public List<AudioItem> items = new ArrayList<>();
    // A permutation of the item indexes, followed in SHUFFLE mode.
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Saved by name with the list, so renaming a constant makes older saved files fail to load.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * An index into items, not into the playing order. It may be out of range: getCurrentItem then
     * gives null, advance starts from the first track of the order and previous from the last.
     */
    public int currentIndex;
    // Playback position in the current track, in milliseconds.
    public int currentPosition;
    /**
     * Saved with the list and read by PlaylistAdapter to choose the current row's play or pause
     * mark.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Saved and loaded as a JSON object of string pairs.
     */
    public Map<String, String> properties = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();

    /**
     * Used only by fromJson, which sets every field itself.
     */
    private Playlist() {
    }

    /**
     * A list named by its path ("folder/name"), which is also its id, with a random order ready for SHUFFLE.
     */
    private Playlist(String path, String name, List<AudioItem> items) {
        this.id = path;
        this.name = name;
        this.title = name;
        this.folder = folderOf(path);
        this.items = items;
        // Must run after items is set, because the order covers exactly the item indexes: a list
        // of 3 gets some arrangement of 0, 1 and 2.
        shuffle();
    }

    /**
     * The list that {@code loader} read from its file, as it was saved.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Call only after load() has succeeded; otherwise loader.playlist is null and this throws
        // NullPointerException. The loaded collections are taken over by reference, and context is
        // not used.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        folder = loaded.folder;
        className = loaded.className;
        source = loaded.source;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
        currentPosition = loaded.currentPosition;
        playerState = loaded.playerState;
        properties = loaded.properties;
        extras = loaded.extras;
    }

    private static String folderOf(String path) {
        // "a/b/c" gives "a/b"; a path with no slash gives an empty folder.
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private static String nameOf(String path) {
        // lastIndexOf gives -1 when there is no slash, so +1 makes it 0 and the whole path becomes
        // the name; "a/b/c" gives "c".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static List<AudioItem> newItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // The arrays must be parallel: one shorter than files throws
        // ArrayIndexOutOfBoundsException, and a type that isn't an AudioItem.Type name makes
        // valueOf throw IllegalArgumentException.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
        }
        return items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indexes give null instead of throwing; getCurrentItem and getItemKey rely
        // on this.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked, and unlike moveToPosition it leaves currentPosition as it is.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /**
     * Null when currentIndex is out of range, including on an empty list.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key the audio cache keeps the item under: its uri.
     */
    public String getItemKey(int i) {
        AudioItem item = getItem(i);
        // Null when the index is out of range.
        return item == null ? null : item.uri;
    }

    /**
     * Whether {@code other} is the same list (the same id), whatever its tracks or state.
     */
    public boolean isSame(Playlist other) {
        // Two lists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new random order of all the item indexes.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call gives a fresh random order; an empty list gives an empty order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // Where the current track is in the playing order; -1 when there is no current track.
    private int orderPosition() {
        if (!isValidIndex(currentIndex)) return -1;
        // With shuffleOrder [2, 0, 1] and currentIndex 0, SHUFFLE gives position 1; an index
        // missing from shuffleOrder also gives -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private void moveToPosition(int position) {
        // Maps a position in the playing order back to an item index and restarts the track; with
        // shuffleOrder [2, 0, 1], position 2 selects item 1.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
        currentPosition = 0;
    }

    /**
     * Moves to the next track in the playing order.
     *
     * @return false, leaving the index as it is, when playback must stop: a track ended with repeat OFF at the last track of the order
     * (or the list is empty). Otherwise true.
     */
    public boolean advance(AdvanceReason reason) {
        int count = size();
        // An empty list never moves, whatever the reason or repeat mode.
        if (count == 0) return false;
        // ONE_TRACK repeats only when a track ends and there is a valid current track; a MANUAL
        // advance still moves on.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // The same track plays again from its start.
            currentPosition = 0;
            return true;
        }
        // From an invalid current index orderPosition is -1, so this lands on the first position
        // of the order.
        int position = orderPosition() + 1;
        // With 3 tracks at position 2, a MANUAL step or repeat ALL_TRACKS wraps to position 0,
        // while TRACK_END with repeat OFF returns false and keeps the index.
        if (position >= count) {
            if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        moveToPosition(position);
        return true;
    }

    /**
     * Moves back one track in the playing order, wrapping from the first to the last.
     *
     * @return false only when the list is empty.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) return false;
        // Repeat mode plays no part here: from position 0, or from an invalid index (orderPosition
        // -1), it lands on position count - 1.
        int position = orderPosition() - 1;
        if (position < 0) position = count - 1;
        moveToPosition(position);
        return true;
    }

    /**
     * Whether the list is kept by Audio455533_PlaylistManager (loaded from its file, expanded from the arrays and saved) rather than
     * built in place by the activity.
     */
    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the choice is fixed in the app's resources rather than
        // at run time.
        return context.getResources().getBoolean(R.bool.Audio455533_playlist_expandable);
    }

    /**
     * Makes a list from a path such as "Audio455533/playlist_882425_636870_455533": the asset folder, then the list's name. The path is
     * the list's id.
     */
    public static class Builder {
        public enum SourceKind {
            // No tracks: the manager fills the list in when it expands it.
            NONE,
            // The tracks given to setTracks.
            RESOURCES
        }

        /**
         * Must be set before build(): nameOf and folderOf read it, and a null path throws
         * NullPointerException.
         */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        /**
         * With the default NONE, the arrays given to setTracks are ignored and the list starts
         * empty.
         */
        public SourceKind sourceKind = SourceKind.NONE;
        private String[] files, titles, descriptions, types;

        /**
         * The context is not needed: the caller reads the track arrays and hands them to setTracks.
         */
        public Builder(Context context) {
        }

        /**
         * The four arrays are parallel; types holds {@link AudioItem.Type} names.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            // RESOURCES needs setTracks to have been called; otherwise newItems throws
            // NullPointerException on the null files array.
            List<AudioItem> items = sourceKind == SourceKind.RESOURCES ? newItems(files, titles, descriptions, types) : new ArrayList<AudioItem>();
            // The constructor also shuffles, so the order matches whatever items were made, even
            // none.
            Playlist playlist = new Playlist(path, nameOf(path), items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }

    /**
     * The manager's expander: rebuilds the list with the given id and name from the track arrays, keeping the playback state set in its
     * fields. build() runs on the manager's worker thread and cancel() comes from the main thread.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until build() starts, BUILDING during it, DONE when a list is returned;
         * CANCELLED is set only by cancel().
         */
        public enum BuilderSourceKind {PENDING, BUILDING, DONE, CANCELLED}

        /**
         * volatile so the worker thread sees a CANCELLED that cancel() writes on the main thread.
         */
        public volatile BuilderSourceKind state = BuilderSourceKind.PENDING;
        /**
         * Copied into the built list; set these before build() to keep the track and position
         * being played.
         */
        public int currentIndex;
        public int currentPosition;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final String id;
        private final String name;
        private String[] files, titles, descriptions, types;

        /**
         * @param id the list's path, as made by {@link Builder}; the asset folder comes from it.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Only sets the flag; build() notices it at its next check.
         */
        public void cancel() {
            state = BuilderSourceKind.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderSourceKind.CANCELLED;
        }

        /**
         * Must be called before build(), which reads these arrays through newItems.
         */
        public PlaylistBuilder setItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * @return the new list, or null when cancelled.
         */
        public Playlist build() {
            // Checked both before and after the work, so a cancel() that arrives while the list is
            // being made also returns null.
            if (isCancelled()) return null;
            state = BuilderSourceKind.BUILDING;
            Playlist playlist = new Playlist(id, name, newItems(files, titles, descriptions, types));
            playlist.source = PlaylistSource.AUTOMATIC;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (isCancelled()) return null;
            state = BuilderSourceKind.DONE;
            return playlist;
        }
    }

    /**
     * Reads a list from, and writes it to, a JSON file in the app's private files. The manager may set {@link #state} to CANCELLED from
     * the main thread while load() runs on its worker thread.
     */
    public static class PlaylistLoader {
        /**
         * LOADING from creation; load() moves it to DONE or FAILED, and the manager may set
         * CANCELLED.
         */
        public enum LoadState {LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * volatile so load() on the worker thread sees a CANCELLED set from the main thread.
         */
        public volatile LoadState state = LoadState.LOADING;
        // When the list was saved (System.currentTimeMillis()); the manager judges the file's age by it.
        public long timestamp;
        /**
         * Set by the constructor when writing, or by a successful load() when reading;
         * Playlist(PlaylistLoader, Context) reads it.
         */
        private Playlist playlist;

        /**
         * A loader for reading: playlist stays null until load() succeeds.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that writes {@code playlist}.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the list from the private file {@code fileName}; {@link Playlist#Playlist(PlaylistLoader, Context)} then makes it. Returns
         * early, with nothing read, when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a list
         */
        public void load(Context context, String fileName) throws IOException {
            String text;
            try {
                // openFileInput throws FileNotFoundException, a kind of IOException, when the file
                // is missing; the state becomes FAILED and the exception goes on unchanged, so the
                // caller can tell a missing file from a broken one.
                text = readAll(context.openFileInput(fileName));
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // When cancelled the state stays CANCELLED and playlist keeps its earlier value.
            if (isCancelled()) return;
            try {
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: an enum name that doesn't exist.
                state = LoadState.FAILED;
                // A broken file or an unknown enum name is reported as an IOException with the
                // cause attached, the same type as a read failure.
                throw new IOException("Can't read the playlist in " + fileName, e);
            }
            if (isCancelled()) return;
            state = LoadState.DONE;
        }

        /**
         * Writes the list, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // Taken before serialising so that toJson writes it; fromJson sets it again on load.
            timestamp = System.currentTimeMillis();
            try {
                // The whole list is one UTF-8 JSON text with nothing before or after it; load
                // reads the file to its end and parses it all.
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reads in 8 KiB chunks until read returns -1, then decodes all the bytes at once,
                // so a multi-byte character split across two chunks still decodes whole.
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Closes the stream even when a read fails.
                in.close();
            }
        }

        /**
         * Enums are stored by name(), so fromJson needs the same constant names; a renamed
         * constant makes valueOf throw IllegalArgumentException, which load reports as an
         * IOException.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("currentPosition", playlist.currentPosition);
            json.put("playerState", playlist.playerState.name());
            // shuffleOrder is stored as a plain array of item indexes and properties and extras as
            // objects of string pairs.
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            json.put("properties", new JSONObject(playlist.properties));
            json.put("extras", new JSONObject(playlist.extras));
            JSONArray items = new JSONArray();
            // Each item is stored with its tag fields and its type; fromJson reads them back in
            // the same order, so item indexes and shuffleOrder stay in step.
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("composer", item.composer);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        // A null field was left out when written (JSONObject.put drops nulls), so a missing string reads back as null.
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            // timestamp, the enum names, the indexes and the arrays are required: a missing one
            // makes getX throw JSONException, which load turns into an IOException.
            timestamp = json.getLong("timestamp");
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.title = json.optString("title", null);
            loaded.folder = json.optString("folder", null);
            loaded.className = json.optString("className", null);
            loaded.source = PlaylistSource.valueOf(json.getString("source"));
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Not checked against the item count; an out-of-range value reads as no current track
            // in getItem and advance.
            loaded.currentIndex = json.getInt("currentIndex");
            loaded.currentPosition = json.getInt("currentPosition");
            loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                // Read as saved, without checking it against the items.
                loaded.shuffleOrder.add(order.getInt(i));
            }
            loaded.properties = toMap(json.getJSONObject("properties"));
            loaded.extras = toMap(json.getJSONObject("extras"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                        itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
                item.artist = itemJson.optString("artist", null);
                item.composer = itemJson.optString("composer", null);
                item.year = itemJson.optString("year", null);
                loaded.items.add(item);
            }
            return loaded;
        }

        private static Map<String, String> toMap(JSONObject json) throws JSONException {
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Entries come back in the order JSONObject.keys yields, which the HashMap does
                // not keep anyway.
                map.put(key, json.getString(key));
            }
            return map;
        }
    }
}
