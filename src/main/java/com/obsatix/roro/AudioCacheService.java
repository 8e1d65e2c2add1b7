/*
 * Runs as an Android service that holds the current audio cache map, starts downloads through
 * FileDownloader, and starts AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater to load, save
 * or update cache files. onCreate registers four local receivers whose replies update the map and
 * its bookkeeping, and are relayed to clients as AudioCache broadcasts. Downloads are tracked in
 * pendingDownloads and activeDownloadCount, which keep a foreground progress notification up and
 * trigger saveIfChanged when the count reaches zero. Maps are shared by cache filename through the
 * static cacheMaps table, so startSaver and switchCache register maps there before other code
 * looks them up. lastChangeTime against lastSaveTime decides whether a save is needed, and
 * saveFilename and loadFilename each track one save and one load in progress.
 */
package com.obsatix.roro;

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

import com.obsatix.roro.AudioCacheMap.CacheDeleteCallback;
import com.obsatix.roro.CacheItem.CacheItemStatus;
import com.obsatix.roro.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * One is counted per download() call that gets past the pending check. Completions, cancels
	 * and errors for counted downloads take one away and, at zero, save the cache if changed. A
	 * call that starts no download takes its one away too. At zero the foreground notification is
	 * removed.
	 */
	private int activeDownloadCount;
	/**
	 * Stamped by every item status change and every accepted load; hasChangedSinceSave compares it
	 * with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set to saveStartTime rather than to the finish time, so a change made while a save runs
	 * still counts. Example: save starts at 1000, a change lands at 1500, SAVED arrives at 2000;
	 * lastSaveTime becomes 1000, and 1500 > 1000 keeps the cache dirty.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Name of the save in progress, or empty when none; saver replies for any other name are
	 * ignored.
	 */
	private String saveFilename;
	/**
	 * Name of the load in progress, or empty; loadCache refuses to start a second load of the same
	 * name while it is set.
	 */
	private String loadFilename;
	/**
	 * When non-empty, this load is started once the current save ends, whether it succeeded, was
	 * cancelled or failed.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Name the current map is registered and saved under; download() tags each request with it so
	 * the downloader receiver can tell current-cache downloads from others.
	 */
	String currentFilename = "";
	/**
	 * Receives each status change after the local broadcast, when it is not null.
	 */
	private CacheStatusCallback statusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys whose downloads have started; set back to null whenever the last key is removed, so
	 * null and empty mean the same.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so maps outlive a single service instance; created lazily on first registration and
	 * keyed by cache filename.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Size argument passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() { return 1024; }

	/**
	 * Reports deletions the map performs: a DELETED broadcast on success, otherwise an ERROR
	 * broadcast naming the file.
	 */
	private CacheDeleteCallback cacheDeleteCallback = new CacheDeleteCallback() {
		@Override
		public final void onDelete(final String key, final String filename, final boolean result) {
			if(result)
				broadcastDeleted(key,filename);
			else {
				// Tell the client the file couldn't be deleted
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};

	/**
	 * Built at construction without a status callback; onCreate attaches itemStatusCallback or
	 * replaces the map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(),cacheDeleteCallback);

	/**
	 * Installed on every map this service makes current, so any status change marks the cache
	 * dirty for saveIfChanged and is broadcast as STATUS_CHANGE with the status enum name and the
	 * key.
	 */
	private CacheStatusCallback itemStatusCallback = new CacheStatusCallback() {
		@Override
		public final void onStatusChanged(final String key, CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			// Broadcast status changes...
			final Intent intent = new Intent();
			intent.setAction("com.obsatix.roro.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.obsatix.roro.extra.STATUS", status.name());
			intent.putExtra("com.obsatix.roro.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			// Send them to the listener if there is one...
			if(statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Writes true under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences; null or empty names write nothing, and apply() commits asynchronously.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if(filename != null && filename.length() > 0) {
			final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if(sharedPrefs != null) {
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Each call raises the count by one and reposts the foreground notification, so each must be
	 * matched by stopForegroundNotification or by a receiver decrement.
	 */
	private void startForegroundNotification(final Notification notification) {
		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void stopForegroundNotification() {
		// Clamps at zero so extra decrements can't drive the count negative; e.g. from 1 the count
		// drops to 0 and stopForeground(true) removes the notification.
		if (--activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			stopForeground(true);
		}
	}
	/**
	 * Returns null for a null or empty name, or before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		if(filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		else
			return null;
	}
	/**
	 * A null map removes the entry for that name; null or empty names are ignored.
	 */
	public static void registerCacheMap(final String filename, final AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if(cacheMaps != null) {
				if(map != null)
					cacheMaps.put(filename,map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Handles replies from AudioCacheSaver, matching them by FILENAME against saveFilename so
	 * replies for a superseded save do nothing.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.obsatix.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					// The save holds the changes made before it started
					lastSaveTime = saveStartTime;
					final Intent savedcast = new Intent();
					savedcast.setAction("com.obsatix.roro.AudioCache.broadcast.SAVED");
					savedcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedcast.putExtra("com.obsatix.roro.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedcast);
					// Clearing the name lets startSaver start a new save even under the same
					// filename.
					saveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						// There is a pending load - start it
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if("com.obsatix.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					broadcastCancelled(filename);
					saveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						// There is a pending load - start it
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if("com.obsatix.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					// The generic error carries an empty FILE extra, so clients get no filename
					// for a failed save.
					broadcastError();
					saveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						// There is a pending load - start it
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which updates a cache file other than the current
	 * one after a download for it finishes.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.obsatix.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.obsatix.roro.extra.KEY");
				if(key != null && key.length() > 0) {
					final String to = intent.getStringExtra("com.obsatix.roro.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.obsatix.roro.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.obsatix.roro.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A PendingIntent that was cancelled throws here and is silently
								// skipped.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a pending key had a download counted for it, so only a pending key
					// gives one back; a non-pending key is still reported as downloaded.
					if (isPendingDownload(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, to);
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							// Remove the notification
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key, to);
				}
			} else if("com.obsatix.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.obsatix.roro.extra.KEY");
				if(key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							// Remove the notification
							stopForeground(true);
						}
					}
				}
			} else if("com.obsatix.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.obsatix.roro.extra.KEY");
				if(key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							// Remove the notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheLoader; MERGE_AND_DELETE replies combine another cache file
	 * into the current map, while plain replies complete a load started by loadCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.obsatix.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					final boolean mergeAndDeleteFile = intent.getBooleanExtra("com.obsatix.roro.extra.MERGE_AND_DELETE", false);
					if(mergeAndDeleteFile) {
						boolean result = false;
						// A name equal to currentFilename is skipped, so this path never deletes
						// the current cache file.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// Works only if a map is already registered under the loaded name;
							// without one result stays false and nothing is broadcast.
							final AudioCacheMap otherMap = AudioCacheService.getCacheMap(filename);
							if (otherMap != null) {
								otherMap.deleteCallback = cacheDeleteCallback;
								otherMap.statusCallback = itemStatusCallback;
								// The loaded map receives the current map through merge(cacheMap)
								// and then becomes current. Example: current "a", loaded "b": map
								// b is merged with a's map, registered as "a", file b is deleted,
								// marked not found and unregistered.
								if(otherMap != cacheMap && cacheMap != null)
									otherMap.merge(cacheMap);
								cacheMap = otherMap;
								AudioCacheService.registerCacheMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
									new FileDeleteTask(new FileDeleteCallback() {
										@Override
										public final void onDeleteResult(final boolean success) {}
									}).execute(path);
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								AudioCacheService.registerCacheMap(filename, null);
								result = true;
							}
						}
						if (result) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(currentFilename) || filename.equals(loadFilename)) {
						switchCache(filename, true);
						if(filename.equals(pendingLoadFilename))
							pendingLoadFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadFilename = "";
					}
				}
			} else if("com.obsatix.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancel for any other name than the outstanding load is dropped.
				final String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
				if(filename != null && filename.equals(loadFilename)) {
					broadcastCancelled(filename);
					loadFilename = "";
				}
			} else if("com.obsatix.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
				final boolean mergeAndDeleteFile = intent.getBooleanExtra("com.obsatix.roro.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only marked not found; no error reaches clients
				// and loadFilename is left alone.
				if(mergeAndDeleteFile) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}
			} else if("com.obsatix.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
				final boolean mergeAndDeleteFile = intent.getBooleanExtra("com.obsatix.roro.extra.MERGE_AND_DELETE", false);
				// Errors from merge-mode loads are ignored entirely.
				if(!mergeAndDeleteFile) {
					if (filename != null && filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME names the cache the download was
	 * started for; downloads for other caches are still applied to the current map when it holds
	 * the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.obsatix.roro.extra.AUDIO_CACHE_FILENAME");
			final boolean currentCache = (filename != null && filename.equals(currentFilename));
			if("com.obsatix.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String from = intent.getStringExtra("com.obsatix.roro.extra.FROM_URI");
				// pendingDownloads is an ArraySet, so a repeated DOWNLOADING for the same key adds
				// nothing.
				if(from != null && from.length() > 0 && (currentCache || cacheMap.containsItem(from))) {
					final String to = intent.getStringExtra("com.obsatix.roro.extra.TO_PATH");
					cacheMap.setStatus(from, CacheItemStatus.DOWNLOADING);
					addPendingDownload(from);
					// Relay downloading msg to client
					broadcastDownloading(from,to);
				}
			}
			if("com.obsatix.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from = intent.getStringExtra("com.obsatix.roro.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(currentCache || cacheMap.containsItem(from)) {
						final String to = intent.getStringExtra("com.obsatix.roro.extra.TO_PATH");
						// The flag set true here is the one deleteItem clears when the file is
						// removed.
						cacheMap.setFlag(from, true);
						cacheMap.setStatus(from, CacheItemStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.obsatix.roro.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.obsatix.roro.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Decided before the key is removed below, because removing it would make
						// isPendingDownload false and the count would never come back down.
						boolean decrementActiveDLCount = (currentCache || isPendingDownload(from));
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(from,to);
						if(decrementActiveDLCount) {
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								// Remove the notification
								stopForeground(true);
							}
						}
					}
					// If it's not the current cache, then we need to update the
					// other audio cache
					if(!currentCache) {
						// For a download of another cache file, AudioCacheUpdater is started with
						// every original extra plus the cache name, key and path; its SAVED reply
						// then reaches AudioCacheUpdaterReceiver.
						final String to = intent.getStringExtra("com.obsatix.roro.extra.TO_PATH");
						if(filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
							final Intent updateIntent = new Intent("com.obsatix.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.obsatix.roro.extra.AUDIO_CACHE_FILENAME",filename);
							updateIntent.putExtra("com.obsatix.roro.extra.KEY",from);
							updateIntent.putExtra("com.obsatix.roro.extra.PATH",to);
							ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
						}
					}
				}
			}
			else if("com.obsatix.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String from = intent.getStringExtra("com.obsatix.roro.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCache || cacheMap.containsItem(from))) {
					final long bytes = intent.getLongExtra("com.obsatix.roro.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.obsatix.roro.extra.TOTAL_BYTES", 0);
					final String to = intent.getStringExtra("com.obsatix.roro.extra.TO_PATH");
					String base = "";
					if(to != null) {
						// Takes the text after the last '/' or, failing that, the last '\\'.
						// Example: "/data/audio/abc.mp3" gives "abc.mp3"; a path with neither
						// separator is used whole.
						int pos = to.lastIndexOf('/');
						if(pos < 0)
							pos = to.lastIndexOf('\\');
						if(pos >= 0)
							base = to.substring(pos+1);
						else
							base = to;
					}
					// The shared builder is mutated, so this text and progress stay on it for the
					// next build; setProgress takes int, so the long byte counts are narrowed
					// here.
					final Notification notification = getNotificationBuilder()
							.setContentText(base)
							.setProgress((int)totalBytes, (int)bytes, false)
							.build();
					// Using the foreground notification's id replaces that notification in place
					// rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.obsatix.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.obsatix.roro.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCache || cacheMap.containsItem(from))) {
					cacheMap.setStatus(from, CacheItemStatus.CANCELLED);
					// The count is given back only for a current-cache or pending download,
					// matching the DOWNLOADED branch.
					if(currentCache || isPendingDownload(from)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							// Remove the notification
							stopForeground(true);
						}
					}
				}
			}
			else if("com.obsatix.roro.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.obsatix.roro.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCache || cacheMap.containsItem(from))) {
					cacheMap.setStatus(from, CacheItemStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.obsatix.roro.extra.ERROR_MESSAGE");
					// A message from the downloader is relayed with the key; otherwise the generic
					// error with an empty FILE goes out.
					if(errorMessage != null && errorMessage.length() > 0) {
						final Intent errorcast = new Intent();
						errorcast.setAction("com.obsatix.roro.AudioCache.broadcast.ERROR");
						errorcast.addCategory(Intent.CATEGORY_DEFAULT);
						errorcast.putExtra("com.obsatix.roro.extra.ERROR_MESSAGE", errorMessage);
						errorcast.putExtra("com.obsatix.roro.extra.FILE", from);
						localBroadcastManager.sendBroadcast(errorcast);
					}
					else
						broadcastError();
					if(currentCache || isPendingDownload(from)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							// Remove the notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder holding this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		ConnectivityChecker.setContext(this);
		// Sets the "audio" subdirectory of the app cache dir on AudioCacheMap; download() creates
		// that directory on demand.
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());

		// Channels exist only from Android O; the id "audio_cache" must match the one
		// getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// Replaces a missing map or the shared empty map, so the status callback below is never
		// attached to the shared one.
		if (cacheMap == null || cacheMap == AudioCacheMap.emptyCacheMap) {
			cacheMap = new AudioCacheMap(defaultCacheSize(),cacheDeleteCallback);
		}
		cacheMap.statusCallback = itemStatusCallback;

		// Each receiver is created and registered only once; the null checks keep a repeated
		// onCreate from registering twice.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obsatix.roro.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obsatix.roro.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obsatix.roro.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obsatix.roro.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obsatix.roro.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obsatix.roro.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obsatix.roro.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obsatix.roro.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				saveFilename = "";
			}
		}
		if(loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obsatix.roro.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obsatix.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obsatix.roro.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obsatix.roro.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadFilename = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.obsatix.roro.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obsatix.roro.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obsatix.roro.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.  Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		// Receivers are removed before saving so no reply can reach the service while it is torn
		// down.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing saveFilename here means the saveIfChanged below is never blocked by an
			// earlier save of the same name.
			saveFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// startSaver registers the map in the static table, so the map outlives this instance for
		// the saver.
		saveIfChanged();
		if (cacheMap != null) {
			// The callbacks are inner objects of this service; detaching them stops a map still
			// held in cacheMaps from calling into a destroyed service.
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private boolean hasChangedSinceSave() {
		// Strictly greater: a change stamped at the same millisecond as the save start counts as
		// saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves regardless of changes; a null or empty filename makes startSaver do nothing.
	 */
	final void saveCache(final String filename) {
		startSaver(filename, cacheMap);
	}
	/**
	 * With no map registered under the name, a fresh map is registered and filled by loadCache;
	 * otherwise the registered map is adopted with this service's callbacks, and with
	 * reloadFromDisk the previous current map is merged into it. currentFilename changes in both
	 * cases.
	 */
	final void switchCache(String filename, boolean reloadFromDisk) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), cacheDeleteCallback);
			cacheMap.statusCallback = itemStatusCallback;
			AudioCacheService.registerCacheMap(filename,cacheMap);
			loadCache(filename);
		} else {
			map.deleteCallback = cacheDeleteCallback;
			map.statusCallback = itemStatusCallback;
			if(reloadFromDisk && cacheMap != null && map != cacheMap)
				map.merge(cacheMap);
			cacheMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * Saves under currentFilename, so nothing happens while no cache name has been set.
	 */
	private void saveIfChanged() {
		if(hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Built once and reused for every download notification, including the foreground one.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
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

	public final CacheItem getItem(String localFilename) {
		// cacheMap is null only after onDestroy; these accessors then return empty values instead.
		if(cacheMap != null)
			return cacheMap.getItem(localFilename);
		else
			return CacheItem.empty();
	}

	public final boolean hasItem(String localFilename) {
		if(cacheMap != null)
			return cacheMap.containsItem(localFilename);
		else
			return false;
	}

	public final boolean isCached(final String key) {
		if(cacheMap != null)
			return cacheMap.isCached(key);
		else
			return false;
	}

	public final String getItemPath(final String key) {
		if(cacheMap != null)
			return cacheMap.getPath(key);
		else
			return "";
	}

	public final String getItemKey(final String localFilename) {
		if(cacheMap != null) {
			return cacheMap.getKey(localFilename);
		} else
			return "";
	}

	final boolean isPendingDownload(final String from) {
		return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
	}

	private void addPendingDownload(final String from) {
		// Created lazily and ArraySet ignores duplicate keys, so a key counts once however often
		// it is added.
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(from);
	}

	public final void setItemStatus(final String key, final CacheItemStatus status) {
		if(cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setItemSize(final String key, final int size) {
		if(cacheMap != null) {
			cacheMap.setSize(key, size);
		}
	}
	public final void setItemSizeAndStatus(final String key, final int size, final CacheItemStatus status) {
		if(cacheMap != null) {
			cacheMap.setSizeAndStatus(key, size, status);
		}
	}
	public final void setItemFlag(final String key, final boolean flag) {
		if(cacheMap != null) {
			cacheMap.setFlag(key, flag);
		}
	}

	public final boolean downloadItem(final String localFilename) {
		return download(localFilename, false, false, null);
	}

	/**
	 * Returns true only when the map exists, the key is non-empty, the device reports connectivity
	 * and the item is cached; the file deletion itself may finish later.
	 */
	public final boolean deleteItem(final String localFilename) {
		if(cacheMap != null) {
			if(localFilename != null && localFilename.length() > 0) {
				if (ConnectivityChecker.isConnected()) {
					if (cacheMap.isCached(localFilename)) {
						final String path = cacheMap.getPath(localFilename);
						// Delete the file within a task
						if(path != null && path.length() > 0) {
							final File file = new File(path);
							if(file.exists()) {
								// The task runs asynchronously; only on success is the item reset
								// to READY and DELETED broadcast.
								new FileDeleteTask(new FileDeleteCallback() {
									@Override
									public final void onDeleteResult(final boolean success) {
										if(success) {
											// No longer downloaded
											cacheMap.setFlag(localFilename, false);
											cacheMap.setStatus(localFilename, CacheItemStatus.READY);
											broadcastDeleted(localFilename, path);
										} else {
											broadcastErrorMessage(localFilename, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
							} else {
								// No longer downloaded
								cacheMap.setFlag(localFilename, false);
								cacheMap.setStatus(localFilename, CacheItemStatus.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Returns true if the download is already pending, if the file is already cached on disk, or
	 * if the download has been started. Returns false with no map, an empty URI, or no
	 * connectivity. The notification and count are raised before these checks and lowered again
	 * when no download is started.
	 */
	public final boolean download(final String from, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// Make sure we're not already downloading the file first
		if(isPendingDownload(from))
			return true;

		// Put up a notification
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		// Verify that we have a valid CacheMap.
		// Also verify that the from is there.
		if(cacheMap != null && from != null && from.length() > 0) {
			// A cached entry whose file is missing falls through and is downloaded again.
			if(!overwrite && cacheMap.isCached(from)) {
				final String to = cacheMap.getPath(from);
				File file = new File(to);
				if(file.exists()) {
					cacheMap.setStatus(from, CacheItemStatus.READY);
					broadcastAlreadyInCache(from, to);
					stopForegroundNotification();
					return true;
				}
			}
			if (ConnectivityChecker.isConnected()) {
				// The status change goes through itemStatusCallback, which marks the cache dirty
				// and broadcasts QUEUED.
				cacheMap.setStatus(from, CacheItemStatus.QUEUED);
				// Make sure the cache map's directory exists
				final File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				// The generated path is stored first, and the downloader then gets the stored
				// value via getPath.
				String to = cacheMap.generatePath(from);
				cacheMap.setPath(from,to);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.obsatix.roro.extra.FROM_URI", from);
				intent.putExtra("com.obsatix.roro.extra.TO_PATH", cacheMap.getPath(from));
				intent.putExtra("com.obsatix.roro.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.obsatix.roro.extra.AUTOPLAY", autoplay);
				// Lets FileDownloaderReceiver match the reply to the current cache by name.
				intent.putExtra("com.obsatix.roro.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.obsatix.roro.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.obsatix.roro.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader is always sent OVERWRITE false; the overwrite parameter only
				// decides whether the cached-file check above is skipped.
				intent.putExtra("com.obsatix.roro.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				// Responses of type text/html are listed as unacceptable for this audio download.
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.obsatix.roro.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				// The count raised above stays raised until a receiver gives it back for this
				// pending key.
				addPendingDownload(from);
				return true;
			}
		}
		stopForegroundNotification();
		return false;
	}

	public final String getCacheDirectory() {
		if(cacheMap != null)
			return cacheMap.getDirectory();
		else
			return "";
	}
	final void loadCache(final String filename) {
		// A repeat request for the load already in progress is dropped; loadFilename is set before
		// the loader starts so its reply is recognised.
		if(filename != null && filename.length() > 0 && !filename.equals(loadFilename)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.obsatix.roro.extra.FILENAME", filename);
			loadFilename = filename;
			startService(intent);
			if(filename.equals(pendingLoadFilename))
				pendingLoadFilename = "";
		}
	}

	private void startSaver(final String saveFile, final AudioCacheMap map) {
		// A save of a different name replaces saveFilename, so replies for the earlier save are
		// then ignored; a save of the same name in progress isn't restarted.
		if(saveFile != null && saveFile.length() > 0 && map != null) {
			// Don't restart the saver if it's already saving the same thing
			if(!saveFile.equals(saveFilename)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// Registered before the saver starts, so getCacheMap(saveFile) returns this map.
				AudioCacheService.registerCacheMap(saveFile, map);
				intent.putExtra("com.obsatix.roro.extra.FILENAME", saveFile);
				saveFilename = saveFile;
				// Recorded so a successful save marks only changes before this moment as saved.
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	private void broadcastAlreadyInCache(final String from, final String to) {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obsatix.roro.extra.FROM_URI", from);
		intent.putExtra("com.obsatix.roro.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(final String from, final String to) {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obsatix.roro.extra.FROM_URI", from);
		intent.putExtra("com.obsatix.roro.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String from, final String to) {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obsatix.roro.extra.FROM_URI", from);
		intent.putExtra("com.obsatix.roro.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE extra so receivers always find the key present.
		intent.putExtra("com.obsatix.roro.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String filename, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obsatix.roro.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.obsatix.roro.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String from, final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obsatix.roro.extra.FROM_URI", from);
		intent.putExtra("com.obsatix.roro.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obsatix.roro.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.obsatix.roro.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obsatix.roro.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// A bare start just brings the service up and does nothing else.
		if(action.equals("com.obsatix.roro.AudioCache.action.START")) {
			// Nothing to do
		}
		else if(action.equals("com.obsatix.roro.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
			// An empty FILENAME falls back to currentFilename; if that is empty too, the save or
			// load below does nothing.
			if(filename == null || filename.length() == 0) {
				// Use the current name
				if(currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.obsatix.roro.extra.ONLY_IF_CHANGED",false);
			// With ONLY_IF_CHANGED the save is skipped when nothing changed since the last save
			// started.
			if(!onlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		}
		else if(action.equals("com.obsatix.roro.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.obsatix.roro.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				// Use the current name
				if(currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			loadCache(filename);
		}
		else if(action.equals("com.obsatix.roro.AudioCache.action.SET_ITEM")) {
			// Do nothing
		}
		else if(action.equals("com.obsatix.roro.AudioCache.action.DOWNLOAD")) {
			final String from = intent.getStringExtra("com.obsatix.roro.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.obsatix.roro.extra.OVERWRITE",false);
			final boolean autoplay = intent.getBooleanExtra("com.obsatix.roro.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.obsatix.roro.extra.AUTOPLAY_INTENT");
			// The result is dropped; clients learn the outcome only through broadcasts.
			download(from, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.obsatix.roro.AudioCache.action.DELETE")) {
			final String from = intent.getStringExtra("com.obsatix.roro.extra.FROM_URI");
			deleteItem(from);
		}

		// The system won't recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * This is called if the service is currently running and the user has removed a task that
	 * comes from the service's application.  If you have set ServiceInfo.FLAG_STOP_WITH_TASK
	 * then you will not receive this callback; instead, the service will simply be stopped.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Don't stop the service
		super.onTaskRemoved(rootIntent);
	}
}
