/*
 * Plays sounds from URLs on a pool of up to 15 MediaPlayer instances. Each play call returns a new
 * ID at once; a worker thread then takes a free slot, sets the source (a preloaded file, an asset
 * or the URL), prepares and starts the player, and registers the ID in playersById, idsByUrl,
 * playCounts and activeIds. Completion and error listeners repeat plays, or release the ID and
 * give its slot back. preload downloads files through a small task queue, and events reach the
 * caller's SoundListener through callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evvivo.tools.image.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaAudioPlayer implements AudioPlayer {
	private static final String TAG = MediaAudioPlayer.class.getSimpleName();

	/**
	 * Size of playerPool; at most this many sounds hold a player at once.
	 */
	private static final int MAX_PLAYERS = 15;
    private static final int MAX_CONCURRENT = 3;

	private final Activity activity;
	final SoundListener listener;
	
	private final Map<Integer, MediaPlayer> playersById;
	
	private final MediaPlayer[] playerPool;
	/**
	 * Free indices into playerPool; a slot leaves this list when a sound takes it and returns on
	 * release or on a failed start.
	 */
	final List<Integer> availableSlots;
	
	// Incremental sound IDs
	private int nextId;
	
	// Mapping from URL to mediaplayer IDs
	private final Map<String, List<Integer>> idsByUrl;
	// Mapping from URL to local file path
	private final Map<String, String> localFiles;
	// For currently playing IDs
	private final List<Integer> activeIds;

    private final List<Runnable> pendingTasks;
    /**
     * Count of started preload threads, guarded together with the queue by the pendingTasks lock.
     */
    private Integer runningTasks;

    public MediaAudioPlayer(final Activity activity, final SoundListener listener) {
		playersById = new HashMap<Integer, MediaPlayer>();
		playerPool = new MediaPlayer[MAX_PLAYERS];
		availableSlots = new ArrayList<Integer>();
		
		nextId = 0;
		idsByUrl = new HashMap<String, List<Integer>>();
		// Synchronized because preload threads write it while playback threads read it.
		localFiles = Collections.synchronizedMap(new HashMap<String, String>());
		activeIds = new ArrayList<Integer>();
        pendingTasks = new ArrayList<Runnable>();
        runningTasks = 0;

		this.activity = activity;
		this.listener = listener;
		
		for(int i=0; i<playerPool.length; ++i) {
			availableSlots.add(i);
		}
	}

	/**
	 * Plays left per sound ID: a positive count drops by one at each completion, and a negative
	 * one marks a looped sound.
	 */
	final HashMap<Integer, Integer> playCounts = new HashMap<Integer, Integer>();
	
	abstract static class PlayerAction {
		private PlayerAction() {}

		protected abstract void apply(final MediaPlayer player);
	} 
	
	/**
	 * Runs the action while holding playersById, and only when the ID is registered; unknown or
	 * released IDs do nothing.
	 */
	private void withPlayer(final int playerID, final PlayerAction action) {
		synchronized (playersById) {
	    	final MediaPlayer player = playersById.get(playerID);
	    	if(player != null) {
	    		action.apply(player);
	    	}	
		}
	}

	/**
	 * Forwards every event to the listener unchanged. Error and completion events from MediaPlayer
	 * are posted to the UI thread. Start, loading and setup-failure events fire on the worker
	 * thread; the start of a repeated play fires in the completion listener.
	 */
	private final SoundListener callback = new SoundListener() {

		@Override
		public void onSoundFinishedPlaying(final String url, final int soundID, final int slotID) {
			listener.onSoundFinishedPlaying(url, soundID, slotID);
		}

		@Override
		public void onSoundFinishedLoading(final String url) {
			listener.onSoundFinishedLoading(url);
		}

		@Override
		public void onSoundError(final String url, final int soundID, final String errorMessage) {
			listener.onSoundError(url, soundID, errorMessage);
		}

		@Override
		public void onSoundStartsPlaying(final String url, final int soundID, final int playsRemaining) {
			listener.onSoundStartsPlaying(url, soundID, playsRemaining);
		}
	};

    private void runTask(final Runnable task) {
        synchronized (pendingTasks) {
            // A task starts while runningTasks is at most 3, so up to 4 preloads run at once: with
            // 3 running, 3 > 3 is false and a fourth starts, and with 4 running the task is
            // queued.
            if(runningTasks > MAX_CONCURRENT) {
                pendingTasks.add(task);
            }
            else {
                ++runningTasks;
                new Thread(task).start();
            }
        }
    }
	
	/**
	 * IDs start at 1 and grow by one per call. The ID is returned before the worker thread has
	 * tried anything, so a later failure reaches onSoundError with this ID. Playback threads are
	 * started directly, outside the runTask limit.
	 */
	final synchronized int startPlayback(final String url, final int loops) {

        ++nextId;
        final Integer id = nextId;

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // playersById and availableSlots are held only while a slot is taken and while
                // the sound is registered, not while the player loads, so calls from the UI
                // thread do not wait for the network. Code that holds both takes playersById
                // first.
                Integer takenSlot = null;
                try {
                    final Integer slot;
                    final MediaPlayer player;
                    synchronized (availableSlots) {
                        if(availableSlots.size() <= 0) {
                            throw new IOException("Too many mediaplayers in use");
                        }

                        // Create a player if needed otherwise reset the old one
                        if(playerPool[availableSlots.get(0)] == null) {
                            playerPool[availableSlots.get(0)] = new MediaPlayer();
                        } else {
                            playerPool[availableSlots.get(0)].reset();
                        }

                        slot = availableSlots.get(0);
                        player = playerPool[slot];
                        // slot is an Integer, so remove deletes that value rather than the element
                        // at that index: with slots [2, 5, 6], removing value 2 leaves [5, 6],
                        // while removing at index 2 would drop 6.
                        availableSlots.remove(slot);
                        takenSlot = slot;
                    }

                    boolean streamSet = false;

                    // A file from preload is tried first; when it is missing or fails, the source
                    // falls back to the URL below.
                    if(localFiles.containsKey(url)) {
                        try {
                            final String localFilePath = localFiles.get(url);
                            final File localFile = new File(localFilePath);

                            if(localFile.exists() && localFile.isFile()) {
                                final FileInputStream localStream = new FileInputStream(localFile);
                                player.setDataSource(localStream.getFD());
                                // Closing the stream right after setDataSource is allowed; the
                                // player keeps its own reference to the file.
                                localStream.close();
                                streamSet = true;
                            }
                        } catch (Exception e) {
                            Log.e("EvvivoSDK", "Exception when playing audio");
                        }
                    }

                    if(!streamSet) {
                        final URL remoteUrl = new URL(url);

                        // Asset URLs are opened from the app's assets at their descriptor's offset
                        // and length, using the path after the asset marker.
                        if(ImageUtil.isLocalFile(remoteUrl)) {
                            final AssetFileDescriptor afd = activity.getAssets().openFd(stripAssetPrefix(remoteUrl.toString()));
                            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                        }
                        else {
                            player.setDataSource(url);
                        }
                    }

                    // Only negative counts loop. A count of n plays n times (0 plays
                    // once); the completion listener starts the plays left in playCounts.
                    player.setLooping(loops < 0);
                    // prepare blocks this worker thread until the source is ready, which for a
                    // remote URL may mean network access.
                    player.prepare();

                    synchronized (playersById) {
                        // register sound
                        playersById.put(id, player);
                        // From here release() gives the slot back.
                        takenSlot = null;
                        playCounts.put(id, loops);
                        if(!idsByUrl.containsKey(url)) {
                            idsByUrl.put(url, new ArrayList<Integer>());
                        }
                        idsByUrl.get(url).add(id);

                        player.start();

                        // Looped sounds get no start event; a count n reports n-1 plays remaining,
                        // so play reports 0.
                        if(loops >= 0) {
                            callback.onSoundStartsPlaying(url, id, loops-1);
                        }

                        activeIds.add(id);

                        // An error, the last play's completion or a stop gives the slot back.
                        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                synchronized (activeIds) {
                                    // free this slot
                                    release(id, mp);

                                    // MediaPlayer goes to an Error state...
                                    mp.reset();

                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            callback.onSoundError(url, id, what + ", " + extra);
                                        }
                                    });
                                    // Returning true tells MediaPlayer the error was handled, so
                                    // the completion listener is not called for it.
                                    return true;
                                }
                            }
                        });

                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                synchronized (activeIds) {
                                    // For playTimes 3 the start reports 2; the first completion
                                    // sees 2 and the second sees 1, each restarting and reporting
                                    // 1 and then 0; the third sees 0, releases and reports the
                                    // finish. play, and a count of 0, reach 0 or less at the first
                                    // completion.
                                    final int playsLeft = getPlayCount(id) - 1;
                                    if (playsLeft > 0) {
                                        playCounts.put(id, playsLeft);
                                        mp.start();
                                        callback.onSoundStartsPlaying(url, id, playsLeft - 1);
                                        return;
                                    }
                                    release(id, mp);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSoundFinishedPlaying(url, id, slot);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                catch (final Exception e) {
                    // A slot taken for a sound that never started is given back.
                    if (takenSlot != null) {
                        synchronized (availableSlots) {
                            availableSlots.add(takenSlot);
                        }
                    }
                    Log.e("EvvivoSDK", "Exception when playing audio");
                    // Errors before registration, including having no free slot, are reported on
                    // the worker thread.
                    callback.onSoundError(url, id, e.getMessage());
                }
            }
        };

        new Thread(task).start();

        return id;
	}

	/**
	 * Forgets a finished, failed or stopped sound and gives its player's slot back.
	 */
	private void release(final Integer soundID, final MediaPlayer player) {
		synchronized (playersById) {
			activeIds.remove(soundID);
			playCounts.remove(soundID);
			// A sound that holds no slot any more gives none back.
			if (playersById.remove(soundID) != null) {
				synchronized (availableSlots) {
					// The slot is found as the player's position in playerPool.
					availableSlots.add(Arrays.asList(playerPool).indexOf(player));
				}
			}
		}
	}

	private void onTaskFinished() {
        synchronized (pendingTasks) {
            --runningTasks;
            // The oldest queued task starts in place of the finished one, so runningTasks ends
            // where it was.
            if(pendingTasks.size() > 0) {
                final Runnable task = pendingTasks.get(0);
                ++runningTasks;
                new Thread(task).start();
                pendingTasks.remove(0);
            }
        }
    }
	
	@Override
	public int play(final String url) {
		// A count of 1 gives a single play with no repeat.
		return startPlayback(url, 1);
	}
	
	@Override
	public int playTimes(final String url, final int timesToPlay) {
		return startPlayback(url, timesToPlay);
	}
	
	private boolean isPlaying(final int soundID) {
		// Looped sounds store -1 and so count as not playing here.
		return getPlayCount(soundID) > 0;	
	}
	
	private int getPlayCount(final int soundID) {
		if(playCounts != null && playCounts.containsKey(soundID)) {
			return playCounts.get(soundID);
		}
		else {
			return 0;
		}
	}
	
	public void resumeAll() {
        synchronized (playersById) {
            // Restarts every registered sound that is not playing, including those paused one by
            // one with pauseSound.
            for(Integer soundID : activeIds) {
                MediaPlayer player = playersById.get(soundID);
                if(player != null && !player.isPlaying()) {
                    player.start();
                }
            }
        }
	}

	@Override
	public void stop(final int soundID) {
        withPlayer(soundID, new PlayerAction() {
            @Override
            protected void apply(MediaPlayer player) {
                if (player.isPlaying()) {
                    player.stop();
                }

                // The player is not reset here; startPlayback resets it when the slot is reused.
                // The URL keeps this ID in idsByUrl.
                release(soundID, player);
            }
        });
	}
	
	@Override
	public int playLooped(final String url) {
		return startPlayback(url, -1);
	}

	/**
	 * Should be called to suspend byte streaming (e.g. in onPause).
	 */
	public void pauseAll() {
        synchronized (playersById) {
            for(Integer soundID : activeIds) {
                MediaPlayer player = playersById.get(soundID);
                if(player != null && player.isPlaying()) {
                    player.pause();
                }
            }
        }
	}

    @Override
    public void pauseSound(final int soundID) {
        withPlayer(soundID, new PlayerAction() {
            @Override
            protected void apply(MediaPlayer player) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        });
    }
	
	public void releaseAll() {
		if(playerPool != null) {
            synchronized (playerPool) {
                for(MediaPlayer player : playerPool) {
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                    }
                }
            }
		}
		
		if(playersById != null) {
            synchronized (playersById) {
                playersById.clear();
            }
		}
		
		// With the slot list emptied and the pool released, later plays fail with the "Too many
		// mediaplayers in use" error.
		if(availableSlots != null) {
			synchronized (availableSlots) {
				availableSlots.clear();	
			}
		}
	}

    @Override
    public void resumeSound(final int soundID) {
        withPlayer(soundID, new PlayerAction() {
            @Override
            protected void apply(MediaPlayer player) {
                if(!player.isPlaying()) {
                    player.start();
                }
            }
        });
    }

    @Override
    public void stopSound(final String url) {
        synchronized (playersById) {
            // Stops, resets and releases each registered sound of the URL, then forgets the URL;
            // IDs already released are skipped.
            if (idsByUrl != null && idsByUrl.containsKey(url) && idsByUrl.get(url) != null) {
                for (Integer soundID : idsByUrl.get(url)) {
                    final MediaPlayer player = playersById.get(soundID);
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.reset();
                        release(soundID, player);
                    }
                }
                idsByUrl.remove(url);
            }
        }
    }

	static InputStream openStream(final Context context, final String url) throws IOException {
		final InputStream is;
		if(url.contains("/android_asset/")) {
			final String path = url.substring(url.indexOf("/android_asset/") + "/android_asset/".length());
			is = context.getAssets().open(path);
		}
		else {
			is = new URL(url).openStream();
		}
		
		return is;
	}

    @Override
    public synchronized void preload(final String url) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each preload writes to a new temporary file in the SDK cache directory,
                    // named from the current time.
                    final String filePath = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".tmp", SdkUtil.getSdkCacheDir(activity)).getAbsolutePath();
                    final File file = new File(filePath);

                    CacheFileNames.downloadToFile(new URL(url), file, activity);
                    // The path is stored only after the download succeeds, so startPlayback never
                    // gets a path for a failed download.
                    localFiles.put(url, filePath);

                    callback.onSoundFinishedLoading(url);
                }
                catch (final Exception e) {
                    // -1 marks an error that belongs to no sound ID.
                    callback.onSoundError(url, -1, e.getMessage());
                }
                // Runs after both outcomes so the next queued preload can start.
                onTaskFinished();
            }
        };

        runTask(task);
    }

    @Override
    public void destroy() {
        releaseAll();
    }

    @Override
    public void pause() {
        pauseAll();
    }

    @Override
    public void resume() {
        resumeAll();
    }

	public static String stripAssetPrefix(final String str) {
		
		
		// Same asset mapping as openStream. Strings without the marker are returned unchanged.
		return str.contains("/android_asset/")? str.substring(str.indexOf("/android_asset/") + "/android_asset/".length()):str;
	}
}
