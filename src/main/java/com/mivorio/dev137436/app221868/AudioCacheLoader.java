package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap from the app's file named by FILENAME, one request at a time, and
 * broadcasts LOADED with the map in AUDIO_CACHE, or ERROR, each with that FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA.FILENAME);
        // The action starts as LOADED and becomes ERROR only when reading fails.
        Intent broadcastIntent = new Intent(BROADCAST_LOADED);
        try {
            AudioCacheMap cache;
            try {
                ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
                try {
                    // Unchecked cast: the file must hold what AudioCacheSaver writes, a HashMap
                    // from item uri to CacheItem.
                    cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // No file yet under this name: it starts as an empty cache, which is saved to it
                // when the service moves to another file or ends.
                cache = new AudioCacheMap();
            }
            broadcastIntent.putExtra(AudioCacheService.EXTRA.AUDIO_CACHE, cache);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // An unreadable or corrupt file gives ERROR with no map, not an empty cache.
            broadcastIntent.setAction(BROADCAST_ERROR);
        }

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME goes back with both outcomes, so a receiver can match the reply to the file it
        // asked for.
        broadcastIntent.putExtra(AudioCacheService.EXTRA.FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
