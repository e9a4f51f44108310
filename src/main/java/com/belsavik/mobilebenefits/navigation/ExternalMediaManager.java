package com.belsavik.mobilebenefits.navigation;

import android.content.Context;

import java.io.File;

/**
 * The media files the app keeps, such as receipt photos waiting for upload, in its own folder.
 */
public class ExternalMediaManager {

    private final File directory;

    private ExternalMediaManager(Context context) {
        directory = new File(context.getFilesDir(), "media");
    }

    public static ExternalMediaManager getInstance(Context context) {
        return new ExternalMediaManager(context);
    }

    public File getDirectory() {
        directory.mkdirs();
        return directory;
    }

    public void clear() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
