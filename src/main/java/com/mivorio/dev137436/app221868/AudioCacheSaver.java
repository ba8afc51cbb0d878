/*
 * Serializes the items map of the AudioCacheMap passed in its intent into a private app file. The
 * IntentService handles intents one after another on its worker thread, and the outcome is
 * reported by broadcast with the filename sent back.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap of its intent to the app's file named by FILENAME, one request at a
 * time, and broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA.FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA.AUDIO_CACHE);
        String action = BROADCAST_SAVED;
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                // Only the items map is written, which is the same HashMap that AudioCacheLoader
                // casts back after readObject.
                out.writeObject(cache.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException while opening, writing or closing the file turns the broadcast into
            // ERROR, and the filename is still attached.
            action = BROADCAST_ERROR;
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA.FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
