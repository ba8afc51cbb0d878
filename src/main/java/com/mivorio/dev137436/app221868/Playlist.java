package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's track list with its current track and its shuffle and repeat modes. It is made by a
 * PlaylistBuilder from the station's resource arrays (expanding each "feed" entry into the
 * episodes of that podcast feed) and saved and read back by a PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /** Same for every build of one station's list (owner and name), kept through expand and save. */
    public final String id;
    public final String name;
    public final String owner;
    public final String description;
    public final String link;
    public final String author;
    public final String imageUrl;
    /** The assets folder that asset items are under, or null. */
    public final String folder;
    public final PlaylistSource source;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;
    /** The playback state of the list, kept in step by the AudioService that plays it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Either -1 or whatever setCurrentIndex stored; it is never checked against the list.
     */
    private int currentIndex;
    /** The shuffled play order, made when shuffle is first used; null until then. */
    private List<Integer> shuffleOrder;

    private Playlist(String id, String name, String owner, String description, String link, String author,
            String imageUrl, String folder, PlaylistSource source, PlaylistMode playlistMode,
            RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.description = description;
        this.link = link;
        this.author = author;
        this.imageUrl = imageUrl;
        this.folder = folder;
        this.source = source;
        this.playlistMode = playlistMode;
        this.repeatMode = repeatMode;
        this.items = items;
        // An empty list starts with no current track (-1); any other list starts at the first
        // track.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the station's track list has an entry to expand, which is an entry whose type is
     * "feed" and whose file is set.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Only the index range that both arrays share is checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare playlists; a playlist needs no preparing. */
    public static void verify() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        // Gives null for -1 and for any index out of range.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked: any index, -1 included, can be set, and getCurrentItem then returns null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so later duplicates are never found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two null uris as equal.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same station list), perhaps another build or load of it. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two builds of one station match even when their tracks differ.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Moves to the next track in play order (list order, or the shuffled order in SHUFFLE mode).
     * When a track ends (AUTOMATIC) under ONE_TRACK the current track stays. Past the last track
     * the list starts over unless repeat is OFF, in which case nothing moves and false is returned.
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds the track only when it ends by itself; a manual skip still moves on.
        // With no valid current track, this falls through and starts the play order.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // A current index missing from the order, such as -1, restarts at the first track in play
        // order.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        // At the end with repeat OFF, the index stays on the last track.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // ONE_TRACK and ALL_TRACKS both wrap to the start here.
        currentIndex = order.get(0);
        return true;
    }

    /** Moves to the track before the current one in play order, by the same rules as advance. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK is not special here: it wraps just as ALL_TRACKS does.
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // Before the first track, this wraps to the last one unless repeat is OFF.
        currentIndex = order.get(order.size() - 1);
        return true;
    }

    private List<Integer> playOrder() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            // In sequential mode the order is built fresh on each call.
            List<Integer> order = new ArrayList<Integer>(items.size());
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        // The shuffle is kept while the list size stays the same, so leaving and re-entering
        // shuffle keeps it; a size change reshuffles. For example, 4 items with current 2 give [2,
        // then 0, 1 and 3 in random order].
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffleOrder = new ArrayList<Integer>(items.size());
            for (int i = 0; i < items.size(); i++) {
                if (i != currentIndex) {
                    shuffleOrder.add(i);
                }
            }
            Collections.shuffle(shuffleOrder);
            // The current track starts the shuffled order, so every other track plays once before
            // the order comes round again.
            if (isValidIndex(currentIndex)) {
                // With no valid current track, the order is just a shuffle of all indices.
                shuffleOrder.add(0, currentIndex);
            }
        }
        return shuffleOrder;
    }

    /**
     * Makes a Playlist from track entries (file, title, description, type). build() expands each
     * "feed" entry by fetching the podcast feed over HTTP and adding its episodes, so a build
     * with feeds runs off the main thread (the playlist manager's worker).
     */
    public static class PlaylistBuilder {
        private enum BuildState { WAITING, RUNNING, CANCELLED, DONE }

        /**
         * Takes the first run of exactly four digits. For example, "Tue, 05 Mar 2019 10:00:00 GMT"
         * gives "2019".
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String id;
        public String name;
        public String owner;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * volatile so that a cancel made on another thread is seen by the build loop. Changes of
         * state happen under this object's lock.
         */
        private volatile BuildState state = BuildState.WAITING;

        /** A builder for a list of the context's own, which is its owner. */
        public PlaylistBuilder(Context context) {
            // The owner is the context's class name; build joins it with the name to make the id.
            owner = context.getClass().getName();
        }

        /** A builder that keeps the id of an existing list. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Entries are taken by the files array; a missing title or description is empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // types must be at least as long as files, while titles and descriptions may be
                // shorter.
                entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), types[i] });
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /** The playlist, or null when cancelled or when a feed could not be fetched or read. */
        public Playlist build() {
            // Checked under the lock, so a cancel that comes before the start is not overwritten
            // by RUNNING.
            synchronized (this) {
                if (state == BuildState.CANCELLED) {
                    return null;
                }
                state = BuildState.RUNNING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] entry : entries) {
                // Cancellation is checked only between entries, so a feed fetch that has started
                // runs to its end.
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Type type = AudioItem.Type.fromName(entry[3]);
                if (type.isExpandable()) {
                    try {
                        // One failed feed drops the whole build, not just that entry.
                        addFeed(entry[0], entry[1], items);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Moves the state out of RUNNING (to DONE unless cancelled), so isRunning
                        // turns false.
                        finish();
                        return null;
                    }
                } else {
                    // A plain entry: the file becomes the uri, and album, artist and year are
                    // empty.
                    items.add(new AudioItem(entry[1], entry[2], entry[0], "", "", "", type));
                }
            }
            // For example, owner "a.b.Main" and name "News" give "a.b.Main/News". A null name
            // gives "<owner>/null".
            if (id == null) {
                id = owner + "/" + name;
            }
            Playlist playlist = new Playlist(id, name, owner, description, link, author, imageUrl, folder, source,
                    playlistMode, repeatMode, items);
            // A cancel that lands after the loop still wins, and the built list is dropped.
            return finish() ? playlist : null;
        }

        private synchronized boolean finish() {
            if (state == BuildState.CANCELLED) {
                return false;
            }
            state = BuildState.DONE;
            return true;
        }

        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isWaiting() {
            return state == BuildState.WAITING;
        }

        /**
         * Fetches an RSS feed and adds one FILE item per episode with an enclosure. The episode's
         * album is the feed's title (or the entry's), its artist the episode's or the feed's
         * author, its year the year of its date. The feed's description, link, author and image
         * fill the builder's where they are not set.
         */
        private void addFeed(String url, String entryTitle, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer fails the whole build through this IOException.
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Tags are matched with their prefix, as in "itunes:author".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                String channelTitle = null;
                String channelAuthor = null;
                boolean inItem = false;
                boolean inImage = false;
                String title = null, summary = null, enclosure = null, itemAuthor = null, date = null;
                List<String[]> episodes = new ArrayList<String[]>();
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(parser.getName())) {
                            // An item without an enclosure url is not an episode and is dropped.
                            if (enclosure != null && enclosure.length() > 0) {
                                episodes.add(new String[] { title, summary, enclosure, itemAuthor, date });
                            }
                            inItem = false;
                        } else if ("image".equals(parser.getName())) {
                            inImage = false;
                        }
                        continue;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        // The fields are reset for each item, so one episode's values do not carry
                        // into the next.
                        title = summary = enclosure = itemAuthor = date = null;
                    } else if ("enclosure".equals(tag)) {
                        // A second enclosure in the same item replaces the first.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(tag)) {
                        // Only a channel-level image is taken, and only when none is set yet, so
                        // the builder's own imageUrl or an earlier feed's image wins.
                        if (!inItem && TextUtils.isEmpty(imageUrl)) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("url".equals(tag)) {
                        String text = parser.nextText().trim();
                        // A url is taken only inside the channel's image block.
                        if (inImage && TextUtils.isEmpty(imageUrl)) {
                            imageUrl = text;
                        }
                    } else if ("title".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            title = text;
                        } else if (!inImage && channelTitle == null) {
                            // A title inside the image block is not taken as the channel title,
                            // and the first channel title wins.
                            channelTitle = text;
                        }
                    } else if ("description".equals(tag) || "itunes:summary".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            // Per item, the first non-empty description or itunes:summary is kept.
                            if (summary == null || summary.length() == 0) {
                                summary = text;
                            }
                        } else if (!inImage && TextUtils.isEmpty(description)) {
                            // The builder's description is filled once, from the first feed that
                            // has one.
                            description = text;
                        }
                    } else if ("link".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (!inItem && !inImage && TextUtils.isEmpty(link)) {
                            link = text;
                        }
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemAuthor = text;
                        } else {
                            // The last channel author seen wins.
                            channelAuthor = text;
                        }
                    } else if ("pubDate".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            date = text;
                        }
                    }
                }
                // If the builder has no author, it takes this feed's author; after that, a later
                // feed does not change it.
                if (TextUtils.isEmpty(author)) {
                    author = channelAuthor;
                }
                // The album is the feed's title, or the entry's title when the feed has none.
                String album = TextUtils.isEmpty(channelTitle) ? entryTitle : channelTitle;
                for (String[] e : episodes) {
                    String artist = TextUtils.isEmpty(e[3]) ? channelAuthor : e[3];
                    String year = "";
                    if (e[4] != null) {
                        Matcher m = YEAR.matcher(e[4]);
                        // A date with no four-digit run leaves the year empty.
                        if (m.find()) {
                            year = m.group(1);
                        }
                    }
                    // Null fields become empty strings. The enclosure is never null here, because
                    // items without one were dropped.
                    items.add(new AudioItem(e[0] != null ? e[0] : "", e[1] != null ? e[1] : "", e[2],
                            album != null ? album : "", artist != null ? artist : "", year, AudioItem.Type.FILE));
                }
            } finally {
                // Runs on the parse error paths as well.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist file (JSON in the app's files directory). readHeader reads the
     * time the file was written (createdTime) so the caller can judge its age before readPlaylist
     * makes the list.
     */
    public static class PlaylistLoader {
        public enum LoadState { WAITING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED by another thread to stop a load. */
        public volatile LoadState state = LoadState.WAITING;
        /** When the file read by readHeader was written, in milliseconds since the epoch. */
        public long createdTime;

        private final Playlist playlist;
        private JSONObject content;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void readHeader(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves content null, so
            // readPlaylist then returns null.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            // The state stays LOADING when the file is missing or a read fails; only a JSON error
            // sets FAILED.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is held in memory and parsed once, and readPlaylist reuses the
                // result.
                content = new JSONObject(bytes.toString("UTF-8"));
                // A file without "created" is unreadable.
                createdTime = content.getLong("created");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /** The list read by readHeader, or null when the load was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Also null when readHeader was not called or returned early.
            if (isCancelled() || content == null) {
                return null;
            }
            try {
                JSONArray tracks = content.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>(tracks.length());
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and type are required, and a missing text field reads as "". An unknown
                    // type name makes valueOf throw IllegalArgumentException, which is reported
                    // below as an unreadable playlist.
                    items.add(new AudioItem(t.optString("title"), t.optString("description"), t.getString("uri"),
                            t.optString("album"), t.optString("artist"), t.optString("year"),
                            AudioItem.Type.valueOf(t.getString("type"))));
                }
                // put with a null value leaves the key out, and optString(key, null) reads it back
                // as null, so null fields survive a save and load.
                Playlist result = new Playlist(content.getString("id"), content.optString("name", null),
                        content.optString("owner", null), content.optString("description", null),
                        content.optString("link", null), content.optString("author", null),
                        content.optString("imageUrl", null), content.optString("folder", null),
                        PlaylistSource.valueOf(content.getString("source")),
                        PlaylistMode.valueOf(content.getString("playlistMode")),
                        RepeatMode.valueOf(content.getString("repeatMode")), items);
                // A cancel during the read keeps CANCELLED, but the list is still returned.
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void writePlaylist(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // The save time, which readHeader reads back as createdTime.
                json.put("created", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("owner", playlist.owner);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("folder", playlist.folder);
                // Enum names are stored, so renaming a constant makes older files unreadable.
                json.put("source", playlist.source.name());
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    // A null item field is left out and reads back as "".
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("uri", item.uri);
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name. An IOException here leaves
                // the state at SAVING.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Overwrites any CANCELLED state, because a save is never cancelled.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Playlist not written", e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
