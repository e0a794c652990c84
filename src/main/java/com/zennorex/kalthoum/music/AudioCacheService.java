/*
 * Keeps a current AudioCacheMap of cached audio keyed by source URI and hands the real work to
 * other services: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for writing
 * and reading cache files, and AudioCacheUpdater for recording downloads that belong to a cache
 * file other than the current one. Start intents and AudioCacheControl calls send work out, and
 * the matching local broadcasts come back to four inner receivers. Those receivers update the map
 * and counters, then relay AudioCache.broadcast.* events and status changes to listeners. A
 * foreground download notification stays up while activeDownloads is above zero, and when the
 * count returns to zero the map is saved if lastChangeTime is newer than lastSaveTime.
 */
package com.zennorex.kalthoum.music;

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

import com.zennorex.kalthoum.music.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All fields are touched from onStartCommand, the binder interface and the LocalBroadcastManager
 * receivers, and the shared counters and sets are read and written there with no locking.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    
    /**
     * Static, so every instance and the other cache services in the process share it. It stays
     * null until the first registerCacheMap, and until then getCacheMap returns null for every
     * name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so text set for one notification carries into the next until it is
     * overwritten. downloadFile clears it to "" and progress updates set it to the file name. The
     * "audio_cache" channel id matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Incremented once for each foreground start and decremented as the download receivers see a
     * tracked download finish, cancel or fail. It is clamped back to 0 so it never goes negative.
     */
    private int activeDownloads;
    /**
     * Every call reuses the same notification id, so several downloads share one foreground
     * notification instead of stacking new ones.
     */
    private void startForegroundNotification(Notification notification){
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private AudioCacheControl.CacheStatusListener statusListener;

    /**
     * Receives every status change after the local STATUS_CHANGE broadcast has been sent. Pass
     * null to stop forwarding.
     */
    public void setStatusListener(AudioCacheControl.CacheStatusListener statusListener) {
        this.statusListener = statusListener;
    }
    
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    
    /**
     * Name of the cache file that currentCache belongs to; it stays empty until selectCache sets
     * it. It is the fallback name for SAVE_CACHE and LOAD_CACHE, and downloads carry it as
     * AUDIO_CACHE_FILENAME so their broadcasts can be matched back to it.
     */
    String currentFilename = "";
    /**
     * A load queued until the running save ends. The saver receiver loads it once the save
     * finishes, and loadFile clears it when it starts that same file.
     */
    private String nextFilename = "";
    /**
     * URIs whose downloads this service started or saw as DOWNLOADING. It is set back to null
     * whenever it empties, which is why every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    
    /**
     * Name of the save in progress, or empty when none runs. startSaving will not start a second
     * save under the same name.
     */
    private String savingFilename;
    private long lastSaveTime;
    /**
     * Taken when the save is requested. The receiver later copies it into lastSaveTime rather than
     * using the time of the reply.
     */
    private long saveStartTime;
    /**
     * Results for any filename other than savingFilename are dropped, so a late reply from an
     * older save cannot clear the current one. Only SAVED advances lastSaveTime, to the time that
     * save started, so changes made while it ran stay pending. After a cancel or
     * error, changes stay pending and the next saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three branches run the same steps: match the filename, report the outcome, clear
            // savingFilename, then start any queued load.
            String action = intent.getAction();

            if ("com.zennorex.kalthoum.music.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)){
                    lastSaveTime=saveStartTime;
                    notifySaved(filename);
                    // Cleared before the queued load starts, so a later startSaving for this same
                    // filename is no longer refused.
                    savingFilename = "";

                    if (nextFilename!=null && nextFilename.length()>0){
                        loadFile(nextFilename);
                        // Cleared here even if loadFile ignored the name because that file was
                        // already loading.
                        nextFilename = "";
                    }

                }
            }else if ("com.zennorex.kalthoum.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)){
                    notifyCancelled(filename);
                    savingFilename = "";

                    if (nextFilename!=null && nextFilename.length()>0){
                        loadFile(nextFilename);
                        nextFilename = "";
                    }

                }
            }else if ("com.zennorex.kalthoum.music.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)){
                    // The error broadcast carries an empty FILE extra, so listeners learn that a
                    // save failed but not which file.
                    notifyError();
                    savingFilename = "";

                    if (nextFilename!=null && nextFilename.length()>0){
                        loadFile(nextFilename);
                        nextFilename = "";
                    }

                }
            }

        }
    }

    private long lastChangeTime;
    /**
     * Both times start at 0, so nothing counts as pending before the first status change. For
     * example, a save that starts at 900 leaves lastSaveTime at 900, and a change stamped 1000
     * keeps this true.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime>lastSaveTime;
    }
    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is attached to every map
     * the service makes current.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success){
                notifyDeleted(key, path);
            }else{
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * Built when the object is constructed, before onCreate. onCreate then attaches
     * cacheStatusListener, which this initializer leaves unset.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    
    /**
     * Each status change in the current map stamps lastChangeTime, which marks the map as changed
     * for saveIfChanged and the ONLY_IF_CHANGED path. The change is then broadcast locally and
     * forwarded to the external listener.
     */
    private AudioCacheControl.CacheStatusListener cacheStatusListener = new AudioCacheControl.CacheStatusListener(){
        @Override
        public void onStatusChanged(String key, final CacheStatus status) {
            lastChangeTime=System.currentTimeMillis();
            notifyStatusChange(key, status);
            if (statusListener!=null){
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    
    /**
     * A null map removes the entry, and a null or empty filename is ignored. A registration
     * replaces any map already stored under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map){
        if (filename != null && filename.length()>0){
            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null){
                if (map!=null){
                    cacheMaps.put(filename, map);
                }else{
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    
    private static String SHARED_PREFERENCES_NAME = "AudioCacheService";
    private static String NOTFOUND_KEY_PREFIX = "notfound_";
    /**
     * Writes true under the key prefix plus filename, so "b.cache" becomes "notfound_b.cache".
     * apply() returns at once and writes the value to disk in the background.
     */
    private static void markNotFound(Context context, String filename){
        if (filename!=null && filename.length()>0){
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (sp!=null){
                SharedPreferences.Editor edit = sp.edit();
                if (edit!=null){
                    edit.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver is started, so getCacheMap can
     * return it for that name once the saver runs. Starting a save under a different name while
     * one runs replaces savingFilename, so the receiver then drops replies for the earlier save.
     */
    private void startSaving(String filename, AudioCacheMap cache){
        if (filename != null && filename.length()>0 && cache!=null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            intent.putExtra("com.zennorex.kalthoum.music.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Stamped before the service starts, so any change made while the save runs gets a
            // later time and stays pending.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    
    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCacheMap(String filename){
        return (filename != null && filename.length()>0 && cacheMaps!=null)?cacheMaps.get(filename):null;
    }
    
    /**
     * Always saves the current map, even when the name given is not currentFilename.
     */
    void saveCache(String filename){
        startSaving(filename, currentCache);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a new ServiceBinder wrapping this service on each bind, which lets bound
        // clients call the AudioCacheControl methods directly.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Both static setters get this context before any cache map is used below.
        AudioCacheMap.setDirectory(this);
        NetworkStatus.setContext(this);

        // Must be set before any notify* method or receiver runs, because those all send through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
        // Android O and later need a channel before a notification can be posted. This one has low
        // importance and no badge, lights or vibration, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Swaps in a fresh map if the field holds nothing or the shared defaultMap, then attaches
        // the listener that tracks changes.
        if (currentCache==null || currentCache==AudioCacheMap.defaultMap)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        currentCache.statusListener = cacheStatusListener;

        // The null checks keep a second onCreate on the same instance from registering a receiver
        // twice. onDestroy sets each one back to null.
        if (downloaderReceiver==null){
            IntentFilter filter = new IntentFilter("com.zennorex.kalthoum.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zennorex.kalthoum.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zennorex.kalthoum.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zennorex.kalthoum.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zennorex.kalthoum.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if (downloaderReceiver!=null){
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver==null){
            IntentFilter filter = new IntentFilter("com.zennorex.kalthoum.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zennorex.kalthoum.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zennorex.kalthoum.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if (saverReceiver!=null){
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaving is never refused.
                savingFilename="";
            }
        }
        
        if (loaderReceiver==null){
            IntentFilter filter = new IntentFilter("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null){
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is in progress, so the first loadFile always starts.
                loadingFilename="";
            }
        }
        
        if (updaterReceiver==null){
            IntentFilter filter = new IntentFilter("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null){
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        
        // START does nothing further; delivering it is enough to create the service and run
        // onCreate.
        if (action.equals("com.zennorex.kalthoum.music.AudioCache.action.START")){
            ;
        }else if (action.equals("com.zennorex.kalthoum.music.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaving ignores the request.
            if (filename==null||filename.length()==0){
                if (currentFilename!=null&&currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always starts. With it true and lastChangeTime
            // 500 against lastSaveTime 800, the save is skipped.
            if (!onlyIfChanged||hasPendingChanges())
                saveCache(filename);
        }else if (action.equals("com.zennorex.kalthoum.music.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
            if (filename==null||filename.length()==0){
                if (currentFilename!=null&&currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            // Ignored if the same file is already loading.
            loadFile(filename);
        }else if (action.equals("com.zennorex.kalthoum.music.AudioCache.action.SET_ITEM")){
            // nothing to do
        }else if (action.equals("com.zennorex.kalthoum.music.AudioCache.action.DOWNLOAD")){
            String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra becomes forceOverwrite, which only decides whether an already
            // cached file is reused.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }else if (action.equals("com.zennorex.kalthoum.music.AudioCache.action.DELETE")){
            String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
            // The file is removed only when deleteFile's preconditions hold, and that includes
            // having a network connection.
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        
        // Receivers are unregistered first and savingFilename is reset. That way the final save
        // below is not refused because an earlier save is still marked as running, but its replies
        // reach no receiver here.
        if (downloaderReceiver!=null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if (saverReceiver!=null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFilename="";
        }
        if (loaderReceiver!=null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFilename="";
        }

        if (updaterReceiver!=null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        
        // Runs while currentCache is still set, because startSaving needs the map.
        saveIfChanged();
        
        // Listeners are detached so the map, which may still be in the static registry, no longer
        // calls back into this destroyed service.
        if (currentCache != null){
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        
        // Once this is null, the setItem* methods and the query methods fall back to their no-op
        // or default results.
        currentCache = null;
        
        super.onDestroy();
    }

    /**
     * Saves the current map under currentFilename, and only if a status change came after the last
     * finished save. It does nothing while currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    
    private void notifySaved(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * This and the setters below do nothing when there is no current map, for example after
     * onDestroy.
     */
    public void setItemStatus(String fromUri, CacheStatus status) {
        if (currentCache!=null){
            currentCache.setStatus(fromUri, status);
        }
    }
    
    public void setItemSize(String fromUri, int size) {
        if (currentCache!=null){
            currentCache.setSize(fromUri, size);
        }
    }
    
    public void setItemSizeAndStatus(String fromUri, int size, CacheStatus status) {
        if (currentCache!=null){
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }
    
    public void setItemPinned(String fromUri, boolean pinned) {
        if (currentCache!=null){
            currentCache.setPinned(fromUri, pinned);
        }
    }

    /**
     * Also used by mapDeleteListener, so DELETED is sent both for deletes this service starts and
     * for deletes the map reports.
     */
    void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.zennorex.kalthoum.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.zennorex.kalthoum.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when an existing cached file is reused instead of downloaded again.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.zennorex.kalthoum.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status goes out by enum name under STATUS, and the URI goes out under FILE rather than
     * FROM_URI.
     */
    private void notifyStatusChange(String fromUri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.STATUS", status.name());
        intent.putExtra("com.zennorex.kalthoum.music.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Uses the same ERROR action as notifyError, and adds the message and URI.
     */
    void notifyErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the file being loaded, or empty when no load is running. It is used to drop replies
     * for files no longer being loaded.
     */
    private String loadingFilename;
    /**
     * A null or empty name, or the file already loading, is ignored. The loader is started with
     * plain startService, unlike the saver, and starting it consumes any matching queued
     * nextFilename.
     */
    void loadFile(String filename) {
        
        if (filename!=null && filename.length()>0 && !filename.equals(loadingFilename)){
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zennorex.kalthoum.music.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            
            if (filename.equals(nextFilename)){
                nextFilename = "";
            }
        }
    }

    void notifyCancelled(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zennorex.kalthoum.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for the name, a fresh empty map becomes current, is registered, and
     * a load is requested. The LOADED reply then calls this again with merge true. With a
     * registered map, it gets this service's listeners and, when merge is set and it differs from
     * the current map, receives the current map through mergeFrom before it becomes current.
     */
    void selectCache(String newFilename, boolean merge) {
        AudioCacheMap map = getCacheMap(newFilename);

        if (map == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            currentCache.statusListener = cacheStatusListener;

            registerCacheMap(newFilename, currentCache);

            loadFile(newFilename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = cacheStatusListener;

            if (merge) {
                if (currentCache != null && map != currentCache) {
                    map.mergeFrom(currentCache);
                }
            }

            currentCache = map;
        }
        currentFilename = newFilename;
    }

    /**
     * False for a null URI and whenever the pending set is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
    }

    /**
     * current is true only when the broadcast's AUDIO_CACHE_FILENAME matches currentFilename.
     * Broadcasts for other cache files are still applied to the current map when their URI is
     * present in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String broadcastFilename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.AUDIO_CACHE_FILENAME");
            boolean current = broadcastFilename != null && broadcastFilename.equals(currentFilename);
            if ("com.zennorex.kalthoum.music.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
                // Marks the item as downloading and pending, then relays the event with the target
                // path.
                if (fromUri!=null && fromUri.length()>0 && (current || currentCache.isPresent(fromUri))){
                    String toPath = intent.getStringExtra("com.zennorex.kalthoum.music.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zennorex.kalthoum.music.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.zennorex.kalthoum.music.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }else if ("com.zennorex.kalthoum.music.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (current || currentCache.isPresent(fromUri)) {
                        String toPath = intent.getStringExtra("com.zennorex.kalthoum.music.extra.TO_PATH");
                        // The finished item is pinned first and its status set second.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay intent is ignored, and the download is
                                    // still recorded and reported.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from the set, because after removal
                        // isPending would always return false.
                        boolean isPending = current || isPending(fromUri);
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(fromUri, toPath);
                        // Only tracked downloads count down. When the last one ends, the map is
                        // saved if it changed and the notification is removed by
                        // stopForeground(true).
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current-map block above also ran. The finished
                    // download is forwarded to AudioCacheUpdater for the cache file it was started
                    // under.
                    if (!current) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.zennorex.kalthoum.music.extra.TO_PATH");
                        // All three values must be non-empty, or nothing is forwarded.
                        if (broadcastFilename != null && !broadcastFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()
                                ) {
                            Intent updateIntent = new Intent("com.zennorex.kalthoum.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if(intent!=null) {
                                // Copies every original extra, so AUTOPLAY and AUTOPLAY_INTENT
                                // travel with the request. The explicit extras below then replace
                                // any of the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.zennorex.kalthoum.music.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
                            updateIntent.putExtra("com.zennorex.kalthoum.music.extra.KEY", fromUri);
                            updateIntent.putExtra("com.zennorex.kalthoum.music.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }else if ("com.zennorex.kalthoum.music.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (current || currentCache.isPresent(fromUri))){
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.zennorex.kalthoum.music.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zennorex.kalthoum.music.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String toPath = intent.getStringExtra("com.zennorex.kalthoum.music.extra.TO_PATH");
                    // Shows only the last path segment: "/data/x/song.mp3" gives "song.mp3", a
                    // path with no '/' but with '\' splits on that, a path with neither is shown
                    // whole, and a null path gives empty text.
                    if (toPath!=null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash<0){
                            slash=toPath.lastIndexOf('\\');
                        }
                        if (slash>=0){
                            filename=toPath.substring(slash+1);
                        }else{
                            filename=toPath;
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification progressNotification=builder
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }else if ("com.zennorex.kalthoum.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (current || currentCache.isPresent(fromUri))){
                    // The cancelled status is recorded, and the counter and pending set are only
                    // updated for tracked downloads.
                    currentCache.setStatus(fromUri, CacheStatus.CANCELLED);
                    if (current || isPending(fromUri)){
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }else if ("com.zennorex.kalthoum.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (current || currentCache.isPresent(fromUri))){
                    currentCache.setStatus(fromUri, CacheStatus.ERROR);
                    // A non-empty message is relayed in the FILE extra of an ERROR broadcast.
                    // Otherwise the generic notifyError with an empty FILE is sent.
                    String message = intent.getStringExtra("com.zennorex.kalthoum.music.extra.ERROR_MESSAGE");
                    if (message!=null && message.length()>0){
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zennorex.kalthoum.music.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.zennorex.kalthoum.music.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }else{
                        notifyError();
                    }
                    if (current || isPending(fromUri)){
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles replies to loadFile. MERGE_AND_DELETE replies fold another cache file into the
     * current one, and the others adopt a loaded file only if it is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
                if (filename!=null && filename.length()>0){
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete){
                        boolean merged = false;

                        // Only applies to a file other than the current one whose map has been
                        // registered.
                        if (filename!=null && filename.length() > 0 && !filename.equals(currentFilename)){
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = cacheStatusListener;

                                if (map != currentCache) {
                                    if (currentCache != null) {
                                        // The current map is passed to the loaded map's mergeFrom,
                                        // and the loaded map then becomes current.
                                        map.mergeFrom(currentCache);
                                    }
                                }

                                currentCache = map;
                                // The merged map is stored under the current file's name, so later
                                // saves of currentFilename write it.
                                registerCacheMap(currentFilename, currentCache);
                                // The source file in app-private storage is deleted in the
                                // background if it exists, and the result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // result not used
                                        }
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                    deleteTask.execute(path);
                                }

                                // Recorded in preferences and then dropped from the registry, so
                                // getCacheMap returns null for that name afterwards. For example,
                                // current "a" and loaded "b" leave the merged map under "a" and
                                // "notfound_b" set.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename!=null && filename.length() > 0){
                                    if (cacheMaps != null){
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }

                        if (merged){
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map. loadingFilename is left unchanged on this path.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }else{
                        // A file that stopped being current while it loaded is not adopted, but
                        // loadingFilename is cleared either way so the next load can start.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(nextFilename)){
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                        loadingFilename = "";
                    }
                }
            }else if ("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
                // Only the file being loaded is reported; cancellations for other files are
                // dropped.
                if (filename!=null && filename.equals(loadingFilename)){
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            }else if ("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is only recorded in preferences, with no
                // broadcast and loadingFilename left unchanged.
                if (mergeAndDelete){
                    markNotFound(AudioCacheService.this, filename);
                }else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }else if ("com.zennorex.kalthoum.music.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped silently.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }
    
    /**
     * Downloads without overwrite or autoplay.
     */
    public boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }
    
    /**
     * Returns "" when there is no current map.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }
    
    /**
     * Returns true when the URI is already pending, is reused from cache, or has been queued. It
     * returns false for bad input, no current map, or no network. Every call past the pending
     * check starts the foreground notification and increments activeDownloads, including calls
     * that return early.
     */
    public boolean downloadFile(final String fromUri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        
        if (isPending(fromUri)){
            return true;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        startForegroundNotification(builder.build());
        
        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        
        if (!forceOverwrite) {
            // Reused only when the map lists the item as cached and its file still exists.
            // Otherwise it is downloaded again.
            if (currentCache.isCached(fromUri)) {
                final String toPath = currentCache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    setItemStatus(fromUri, CacheStatus.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }
        
        if (NetworkStatus.isConnected()) {
            currentCache.setStatus(fromUri, CacheStatus.QUEUED);

            (new File(currentCache.getDirectory())).mkdirs();
            // A new file name is stored first, so the TO_PATH read below uses it.
            currentCache.setFileName(fromUri, currentCache.generateFilename(fromUri));
            
            Intent intent=new Intent(this, FileDownloader.class);
            intent.putExtra("com.zennorex.kalthoum.music.extra.FROM_URI", fromUri);
            intent.putExtra("com.zennorex.kalthoum.music.extra.TO_PATH", currentCache.getPath(fromUri));
            intent.putExtra("com.zennorex.kalthoum.music.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY", autoplay);
            // Lets the downloader receiver tell later whether the download belongs to the cache
            // that is current by then.
            intent.putExtra("com.zennorex.kalthoum.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.zennorex.kalthoum.music.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent!=null){
                intent.putExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // Always false. forceOverwrite only skips the cached-file check above.
            intent.putExtra("com.zennorex.kalthoum.music.extra.OVERWRITE", false);
            
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.zennorex.kalthoum.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);

            addPendingDownload(fromUri);
            return true;
        }
        
        return false;
    }


    /**
     * This and the lookups below return false, an empty CacheItem or "" when there is no current
     * map.
     */
    @Override
    public boolean isItemPresent(String fromUri) {
        return (currentCache!=null)?currentCache.isPresent(fromUri):false;
    }
    
    @Override
    public boolean isItemCached(String fromUri) {
        return (currentCache!=null)?currentCache.isCached(fromUri):false;
    }
    @Override
    public CacheItem getCacheItem(String fromUri) {
        return (currentCache!=null)?currentCache.getItem(fromUri):CacheItem.empty();
    }
    @Override
    public String getItemPath(String fromUri) {
        return (currentCache!=null)?currentCache.getPath(fromUri):"";
    }
    @Override
    public String getItemFileName(String fromUri) {
        return (currentCache!=null)?currentCache.getFileName(fromUri):"";
    }

    /**
     * Returns true whenever the cache, URI, network and cached-state checks pass, even if the path
     * is empty or the background delete later fails. A file that is already missing is simply
     * unpinned and set READY, with no DELETED broadcast.
     */
    @Override
    public boolean deleteFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() != 0 && NetworkStatus.isConnected()
                && currentCache.isCached(fromUri)) {
            final String path = currentCache.getPath(fromUri);
            if (path!=null && path.length()>0){
                final File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // On success the item is unpinned and set READY, which keeps its
                                // entry in the map, and then DELETED is broadcast.
                                currentCache.setPinned(fromUri, false);
                                currentCache.setStatus(fromUri, CacheStatus.READY);
                                notifyDeleted(fromUri, path);
                            }else{
                                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                    deleteTask.execute(path);
                    
                }else{
                    currentCache.setPinned(fromUri, false);
                    currentCache.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
        }       

        return false;
    }
    
    /**
     * Handles the updater's replies for downloads forwarded from other cache files. Only URIs
     * still pending change the counter or can end the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.zennorex.kalthoum.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zennorex.kalthoum.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the URI was pending. Only a pending
                    // URI is removed and counted down.
                    if (isPending(fromUri)){
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }else{
                        notifyDownloaded(fromUri, toPath);
                    }
                }
            }else if ("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.KEY");
                if (fromUri!=null && fromUri.length()>0){
                    // Cancellation and errors send no broadcast of their own; they only release a
                    // pending download.
                    if (isPending(fromUri)){
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }else if ("com.zennorex.kalthoum.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.KEY");
                if (fromUri!=null && fromUri.length()>0){
                    if (isPending(fromUri)){
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }
}
