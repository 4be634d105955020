/*
 * Empties the app's cache directory by walking it depth first.
 */
package com.lorlerix.iptv;

import android.content.Context;

import java.io.File;

public class AppUtils {

    /** Deletes everything in the app's cache folder. */
    public static void deleteCache(Context context) {
        deleteDir(context.getCacheDir());
    }

    /**
     * Each directory's children are deleted before the directory itself, since File.delete fails
     * on a non-empty directory. The children's results are ignored, and the cache directory passed
     * in is also handed to delete at the end.
     */
    private static boolean deleteDir(File dir) {
        if (dir == null)
            return false;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
