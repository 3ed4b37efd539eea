/*
 * Keeps an in-memory map of audio cache items, keyed by source URI, and coordinates three helper
 * services: one that saves the map to a file, one that loads it back, and one that downloads
 * files. Each helper is started with an intent and reports back through broadcasts, which the
 * three inner receivers handle. The receivers update item statuses and shared fields, then
 * re-broadcast the outcome as this service's own AudioCache events. The fields savingFileName,
 * loadingFileName and pendingFileName carry the order of work. For example, switching files saves
 * the current map first, and only after that save reports back does the pending file get loaded.
 * Outside callers drive the service through onStartCommand actions or, once bound, through the
 * CacheManager methods, which forward to the current map.
 */
package com.cyrevik.nihayat_alalam;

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
 * Implements CacheManager by forwarding each call to the map held in cache. When that field is
 * null, as it is after onDestroy, each call returns a neutral default instead.
 */
public class AudioCacheService extends Service
                               implements CacheManager
{
    private final Handler handler = new Handler();

    /**
     * Name of the file whose contents the map currently holds. It stays empty until a LOADED
     * result arrives. switchCache compares against it, and onDestroy saves the map back to it.
     */
    private String loadedFileName = "";
    /**
     * File to load once the save now in flight finishes. switchCache sets it, the saver receiver
     * consumes it, and it is cleared whenever that same file is loaded.
     */
    private String pendingFileName = "";
    /**
     * Each flag is set to true when a job is sent to the saver or loader service, and reset to
     * false when any result for that job arrives.
     */
    private boolean saving, loading;
    /**
     * Names of the save and load jobs in flight. Result broadcasts naming any other file are
     * ignored, and a second request for the same name is not sent again. Both start as null until
     * onCreate sets them to empty.
     */
    private String savingFileName, loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Replaced wholesale by the map from each LOADED result, and set to null in onDestroy. Every
     * accessor below checks it for null.
     */
    private CacheManager cache = new AudioCacheMap();
    /**
     * Outside listener. It is called after each status change has been broadcast, by whichever
     * listener is attached to the current map.
     */
    private CacheManager.Listener listener;

    /**
     * Handles SAVED, CANCELLED and ERROR the same way: it matches the file name, emits the event,
     * clears the save state, and then starts any pending load. A pending file therefore loads even
     * when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.nihayat_alalam.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

                // A result for some other file, such as an earlier save, leaves the current save
                // state untouched.
                if ((fileName == null) || (!fileName.equals(savingFileName)))
                {
                    return;
                }

                broadcastSaved(fileName);
                saving = false;
                // The save slot is cleared before the pending load starts. A later startSave for
                // the same file name is then not blocked by the duplicate check.
                savingFileName = "";
                if ((pendingFileName != null) && (pendingFileName.length() > 0))
                {
                    // Example: a.dat is loaded and switchCache("b.dat") runs, so pending is
                    // "b.dat" and a.dat is being saved. When SAVED for a.dat arrives, b.dat is
                    // loaded here.
                    loadCache(pendingFileName);
                    // loadCache only clears pendingFileName when it actually starts the load.
                    // Clearing it here also drops the pending name when that file was already
                    // loading.
                    pendingFileName = "";
                }
            }
            else if ("com.cyrevik.nihayat_alalam.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

                if ((fileName == null) || (!fileName.equals(savingFileName)))
                {
                    return;
                }

                broadcastCancelled(fileName);
                saving = false;
                savingFileName = "";
                if ((pendingFileName != null) && (pendingFileName.length() > 0))
                {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.cyrevik.nihayat_alalam.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

                if ((fileName == null) || (!fileName.equals(savingFileName)))
                {
                    return;
                }

                broadcastError();
                saving = false;
                savingFileName = "";
                if ((pendingFileName != null) && (pendingFileName.length() > 0))
                {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results. On LOADED, the parcelled map replaces the current one and becomes
     * the source for every later accessor call.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.nihayat_alalam.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

                if ((fileName == null) || (!fileName.equals(loadingFileName)))
                {
                    return;
                }

                loadedFileName = fileName;
                // The map comes back from a parcel, so it has no listener. One is attached below
                // before any status can change through this service.
                cache = (AudioCacheMap)intent.getParcelableExtra("com.cyrevik.nihayat_alalam.extra.AUDIO_CACHE");
                // The pending file has now been loaded, so it must not be loaded a second time
                // after a later save.
                if (fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }

                // Uses the same chain as onCreate: broadcast STATUS_CHANGE, then notify the
                // outside listener if one is set.
                cache.setListener(new Listener() {
                    @Override
                    public void onStatusChanged(String from, CacheItem.Status newStatus)
                    {
                        broadcastStatus(from, newStatus);

                        if (listener != null)
                        {
                            listener.onStatusChanged(from, newStatus);
                        }
                    }
                });

                broadcastLoaded(fileName);
                loading = false;
                loadingFileName = "";
            }
            else if ("com.cyrevik.nihayat_alalam.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

                if ((fileName == null) || (!fileName.equals(loadingFileName)))
                {
                    return;
                }

                // A cancelled or failed load leaves the existing map and loadedFileName as they
                // were.
                broadcastCancelled(fileName);
                loading = false;
                loadingFileName = "";
            }
            else if ("com.cyrevik.nihayat_alalam.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

                if ((fileName == null) || (!fileName.equals(loadingFileName)))
                {
                    return;
                }

                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Maps the downloader's broadcasts onto the status of cache items. A URI that is null, empty
     * or not in the map is ignored, so downloads this map does not track never add entries to it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI");
                if ((from == null) || (from.length() == 0) ||
                    (!cache.contains(from)))
                {
                    return;
                }

                // TO_PATH is only passed through in the re-broadcast. The item's stored path is
                // the one download() set before the job started.
                String to = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.TO_PATH");
                cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                broadcastDownloading(from, to);
            }

            if ("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI");
                if ((from == null) || (from.length() == 0) ||
                    (!cache.contains(from)))
                {
                    return;
                }

                String to = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.TO_PATH");
                // The downloaded flag is what later download() and deleteCachedFile() calls check.
                // The status alone does not stop a repeat download.
                cache.setDownloaded(from, true);
                cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                // AUTOPLAY travels from the original DOWNLOAD request, through the downloader, and
                // into the DOWNLOADED event sent to clients.
                boolean autoplay = intent.getBooleanExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false);
                broadcastDownloaded(from, to, autoplay);
            }
            else if ("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI");
                if ((from == null) || (from.length() == 0) ||
                    (!cache.contains(from)))
                {
                    return;
                }

                // A cancelled download only updates the item status and sends no AudioCache event
                // of its own.
                cache.setStatus(from, CacheItem.Status.CANCELLED);
            }
            else if ("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI");
                if ((from == null) || (from.length() == 0) ||
                    (!cache.contains(from)))
                {
                    return;
                }

                cache.setStatus(from, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.ERROR_MESSAGE");
                // A non-empty message is forwarded to clients. Otherwise they get the generic
                // error, which carries an empty FILE extra instead.
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    broadcastError(errorMessage);
                }
                else
                {
                    broadcastError();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands each bound client a LocalBinder parameterised with this service, which gives the
        // client direct access to the public methods.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }


    @Override
    public void onCreate()
    {
        // A null map, or the shared AudioCacheMap.EMPTY instance, is swapped for a fresh map
        // before the listener is attached.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap();
        }
        // Each status change is first broadcast as STATUS_CHANGE and then passed to the outside
        // listener, if one is set.
        cache.setListener(new CacheManager.Listener() {
            @Override
            public void onStatusChanged(String from, CacheItem.Status newStatus)
            {
                broadcastStatus(from, newStatus);

                if (listener != null)
                {
                    listener.onStatusChanged(from, newStatus);
                }
            }
        });


        if (downloaderReceiver == null)
        {
            // Each filter lists exactly the actions the matching receiver's onReceive branches on,
            // plus the DEFAULT category that every broadcast here carries.
            IntentFilter downloaderFilter = new IntentFilter("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cyrevik.nihayat_alalam.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.cyrevik.nihayat_alalam.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cyrevik.nihayat_alalam.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cyrevik.nihayat_alalam.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);
                // The save state starts as null, so registering the receiver also sets it to an
                // idle state.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.cyrevik.nihayat_alalam.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cyrevik.nihayat_alalam.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cyrevik.nihayat_alalam.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From TIRAMISU onward, receivers registered at runtime are marked RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps do not reach them. Older versions lack that overload and use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * The receivers are unregistered and the in-flight names cleared first. Because savingFileName
     * is then empty, the final save of loadedFileName is not skipped as a duplicate. Its result
     * broadcast will go unheard once the receivers are gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // This must run before cache is set to null, because startSave puts the map into the saver
        // intent and does nothing when cache is null. If no file was ever loaded, the empty name
        // makes startSave a no-op.
        startSave(loadedFileName);

        if (cache != null)
        {
            cache.setListener(null);
        }
        cache = null;
    }


    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond the start itself.
     * SAVE_CACHE and LOAD_CACHE fall back to a fixed default file name when none is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.cyrevik.nihayat_alalam.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.cyrevik.nihayat_alalam.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.cyrevik.nihayat_alalam_cache.dat";
            }

            startSave(fileName);
        }
        else if (action.equals("com.cyrevik.nihayat_alalam.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FILENAME");

            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.cyrevik.nihayat_alalam_cache.dat";
            }

            loadCache(fileName);
        }
        else if (action.equals("com.cyrevik.nihayat_alalam.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD"))
        {
            String from = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.nihayat_alalam.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        }
        else if (action.equals("com.cyrevik.nihayat_alalam.AudioCache.action.DELETE"))
        {
            String from = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI");
            deleteCachedFile(from);
        }
        // With START_NOT_STICKY, Android does not recreate the service after killing it unless
        // intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }


    /**
     * Skips the save for an empty name, for a null map, or for a name matching the save already in
     * flight. For example, two SAVE_CACHE requests for x.dat sent before SAVED arrives start only
     * one saver job. The whole map is parcelled into the intent for AudioCacheSaver.
     */
    private void startSave(String cacheFilename)
    {
        if ((cacheFilename != null) && (cacheFilename.length() > 0))
        {
            if (cache != null)
            {
                if (!cacheFilename.equals(savingFileName))
                {
                    Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    saverIntent.putExtra("com.cyrevik.nihayat_alalam.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    saverIntent.putExtra("com.cyrevik.nihayat_alalam.extra.FILENAME", cacheFilename);
                    saving = true;
                    savingFileName = cacheFilename;
                    startService(saverIntent);
                }
            }
        }
    }


    @Override
    public final CacheItem getItem(String from)
    {
        // Each accessor from here on forwards to the map. When the map is null it returns an empty
        // item, empty string, false or Status.NONE.
        return (cache != null)? cache.getItem(from) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory()
    {
        return (cache != null)? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(Listener listener) {
        // The listener is only stored here, not handed to the map. The map's own listener,
        // attached in onCreate and after each load, calls this one.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String from, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(from, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String from, int progress, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setProgressAndStatus(from, progress, status);
        }
    }

    @Override
    public final void setStatus(String from, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(from, status);
        }
    }

    @Override
    public final void setPath(String from, String to)
    {
        if (cache != null)
        {
            cache.setPath(from, to);
        }
    }

    @Override
    public final void setDownloaded(String from, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(from, downloaded);
        }
    }

    @Override
    public final boolean contains(String from)
    {
        return (cache != null)? cache.contains(from) : false;
    }

    @Override
    public final boolean isDownloaded(String from)
    {
        return (cache != null)? cache.isDownloaded(from) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String from)
    {
        return (cache != null)? cache.getStatus(from) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String from)
    {
        return (cache != null)? cache.getPath(from) : "";
    }

    @Override
    public final String getPartialPath(String from)
    {
        return (cache != null)? cache.getPartialPath(from) : "";
    }

    @Override
    public final String createTempPath(String from)
    {
        return (cache != null)? cache.createTempPath(from) : "";
    }


    /**
     * The status is sent as the enum constant's name string, together with the item's source URI
     * in FILE.
     */
    final void broadcastStatus(String from, CacheItem.Status status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.STATUS", status.name());
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FILE", from);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    /**
     * This form carries the message but no FILE extra. The no-argument form below carries an empty
     * FILE extra and no message.
     */
    private void broadcastError(final String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.ERROR_MESSAGE", message);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    private void broadcastSaved(final String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(final String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(broadcast);
    }


    void broadcastDownloading(String from, String to)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", from);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.TO_PATH", to);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String from, String to, boolean autoplay)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", from);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.TO_PATH", to);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", autoplay);
        AudioCacheService.this.sendBroadcast(broadcast);
    }


    /*
    * Load cache file from disk.
    */
    final void loadCache(String fileName)
    {
        // Skips the load for an empty name, for a null map, or for a name matching the load
        // already in flight. The loaded map arrives later through AudioCacheLoaderReceiver, not
        // from this call.
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (cache != null)
            {
                if (!fileName.equals(loadingFileName))
                {
                    Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.cyrevik.nihayat_alalam.extra.FILENAME", fileName);
                    loading = true;
                    loadingFileName = fileName;
                    startService(loaderIntent);

                    // A pending file that is loaded directly must not be loaded again when the
                    // current save finishes.
                    if (fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * With nothing loaded yet, the file is loaded straight away. For a different file, the current
     * map is saved first and the new file kept as pending, so it loads from the saver receiver.
     * Asking for the file already loaded just clears any pending switch.
     */
    public final void switchCache(String fileName)
    {
        if (fileName.length() > 0)
        {
            if ((loadedFileName == null) || (loadedFileName.length() == 0))
            {
                loadCache(fileName);
            }
            else
            {
                if (!fileName.equals(loadedFileName))
                {
                    pendingFileName = fileName;
                    // If a save of loadedFileName is already in flight, startSave sends nothing,
                    // and the pending load waits for that save's result.
                    startSave(loadedFileName);
                }
                else
                {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when a download job was sent or the file is already cached. Returns false for a
     * null map, an empty URI, or when CachePreferences reports that storage is unavailable, in
     * which case nothing is sent.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay)
    {
        if ((cache != null) && (from != null) && (from.length() > 0))
        {
            // A download goes ahead when overwrite is set, when the item is not flagged as
            // downloaded, or when it is flagged but its file is missing from disk. Only a flagged
            // item whose file exists counts as already cached.
            if ((overwrite) || (!cache.isDownloaded(from)) ||
                (!(new File(cache.getPath(from))).exists()))
            {
                if (CachePreferences.isAvailable())
                {
                    // A QUEUED item is one that cancelDownload leaves alone until the downloader
                    // reports DOWNLOADING.
                    cache.setStatus(from, CacheItem.Status.QUEUED);

                    File cacheDir = new File(cache.getCacheDirectory());
                    // The result of mkdirs is ignored. It returns false when the directory already
                    // exists as well as on failure.
                    cacheDir.mkdirs();
                    String to = cache.createTempPath(from);
                    // The new temporary path is stored as the item's path before the job starts,
                    // and the TO_PATH extra below is read back from the map.
                    cache.setPath(from, to);
                    Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloaderIntent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", from);
                    downloaderIntent.putExtra("com.cyrevik.nihayat_alalam.extra.TO_PATH", cache.getPath(from));
                    downloaderIntent.putExtra("com.cyrevik.nihayat_alalam.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", autoplay);
                    // The downloader is always told not to overwrite. The caller's overwrite flag
                    // only decides whether a download starts at all.
                    downloaderIntent.putExtra("com.cyrevik.nihayat_alalam.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.cyrevik.nihayat_alalam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloaderIntent);
                    return true;
                }
            }
            else
            {
                // The cached item is marked READY, and ALREADY_IN_CACHE carries the same URI, path
                // and autoplay extras as DOWNLOADED, so clients can treat both events alike.
                cache.setStatus(from, CacheItem.Status.READY);

                Intent broadcast = new Intent();
                broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", from);
                broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.TO_PATH", cache.getPath(from));
                broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", autoplay);
                AudioCacheService.this.sendBroadcast(broadcast);
                return true;
            }
        }
        return false;
    }

    /**
     * A cancel request goes to FileDownloader only while the item is DOWNLOADING. QUEUED and other
     * statuses are left as they are. The status then changes to CANCELLED when the downloader's
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String from)
    {
        if ((cache != null) && (from != null) && (from.length() > 0))
        {
            CacheItem.Status status = cache.getStatus(from);
            if (status != CacheItem.Status.QUEUED)
            {
                if (status == CacheItem.Status.DOWNLOADING)
                {
                    Intent cancel = new Intent("com.cyrevik.nihayat_alalam.FileDownloader.action.CANCEL", null,
                                               getApplicationContext(), FileDownloader.class);

                    cancel.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", from);
                    startService(cancel);
                }
            }
        }
    }

    /**
     * Returns false for invalid input, unavailable storage, or an item not flagged as downloaded.
     * Otherwise it returns true, even when the path is empty and nothing is done. An existing file
     * is deleted in the background and its outcome arrives in the callback. A file already missing
     * from disk just has its flag and status reset at once.
     */
    public final boolean deleteCachedFile(final String from)
    {
        if ((cache != null) && (from != null) && (from.length() > 0) &&
            (CachePreferences.isAvailable()))
        {
            if (cache.isDownloaded(from))
            {
                final String path = cache.getPath(from);
                if ((path != null) && (path.length() > 0))
                {
                    if ((new File(path)).exists())
                    {
                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onResult(boolean result)
                            {
                                // A service destroyed meanwhile has no cache left to update.
                                if (cache == null)
                                {
                                    return;
                                }
                                if (result)
                                {
                                    cache.setDownloaded(from, false);
                                    cache.setStatus(from, CacheItem.Status.READY);
                                    broadcastDeleted(from, path);
                                }
                                else
                                {
                                    // The message names the path that could not be deleted, and
                                    // the error also carries the item's URI in FILE.
                                    broadcastError(getString(R.string.unable_to_delete_file, path), from);
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        // The file is already gone, so the item is reset to READY and not
                        // downloaded, without a DELETED broadcast.
                        cache.setDownloaded(from, false);
                        cache.setStatus(from, CacheItem.Status.READY);
                    }
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Sends DELETED with the source URI and the path of the removed file.
     */
    private void broadcastDeleted(String from, String to)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", from);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.TO_PATH", to);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    /**
     * Unlike the other error forms, this one carries both the message and the item's source URI.
     */
    private void broadcastError(final String message, final String from)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.FILE", from);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

}
