package com.mivorio.dev137436.app221868;

/**
 * What a SHOUTCAST station server reports on its status page (7.html): its status, listener
 * counts, bitrate and the title of the song it is playing.
 */
public class ShoutcastInfo {
    /**
     * All counts zero, status 0 (offline) and an empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 1 when the station's source is connected (online), 0 when not. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The argument order differs from the field order: current listeners come before status, and
     * unique listeners after max.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for no info; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
