/*
 * Looks up the activity's fixed views once, at construction, and hands them to the controllers and
 * search bars. It owns the drawer: fillDrawer builds the basement menu from the config and locks
 * the drawer shut when the menu is empty, which also makes getDrawerToggle return null so that
 * home means back. It tracks modal mode and announces changes through NotificationCenter, records
 * the last touch point, and places overlay views below the app bar.
 */
package com.ralnotor.troposphere.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity's views: the app bar with the toolbar, the main frame under it, the overlay over
 * both, and the drawer with the basement menu.
 */
public class LayoutManager {

    public enum OVERLAY_POSITION {
        BELOW_NAVBAR
    }

    private final TroposphereActivity activity;
    private final ViewGroup toolbarLayout;
    private final ViewGroup mainFrame;
    private final ViewGroup mainContainer;
    private final ViewGroup overlayLayout;
    private final DrawerLayout drawerLayout;
    private final ListView drawerList;
    private final ActionBarDrawerToggle drawerToggle;
    /**
     * Set by fillDrawer; it decides both the drawer's lock mode and whether the toggle is exposed.
     */
    private boolean hasDrawerItems;
    private boolean modalMode;
    /**
     * The last touch point in pixels, truncated to int, as recorded by the activity's
     * dispatchTouchEvent.
     */
    private int lastXPos;
    private int lastYPos;

    public LayoutManager(TroposphereActivity activity) {
        this.activity = activity;
        toolbarLayout = activity.findViewById(R.id.app_bar_layout);
        mainFrame = activity.findViewById(R.id.main_frame);
        mainContainer = activity.findViewById(R.id.main_container);
        overlayLayout = activity.findViewById(R.id.overlay);
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerList = activity.findViewById(R.id.drawer_list);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        // The toggle listens to the drawer so its icon follows opening and closing; syncDrawer
        // makes it show the current state.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Lists the config's basement_menu.items in the drawer by title; a tap jumps to its jump_url.
     */
    void fillDrawer(NavigationManager manager) {
        // A missing items list gives an empty array, and the drawer is then locked shut below.
        List<JSONObject> items = Config.opt("basement_menu.items", new JSONArray()).toJSONList();
        ArrayList<String> titles = new ArrayList<>();
        for (JSONObject item : items) {
            titles.add(item.optString("title"));
        }
        drawerList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        // position indexes the same list the titles came from, so each tap maps back to its own
        // item.
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawers();
            // The jump URL goes through handleUrl, so it may also be an action: URL.
            manager.handleUrl(Utils.getAlternativeResourceUrl(items.get(position).opt("jump_url")));
        });
        hasDrawerItems = !items.isEmpty();
        // Locking keeps the drawer from being swiped open when it has nothing to show.
        drawerLayout.setDrawerLockMode(hasDrawerItems ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public ViewGroup getToolbarLayout() {
        return toolbarLayout;
    }

    public ViewGroup getMainFrame() {
        return mainFrame;
    }

    public ViewGroup getMainContainer() {
        return mainContainer;
    }

    public ViewGroup getOverlayLayout() {
        return overlayLayout;
    }

    /**
     * @return the drawer's toggle, or null when the basement menu has no items.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return hasDrawerItems ? drawerToggle : null;
    }

    public void syncDrawer() {
        drawerToggle.syncState();
    }

    public boolean isModalMode() {
        return modalMode;
    }

    /**
     * Posts app.show_modal or app.hide_modal when the mode changes.
     */
    void setModalMode(boolean modal) {
        // Calling again with the same mode posts nothing.
        if (modal == modalMode) return;
        modalMode = modal;
        NotificationCenter.post(modal ? "app.show_modal" : "app.hide_modal", null);
    }

    public void setLastTouch(float x, float y) {
        lastXPos = (int) x;
        lastYPos = (int) y;
    }

    public int getLastXPos() {
        return lastXPos;
    }

    public int getLastYPos() {
        return lastYPos;
    }

    /**
     * Shows the view over the main frame, from the bottom of the navigation bar plus the offset
     * down; unless kept, what the overlay showed before goes.
     */
    public void setOverlay(View view, OVERLAY_POSITION position, boolean keep, int offset) {
        if (!keep) clearOverlay();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // getBottom is read at call time, so the app bar must already be laid out; for example, a
        // bottom of 168 with offset 0 gives a 168px top margin.
        params.topMargin = toolbarLayout.getBottom() + offset;
        overlayLayout.addView(view, params);
    }

    public void clearOverlay() {
        overlayLayout.removeAllViews();
    }

    public static void clearParentView(View view) {
        // A view without a parent is left as it is, so callers can detach before re-adding without
        // checking first.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
