/*
 * Keeps one cache entry per uri in a map. Setters create an entry on first use through obtain,
 * while getters read a fresh default entry for an unknown uri and leave the map unchanged. A
 * status change is the only event passed to the listener, and only when the state really differs.
 * Only the map is parcelled, so a copy made from a parcel has no listener until setListener is
 * called again.
 */
package com.mivorio.dev137436.app221868;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

/**
 * A PlaylistCache held in memory, one CacheItem per item uri. It travels as a Parcelable between
 * AudioCacheService and the AudioCacheSaver / AudioCacheLoader services; the listener stays behind.
 */
public class AudioCacheMap implements PlaylistCache, Parcelable {
    /**
     * One shared instance: every caller of EMPTY sees the same map, so a setter called on it
     * changes it for all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Written as it is to a cache file by AudioCacheSaver and read back by AudioCacheLoader. */
    final HashMap<String, CacheItem> items;
    private AudioCacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Returns the stored entry, adding a default one first if the uri has none, so after any
     * setter hasItem is true for that uri.
     */
    private CacheItem obtain(String item) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            items.put(item, cacheItem);
        }
        return cacheItem;
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String item, int value) {
        obtain(item).progress = value;
    }

    @Override
    public void setItem(String item, int value, CacheItem.CacheState status) {
        // Progress is stored before setStatus, so a listener told of the new state already reads
        // the new progress through getItem.
        obtain(item).progress = value;
        setStatus(item, status);
    }

    @Override
    public void setStatus(String item, CacheItem.CacheState status) {
        CacheItem cacheItem = obtain(item);
        // Comparing first means that setting the same state twice, e.g. DOWNLOADING then
        // DOWNLOADING again, notifies the listener once.
        if (cacheItem.state != status) {
            cacheItem.state = status;
            if (listener != null)
                listener.onStatusChanged(item, status);
        }
    }

    @Override
    public void setFilePath(String item, String filePath) {
        obtain(item).filePath = filePath;
    }

    @Override
    public void setCompleted(String item, boolean value) {
        obtain(item).completed = value;
    }

    @Override
    public CacheItem getItem(String item) {
        CacheItem cacheItem = items.get(item);
        // An unknown uri gets a new default entry that is not stored, so isCached gives false and
        // getStatus gives NONE without adding anything to the map.
        return (cacheItem != null) ? cacheItem : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String item) {
        return items.containsKey(item);
    }

    @Override
    public boolean isCached(String item) {
        return getItem(item).completed;
    }

    @Override
    public CacheItem.CacheState getStatus(String item) {
        return getItem(item).state;
    }

    @Override
    public String getFilePath(String item) {
        return getItem(item).filePath;
    }

    @Override
    public String getFileName(String item) {
        return new File(getFilePath(item)).getName();
    }

    /** The app's own folder on the external storage. */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app221868/cache/audio").getPath();
    }

    /**
     * The file is named as FileDownloader names a download into a folder, e.g. ".../song.mp3"
     * gives "song.mp3".
     */
    @Override
    public String createFilePath(String item) {
        return new File(getCachePath(), URLUtil.guessFileName(item, null, null)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the map is written, and CREATOR reads it back with readSerializable into a new
        // instance whose listener is null.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
