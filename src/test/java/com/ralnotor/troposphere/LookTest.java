package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.cache.Cache;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.jsonmap.JSONObject;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class LookTest extends AppTest {

    private static final String LOOK = """
            "navigation_subview": {"background_color": "#3F51B5", "logo": {"icon": "file:///android_asset/images/logo.png"},
              "background_image": {"url": "file:///android_asset/images/background.png"},
              "border": {"height": 4, "padding": 2, "color": "#00FF00"}},
            "android_navigation_bar_color": "#112233",
            "right_buttons": [{"name": "lock", "image_normal_state": "file:///android_asset/images/cart.png"}]""";

    private void start() throws Exception {
        pages("home.json", "{\"action_bar\": {\"title\": \"<b>Home</b>\"}}",
                "old.json", "{\"title\": \"Old\"}",
                "quiet.json", "{\"action_bar\": {\"title\": \"Quiet\", \"show_title\": false, \"hide_logo\": true}}",
                "red.json", "{\"action_bar\": {\"background_color\": \"#FF0000\", \"navigation_bar_color\": \"#445566\","
                        + " \"border\": {\"height\": 1, \"color\": \"#FF0000\"}}}",
                "image.json", "{\"action_bar\": {\"background_image\": {\"url\": [\"file:///android_asset/images/background.png\"]}}}",
                "modal.json", "{\"modal\": true}");
        start(LOOK, "");
    }

    private Drawable image() {
        return activity.findViewById(R.id.image_background).getBackground();
    }

    private int color(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void titleComesFromThePageTheMessageAndTheAction() throws Exception {
        start();
        assertEquals("Home", title());
        open("old.json");
        assertEquals("Old", title());
        NotificationCenter.post("nav_bar.set_title", Map.of("title", "Told"));
        settle();
        assertEquals("Told", title());
        open("action:set_title?title=Set");
        assertEquals("Set", title());
        open("quiet.json");
        assertEquals("", title());
    }

    @Test
    public void configCanTurnTitlesAndBorderOff() throws Exception {
        pages("home.json", "{\"action_bar\": {\"title\": \"Home\"}}");
        start("\"navigation_subview\": {\"background_color\": \"#3F51B5\"}, \"show_titles\": false, \"right_buttons\": []", "");
        assertEquals("", title());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_border).getVisibility());
    }

    @Test
    public void backgroundColourImageAndNavigationBarColour() throws Exception {
        start();
        screenshot("look");
        Drawable configImage = image();
        assertTrue(configImage instanceof BitmapDrawable);
        assertEquals(0xFF3F51B5, color(R.id.toolbar_background));
        assertEquals(0xFF112233, activity.getWindow().getNavigationBarColor());
        open("red.json");
        assertEquals(0xFFFF0000, color(R.id.toolbar_background));
        assertEquals(0xFF445566, activity.getWindow().getNavigationBarColor());
        assertNull(image());
        open("image.json");
        assertTrue(image() instanceof BitmapDrawable && image() != configImage);
        open("home.json");
        assertSame(configImage, image());
    }

    @Test
    public void pageJumpCancelsTheImageOnItsWay() throws Exception {
        start();
        Drawable configImage = image();
        CountDownLatch gate = new CountDownLatch(1);
        open("home.json");
        getNavigation().handleUrl("image.json");
        Cache.executor.submit(() -> { }).get();
        Cache.executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        getNavigation().handleUrl("modal.json");
        gate.countDown();
        settle();
        assertSame(configImage, image());
    }

    @Test
    public void logoShowsUnlessThePageHidesIt() throws Exception {
        start();
        View logo = container(R.id.center_container).getChildAt(0);
        assertTrue(((android.widget.ImageView) logo).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, logo.getVisibility());
        open("quiet.json");
        assertEquals(View.GONE, logo.getVisibility());
    }

    @Test
    public void borderFromTheConfigOrThePage() throws Exception {
        start();
        View border = activity.findViewById(R.id.toolbar_border);
        assertEquals(View.VISIBLE, border.getVisibility());
        assertEquals(4, border.getLayoutParams().height);
        assertEquals(0xFF00FF00, color(R.id.toolbar_border));
        open("red.json");
        assertEquals(1, border.getLayoutParams().height);
    }

    @Test
    public void changeUrlMessageUpdatesTitleItemsAndBorder() throws Exception {
        start();
        assertEquals(0, container(R.id.right_container).getChildCount());
        JSONObject meta = JSONObject.parse("{\"action_bar\": {\"title\": \"Changed\", \"action_items\": [\"lock\"], "
                + "\"border\": {\"height\": 2, \"color\": \"#000000\"}}}");
        NotificationCenter.post("bookmark.change_url", Map.of("meta", meta));
        settle();
        assertEquals("Changed", title());
        assertEquals(1, container(R.id.right_container).getChildCount());
        assertEquals(2, activity.findViewById(R.id.toolbar_border).getLayoutParams().height);
    }
}
