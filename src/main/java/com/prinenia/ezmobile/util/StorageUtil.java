/*
 * Reports free bytes on external storage and on the data partition, each computed as available
 * blocks times block size from StatFs.
 */
package com.prinenia.ezmobile.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    public static long getExternalStorageAvailableBytes() {

        // Returns -1 when external storage is not mounted, so callers can tell that apart from
        // zero free bytes.
        if(isExternalStorageMounted()) {
            File sdcard = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(sdcard.getPath());
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            // Both factors are long, so the product cannot overflow int. For example, 1000 free
            // blocks of 4096 bytes give 4,096,000.
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    @SuppressWarnings("deprecation")
    public static long getDataStorageAvailableBytes() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        return availableBlocks * blockSize;
    }
}
