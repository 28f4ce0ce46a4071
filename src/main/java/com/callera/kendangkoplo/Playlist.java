/*
 * Holds a playlist's tracks and metadata and steps through them in list or shuffled order;
 * PlaylistBuilder fills it and PlaylistLoader saves and restores it. The builder gathers tracks
 * from string arrays, fetching and parsing .m3u and .pls files for playlist entries, and build
 * copies its fields and tracks into a new Playlist. The loader writes a Playlist to a private JSON
 * file and, once open has read such a file, readPlaylist rebuilds it through a builder. Builder
 * and loader share LoadState, and their finish never overwrites CANCELLED. Navigation maps between
 * list indexes and places in a lazily drawn shuffle order.
 */
package com.callera.kendangkoplo;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current track, the shuffle and repeat modes and the player's
 * state. Two playlists with the same id are the same playlist (matches), even when they are two
 * copies. While shuffled, the list keeps its order and only the play order is random.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Connect and read timeout, in milliseconds, for fetching a playlist file over HTTP.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Shared by all playlists and created lazily by ensureLoaded, so it is null until the first
     * ensureLoaded or shuffle call.
     */
    private static Random random;

    public String id;
    public String name;
    /** Asset tracks are read from this folder of assets/; empty for assets/ itself. */
    public String folder;
    public String activityClassName;
    public String title;
    public String author;
    public String description;
    public String copyright;
    public String category;
    public String language;
    public String artist;
    public String genre;
    public String coverArt;
    public ExpandPolicy expandPolicy;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * PlaylistLoader does not write this field, so a restored playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled once from the builder and never changed in this class, so indexes stay valid for the
     * life of the playlist.
     */
    private final List<AudioItem> items;
    /**
     * 0 for a non-empty list at construction, -1 for an empty one.
     */
    private int currentIndex;
    /** The play order while shuffled: order[n] is the index of the n-th track to play. */
    private int[] order;

    Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        folder = builder.folder;
        activityClassName = builder.activityClassName;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        copyright = builder.copyright;
        category = builder.category;
        language = builder.language;
        artist = builder.artist;
        genre = builder.genre;
        coverArt = builder.coverArt;
        expandPolicy = builder.expandPolicy;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // A copy, so tracks the builder adds afterwards do not reach this playlist.
        items = new ArrayList<>(builder.items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Makes ready the random source that shuffle uses. */
    public static synchronized void ensureLoaded() {
        // Synchronized so two threads racing here create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when an entry of the arrays is a playlist to expand: its type is "playlist", or its
     * file is an .m3u or .pls.
     */
    public static boolean fromResources(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // The arrays are parallel: files must be at least as long as types, or the lookup
            // throws.
            if (isExpandable(AudioItem.TrackType.fromName(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpandable(AudioItem.TrackType type, String file) {
        String path = Uri.parse(file).getPath();
        path = path == null ? "" : path.toLowerCase(Locale.US);
        return type == AudioItem.TrackType.PLAYLIST || path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUrl(int index) {
        return items.get(index).url;
    }

    /**
     * Uses AudioItem.isSameAs and returns the first match; -1 when none matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null url finds the first track whose url is
     * null.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when the list has no current track. */
    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: any value is stored, and currentItem returns null for one outside the
        // list.
        currentIndex = index;
    }

    /** The same playlist: same id, whatever copy it is. */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        // Sizes are compared first so the loop can index both lists by the same i.
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Draws a new play order. The current track leads it, so every other track plays before the
     * current one comes round again.
     */
    public void shuffle() {
        // Needed because shuffle may run before anything else has made the Random.
        ensureLoaded();
        int count = items.size();
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Fisher–Yates shuffle: each step swaps slot i with a random slot from 0 to i, giving
        // every order equal odds.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Example: order [2, 0, 1] with current track 1 at position 2 becomes [1, 0, 2]. With no
        // current track (position -1) or one already first, the order stays as drawn.
        int position = positionInOrder(currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track of the play order. A track that played to its end is played again
     * when repeating one track. Past the last track the list starts over when repeating, and
     * otherwise stays where it is and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only COMPLETED repeats one track; a MANUAL advance under ONE_TRACK moves on and wraps
        // like ALL_TRACKS.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the position is -1, so this starts at the first track of the play
        // order. Example, three tracks in list order, current 2: position 3 wraps to 0 unless
        // repeat is OFF, in which case the call returns false and 2 stays current.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order. Before the first track it goes to the last
     * one when repeating, and otherwise stays where it is and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example, three tracks in list order, current 0: position -1 becomes 2 unless repeat is
        // OFF, in which case the call returns false and 0 stays current.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Also draws the order when it is missing or its length differs from the track count, so
     * playPosition and trackAt can always index it. Switching back to SEQUENTIAL keeps the old
     * order, which is reused when shuffle mode returns.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int playPosition() {
        // Turns the current list index into its place in the play order; in list order the two are
        // the same.
        return isShuffled() ? positionInOrder(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // The reverse mapping: a place in the play order to a list index.
        return isShuffled() ? order[position] : position;
    }

    private int positionInOrder(int index) {
        // Linear search; -1 when the index is not in the order, as for -1 itself.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    static String readText(InputStream in) throws IOException {
        // Reads the whole stream into memory in 8 KB chunks and decodes it as UTF-8, closing the
        // stream in every case, a failed read included.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist. As the manager's expansion task it adds tracks from the four parallel
     * arrays, replacing each playlist entry by the tracks the .m3u or .pls lists; cancel stops it
     * between entries.
     */
    public static class PlaylistBuilder {
        /**
         * Matches the key part of a .pls line, File or Title in any case followed by the entry
         * number: File12 gives groups File and 12.
         */
        private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title)(\\d+)");
        /**
         * Path endings that make an http or https address a REMOTE track rather than a STREAM; see
         * webType.
         */
        private static final String[] AUDIO_FILE_ENDINGS = {
            ".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac", ".opus"
        };

        public String id;
        public String name;
        /**
         * Empty by default, so assets are read from assets/ itself.
         */
        public String folder = "";
        public String activityClassName;
        public String title;
        public String author;
        public String description;
        public String copyright;
        public String category;
        public String language;
        public String artist;
        public String genre;
        public String coverArt;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks and, for a restored playlist, directly by
         * PlaylistLoader.readPlaylist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loop checks; writes go through
         * the synchronized start, finish and cancel.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** A playlist named after the app. */
        public PlaylistBuilder(Context context) {
            // The id stays null with this constructor.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of four parallel string arrays: files, titles, descriptions, types. */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            Resources resources = context.getResources();
            return addTracks(context, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry; a playlist entry adds the tracks it lists instead. A playlist
         * that cannot be read fails the whole build.
         */
        public PlaylistBuilder addTracks(Context context, String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // A builder cancelled before it starts adds nothing, and its build returns null.
            if (!start()) {
                return this;
            }
            try {
                // Cancel is checked before each entry and, inside expand, before each listed
                // track. titles, descriptions and types must be at least as long as files.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (isExpandable(type, files[i])) {
                        expand(context, files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                // Tracks added before the failure stay in items, but FAILED makes build return
                // null.
                e.printStackTrace();
                finish(PlaylistLoader.LoadState.FAILED);
                return this;
            }
            // If a cancel came in meanwhile, finish leaves CANCELLED and build still returns null.
            finish(PlaylistLoader.LoadState.FINISHED);
            return this;
        }

        /** Null when the build failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and FINISHED all build, so a playlist can be built without
            // addTracks, as PlaylistLoader does.
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }

        public synchronized void cancel() {
            // Overrides any state, FINISHED included, so a cancel after loading still makes a
            // later build return null.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        private synchronized boolean start() {
            // Test and write happen under one lock, so a cancel cannot slip in between them.
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            return true;
        }

        private synchronized void finish(PlaylistLoader.LoadState end) {
            // CANCELLED is final: a load that ends after a cancel cannot turn it back into
            // FINISHED or FAILED.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Entries of a playlist at a URL are resolved against that URL; entries of one in assets
         * against its folder there.
         */
        private void expand(Context context, String file, String entryDescription) throws IOException {
            boolean web = isWebAddress(file);
            String text;
            if (web) {
                // Both timeouts are set, and the connection is closed even when reading fails; any
                // IOException here fails the whole build.
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try {
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                // With a folder set the asset opens as folder/file: folder music and file
                // lists/a.m3u open music/lists/a.m3u.
                text = readText(context.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file));
            }
            // The directory part of the entry's own path with its trailing slash: lists/a.m3u
            // gives lists/, a.m3u gives an empty string. Relative entries of an asset playlist are
            // placed under it.
            String assetDir = file.lastIndexOf('/') < 0 ? "" : file.substring(0, file.lastIndexOf('/') + 1);
            for (String[] entry : parseEntries(text)) {
                if (isCancelled()) {
                    // Tracks already added from this playlist stay in items.
                    return;
                }
                String location = entry[0];
                AudioItem.TrackType type;
                if (web) {
                    location = new URL(new URL(file), location).toString();
                    type = webType(location);
                } else if (location.startsWith("file://")) {
                    location = Uri.parse(location).getPath();
                    type = AudioItem.TrackType.FILE;
                } else if (location.contains("://")) {
                    type = webType(location);
                } else if (location.startsWith("/")) {
                    type = AudioItem.TrackType.FILE;
                } else {
                    // Entry x.mp3 in the asset playlist lists/a.m3u becomes asset lists/x.mp3.
                    location = assetDir + location;
                    type = AudioItem.TrackType.ASSET;
                }
                String entryTitle = entry[1];
                // Without a title in the playlist, the last path segment serves: lists/x.mp3 gives
                // x.mp3.
                if (TextUtils.isEmpty(entryTitle)) {
                    entryTitle = Uri.parse(location).getLastPathSegment();
                }
                // Every listed track takes the description of the entry that listed it.
                items.add(new AudioItem(type, location, entryTitle, entryDescription));
            }
        }

        private static boolean isWebAddress(String file) {
            String lower = file.toLowerCase(Locale.US);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        /** An http address of an audio file is a remote file; any other address a live stream. */
        private static AudioItem.TrackType webType(String location) {
            String path = Uri.parse(location).getPath();
            path = path == null ? "" : path.toLowerCase(Locale.US);
            if (isWebAddress(location)) {
                for (String ending : AUDIO_FILE_ENDINGS) {
                    if (path.endsWith(ending)) {
                        return AudioItem.TrackType.REMOTE;
                    }
                }
            }
            return AudioItem.TrackType.STREAM;
        }

        /**
         * The entries of an .m3u (one location a line, "#EXTINF:length,title" before it) or a
         * .pls ("[playlist]" with FileN= and TitleN=), each as {location, title or null}.
         */
        static List<String[]> parseEntries(String text) {
            // A leading byte order mark would otherwise stick to the first line and hide
            // [playlist] or the first location.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            // Splits on CRLF, CR or LF, so every line-ending style gives the same lines.
            String[] lines = text.split("\r\n|\r|\n");
            List<String[]> entries = new ArrayList<>();
            // The first non-blank text picks the format: [playlist] in any case means .pls,
            // anything else is parsed as .m3u.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                Map<Integer, String[]> numbered = new TreeMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Lines without '=' or with other keys, such as NumberOfEntries or Length1,
                    // are skipped.
                    Matcher key = PLS_KEY.matcher(equals < 0 ? "" : line.substring(0, equals).trim());
                    if (!key.matches()) {
                        continue;
                    }
                    Integer number = Integer.valueOf(key.group(2));
                    // File and Title of one number may come in either order and fill the same
                    // two-slot entry; a repeated key keeps its last value.
                    String[] entry = numbered.get(number);
                    if (entry == null) {
                        entry = new String[2];
                        numbered.put(number, entry);
                    }
                    entry["file".equalsIgnoreCase(key.group(1)) ? 0 : 1] = line.substring(equals + 1).trim();
                }
                // The TreeMap yields entries by number, so File2 comes before File10; a number
                // with only a Title is dropped.
                for (String[] entry : numbered.values()) {
                    if (!TextUtils.isEmpty(entry[0])) {
                        entries.add(entry);
                    }
                }
                return entries;
            }
            String entryTitle = null;
            for (String line : lines) {
                line = line.trim();
                // An #EXTINF title applies to the next location line only: #EXTINF:120,Song then
                // song.mp3 gives {song.mp3, Song}. Without a comma the title is null.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[] {line, entryTitle});
                    entryTitle = null;
                }
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved.
     * A cancel stops a read; a write always finishes.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so a caller may set CANCELLED from another thread; open and finish
         * leave it in place.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set by open from the file and by write after a successful write.
         */
        public long savedTimeMillis;

        private Playlist playlist;
        /**
         * The parsed file from the last open; open must succeed before readPlaylist is called.
         */
        private JSONObject file;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time. A missing file throws FileNotFoundException. */
        public void open(Context context, String name) throws IOException {
            synchronized (this) {
                // A loader cancelled before open reads nothing and returns normally.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                state = LoadState.RUNNING;
            }
            try {
                // A missing file, a read error, bad JSON or a missing savedTimeMillis marks FAILED
                // and throws, JSON errors wrapped in IOException.
                file = new JSONObject(readText(context.openFileInput(name)));
                savedTimeMillis = file.getLong("savedTimeMillis");
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            finish(LoadState.FINISHED);
        }

        /** The playlist of the file that open read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = file.getJSONObject("playlist");
                // Missing keys fall back to the builder defaults: null strings, an empty folder,
                // AUTOMATIC, SEQUENTIAL and OFF.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.folder = json.optString("folder", "");
                builder.activityClassName = json.optString("activityClassName", null);
                builder.title = json.optString("title", null);
                builder.author = json.optString("author", null);
                builder.description = json.optString("description", null);
                builder.copyright = json.optString("copyright", null);
                builder.category = json.optString("category", null);
                builder.language = json.optString("language", null);
                builder.artist = json.optString("artist", null);
                builder.genre = json.optString("genre", null);
                builder.coverArt = json.optString("coverArt", null);
                builder.expandPolicy = ExpandPolicy.valueOf(json.optString("expandPolicy", builder.expandPolicy.name()));
                builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", builder.shuffleMode.name()));
                builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", builder.repeatMode.name()));
                // items and each track's type are required: a missing one throws JSONException and
                // an unknown type name IllegalArgumentException, both rethrown as IOException.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(track.getString("type")),
                            track.optString("url", null), track.optString("title", null),
                            track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Added straight to the builder's list without addTracks, so no entries are
                    // expanded again.
                    builder.items.add(item);
                }
                // The builder is still PENDING, so build does not return null here.
                Playlist loaded = builder.build();
                // A stored index outside the restored tracks is ignored: 5 with three tracks keeps
                // 0.
                int index = json.optInt("currentIndex", loaded.currentIndex);
                if (loaded.isValidIndex(index)) {
                    loaded.currentIndex = index;
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void write(Context context, String name) throws IOException {
            // No cancel check: the write runs even on a cancelled loader, though finish then keeps
            // CANCELLED.
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and come back through the optString defaults.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("copyright", playlist.copyright);
                json.put("category", playlist.category);
                json.put("language", playlist.language);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("coverArt", playlist.coverArt);
                json.put("expandPolicy", playlist.expandPolicy == null ? null : playlist.expandPolicy.name());
                json.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    // The type is taken from the track's stream field and read back with
                    // TrackType.valueOf.
                    track.put("type", item.stream.name());
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
                long now = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("savedTimeMillis", now);
                root.put("playlist", json);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Updated only after the file has been written and closed.
                savedTimeMillis = now;
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            finish(LoadState.FINISHED);
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private synchronized void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }
    }
}
