/*
 * Computes free space on the data partition as the blocks available to apps times the block size.
 */
package com.maven.mavenflip.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    /** Free bytes of the internal storage. */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
