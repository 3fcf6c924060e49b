/*
 * Keeps a map from audio URLs to locally cached files and coordinates the background services that
 * download those files, save and load the map, and update maps that are not active. Work starts
 * from intent actions in onStartCommand or from calls through the bound API. Results arrive as
 * local broadcasts at four inner receivers, which update the active map, the pending-download set
 * and the foreground-notification counter, then rebroadcast AudioCache events to the rest of the
 * app. Maps are kept by filename in a static table: startSaver publishes a map there before the
 * saver starts, and switchCache and mergeCache look maps up there. Save and load requests are held
 * back while the same filename is already in flight, and a queued filename is loaded once a save
 * ends.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service implements AudioCacheApi
{
    /**
     * Used as the SharedPreferences file name that holds the not-found markers written by
     * markNotFound and read by isNotFound.
     */
    private static final String BASE_NAME = "AudioCacheService";
    /**
     * A marker key is this prefix followed by the cache filename, so a file named "a.cache" is
     * stored under "notfound_a.cache".
     */
    private static final String NOTFOUND_PREFERENCE = "notfound_";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty value means the active map has no file yet; downloads copy this value into their
     * intent so the receivers can tell whether an outcome belongs to the active map.
     */
    String currentFilename = "";        // The name of the file that is associated to the active (current) cache map.
    /**
     * hasChanges compares this stamp with lastSaveTime; statusBroadcaster and the loader receiver
     * set it.
     */
    private long lastChangeTime;        // The last time the current cache was changed by adding/updating/deleting items.
    private long lastSaveTime;          // The last time the current cache was saved to a file.
    /**
     * An empty string means no save is in flight; startSaver will not restart the filename held
     * here, and the saver receiver accepts only outcomes for this filename.
     */
    private String savingFilename;      // The filename of the cache that is being saved in a background thread.
    private String loadingFilename;     // The filename of the cache that is being loaded in a background thread.
    AudioCacheMap cacheMap;             // The active (current) cache map.
    /**
     * Static, so it outlives a single service instance; the concurrent map is created lazily by
     * putCache, and getCache treats the null table as empty.
     */
    private static Map <String, AudioCacheMap> cacheMaps;
    /**
     * Created lazily by addPendingDownload and reset to null whenever its last entry is removed,
     * so a null set means no download is pending.
     */
    private Set <String> pendingDownloads;      // A list of URL's that are being downloaded in a background thread.
    private int activeCount;            // The count of pending background threads that support showing a notification.
    /**
     * startLoader clears this when it starts the queued filename, and each saver outcome starts
     * loading it and then clears it.
     */
    private String queuedFilename = ""; // The filename of the cache that needs to be loaded after saving.

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra listener that receives every status change after the broadcast is sent; null
     * means no one else is told.
     */
    private StatusListener statusListener;

    // Cache map item status listener which broadcasts the status changes for the active (current) cache map.
    private StatusListener statusBroadcaster = new StatusListener () {

        @Override
        public void onStatusChanged (String key, CacheItem.State state)
        {
            // Stamping the change time here is what makes hasChanges true, so any item state
            // change in the active map leads to a save when saveIfChanged next runs.
            lastChangeTime = System.currentTimeMillis();

            // The item key travels in the FILE extra and the state as its enum name, for example
            // "DOWNLOADING".
            Intent intent = new Intent();
            intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.STATUS", state.name());
            intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILE", key);
            broadcastManager.sendBroadcast (intent);

            if (statusListener != null) {
                statusListener.onStatusChanged (key, state);
            }
        }
    };

    /**
     * Passed into each map this service adopts; a successful deletion is broadcast as DELETED with
     * key and path, a failed one as ERROR with a message that names the path.
     */
    private AudioCacheMap.DeleteCompleteListener deleteListener = new AudioCacheMap.DeleteCompleteListener () {
        @Override
        public void onFileDeleted (String key, String path, boolean success)
        {
            if (success) {
                broadcastDeleted (key, path);
            }
            else {
                broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run before this body, so deleteListener already exists when the first map
     * is built and cacheMap is never null before onCreate.
     */
    public AudioCacheService ()
    {
        this.cacheMap = new AudioCacheMap (deleteListener);
    }

    @Override
    public void onCreate ()
    {
        // broadcastManager has to be obtained before any receiver is registered below, because
        // every registration goes through it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance (this);

        notificationManager = (NotificationManager) this.getSystemService (Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one getNotificationBuilder uses, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel (
                    "audio_cache",
                    getString (R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }

        // A null map or the shared EMPTY map is replaced so the status listener set next is never
        // attached to the shared sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap (deleteListener);
        }
        // From here on every item state change in the active map is broadcast and stamps
        // lastChangeTime.
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and
        // resets the field to null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver (downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver (saverReceiver, filter);
                // Clearing the in-flight name at registration means the first save request for any
                // filename is accepted.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver (loaderReceiver, filter);
                // Clearing the in-flight name at registration means the first load request for any
                // filename is accepted.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver (updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only make sure the service is running,
     * and the other actions map onto saveCache, startLoader, downloadFile and deleteCachedFile.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.START"))
        {
        }
        else if (action.equals ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME extra falls back to the current filename; if both are
            // empty the filename stays empty and startSaver ignores the request.
            String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
             && ((currentFilename != null) && (currentFilename.length() > 0)))
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache (filename);
            }

        }
        else if (action.equals ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");

            // Same fallback as for saving; an empty result is ignored by startLoader.
            if (((filename == null) || (filename.length() == 0))
             && ((currentFilename != null) && (currentFilename.length() > 0)))
            {
                filename = currentFilename;
            }

            startLoader (filename);
        }
        else if (action.equals ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed on to the downloader and sent by a receiver
            // once the file is downloaded, if AUTOPLAY was also set.
            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY_INTENT");
            downloadFile (url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
            deleteCachedFile (url);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFilename only when there are unsaved changes; an empty
     * currentFilename makes startSaver do nothing.
     */
    private void saveIfChanged ()
    {
        if (hasChanges()) {
            startSaver (currentFilename, cacheMap);
        }
    }

    final void saveCache (String filename)
    {
        startSaver (filename, cacheMap);
    }

    /**
     * A request is ignored when the filename is empty, the map is null, or the same filename is
     * already being saved. For example, while "a.cache" is saving, a second request for "a.cache"
     * is dropped, but one for "b.cache" starts and takes over savingFilename, after which the
     * receiver ignores the outcome for "a.cache".
     */
    private void startSaver (String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0)
         && (map != null) && !filename.equals (savingFilename))
        {
            Intent intent = new Intent (this, AudioCacheSaver.class);
            // The map is published in the static table under the filename before the saver starts;
            // only the filename travels in the intent.
            AudioCacheService.putCache (filename, map);
            intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
            savingFilename = filename;
            // startForegroundService is used for the saver, while the loader below is started with
            // plain startService.
            ContextCompat.startForegroundService (this, intent);
        }
    }

    /**
     * Uses the same rule as startSaver, keyed on loadingFilename; starting the queued filename
     * also clears the queue so it is not loaded twice.
     */
    final void startLoader (String filename)
    {
        if ((filename != null) && (filename.length() > 0) && !filename.equals (loadingFilename)) {
            Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
            loadingFilename = filename;
            startService (intent);
            if (filename.equals (queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * An empty or null key is ignored; a null map removes the entry for the key instead of storing
     * null.
     */
    public static void putCache(String key, AudioCacheMap map)
    {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                // The table is created on first use; ConcurrentHashMap allows it to be read from
                // more than one thread.
                cacheMaps = new ConcurrentHashMap <String, AudioCacheMap> ();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String key)
    {
        // Returns null for an empty key, before the table exists, or when no map is stored under
        // the key.
        return (((key == null) || (key.length() == 0) || (cacheMaps == null)) ? null : cacheMaps.get(key));
    }

    /**
     * Makes the map stored for filename the active one. If none is stored, a fresh empty map is
     * made active, registered and loaded from its file. If one is stored, it takes over this
     * service's listeners and, when mergeCurrent is set, first receives the entries of the map
     * being replaced. currentFilename is set last in both cases.
     */
    final void switchCache (String filename, boolean mergeCurrent)
    {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            // The new map is registered before the loader starts, so the table holds the map that
            // the loaded entries are merged into.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            AudioCacheService.putCache(filename, cacheMap);
            startLoader (filename);
        }
        else {
            // Reattaching both listeners makes the adopted map report status changes and deletions
            // through this service, whatever instance held it before.
            map.deleteListener = deleteListener;
            map.statusListener = statusBroadcaster;
            // Merging is skipped when the stored map already is the active one, since a map would
            // otherwise merge from itself.
            if (mergeCurrent && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    private boolean hasChanges ()
    {
        // Strictly greater: a change stamped in the same millisecond as the last save counts as
        // saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void addPendingDownload (String url)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet <String> ();
        }
        // ArraySet ignores duplicates, so adding a url that is already pending leaves a single
        // entry.
        pendingDownloads.add (url);
    }

    final boolean isPendingDownload (String url)
    {
        // A null url or a null set both count as not pending.
        return ((pendingDownloads != null) && (url != null) && pendingDownloads.contains (url));
    }

    /**
     * Plain download with no overwrite and no autoplay; it returns whatever downloadFile returns.
     */
    public final boolean download(String url)
    {
        return downloadFile(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder ()
    {
        // Built once and reused, so each progress update changes the same builder, and the ongoing
        // flag keeps the notification from being swiped away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
                                                            .setContentTitle (getString (R.string.status_downloading))
                                                            .setCategory (android.app.Notification.CATEGORY_SERVICE)
                                                            .setSmallIcon (android.R.drawable.stat_sys_download)
                                                            .setTicker("")
                                                            .setOnlyAlertOnce (true)
                                                            .setOngoing (true)
                                                            .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the url is already pending, already cached with its file on disk, or a
     * download was started; it returns false when there is no map, the url is empty, or there is
     * no connection.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A url that is already downloading returns true at once without a second download and
        // without raising the counter.
        if (isPendingDownload (url)) {
            return true;
        }

        if ((cacheMap != null) && (url != null) && (url.length() > 0))
        {
            // A cached entry counts only if its file still exists; then the item becomes READY and
            // ALREADY_IN_CACHE is broadcast. If the file is gone, the code falls through and
            // downloads it again.
            if (!overwrite && cacheMap.contains (url)) {
                String path = cacheMap.getPath (url);
                if ((new File (path)).exists()) {
                    cacheMap.setState (url, CacheItem.State.READY);
                    Intent intent = new Intent();
                    intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", url);
                    intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When offline, nothing changes and the method returns false.
            if (ConnectivityChecker.isConnected())
            {
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification =  builder.setContentText("").build();
                // The counter is raised and the notification shown only for a download that is
                // started. Each DOWNLOADED, CANCELLED or ERROR event for a pending url, and each
                // outcome from the updater, lowers it again. The foreground notification is
                // removed only when the counter reaches zero.
                ++activeCount;
                // Uses the same notification id that the progress updates use, so they replace
                // this notification instead of adding new ones.
                startForeground (R.id.audio_download_notification, notification);
                cacheMap.setState (url, CacheItem.State.QUEUED);
                // The cache directory is created before a path is generated inside it, because the
                // downloader writes straight to that path.
                File directory = new File (cacheMap.getDirectory());
                directory.mkdirs();
                // The generated path is stored in the map first and then read back, so the intent
                // carries exactly what the map records.
                String path = cacheMap.generatePath (url);
                cacheMap.setPath (url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", url);
                intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH", cacheMap.getPath (url));
                intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY", autoplay);
                // Tags the download with the active filename; if the active map changes before it
                // ends, the receiver forwards the result to the updater for this filename.
                intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached-file check above is
                // skipped; the downloader receives false here in every case.
                intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.OVERWRITE", false);
                ArrayList <String> mimeTypes = new ArrayList<String> ();
                mimeTypes.add ("text/html");
                // Responses typed text/html are listed for the downloader as unacceptable.
                intent.putStringArrayListExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService (intent);
                // The url becomes pending only after the downloader is started, and it stays
                // pending until a DOWNLOADED, CANCELLED or ERROR outcome removes it.
                addPendingDownload (url);
                return true;
            }
        }
        return false;
    }

    /**
     * Proceeds only when the key is in the active map and a connection is available; it then
     * returns true even if the entry has no path. When the file exists, it is deleted in the
     * background and the result is handled by the callback; when it does not, the item is reset at
     * once without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && ConnectivityChecker.isConnected() && cacheMap.contains (key))
        {
            final String path = cacheMap.getPath (key);
            if ((path != null) && (path.length() > 0)) {
                boolean fileExists = (new File (path)).exists();
                if (fileExists) {
                    // On success the item is no longer retained, is set to READY and DELETED is
                    // broadcast; on failure an ERROR broadcast carries a message naming the path.
                    FileDeleter deleter = new FileDeleter (new FileDeleter.DeleteCallback () {
                        @Override
                        public void onResult (boolean success) {
                            if (success) {
                                cacheMap.setRetained (key, false);
                                cacheMap.setState (key, CacheItem.State.READY);
                                broadcastDeleted (key, path);
                            }
                            else {
                                broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute (path);
                }
                else {
                    // A missing file is treated as already deleted: the item is released and reset
                    // to READY with no broadcast.
                    cacheMap.setRetained (key, false);
                    cacheMap.setState (key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The accessors below delegate to the active map; when it is null they return an empty item,
     * false, or an empty path, and the setters do nothing.
     */
    public final CacheItem getItem (String key)
    {
        return ((cacheMap != null) ? cacheMap.getItem (key) : CacheItem.empty());
    }

    public final boolean isTracked (String key)
    {
        return ((cacheMap != null) ? cacheMap.isTracked (key) : false);
    }

    public final boolean contains (String key)
    {
        return ((cacheMap != null) ? cacheMap.contains (key) : false);
    }

    public final void setRetained (String key, boolean retained)
    {
        if (cacheMap != null) {
            cacheMap.setRetained(key, retained);
        }
    }

    public final void setProgress (String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress (key, progress);
        }
    }

    public final void setState (String key, CacheItem.State state)
    {
        if (cacheMap != null) {
            cacheMap.setState (key, state);
        }
    }

    public final String getPath (String key)
    {
        return ((cacheMap != null) ? cacheMap.getPath (key) : "");
    }

    /**
     * Applies the downloader's events to the active map. An event is accepted when its cache
     * filename is the active one or its url is tracked in the active map. DOWNLOADED results for
     * another cache file are also forwarded to the updater. Outcomes that end a pending download
     * lower the counter and, at zero, save and remove the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes isCurrent false, so such an event is handled only
            // when the active map tracks the url.
            boolean isCurrent = (filename != null) && (filename.equals (currentFilename));

            if ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                String url = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)
                 && (isCurrent || cacheMap.isTracked (url))) {
                    String path = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH");
                    cacheMap.setState (url, CacheItem.State.DOWNLOADING);
                    // Registers the url as pending even if this service did not start it, so the
                    // matching outcome later lowers the counter.
                    addPendingDownload (url);

                    Intent outIntent = new Intent();
                    outIntent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", url);
                    outIntent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(outIntent);
                }
            }

            // Only one of these action checks can match, so this plain if works like the else-if
            // chain that follows it.
            if ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                String url = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0))
                {
                    if (isCurrent || cacheMap.isTracked (url))
                    {
                        String path = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH");
                        cacheMap.setRetained (url, true);       // Downloaded files are always retained.
                        cacheMap.setState (url, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY", false);
                        // The PendingIntent is sent only when AUTOPLAY is set; a cancelled
                        // PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Evaluated before the url is removed from the set, since afterwards
                        // isPendingDownload would always report false.
                        boolean isPending = isCurrent || isPendingDownload (url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded (url, path);
                        // For example, two downloads raise the counter to 2; the first DOWNLOADED
                        // lowers it to 1 and the notification stays, and the second lowers it to
                        // 0, which triggers the save and removes the notification. The clamp keeps
                        // extra outcomes from making it negative.
                        if (isPending) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground (true);
                            }
                        }
                    }
                    // The download was tagged with another cache file, so its map is updated
                    // through the updater service; the original extras are copied and the
                    // filename, key and path are set explicitly.
                    if (!isCurrent) {
                        String path = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty()
                         && (url != null) && !url.isEmpty()
                         && (path != null) && !path.isEmpty())
                        {
                            Intent outIntent = new Intent("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                outIntent.putExtras (intent.getExtras());
                            }
                            outIntent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUDIO_CACHE_FILENAME", filename);
                            outIntent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.KEY", url);
                            outIntent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.PATH", path);
                            ContextCompat.startForegroundService (AudioCacheService.this, outIntent);
                        }
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.PROGRESS".equals (action))
            {
                String url = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)
                 && (isCurrent || cacheMap.isTracked (url)))
                {
                    // Byte counts default to 0 when absent and are cast to int for the progress
                    // bar.
                    long progress = intent.getLongExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH");
                    // The notification text shows only the last path segment, for example
                    // "abc.mp3" for "/files/audio/abc.mp3".
                    String name = ((path != null) ? baseName (path) : "");
                    Notification notification = getNotificationBuilder().setContentText (name)
                                                                        .setProgress ((int) total, (int) progress, false)
                                                                        .build();
                    // Posting under the foreground id updates the existing download notification
                    // in place.
                    notificationManager.notify (R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                String url = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)
                 && (isCurrent || cacheMap.isTracked (url))) {
                    cacheMap.setState (url, CacheItem.State.CANCELLED);
                    // The counter is lowered only for a download counted as pending (or for one
                    // tagged with the active file), matching the rule used for DOWNLOADED.
                    if (isCurrent || isPendingDownload (url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast.ERROR".equals (action))
            {
                String url = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)
                 && (isCurrent || cacheMap.isTracked (url)))
                {
                    cacheMap.setState (url, CacheItem.State.ERROR);
                    String message = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on as is; otherwise a
                    // generic ERROR with an empty FILE extra is sent.
                    if ((message != null) && (message.length() > 0)){
                        Intent outIntent = new Intent();
                        outIntent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.ERROR");
                        outIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                    else {
                        broadcastError ();
                    }

                    if (isCurrent || isPendingDownload (url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts saver outcomes only for the filename in savingFilename and ignores stale ones. Every
     * accepted outcome clears savingFilename and then starts loading the queued filename if there
     * is one. Only SAVED updates lastSaveTime, so after a cancel or error hasChanges stays true
     * and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
                if ((filename != null) && filename.equals (savingFilename)) {
                    // Stamped when the result arrives, so any change stamped before this moment,
                    // including one made while the saver ran, no longer counts for hasChanges.
                    lastSaveTime = System.currentTimeMillis();
                    Intent outIntent = new Intent();
                    outIntent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.SAVED");
                    outIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(outIntent);
                    savingFilename = "";

                    // The queued load starts only after the save has ended, whether it succeeded
                    // or not.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheSaver.broadcast.CANCELLED".equals (action))
            {
                String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
                if ((filename != null) && filename.equals (savingFilename)) {
                    broadcastCancelled (filename);
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheSaver.broadcast.ERROR".equals (action))
            {
                String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
                if ((filename != null) && filename.equals (savingFilename)) {
                    broadcastError ();
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes in two modes chosen by the MERGE_AND_DELETE extra. In merge mode the
     * loaded file is folded into the active map and its file removed. In normal mode the loaded
     * map becomes active only if its filename is still the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.LOADED".equals (action))
            {
                String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean mergeAndDelete = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge mode leaves loadingFilename unchanged; the change stamp makes the
                        // merged map eligible for the next saveIfChanged.
                        if (mergeCache (filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded (filename);
                        }
                    }
                    else {
                        // A load for a filename that is no longer current is ignored here, and
                        // loadingFilename keeps its value.
                        if (filename.equals (currentFilename))
                        {
                            // Passing true merges entries made while the load ran, such as new
                            // downloads, into the loaded map before it becomes active.
                            switchCache (filename, true);

                            if (filename.equals (queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Stamping a change makes the merged result count as unsaved, so it is
                            // written back on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded (filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.CANCELLED".equals (action))
            {
                String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
                if ((filename != null) && filename.equals (loadingFilename)) {
                    broadcastCancelled (filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
            {
                String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded as not found, so isNotFound reports
                // true for that filename from then on.
                if (mergeAndDelete) {
                    markNotFound (AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals (loadingFilename)) {
                    broadcastError ();
                    loadingFilename = "";
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast.ERROR".equals (action))
            {
                String filename = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored; in normal mode only the load in flight is
                // reported and cleared.
                if (!mergeAndDelete && (filename != null) && filename.equals (loadingFilename)) {
                    broadcastError ();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads for cache files that are
     * not active. A SAVED result sends the autoplay PendingIntent when requested and always
     * broadcasts DOWNLOADED. Any of the three outcomes lowers the counter only when the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.broadcast.SAVED".equals (action))
            {
                String key = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only a pending key lowers the counter, which keeps one download from
                    // lowering it twice.
                    if (isPendingDownload (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded (key, path);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                    else {
                        broadcastDownloaded (key, path);
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
            {
                // A cancelled update for a pending key releases it and lowers the counter without
                // any broadcast.
                String key = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.KEY");
                if ((key != null) && (key.length() > 0)
                 && isPendingDownload (key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
            else if ("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.broadcast.ERROR".equals (action))
            {
                // An update error for a pending key is treated like a cancel: the key is released
                // and the counter lowered, with no error broadcast.
                String key = intent.getStringExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.KEY");
                if ((key != null) && (key.length() > 0)
                 && isPendingDownload (key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    /**
     * The broadcasts below share the DEFAULT category and carry url and path, filename, or key and
     * message extras for local listeners.
     */
    final void broadcastDownloaded (String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", url);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.LOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled (String filename)
    {
        Intent intent = new Intent();
        intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted (String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI", url);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or item applies.
     */
    final void broadcastError ()
    {
        Intent intent = new Intent();
        intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass an item key as filename, and it is sent in the FILE extra.
     */
    final void broadcastErrorMessage (String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction ("com.mimelio.kumpulansuaraadzanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra ("com.mimelio.kumpulansuaraadzanmp3.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in private preferences that a cache file was not found or was merged away; an empty
     * or null filename is ignored, and apply writes the change in the background.
     */
    private static void markNotFound (Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences (BASE_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean (NOTFOUND_PREFERENCE + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The filename must not be null, since its length is read first; an empty filename returns
     * false without reading preferences.
     */
    static boolean isNotFound (Context context, String filename)
    {
        boolean notfound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences (BASE_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                notfound = sp.getBoolean (NOTFOUND_PREFERENCE + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Folds the map loaded for filename into the active state and then discards that file. The
     * stored map receives the active map's entries, becomes the active map and is registered under
     * currentFilename. Its file is deleted, it is marked not found and it is removed from the
     * table. Returns false without changes when filename is empty, equals currentFilename, or has
     * no stored map.
     */
    private boolean mergeCache (String filename)
    {
        boolean result = false;
        if ((filename != null) && (filename.length() > 0) && !filename.equals (currentFilename)) {
            AudioCacheMap map = getCache (filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusBroadcaster;
                    if ((map != cacheMap) && (cacheMap != null)) {
                        map.mergeFrom (cacheMap);
                    }
                    cacheMap = map;
                    // Registering the merged map under the current filename means later saves
                    // write it to the active file rather than to the merged one.
                    putCache (currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the merged file is looked for.
                File mergedFile = getFileStreamPath (filename);
                final String mergedPath = mergedFile.getAbsolutePath();
                if (mergedFile.exists()) {
                    // The deletion result is ignored; the not-found marker below is written
                    // whatever the outcome.
                    FileDeleter deleter = new FileDeleter (new FileDeleter.DeleteCallback () {
                        @Override
                        public void onResult (boolean success) {}
                    });
                    deleter.execute (mergedPath);
                }

                markNotFound (AudioCacheService.this, filename);

                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                    cacheMaps.remove (filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the part after the last '/', and checks '\\' only when there is no '/'; for example
     * "dir\\x.mp3" gives "x.mp3", a path with no separator is returned whole, and null gives "".
     */
    private static String baseName (String path)
    {
        String base = "";
        if (path != null) {
            base = path;
            int index = path.lastIndexOf ('/');
            if (index < 0) {
                index = path.lastIndexOf ('\\');
            }
            if (index >= 0) {
                base = path.substring (index + 1);
            }
        }
        return base;
    }

    @Override
    public void onDestroy ()
    {
        // Receivers are unregistered first so that no late result can act on the map while it is
        // being detached below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        // Saving has to happen before cacheMap is set to null, because startSaver needs the map,
        // and the saver is handed it through the static table.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners keeps a map that stays in the static table from calling back
            // into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public IBinder onBind (Intent wrappedIntent) {
        // Each bind creates a new ServiceBinder around this service instance.
        return new ServiceBinder <AudioCacheService> (this);
    }
}
