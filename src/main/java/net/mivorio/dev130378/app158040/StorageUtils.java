package net.mivorio.dev130378.app158040;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files: the app's folder on the external storage.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when the external storage is mounted for reading and writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only builds the path: nothing here checks the storage state or creates the folder.
     */
    static String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev130378.app158040/cache/audio").getPath();
    }
}
