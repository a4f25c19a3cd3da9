/*
 * Keeps the cached API text (inbox list, threads, quick replies) as plain files in the app's
 * cache folder, so a screen can paint from them before the server answers.
 */
package com.ralvatia.fbunified;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class DiskCache {
    private static volatile File apiDir;

    public static void init(Context ctx) {
        File dir = new File(ctx.getApplicationContext().getCacheDir(), "api");
        if (!dir.equals(apiDir)) {
            dir.mkdirs();
            apiDir = dir;
        }
    }

    public static String readApiText(String name) {
        File f = apiDir == null ? null : new File(apiDir, name);
        if (f == null || !f.isFile()) return "";
        try {
            return ApiClient.readAll(new FileInputStream(f));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes through a temporary file and a rename, so a reader never sees half a file.
     */
    public static synchronized void writeApiText(String name, String text) {
        if (apiDir == null || text == null) return;
        File tmp = new File(apiDir, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(new File(apiDir, name));
    }

    public static synchronized void clearApiTextCache() {
        File[] files = apiDir == null ? null : apiDir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }
}
