/*
 * Holds one list's tracks and the current position, and steps through them in list or shuffle
 * order under a repeat mode. PlaylistExpander builds a Playlist from parallel resource arrays,
 * fetching any RSS feed or .pls/.m3u file over HTTP and turning it into stream entries. cancel()
 * can stop an expansion from another thread, and build() then yields null. PlaylistLoader writes a
 * Playlist, its modes and current index as JSON into private app storage with the time of saving,
 * and reads it back.
 */
package quran.tilawatequran.ShabanSayyad;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list, with the current track, the shuffle order and the repeat mode the
 * player steps through them by.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a step asked for by the user; TRACK_ENDED is the player moving on by itself, which
     * ONE_TRACK repeats instead.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String description;
    public String language;
    public String author;
    public String version;
    /**
     * Asset sub-folder that holds the list's bundled tracks.
     */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in the order SHUFFLE plays them; null until shuffle() is called.
     */
    public List<Integer> shuffleOrder;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Copy of the player's state, for the rows of the list.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * The activity class that shows this list's tracks, and the screen the list belongs to (the
     * first part of its id), which a manager-built copy keeps too.
     */
    public String activityClassName;
    public String activityName;
    /**
     * -1 means no track is selected, and getCurrentItem() is then null.
     */
    private int currentIndex = -1;

    /**
     * True only when the TAG is set loggable at DEBUG level or lower on the device.
     */
    static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * True when some track of the resource playlist must be fetched to become tracks, so the list
     * goes through its playlist manager.
     */
    static boolean canExpand(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        // Each entry must name a TrackType constant exactly, or valueOf throws
        // IllegalArgumentException.
        String[] types = context.getResources().getStringArray(trackTypesArrayId);
        for (String type : types) {
            if (AudioItem.TrackType.valueOf(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes any value unchecked, including -1 to clear the selection. selectTrack() is the checked
     * form.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * Returns false and keeps the old index when the index is outside the list.
     */
    public boolean selectTrack(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null url matches nothing and gives -1.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Draws a new play order for SHUFFLE.
     */
    public void shuffle() {
        // Holds every index once, so a shuffled order still plays each track exactly once per
        // pass.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Item indexes in play order: the shuffle order in SHUFFLE mode, else the list order.
     */
    private List<Integer> playOrder() {
        if (playMode == PlayMode.SHUFFLE) {
            // Redraws the order when none has been drawn or the item count has changed since, so a
            // stale order never points past the list.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Steps to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list starts over under ALL_TRACKS, and otherwise the step fails and
     * the current track stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true without moving, so the player starts the same index again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track (-1), indexOf gives -1 and the position becomes 0, the first track
        // in play order. Example: order [2,0,1] with current 0 gives position 2, so index 1 plays
        // next.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end, only ALL_TRACKS wraps to the start of the order.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Steps back in play order. Before the first track the list wraps to the last under
     * ALL_TRACKS, and otherwise stays on the first.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With current -1, indexOf gives -1 and the position becomes -2, which takes the branch
        // below.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // With a real current track and no ALL_TRACKS, the step fails and the current track
            // stays.
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
                return false;
            }
            // Reached under ALL_TRACKS, or with no current track: the first case wraps to the last
            // in play order, the second lands on the first. Example: [2,0,1] at index 2 under
            // ALL_TRACKS moves to index 1.
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The same list, possibly another instance of it, such as a reloaded or expanded copy.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very instance.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Builds a playlist from the resource arrays of tracks, fetching the feeds and playlist files
     * among them.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String language;
        public String author;
        public String version;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class name of the activity that shows the tracks.
         */
        public String ownerClass;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the status getters may be called from a thread other than
         * the one running expand().
         */
        private volatile boolean pending = true, running, cancelled, failed;
        /**
         * The connection being fetched right now, kept so that cancel() can disconnect it. It is
         * null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Turns the four parallel arrays into tracks. A feed becomes its episodes and a playlist
         * file its streams; an entry whose fetch fails is left out, and build() returns null only
         * when no track is left.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // After this call isPending() is false for good, and isRunning() is true until the
            // loop ends.
            pending = false;
            running = true;
            try {
                // The cancelled flag is checked before each entry, so a cancel stops the loop at
                // the next entry boundary.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    try {
                        AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                        // Missing titles or descriptions fall back to an empty string. A types
                        // array shorter than files throws inside the try, and that entry is left
                        // out.
                        String trackTitle = i < titles.length ? titles[i] : "";
                        String trackDescription = i < descriptions.length ? descriptions[i] : "";
                        if (type == AudioItem.TrackType.FEED) {
                            readFeed(fetch(files[i]));
                        } else if (type == AudioItem.TrackType.PLAYLIST) {
                            readPlaylistFile(fetch(files[i]), trackTitle, trackDescription);
                        } else {
                            items.add(new AudioItem(files[i], trackTitle, trackDescription, type));
                        }
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        Log.w(TAG, "entry left out: " + e);
                        // Any one failure marks failed; the line after the loop keeps it only when
                        // no track at all was produced.
                        failed = true;
                    }
                }
                // Example: three entries where one feed fetch fails and two files succeed end with
                // failed false, and build() returns the two tracks.
                failed = failed && items.isEmpty();
            } finally {
                running = false;
            }
            return this;
        }

        private byte[] fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request starts, so a cancel() during the request reaches this
            // connection.
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The cancelled flag is checked before each read, so after a cancel the bytes read
                // so far are returned; build() still returns null because cancelled is set.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                conn.disconnect();
                // Cleared so that a later cancel() does not disconnect a connection already
                // closed.
                connection = null;
            }
        }

        /**
         * A .pls file names its entries FileN=, with an optional TitleN=; an .m3u file lists one
         * URL a line, with an optional #EXTINF title before it.
         */
        private void readPlaylistFile(byte[] data, String listTitle, String listDescription) throws IOException {
            // The bytes are decoded as UTF-8 whatever the server declared.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
            List<AudioItem> entries = new ArrayList<>();
            String line, extinfTitle = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                String lower = line.toLowerCase();
                if (lower.startsWith("file") && line.indexOf('=') > 0) {
                    entries.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(), listTitle, listDescription, AudioItem.TrackType.STREAM));
                } else if (lower.startsWith("title") && line.indexOf('=') > 0 && !entries.isEmpty()) {
                    // A TitleN= line renames the entry added last, whatever its number, and is
                    // ignored before the first entry.
                    entries.get(entries.size() - 1).title = line.substring(line.indexOf('=') + 1).trim();
                } else if (lower.startsWith("#extinf:")) {
                    // For #EXTINF:123,Name the title is Name. It applies only to the next URL line
                    // and is then cleared.
                    extinfTitle = line.indexOf(',') > 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && line.indexOf('=') < 0) {
                    // A bare line that is not a comment, not a [section] header and has no '=' is
                    // taken as a URL. Without an #EXTINF title it gets the list's title.
                    entries.add(new AudioItem(line, extinfTitle != null ? extinfTitle : listTitle, listDescription, AudioItem.TrackType.STREAM));
                    extinfTitle = null;
                }
            }
            // A file with no usable entry counts as a failed fetch in expand().
            if (entries.isEmpty()) {
                throw new IOException("no entries in playlist file");
            }
            items.addAll(entries);
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes an episode.
         */
        private void readFeed(byte[] data) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work out the encoding from the data.
            parser.setInput(new ByteArrayInputStream(data), null);
            AudioItem episode = null;
            boolean sawChannel = false;
            // An episode is open from <item> to </item>. Tags outside an item only set the list
            // title, and only once a <channel> has been seen.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("channel".equals(name)) {
                        sawChannel = true;
                    } else if ("item".equals(name)) {
                        episode = new AudioItem();
                    } else if (episode == null) {
                        // Only the first channel-level title is taken, and only when no title was
                        // set beforehand. Unlike episode fields, it is not trimmed.
                        if (sawChannel && "title".equals(name) && title == null) {
                            title = parser.nextText();
                        }
                    } else if ("enclosure".equals(name)) {
                        // The enclosure's url attribute is the only thing that makes an item
                        // playable.
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        episode.date = parser.nextText().trim();
                    } else if ("duration".equals(name)) {
                        // Example: "1:02:03" gives 3723 seconds.
                        episode.duration = parseDuration(parser.nextText().trim());
                    } else if ("author".equals(name)) {
                        episode.artist = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                    // Items without an enclosure are dropped at their closing tag.
                    if (episode.url != null) {
                        items.add(episode);
                    }
                    episode = null;
                }
            }
            // Checked after the whole parse, so valid XML without a channel also counts as a
            // failed entry.
            if (!sawChannel) {
                throw new IOException("not an RSS feed");
            }
        }

        /**
         * Seconds from "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part shifts the total by a factor of 60. Example: "12:30" gives
                    // (0*60+12)*60+30 = 750.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Covers any non-numeric part, including an empty string, which yields [""] after
                // split.
                return 0;
            }
            return seconds;
        }

        /**
         * Null when every entry failed or the expansion was cancelled.
         */
        public Playlist build() {
            // Cancelled wins even when tracks were already collected.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.language = language;
            playlist.author = author;
            playlist.version = version;
            // The folder is the id up to the first '/'. Example: "quran/surah" gives "quran". An
            // id with no '/', or one that starts with '/', is used whole.
            playlist.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : id;
            playlist.expandMode = expandMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = ownerClass;
            playlist.activityName = playlist.folder;
            // The list is new, but it holds the same AudioItem objects the expander collected.
            playlist.items.addAll(items);
            // A shuffled list gets its order drawn now, so playOrder() need not draw one later.
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Read into a local once, since fetch() may set the field to null at any moment on the
            // other thread.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Made but not yet expanding.
         */
        public boolean isPending() {
            // Only between construction and the first expand() call, and never after cancel().
            return pending && !cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of saving, and reads it
     * back.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can read it, or set it to CANCELLED, during a load or
         * save.
         */
        public volatile State state = State.IDLE;
        /**
         * When the file was saved, in ms.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            // Opened before the try, so a missing file throws FileNotFoundException straight to
            // the caller without touching the stream.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                // Only moves to LOADED if nothing changed the state during the read, so a state
                // set meanwhile, such as CANCELLED, is kept.
                if (state == State.LOADING) {
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                // A malformed file or a missing required key (timestamp, the modes, currentIndex,
                // items, or an item's type) ends here.
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                // Records the save time on this loader too, so timestamp matches what was written.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null fields are left out of the file
            // and come back as null through optString(..., null).
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("language", p.language);
            json.put("author", p.author);
            json.put("version", p.version);
            json.put("folder", p.folder);
            json.put("playMode", p.playMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandMode", p.expandMode.name());
            json.put("activityClassName", p.activityClassName);
            json.put("activityName", p.activityName);
            // Saved so that a reloaded list resumes on the same track. On load it is restored
            // without checking it against the item count.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("date", item.date);
                entry.put("description", item.description);
                entry.put("url", item.url);
                entry.put("duration", item.duration);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.language = json.optString("language", null);
            p.author = json.optString("author", null);
            p.version = json.optString("version", null);
            p.folder = json.optString("folder", null);
            // Modes are stored by enum name, so renaming a constant makes older files fail with
            // IllegalArgumentException rather than JSONException.
            p.playMode = PlayMode.valueOf(json.getString("playMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            p.activityClassName = json.optString("activityClassName", null);
            p.activityName = json.optString("activityName", null);
            p.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.date = entry.optString("date", null);
                // A missing or unreadable duration reads back as 0.
                item.duration = entry.optInt("duration");
                p.items.add(item);
            }
            return p;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
