/*
 * Loads avatars, message photos and quick-reply images off the main thread and sets them on the
 * main thread. Bitmaps are kept in memory by URL; a URL that failed is not tried again until its
 * cooldown ends or clearCooldowns is called. Relative URLs are joined to the server URL, and the
 * session token is sent only to that server. Each ImageView is tagged with the URL it waits for,
 * so a recycled row never shows a picture meant for an earlier row.
 */
package com.ralvatia.fbunified;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageCache {
    private static final long FAIL_COOLDOWN_MS = 60_000L;
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Long> failedAt = new ConcurrentHashMap<>();
    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount());
                }
            };

    /**
     * Shows the avatar over the initials; without a URL, or when it fails, the initials stay.
     */
    public static void loadAvatar(ImageView iv, int convId, String url, String serverUrl, String token) {
        if (isBlank(url)) {
            iv.setTag(null);
            iv.setImageDrawable(null);
            iv.setVisibility(View.GONE);
            return;
        }
        load(iv, url, serverUrl, token, null, () -> iv.setVisibility(View.GONE));
    }

    public static void loadInto(ImageView iv, String url) {
        load(iv, url, null, null, null, null);
    }

    public static void loadMessageImage(ImageView iv, int msgId, int idx, String url, String serverUrl,
                                        String token, Runnable onError) {
        load(iv, url, serverUrl, token, null, onError);
    }

    public static void loadMessageImageWithCallbacks(ImageView iv, int msgId, int idx, String url, String serverUrl,
                                                     String token, Runnable onSuccess, Runnable onError) {
        load(iv, url, serverUrl, token, onSuccess, onError);
    }

    public static Bitmap getCachedMessage(int msgId, int idx, String url) {
        return url == null ? null : memory.get(url);
    }

    public static void prefetchThreadImages(JSONArray messages, String serverUrl, String token) {
        if (messages == null) return;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String type = m.optString("attachment_type", "");
            if (!"image".equalsIgnoreCase(type) && !"sticker".equalsIgnoreCase(type)) continue;
            Object raw = m.opt("attachment_url");
            JSONArray urls = raw instanceof JSONArray ? (JSONArray) raw : null;
            if (urls == null && raw != null && raw.toString().trim().startsWith("[")) {
                try { urls = new JSONArray(raw.toString().trim()); } catch (Exception ignored) {}
            }
            if (urls == null) prefetch(raw == null ? null : raw.toString().trim(), serverUrl, token);
            else for (int j = 0; j < urls.length(); j++) prefetch(urls.optString(j, ""), serverUrl, token);
        }
    }

    public static void prefetchAvatars(JSONArray conversations, String serverUrl, String token) {
        if (conversations == null) return;
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject c = conversations.optJSONObject(i);
            if (c != null) prefetch(c.optString("sender_avatar", ""), serverUrl, token);
        }
    }

    public static void clearCooldowns() {
        failedAt.clear();
    }

    private static void prefetch(String url, String serverUrl, String token) {
        if (isBlank(url) || memory.get(url) != null || inCooldown(url)) return;
        pool.execute(() -> fetch(url, serverUrl, token));
    }

    private static void load(ImageView iv, String url, String serverUrl, String token,
                             Runnable onSuccess, Runnable onError) {
        iv.setTag(url);
        Bitmap cached = url == null ? null : memory.get(url);
        if (cached != null) {
            show(iv, cached, onSuccess);
            return;
        }
        iv.setImageDrawable(null);
        if (isBlank(url) || inCooldown(url)) {
            if (onError != null) onError.run();
            return;
        }
        pool.execute(() -> {
            Bitmap bmp = fetch(url, serverUrl, token);
            mainHandler.post(() -> {
                if (!url.equals(iv.getTag())) return;
                if (bmp != null) {
                    show(iv, bmp, onSuccess);
                } else if (onError != null) {
                    onError.run();
                }
            });
        });
    }

    private static void show(ImageView iv, Bitmap bmp, Runnable onSuccess) {
        iv.setImageBitmap(bmp);
        iv.setVisibility(View.VISIBLE);
        if (onSuccess != null) onSuccess.run();
    }

    private static Bitmap fetch(String url, String serverUrl, String token) {
        Bitmap cached = memory.get(url);
        if (cached != null) return cached;
        String base = serverUrl == null ? "" : serverUrl;
        String full = url.startsWith("http://") || url.startsWith("https://") ? url
                : base + (url.startsWith("/") ? "" : "/") + url;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(full).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            if (token != null && !token.isEmpty() && !base.isEmpty() && full.startsWith(base + "/")) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (conn.getResponseCode() == 200) {
                try (InputStream in = conn.getInputStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    if (bmp != null) {
                        memory.put(url, bmp);
                        failedAt.remove(url);
                        return bmp;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        failedAt.put(url, SystemClock.elapsedRealtime());
        return null;
    }

    private static boolean inCooldown(String url) {
        Long at = failedAt.get(url);
        return at != null && SystemClock.elapsedRealtime() - at < FAIL_COOLDOWN_MS;
    }

    private static boolean isBlank(String url) {
        return url == null || url.trim().isEmpty() || "null".equals(url);
    }
}
