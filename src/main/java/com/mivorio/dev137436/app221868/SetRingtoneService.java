/*
 * Handles each request on the IntentService worker thread. It reads the track, its playlist folder
 * and the wanted sound type from the extras, then streams the track's bytes from the app's assets
 * or its URL into a new MediaStore audio entry flagged for that type. It then makes that entry the
 * system default. From API 29 the bytes are written through the MediaStore entry itself; before
 * that they go to a file in the public folder for the type. Every request ends in exactly one
 * broadcast, which is ERROR unless the default was set.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * folder where the system keeps that kind of sound, registers it in the MediaStore and sets it
 * as the default of its type, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 * Extras: AUDIO_ITEM (the track), AUDIO_FOLDER (the playlist's assets folder), RINGTONE_TYPE (a
 * RingtoneManager type).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions share this prefix, so callers build keys as PREFIX plus
     * AUDIO_ITEM, AUDIO_FOLDER or RINGTONE_TYPE.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app221868.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Gives -1 when the extra is missing; -1 matches no case below, so directory stays null
        // and only ERROR is broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        String directory;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = null;
                break;
        }
        // Starts as the failure action and changes only after the default sound was set, so every
        // early exit or caught exception ends in ERROR.
        String action = PREFIX + "ERROR";
        // Items whose type reports isLive, and unknown sound types, skip the copy entirely.
        if ( item != null && !item.type.isLive() && directory != null ) {
            try {
                InputStream in;
                if ( item.isAsset() ) {
                    // Asset items are under the playlist folder when one is set.
                    in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                }
                else {
                    in = new URL(item.uri).openStream();
                }
                // The copy's name is the URI's last path segment, e.g. "songs/tone.mp3" gives
                // "tone.mp3"; its extension also picks the MIME type.
                String name = Uri.parse(item.uri).getLastPathSegment();

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // getFileExtensionFromUrl("tone.mp3") gives "mp3", which maps to a MIME type; an
                // extension the map does not know stores null.
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(name)));
                values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
                // Exactly one of the three flags is true, the one matching type, since type is one
                // of the three cases here.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

                ContentResolver resolver = getContentResolver();
                Uri sound;
                OutputStream out;
                if ( Build.VERSION.SDK_INT >= 29 ) {
                    // The MediaStore keeps the file: it is written through its entry.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // insert creates the entry first and openOutputStream then fills its file; a
                    // null URI is thrown as IOException so it is reported as ERROR.
                    sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if ( sound == null ) {
                        throw new IOException("MediaStore did not take " + name);
                    }
                    out = resolver.openOutputStream(sound);
                }
                else {
                    // Before API 29 the folder is created if missing, the bytes go to a plain file
                    // in it, and the entry points at that file through DATA.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    out = new FileOutputStream(file);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // A null URI here is not thrown: the bytes are still copied, and only the
                    // default step below is skipped, leaving ERROR.
                    sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                try {
                    // Copies in 8 KB chunks until read returns -1; the finally closes both streams
                    // whether or not the copy completes.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ( (count = in.read(buffer)) != -1 ) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    in.close();
                    out.close();
                }
                if ( sound != null ) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    action = PREFIX + "RINGTONE_SET";
                }
            }
            catch (IOException | SecurityException exc) {
                // Failures while opening, inserting or writing, or a missing storage permission,
                // are printed and leave action as ERROR.
                exc.printStackTrace();
            }
        }
        sendBroadcast(new Intent(action));
    }
}
