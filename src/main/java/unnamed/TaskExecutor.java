package unnamed;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

/**
 * Helper class that holds a method to execute an asynchronous task on the Honeycomb thread pool.
 */
public class TaskExecutor {

    private static TaskExecutor instance = null;

    /**
     * C'tor of TaskExecutor
     */
    private TaskExecutor() {
        super();
    }

    /**
     * Returns the singleton instance
     */
    public static final TaskExecutor getInstance() {
        // Lazy creation without synchronization; concurrent first calls may create more than one
        // instance, which holds no state.
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /**
     * Executes the task with the given parameter on AsyncTask.THREAD_POOL_EXECUTOR
     */
    @SuppressLint("NewApi")
	public void executeOnPool(AsyncTask<Object, ?, ?> asyncTask, Object param) {
        // The pool runs tasks concurrently, unlike the serial execute() used on later platform
        // versions by default.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }
}
