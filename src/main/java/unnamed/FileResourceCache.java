/*
 * Downloads each URL once, on its own thread, into a file in the cache directory, and answers
 * callbacks with the file path or an error. Known results are answered on the caller's thread;
 * waiting callbacks are collected per URL and answered on the download thread. Failures are
 * remembered until setCacheDirectory, which also drops cached paths outside the new directory.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileResourceCache implements ResourceCache {
	private final Context context;
	private final List<String> failedUrls;
	private final List<String> pendingUrls;
	
	private final HashMap<String, List<ResourceCallback>> callbacks;
	private final HashMap<String, String> cachedPaths;
	
	private File cacheDir;
	
	public FileResourceCache(final Context context) {
		this.context = context;
		
		callbacks = new HashMap<String, List<ResourceCallback>>();
		failedUrls = new ArrayList<String>();
		
		cachedPaths = new HashMap<String, String>();
		pendingUrls = new ArrayList<String>();
	}

	@Override
	public synchronized void load(final long taskId, final String url, final ResourceCallback callback) {	
		try {
			// A URL that has failed once gets onError at once, without a new download.
			if(failedUrls.contains(url)) {
				callback.onError();
				return;
			}
			
			synchronized (cachedPaths) {
				if(cachedPaths.containsKey(url)) {
					callback.onLoaded(cachedPaths.get(url));
					return;
				}	
			}
			
			// Callbacks are dropped once a download has told them. Later loads are answered from
			// cachedPaths or failedUrls before they reach this list.
			if(!callbacks.containsKey(url)) {
				callbacks.put(url, new ArrayList<ResourceCache.ResourceCallback>());
			}
			callbacks.get(url).add(callback);
			
			// pendingUrls starts one download per URL; later loads only add callbacks.
			if(!pendingUrls.contains(url)) {
				pendingUrls.add(url);
				
			    final Runnable task = new Runnable() {
					
					@Override
					public void run() {
						try {
							// The time in the name gives each download a new file name.
							final File file = new File(cacheDir, CacheFileNames.md5(url + "_" + System.currentTimeMillis()));
							
							CacheFileNames.downloadToFile(new URL(url), file, context);
							if(!file.exists() || !file.isFile()) {
								throw new IOException("File " + url + " not existing or not a file");
							}
							
							String filePath = file.getAbsolutePath();
							
							synchronized (cachedPaths) {
								cachedPaths.put(url, filePath);	
							}
							
							// Answers and clears under the cache's lock, so a concurrent load
							// either joins the list before this block or finds the path in
							// cachedPaths.
							synchronized (FileResourceCache.this) {
								for(ResourceCallback cb : callbacks.get(url)) {
									cb.onLoaded(filePath);
								}	
								callbacks.get(url).clear();
							}
						}
						catch (Exception e) {
							synchronized (FileResourceCache.this) {
								failedUrls.add(url);
								for(ResourceCallback cb : callbacks.get(url)) {
									cb.onError();
								}
								callbacks.get(url).clear();
							}
						}
						finally {
							synchronized (FileResourceCache.this) {
								pendingUrls.remove(url);	
							}
						}
					}
				};
				
				new Thread(task).start();
			}
		}
		catch (final Exception e) {
			callback.onError();
		}
	}

    @Override
    public synchronized void setCacheDirectory(final File cacheDir) {
    	this.cacheDir = cacheDir;
    	
    	final String dirPath = cacheDir.getAbsolutePath();
    	
    	// Failed and pending marks are cleared; cached paths stay only if they start with the new
    	// directory's path, so with dirPath /a/cache the path /a/cache/x is kept.
    	failedUrls.clear();
    	pendingUrls.clear();
    	synchronized (cachedPaths) {
    		final List<String> removeUrls = new ArrayList<String>();
    		// Remove from cache index
        	for(String cachedUrl : cachedPaths.keySet()) {
        		if(!cachedPaths.get(cachedUrl).startsWith(dirPath)) {
        			removeUrls.add(cachedUrl);
        		}
        	}
        	
        	for(String removeUrl : removeUrls) {
        		cachedPaths.remove(removeUrl);
        	}	
		}
    }

	@Override
	public void destroy() {}

	@Override
	public void pause() {}

	@Override
	public void resume() {}
}
