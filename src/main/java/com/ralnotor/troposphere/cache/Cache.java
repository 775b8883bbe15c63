package com.ralnotor.troposphere.cache;

import android.util.Log;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Fetches pages and resources off the main thread: file:///android_asset/ URLs from the app's
 * assets, any other URL with java.net.URL.
 */
public class Cache {

    private static final String ASSETS = "file:///android_asset/";
    /**
     * A single thread runs fetches one at a time in request order, so their responses are posted
     * in that order too.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Fetches the URL and hands the response to the callback on the main thread.
     */
    public static void fetch(String url, Consumer<CacheResponse> callback) {
        executor.execute(() -> {
            CacheResponse response = new CacheResponse(url, read(url));
            TroposphereActivity.handler.post(() -> callback.accept(response));
        });
    }

    private static byte[] read(String url) {
        try (InputStream in = url.startsWith(ASSETS)
                ? BaseApp.getInstance().getAssets().open(url.substring(ASSETS.length()))
                : new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read returns at least one byte or -1 at the end of the
            // stream, so the > 0 test stops the loop at the end.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Log.w("Cache", "failed: " + url, e);
            return null;
        }
    }
}
