package com.lorrodex.kgtalking.db;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space on external storage, where the city database is downloaded.
 */
public class AvailableSpaceHandler {

    public static long getExternalAvailableSpaceInMB() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Whole MB, rounded down, so 1.9 MB gives 1.
        return stat.getAvailableBytes() / (1024 * 1024);
    }
}
