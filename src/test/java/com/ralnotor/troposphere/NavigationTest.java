/*
 * Checks the toolbar's navigation against four pages and a two-item side menu. The hamburger shows
 * only on menu pages, and the home button opens the drawer there and goes back elsewhere. A modal
 * page keeps the bar beneath it, and a posted message or a changed menu rebuilds what the bar and
 * the drawer show. Helpers that act call settle() before returning, so the asserts read the
 * finished state.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.jsonmap.JSONArray;
import org.junit.Test;

import java.util.List;

public class NavigationTest extends AppTest {

    /**
     * Home and Alarm are the menu's pages, while other.json is not and adds the lock button, and
     * modal.json is modal; sensors.changed is listed so that posting it rebuilds the buttons.
     */
    private void start() throws Exception {
        pages("home.json", "{\"action_bar\": {\"title\": \"Home\"}}",
                "alarm.json", "{\"action_bar\": {\"title\": \"Alarm\"}}",
                "other.json", "{\"action_bar\": {\"title\": \"Other\", \"action_items\": [\"lock\"]}}",
                "modal.json", "{\"modal\": true, \"action_bar\": {\"title\": \"Modal\", \"action_items\": []}}");
        start("""
                "navigation_subview": {"background_color": "#3F51B5"},
                "invalidate_messages": ["sensors.changed"],
                "right_buttons": [{"name": "lock", "image_normal_state": "file:///android_asset/images/cart.png",
                  "image_selected_state": "file:///android_asset/images/cart_selected.png", "selected_condition": "armed"}]""",
                """
                "basement_menu": {"items": [{"title": "Home", "jump_url": "home.json"}, {"title": "Alarm", "jump_url": "alarm.json"}]},""");
    }

    /**
     * Any navigation icon other than a DrawerArrowDrawable, or no icon at all, counts as not the
     * hamburger.
     */
    private boolean hamburger() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable;
    }

    private void tapHome() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
    }

    private void back() {
        activity.onBackPressed();
        settle();
    }

    @Test
    public void hamburgerOnMenuPagesUpArrowElsewhereAndBack() throws Exception {
        start();
        assertTrue(hamburger());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        tapHome();
        for (int i = 0; i < 3; i++) {
            // DrawerLayout moves the drawer from computeScroll, which runs while drawing, so these
            // rounds let the slide finish before isDrawerOpen is asked.
            draw(activity.getWindow().getDecorView());
            settle();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView list = activity.findViewById(R.id.drawer_list);
        // Position 1 is Alarm; back from it later returns to Home, so choosing a menu item goes on
        // top of the current page.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        settle();
        assertEquals("Alarm", title());
        assertTrue(hamburger());
        // other.json is not a menu page, so the hamburger is gone and the home button then acts as
        // back to Alarm.
        open("other.json");
        assertFalse(hamburger());
        tapHome();
        assertEquals("Alarm", title());
        back();
        assertEquals("Home", title());
    }

    @Test
    public void modalPageLeavesTheBarAsItWas() throws Exception {
        start();
        open("other.json");
        open("modal.json");
        // The modal page's own title and empty action_items are not applied, so Other's title and
        // its one lock button stay.
        assertEquals("Other", title());
        assertEquals(1, container(R.id.right_container).getChildCount());
        assertFalse(hamburger());
        back();
        assertEquals("Other", title());
        back();
        assertEquals("Home", title());
    }

    @Test
    public void invalidateMessagesRebuildTheButtons() throws Exception {
        start();
        open("other.json");
        // lock starts unselected; posting sensors.changed rebuilds it, and with armed now true its
        // selected_condition picks the selected image.
        assertEquals(List.of(ORANGE), colors(R.id.right_container));
        Environment.env.put("armed", true);
        NotificationCenter.post("sensors.changed", null);
        settle();
        assertEquals(List.of(PINK), colors(R.id.right_container));
    }

    @Test
    public void invalidateViewCachesTakesTheNewMenu() throws Exception {
        start();
        ((JSONArray) Config.opt("basement_menu.items")).remove(1);
        // The config was changed in place by removing Alarm, and this call makes the drawer read
        // the menu again, leaving one item.
        getNavigation().invalidateViewCaches();
        assertEquals(1, ((ListView) activity.findViewById(R.id.drawer_list)).getAdapter().getCount());
        open("alarm.json");
        assertFalse(hamburger());
    }
}
