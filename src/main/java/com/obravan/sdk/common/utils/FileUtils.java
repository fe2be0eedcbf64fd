/*
 * File helpers for the game's external files folder and for appending text.
 */
package com.obravan.sdk.common.utils;

import com.obravan.app.GameApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * The game's data folder on external storage, "" when there is none.
     */
    public static String getSDCardGameDataPath() {
        File dir = GameApplication.getInstance().getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available, for example when it
        // is unmounted.
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static void appendToFile(File file, String text) throws IOException {
        // The file is opened in append mode and created if missing, and the stream closes even
        // when the write throws.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
