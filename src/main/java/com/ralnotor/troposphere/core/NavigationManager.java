/*
 * Routes URLs to the controllers. The constructor fills the drawer, registers the page search
 * provider, and creates the controllers, which it configures, registers and initialises in list
 * order; any failure there ends in an IllegalStateException. handleUrl either fetches a page or
 * turns an action: URL into a type plus key/value data for every controller. A fetched page is
 * parsed as JSON, sets modal mode, may be added to the history, and then reaches each controller
 * first as the raw response and then as metadata. Back presses walk the history.
 */
package com.ralnotor.troposphere.core;

import android.net.Uri;
import android.util.Log;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.Cache;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.PageSearchProvider;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Creates the controllers and leads them from page to page. A page is a JSON document: its
 * metadata.
 */
public class NavigationManager implements BackHandler {

    private static final String ACTION = "action:";

    /**
     * Hears back from a controller that took an action.
     */
    public interface ActionRequestListener {
    }

    /**
     * The URLs of the pages jumped to, the current one last.
     */
    public static class History extends ArrayList<String> {
        /**
         * True when the URL appears anywhere after the first entry: with [a, b, c] it is true for
         * b or c and false for a or an unknown URL.
         */
        public boolean isBackPossible(CacheResponse response) {
            return lastIndexOf(response.getURL()) > 0;
        }
    }

    private final TroposphereActivity activity;
    private final LayoutManager layoutManager;
    private final History history = new History();
    /**
     * Every loop below walks this list in order, so controllers are always called in the order
     * they were added.
     */
    private final ArrayList<BaseController<?>> controllers = new ArrayList<>();

    public NavigationManager(TroposphereActivity activity, LayoutManager layoutManager) {
        this.activity = activity;
        this.layoutManager = layoutManager;
        layoutManager.fillDrawer(this);
        SearchManager.getInstance().addProvider("pages", new PageSearchProvider(this));
        controllers.add(new ActionBarController(this));
        try {
            for (BaseController<?> controller : controllers) {
                // Config fields are filled before the controller observes notifications or runs
                // init, so init can rely on them.
                controller.readConfig();
                NotificationCenter.addObserver(controller);
                controller.init();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public TroposphereActivity getActivity() {
        return activity;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public History getHistory() {
        return history;
    }

    /**
     * Opens a page, or hands an {@code action:type?key=value&...} URL to every controller.
     */
    public void handleUrl(String url) {
        url = Utils.realUrl(url);
        // If realUrl gives null, nothing happens.
        if (url == null) return;
        if (!url.startsWith(ACTION)) {
            jump(url, true);
            return;
        }
        int query = url.indexOf('?');
        // For example, action:search?q=a%20b gives type search and data {q: "a b"}.
        String type = url.substring(ACTION.length(), query < 0 ? url.length() : query);
        JSONObject data = new JSONObject();
        if (query >= 0) {
            for (String pair : url.substring(query + 1).split("&")) {
                // The limit of 2 keeps any further = inside the value; a pair with no = maps its
                // key to an empty string.
                String[] keyValue = pair.split("=", 2);
                data.put(Uri.decode(keyValue[0]), keyValue.length > 1 ? Uri.decode(keyValue[1]) : "");
            }
        }
        for (BaseController<?> controller : controllers) {
            // URL actions carry no processed data and no listener.
            controller.handleAction(type, data, null, null);
        }
    }

    private void jump(String url, boolean addToHistory) {
        for (BaseController<?> controller : controllers) {
            // Pending image queues are dropped before the new page loads.
            controller.cancelDownloadingResources();
        }
        Cache.fetch(url, response -> {
            // A failed fetch leaves the current page and the history unchanged.
            if (response.getData() == null) return;
            JSONObject metadata;
            try {
                metadata = JSONObject.parse(new String(response.getData(), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                Log.w("NavigationManager", "not a page: " + url, e);
                return;
            }
            boolean modal = metadata.optBoolean("modal");
            layoutManager.setModalMode(modal);
            // Modal pages never enter the history, so back from a modal page only leaves modal
            // mode.
            if (addToHistory && !modal) history.add(url);
            for (BaseController<?> controller : controllers) {
                controller.handleJump(response);
            }
            // Every controller has handled the jump before any of them receives the metadata.
            for (BaseController<?> controller : controllers) {
                controller.handleMetadata(metadata, url);
            }
        });
    }

    /**
     * Leaves a modal page, or goes back one page; on the first page the app closes.
     */
    @Override
    public void backPressed() {
        if (layoutManager.isModalMode()) {
            // Modal mode is left without reloading the page beneath it.
            layoutManager.setModalMode(false);
        } else if (history.size() > 1) {
            history.remove(history.size() - 1);
            // The previous page is fetched again without being re-added, since it is already the
            // last entry: [a, b, c] becomes [a, b] and b is reloaded.
            jump(history.get(history.size() - 1), false);
        } else {
            // With one page or none left, back closes the activity.
            activity.finish();
        }
    }

    public void invalidateViewCaches() {
        // The drawer is rebuilt from the config as well.
        layoutManager.fillDrawer(this);
        for (BaseController<?> controller : controllers) {
            controller.invalidateViewCaches();
        }
    }

    public void destroy() {
        for (BaseController<?> controller : controllers) {
            NotificationCenter.removeObserver(controller);
        }
    }
}
