package se.caltetec.pyramidphoneedition;

import android.content.Context;

import java.io.File;

/**
 * Removes the files that SecondTabFragment moved into the app's files/download folder.
 */
public class CacheManager {

    public void deleteDownloadedFiles(Context context) {
        File[] files = new File(context.getFilesDir(), "download").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
