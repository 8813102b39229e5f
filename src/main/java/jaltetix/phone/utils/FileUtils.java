/*
 * Builds slash-terminated paths under the app's external files directory and deletes directory
 * trees.
 */
package jaltetix.phone.utils;

import android.content.Context;

import java.io.File;

import jaltetix.phone.app.AppConfig;

public final class FileUtils {

    public static String getFilesDirPath(Context context) {
        return context.getExternalFilesDir(null) + "/";
    }

    public static String getDataDirPath(Context context) {
        // Appends AppConfig.appFolderName and a slash, so callers can add file names directly.
        return getFilesDirPath(context) + AppConfig.appFolderName + "/";
    }

    /**
     * Delete files in a directory recursively, then the directory itself.
     */
    public static boolean deleteRecursively(File f) {
        if (f.exists()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    deleteRecursively(files[i]);
                else
                    files[i].delete();
            }
        }
        // Children are deleted depth-first and their results ignored; only the result of deleting
        // f itself is returned, and a missing f gives false.
        return f.delete();
    }
}
