/*
 * Base for screen parts driven by the NavigationManager. The manager creates a controller, calls
 * readConfig to fill annotated fields from the config under the controller's simple class name,
 * registers it with NotificationCenter, and then calls init. On each page jump the controller gets
 * handleJump and then handleMetadata with the page's JSON. It also carries a small image loader:
 * subclasses queue URLs by key, call downloadAdditionalResources, and read the results with
 * getDrawable once resourcesDownloaded fires.
 */
package com.ralnotor.troposphere.core;

import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.Cache;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigBoolean;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigJSON;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A part of the app's screen, driven by its config (at its address, the class's simple name) and
 * by the pages that the NavigationManager jumps to.
 */
public abstract class BaseController<T extends View> extends ContextWrapper {

    protected final NavigationManager manager;
    protected T view;
    protected JSONObject metadata;
    protected String baseUrl;
    /**
     * Queued resource requests: the URL under each key.
     */
    protected HashMap<String, String> asyncStates = new HashMap<>();
    /**
     * Progress of the current download batch; only images that decode successfully increase
     * finishedTasksCount.
     */
    protected int finishedTasksCount;
    protected int totalTasksCount;
    /**
     * Decoded images by key. They are kept across batches, so a key from an earlier batch stays
     * readable until it is overwritten.
     */
    private final HashMap<String, Drawable> drawables = new HashMap<>();

    public BaseController(NavigationManager manager) {
        // Wraps the activity, so the controller itself serves as the Context for inflating views,
        // resources and system services.
        super(manager.getActivity());
        this.manager = manager;
    }

    protected abstract void init() throws Exception;

    protected abstract void createView();

    /**
     * Fills the fields annotated with the Config annotations from the config.
     */
    void readConfig() throws IllegalAccessException {
        // getDeclaredFields covers only the concrete class's own fields, not those inherited from
        // its superclasses.
        for (Field field : getClass().getDeclaredFields()) {
            ConfigArray array = field.getAnnotation(ConfigArray.class);
            ConfigBoolean bool = field.getAnnotation(ConfigBoolean.class);
            ConfigInteger integer = field.getAnnotation(ConfigInteger.class);
            ConfigJSON json = field.getAnnotation(ConfigJSON.class);
            ConfigString string = field.getAnnotation(ConfigString.class);
            String path;
            boolean optional;
            Object def = null;
            if (array != null) {
                path = array.path();
                optional = array.isOptional();
            } else if (bool != null) {
                path = bool.path();
                optional = bool.isOptional();
                def = bool.defaultValue();
            } else if (integer != null) {
                path = integer.path();
                optional = integer.isOptional();
                def = integer.defaultValue();
            } else if (json != null) {
                path = json.path();
                optional = json.isOptional();
            } else if (string != null) {
                path = string.path();
                optional = string.isOptional();
                def = string.defaultValue();
            } else continue;
            // For example, path title on a field of ActionBarController is looked up as
            // ActionBarController.title.
            Object value = Config.opt(getAddress(path));
            if (value == null && !optional)
                throw new IllegalStateException("missing in the config: " + getAddress(path));
            if (value instanceof Number && integer != null)
                value = ((Number) value).intValue() * integer.multiplier();
            // Allows private fields to be set.
            field.setAccessible(true);
            // A missing optional value takes the annotation's default; array and JSON annotations
            // supply none, so those fields are set to null.
            field.set(this, value == null ? def : value);
        }
    }

    public NavigationManager getManager() {
        return manager;
    }

    public T getView() {
        return view;
    }

    public TroposphereActivity getActivity() {
        return manager.getActivity();
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this);
    }

    public View inflate(int layout, ViewGroup parent, boolean attach) {
        return getLayoutInflater().inflate(layout, parent, attach);
    }

    public void post(Runnable runnable) {
        TroposphereActivity.handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        TroposphereActivity.handler.postDelayed(runnable, delayMillis);
    }

    protected void logf(String format, Object... args) {
        Log.d(getClass().getSimpleName(), String.format(format, args));
    }

    public String getAddress(String path) {
        // For example, path items in a class named Foo gives Foo.items.
        return getClass().getSimpleName() + "." + path;
    }

    /**
     * The default ignores jumps; NavigationManager does not use the returned value.
     */
    public boolean handleJump(CacheResponse response) {
        return false;
    }

    public void handleMetadata(JSONObject metadata, String url) {
        this.metadata = metadata;
        baseUrl = url;
    }

    public void handleAction(String type, JSONObject data, Object processedData, NavigationManager.ActionRequestListener actionRequestListener) {
    }

    public void invalidateViewCaches() {
    }

    public void cancelDownloadingResources() {
        // Only the queue is dropped; fetches already started still finish and run their callbacks.
        asyncStates.clear();
    }

    /**
     * Queues the image whose URL (or list of alternative URLs) stands in the config at the
     * controller's address + configPath + "." + attr.
     */
    protected void createDrawableRequest(String configPath, String key, String attr) {
        // If no URL comes back from the config value, nothing is queued.
        String url = Utils.getAlternativeResourceUrl(Config.opt(getAddress(configPath) + "." + attr));
        if (url != null) addAsynchronousRequest(url, key);
    }

    protected void addAsynchronousRequest(String url, String key) {
        // A repeated key replaces the earlier URL, so each key is fetched at most once per batch.
        asyncStates.put(key, url);
    }

    /**
     * Fetches the queued images; each one that is no image goes to requestFailed, and
     * resourcesDownloaded runs once all have come back.
     */
    protected void downloadAdditionalResources() {
        finishedTasksCount = 0;
        // Counters reset on each call; with an empty queue no callback runs, so
        // resourcesDownloaded is not called.
        totalTasksCount = asyncStates.size();
        for (Map.Entry<String, String> request : asyncStates.entrySet()) {
            // The key is captured per request, so each response is stored under its own key
            // whatever order the responses arrive in.
            String key = request.getKey();
            Cache.fetch(request.getValue(), response -> {
                Drawable drawable = response.getDrawable(getResources());
                if (drawable == null) {
                    requestFailed(response);
                    return;
                }
                drawables.put(key, drawable);
                // Callbacks run on the main thread, one at a time. For example, with three queued
                // images the third success makes 3 == 3 and fires resourcesDownloaded; an image
                // that fails is not counted.
                if (++finishedTasksCount == totalTasksCount) resourcesDownloaded();
            });
        }
    }

    public Drawable getDrawable(String key) {
        return drawables.get(key);
    }

    public void requestFailed(CacheResponse response) {
        logf("request failed: %s", response.getURL());
    }

    protected void resourcesDownloaded() {
    }
}
