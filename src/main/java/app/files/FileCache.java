/*
 * Manages a cache directory chosen by preference: it resolves the directory, copies streams into
 * files, classifies file names by extension and removes files. cleanOldFiles relies on fileTypeOf
 * and isStale to pick what to delete.
 */
package app.files;

import android.content.Context;
import android.util.Log;

import app.filetype.FileType;

import androidx.preference.PreferenceManager;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;

public class FileCache {
    public static void cleanOldFiles(Context context) {
        // listFiles returns null when the directory is missing or cannot be listed, and
        // requireNonNull then throws NullPointerException. Because && binds tighter than ||, every
        // .wav file is deleted whatever its age, while other files go only if older than ten
        // minutes and of type CAS, ZIP or MSX; an old notes.txt stays.
        for (File file : Objects.requireNonNull(getCacheDir(context).listFiles())) {
            if (file.isFile() && (file.getName().matches("(?i:.+\\.wav)") ||
                    isStale(file) && !FileType.INVALID.equals(fileTypeOf(file.getName())))) {

                Log.d("Cache/Clean", "delete: " + file.getAbsolutePath());
                if (!file.delete()) {
                    Log.w("Clean", "Failed to clean: " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Creates or truncates the file at filePath and copies the whole stream into it; inputStream
     * is not closed here. Returns null only if the file does not exist after writing.
     */
    public static String saveStreamToFile(String filePath, InputStream inputStream) throws IOException {
        File file = new File(filePath);
        try (OutputStream outputStream = new FileOutputStream(file)) {
            IOUtils.copy(inputStream, outputStream);
        }
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public static File getCacheDir(Context context) {
        // Falls back to the app's own cache when no "cache_dir" preference is set.
        String dir = PreferenceManager.getDefaultSharedPreferences(context).getString("cache_dir",
                context.getCacheDir().getAbsolutePath());
        return new File(Objects.requireNonNull(dir));
    }

    public static FileType fileTypeOf(String name) {
        // matches must cover the whole name, and .+ needs at least one character before the dot,
        // so "game.CAS" is CAS but ".cas" alone is INVALID.
        if (name.matches("(?i:.+\\.cas$)")) {
            return FileType.CAS;
        } else if (name.matches("(?i:.+\\.zip$)")) {
            return FileType.ZIP;
        } else if (name.matches("(?i:.+\\.rom)") || name.matches("(?i:.+\\.bas)")
                || name.matches("(?i:.+\\.asc)") || name.matches("(?i:.+\\.bin)")
                || name.matches("(?i:.+\\.ldr)") || name.matches("(?i:.+\\.mx1)")
                || name.matches("(?i:.+\\.mx2)")) {
            return FileType.MSX;
        } else {
            return FileType.INVALID;
        }
    }

    public static boolean isStale(File file) {
        // 10 * 60 * 1000 = 600000 ms, so any file last modified more than ten minutes ago is
        // stale.
        long maxAge = new Date(System.currentTimeMillis() - 10 * 60 * 1000L).getTime();
        return file.lastModified() < maxAge;
    }
}
