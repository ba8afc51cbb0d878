/*
 * Keeps a per-playlist-item audio cache map and drives downloads, cache-file saves and cache-file
 * loads by starting the FileDownloader, AudioCacheSaver and AudioCacheLoader services with
 * intents. Their results come back as broadcasts to three inner receivers, which update the map
 * and re-send this service's own BROADCAST_* actions. The shared state is the cache map plus the
 * names in savingFile, loadingFile, loadedFile and pendingFile, which order a switch of cache
 * files: selectFile first saves the loaded file, and only when that save ends does the pending
 * file get loaded. Every status change in the map goes through a listener to a
 * BROADCAST_STATUS_CHANGE broadcast and to the one client listener.
 */
package com.mivorio.dev137436.app221868;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PlaylistCache by passing each call to the current cache field, with neutral fallbacks
 * while that field is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements PlaylistCache {
    /**
     * Actions read in onStartCommand; START and SET_ITEM are accepted there but do nothing.
     */
    public static final String ACTION_START = "com.mivorio.dev137436.app221868.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app221868.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app221868.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app221868.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev137436.app221868.AudioCache.action.DELETE";
	/**
	 * Actions this service broadcasts; each outgoing intent also gets CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app221868.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app221868.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app221868.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app221868.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app221868.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app221868.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app221868.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app221868.AudioCache.broadcast.DELETED";
    /**
     * Extra keys shared by the intents exchanged with the downloader, saver and loader services
     * and with clients.
     */
    public static class EXTRA {
    	public static final String FROM_URI = "com.mivorio.dev137436.app221868.extra.FROM_URI";
    	public static final String TO_PATH = "com.mivorio.dev137436.app221868.extra.TO_PATH";
        public static final String FILENAME = "com.mivorio.dev137436.app221868.extra.FILENAME";
    	public static final String OVERWRITE = "com.mivorio.dev137436.app221868.extra.OVERWRITE";
    	public static final String AUTOPLAY = "com.mivorio.dev137436.app221868.extra.AUTOPLAY";
    	public static final String ERROR_MESSAGE = "com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE";
    	public static final String STATUS = "com.mivorio.dev137436.app221868.extra.STATUS";
    	public static final String FILE = "com.mivorio.dev137436.app221868.extra.FILE";

        public static final String AUDIO_CACHE = "com.mivorio.dev137436.app221868.extra.AUDIO_CACHE";
    }

    /**
     * The loading and saving names hold the file whose load or save is in flight, or "" when none;
     * replies are matched against them, and a second request for the same name is dropped.
     */
    private boolean loading;
    private String loadingFile;
    private boolean saving;
    private String savingFile;
    /**
     * Name of the last cache file loaded successfully, and the file that selectFile and onDestroy
     * save; "" means nothing is loaded yet.
     */
    private String loadedFile = "";
    /**
     * File to load once the current save finishes; set by selectFile and used by
     * AudioCacheSaverReceiver.
     */
    private String pendingFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
	public void onCreate() {
        // Keeps a map that already exists and replaces only a missing map or the
        // AudioCacheMap.EMPTY sentinel.
        if (cache==null || cache==AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // The map reports status changes to this listener, which both broadcasts them and forwards
        // them to the client; a map that replaces this one needs the same listener installed
        // again.
        cache.setListener(new AudioCacheListener() {
            @Override
            public void onStatusChanged(String item, CacheItem.CacheState status) {
                broadcastStatus(item, status);
                if (listener!=null)
                    listener.onStatusChanged(item, status);
            }
        });

        // The null checks register each receiver at most once per instance; the filters list the
        // actions the helper services broadcast, with CATEGORY_DEFAULT.
        if (downloaderReceiver==null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app221868.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app221868.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app221868.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                registerOwnReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver==null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                registerOwnReceiver(saverReceiver, filter);

                // No save is in flight at the start, so the first startSave call for any name
                // passes its duplicate check.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver==null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                registerOwnReceiver(loaderReceiver, filter);

                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 a receiver registered at runtime must say whether it is exported;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and older releases take the
     * two-argument form.
     */
    private void registerOwnReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

	
	@Override
	public void onDestroy() {
        // Each receiver is unregistered and nulled so that a later onCreate registers it again,
        // and the in-flight names are reset.
        if (downloaderReceiver!=null) {			
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        if (saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFile = "";
        }

        // Requests a last save of the loaded cache file; startSave ignores an empty loadedFile,
        // and savingFile was cleared just above, so the duplicate check does not block this call.
        startSave(loadedFile);

        // Detaches the listener so the map no longer calls back into this service once it is
        // destroyed.
        if (cache!=null)
            cache.setListener(null);

        // From here on, every PlaylistCache getter returns its fallback and every setter does
        // nothing.
        cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent that carries an action.
		final String action = intent.getAction();

        if (action.equals(ACTION_START))
            ;
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty filename falls back to the default cache file name;
            // ACTION_LOAD_CACHE uses the same default.
            String filename = intent.getStringExtra(EXTRA.FILENAME);
            if (filename==null || filename.length()==0)
                filename = "com.mivorio.dev137436.app221868_cache.dat";

            startSave(filename);
		} 
		else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA.FILENAME);
            if (filename==null || filename.length()==0)
                filename = "com.mivorio.dev137436.app221868_cache.dat";

            startLoad(filename);
        }
		else if (action.equals(ACTION_SET_ITEM))
			;
		else if (action.equals(ACTION_DOWNLOAD)) {
			String playlistItem = intent.getStringExtra(EXTRA.FROM_URI);
			// Both flags are false when their extras are missing.
			boolean overwrite = intent.getBooleanExtra(EXTRA.OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA.AUTOPLAY, false);

            download(playlistItem, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
            String playlistItem = intent.getStringExtra(EXTRA.FROM_URI);

            deleteCachedFile(playlistItem);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another startService call.
        return START_NOT_STICKY;
    }

    /**
     * Hands the whole map to AudioCacheSaver as an extra. It is skipped for an empty name, a null
     * cache, or a name that is already being saved; for example, two ACTION_SAVE_CACHE requests
     * with the default name before SAVED arrives start only one save.
     */
    private void startSave(String filename) {
        if (filename!=null && filename.length()>0 && cache!=null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The cast holds because every map this class assigns to cache is an AudioCacheMap.
            intent.putExtra(EXTRA.AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA.FILENAME, filename);

            saving = true;
            savingFile = filename;

            startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // let onRebind() be called later if needed
    }

    /// PlaylistCache implementation ///

    private PlaylistCache.AudioCacheListener listener;
    /**
     * Created with the instance, and kept by onCreate unless it is the EMPTY sentinel.
     */
    private PlaylistCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();

	/**
	 * Turns downloader broadcasts into status changes in the map; an empty item or one the current
	 * map does not hold is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// NOTIFY our clients if this file is (still) being downloaded  
	        if ("com.mivorio.dev137436.app221868.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	String playlistItem = intent.getStringExtra(EXTRA.FROM_URI);
				// Because of the hasItem check, progress for an item missing from the current map,
				// for example after a load replaced the map, is dropped.
				if (playlistItem!=null && playlistItem.length()>0 && cache.hasItem(playlistItem)) {
					String toFileName = intent.getStringExtra(EXTRA.TO_PATH);
					cache.setStatus(playlistItem, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(playlistItem, toFileName);
				}
	        }
	        if ("com.mivorio.dev137436.app221868.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	String playlistItem = intent.getStringExtra(EXTRA.FROM_URI);
				if (playlistItem!=null && playlistItem.length()>0 && cache.hasItem(playlistItem)) {
						String toFileName = intent.getStringExtra(EXTRA.TO_PATH);
						// The completed flag is set before the status, so a listener that sees
						// DOWNLOADED already finds the item completed.
						cache.setCompleted(playlistItem, true);
                        cache.setStatus(playlistItem, CacheItem.CacheState.DOWNLOADED);

						// download put this autoplay flag into the downloader request, and it
						// comes back here so clients can decide whether to start playback.
						boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA.AUTOPLAY, false);
						broadcastDownloaded(playlistItem, toFileName, autoplay);
					}
	        }
	        else if ("com.mivorio.dev137436.app221868.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String playlistItem = intent.getStringExtra(EXTRA.FROM_URI);
	        	if (playlistItem!=null && playlistItem.length()>0 && cache.hasItem(playlistItem)) {
	        		cache.setStatus(playlistItem, CacheItem.CacheState.CANCELLED);
				}
	        }
	        else if ("com.mivorio.dev137436.app221868.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String playlistItem = intent.getStringExtra(EXTRA.FROM_URI);
	        	if (playlistItem!=null && playlistItem.length()>0 && cache.hasItem(playlistItem)) {
	        		cache.setStatus(playlistItem, CacheItem.CacheState.ERROR);

    				// Sends the downloader's message when it has one and the generic error
    				// otherwise.
    				String message = intent.getStringExtra(EXTRA.ERROR_MESSAGE);	
    				if (message!=null && message.length()>0)
    					broadcastError(message);
    				else
    					broadcastError();
    			}
	        }
		}
	}

    /**
     * Saved, cancelled and error replies all end a save the same way: clear the saving state, then
     * start the pending load. A reply whose filename is not savingFile is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA.FILENAME);
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastSaved(filename);

                    saving = false;
                    savingFile = "";

                    // Finishes the switch that selectFile began. Example: a.dat is loaded and
                    // b.dat is selected, so pendingFile becomes b.dat and a.dat is saved; when
                    // SAVED arrives for a.dat, b.dat is loaded.
                    if (pendingFile!=null && pendingFile.length()>0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra(EXTRA.FILENAME);
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFile = "";

                    if (pendingFile!=null && pendingFile.length()>0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app221868.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra(EXTRA.FILENAME);
                if (filename!=null && filename.equals(savingFile)) {
                    // The saver's error carries no message, so the generic error broadcast is
                    // used.
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (pendingFile!=null && pendingFile.length()>0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply replaces the whole map with the one sent back and records the loaded name; a
     * reply for any name other than loadingFile is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA.FILENAME);
                if (filename!=null && filename.equals(loadingFile)) {
                    loadedFile = filename;

                    // The map arrives as a parcelable extra and replaces the current map as a
                    // whole, including status changes made while the load was running.
                    AudioCacheMap data = intent.getParcelableExtra(EXTRA.AUDIO_CACHE);
                    cache = data;

                    if (filename.equals(pendingFile))
                        pendingFile = "";

                    // The new map has no listener yet, so the same forwarding listener set up in
                    // onCreate is installed.
                    cache.setListener(new PlaylistCache.AudioCacheListener() {
                        @Override
                        public void onStatusChanged(String item, CacheItem.CacheState status) {
                            broadcastStatus(item, status);
                            if (listener!=null)
                                listener.onStatusChanged(item, status);
                        }
                    });

                    // Broadcast only after the listener is in place, so status changes that
                    // clients cause in response are forwarded.
                    broadcastLoaded(filename);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra(EXTRA.FILENAME);
                if (filename!=null && filename.equals(loadingFile)) {
                    // A cancelled or failed load leaves the previous map and loadedFile as they
                    // were.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app221868.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra(EXTRA.FILENAME);
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Holds a single client listener; each call replaces it, and null removes it.
     */
    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    /**
     * These setters do nothing while cache is null.
     */
    @Override
    public final void setProgress(String item, int value) {
        if (cache != null)
            cache.setProgress(item, value);
    }

    @Override
    public final void setItem(String item, int value, CacheItem.CacheState status) {
        if (cache != null)
            cache.setItem(item, value, status);
    }

    @Override
    public final void setStatus(String item, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(item, status);
    }

    @Override
    public final void setFilePath(String item, String filePath) {
        if (cache != null)
            cache.setFilePath(item, filePath);
    }

    @Override
    public final void setCompleted(String item, boolean value) {
        if (cache != null)
            cache.setCompleted(item, value);
    }

    /**
     * The getters return neutral values while cache is null: an empty item, false, NONE, or "".
     */
    @Override
    public final CacheItem getItem(String item) {
        return (cache != null) ? cache.getItem(item) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String item) {
        return (cache != null) ? cache.hasItem(item) : false;
    }

    @Override
    public final boolean isCached(String item) {
        return (cache != null) ? cache.isCached(item) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String item) {
        return (cache != null) ? cache.getStatus(item) :  CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String item) {
        return (cache != null) ? cache.getFilePath(item) : "";
    }

    @Override
    public final String getFileName(String item) {
        return (cache != null) ? cache.getFileName(item) : "";
    }

    @Override
    public final String getCachePath() {
        return (cache!=null) ? cache.getCachePath() : "";
    }

    @Override
    public final String createFilePath(String item) {
        return (cache!=null) ? cache.createFilePath(item) : "";
    }

    /**
     * Returns true when the item is served from the cache or a download request has been started,
     * and false for an empty item, a null cache, or caching turned off. Example: a cached item
     * whose file exists becomes READY and gets an already-in-cache broadcast; otherwise it becomes
     * QUEUED and goes to FileDownloader.
     */
    public final boolean download(String playlistItem, boolean overwrite, boolean autoplay) {
        if (cache == null || playlistItem == null || playlistItem.length() == 0) {
            return false;
        }

        // Allow immediate playback, if the item is already in cache
        if (!overwrite && cache.isCached(playlistItem)){
            // The cached flag alone is not relied on; the file must also exist on disk, otherwise
            // the item is downloaded again.
            String downloadedFileName = cache.getFilePath(playlistItem);
            // Double check if the file itself is actually downloaded
            if (new File(downloadedFileName).exists()) {
                // Mark item as ready
                cache.setStatus(playlistItem, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(playlistItem, downloadedFileName, autoplay);
                return true;
            }
        }

        // This setting is checked after the cache-hit path, so items already on disk still play
        // while caching is off.
        if (!CacheSettings.isEnabled()) {
            return false;
        }

        // Mark this item as Queued for download
        cache.setStatus(playlistItem, CacheItem.CacheState.QUEUED);

        // Create the cache directory if it doesn't exist yet
        new File(cache.getCachePath()).mkdirs();

        // Prevent loading playlist items that aren't audio files but e.g. HTML
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Sent to the downloader as the list of response types to refuse.
        unacceptableMimeTypes.add("text/html");

        // Create the filepath based on this item.
        String filePath = cache.createFilePath(playlistItem);
        // Save the filePath in the cache
        cache.setFilePath(playlistItem, filePath);

        // Create and execute a FileDownloader request
        Intent intent = new Intent(this, FileDownloader.class);
        // TO_PATH is read back from the map just after setFilePath stored filePath in it.
        intent.putExtra(EXTRA.FROM_URI, playlistItem);
        intent.putExtra(EXTRA.TO_PATH, cache.getFilePath(playlistItem));
        // Requests audio content through the Accept header.
        intent.putExtra("com.mivorio.dev137436.app221868.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA.AUTOPLAY, autoplay);
        // The caller's overwrite flag only decides whether the cache-hit shortcut above is
        // skipped; the downloader always receives false.
        intent.putExtra(EXTRA.OVERWRITE, false);
        intent.putStringArrayListExtra("com.mivorio.dev137436.app221868.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        return true;
    }

    /**
     * Broadcast helpers: each builds an intent with one of the BROADCAST_* actions, adds
     * CATEGORY_DEFAULT and its extras, then sends it.
     */
    final void broadcastAlreadyInCache(String playlistItem, String fileName, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FROM_URI, playlistItem);
        intent.putExtra(EXTRA.TO_PATH, fileName);
        intent.putExtra(EXTRA.AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Three error variants: EXTRA.FILE holds "", the message, or the item with the message under
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FILE, message);
        sendBroadcast(intent);
    }

    final void broadcastError(String playlistItem, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.ERROR_MESSAGE, message);
        intent.putExtra(EXTRA.FILE, playlistItem);
        sendBroadcast(intent);
    }

    final void broadcastStatus(String playlistItem, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string.
        intent.putExtra(EXTRA.STATUS, status.name());
        intent.putExtra(EXTRA.FILE, playlistItem);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromFileName, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FROM_URI, fromFileName);
        intent.putExtra(EXTRA.TO_PATH, toFilePath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromFileName, String toFilePath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FROM_URI, fromFileName);
        intent.putExtra(EXTRA.TO_PATH, toFilePath);
        intent.putExtra(EXTRA.AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromFileName, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA.FROM_URI, fromFileName);
        intent.putExtra(EXTRA.TO_PATH, toFilePath);
        sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty, cache is null, or the same file is already
     * loading; starting the pending file also clears pendingFile.
     */
    final void startLoad(String filename) {
        if (filename!=null && filename.length()>0 && cache!=null && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA.FILENAME, filename);

            loading = true;
            loadingFile = filename;

            startService(intent);

            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Needs a non-null name; an empty name does nothing. With nothing loaded it loads at once,
     * with another file loaded it saves that file and leaves currentFile pending, and with the
     * same file loaded it clears any pending switch.
     */
    public final void selectFile(String currentFile) {
        if (currentFile.length()>0) {
            if (loadedFile==null || loadedFile.length()==0)
                startLoad(currentFile);
            else if (!currentFile.equals(loadedFile)) {
                pendingFile = currentFile;
                startSave(loadedFile);
            }
            else
                pendingFile = "";
        }
    }

    public final void cancelDownload(String playlistItemId) {
        // Fail silent on cancelling unknown items
        if (cache==null || playlistItemId==null || playlistItemId.length()==0)
            return;

        // Only a DOWNLOADING item gets a CANCEL request; QUEUED and other states are left alone,
        // and the status changes later when the downloader sends CANCELLED.
        CacheItem.CacheState status = cache.getStatus(playlistItemId);
        if (status==CacheItem.CacheState.QUEUED)
            return;
        else if (status==CacheItem.CacheState.DOWNLOADING) {
            // Stop this download
            Intent intent = new Intent("com.mivorio.dev137436.app221868.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA.FROM_URI, playlistItemId);
            startService(intent);
        }
    }

    /**
     * Returns false for empty input, caching turned off, or an item that is not cached; otherwise
     * it returns true before an asynchronous delete has reported its result.
     */
    public final boolean deleteCachedFile(final String playlistItemID) {
        // Fail silent
        if (cache==null || playlistItemID==null || playlistItemID.length()==0)
            return false;

        if (!CacheSettings.isEnabled() || !cache.isCached(playlistItemID))
            return false;

        // Delete the actual file
        final String fileName = cache.getFilePath(playlistItemID);
        // With no stored path there is nothing to delete, so it returns true and changes nothing.
        if (fileName==null || fileName.length()==0)
            return true;
        else {
            File file = new File(fileName);
            // A file that is already gone only has its flags reset, with no DELETED broadcast.
            if (!file.exists()) {
                cache.setCompleted(playlistItemID, false);
                cache.setStatus(playlistItemID, CacheItem.CacheState.READY);
            } else {
                // FileDeleteTask deletes the file asynchronously; its callback updates the map and
                // broadcasts either DELETED or an error.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (result) {
                            cache.setCompleted(playlistItemID, false);
                            cache.setStatus(playlistItemID, CacheItem.CacheState.READY);

                            broadcastDeleted(playlistItemID, fileName);
                        } else
                            broadcastError(playlistItemID, getString(R.string.unable_to_delete_file, fileName));
                    }
                });
                task.execute(fileName);
            }
        }

        return true;
    }
}
