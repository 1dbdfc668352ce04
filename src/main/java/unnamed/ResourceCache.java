/*
 * Loads URLs into local files, reporting each file path or failure to a callback, within a
 * settable cache directory.
 */
package unnamed;

import java.io.File;

public interface ResourceCache extends LifecycleComponent {
	public interface ResourceCallback {
		void onLoaded(final String localUrl);
		void onError();
	}

	public abstract void load(final long taskId, final String url, final ResourceCallback callback);
	
	void setCacheDirectory(final File cacheDir);
}
