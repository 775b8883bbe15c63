package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.cache.Cache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher would, with a config and pages of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Before
    public void clearEnvironment() {
        Environment.env.clear();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected ActivityController<TroposphereActivity> app;
    protected TroposphereActivity activity;

    /**
     * Writes the pages (name, JSON, name, JSON...) into a folder that the config's base_url names.
     */
    protected void pages(String... namesAndPages) throws Exception {
        for (int i = 0; i < namesAndPages.length; i += 2) {
            Files.writeString(new File(folder.getRoot(), namesAndPages[i]).toPath(), namesAndPages[i + 1]);
        }
    }

    /**
     * Starts the app with the config, given as the ActionBarController's part and the rest.
     */
    protected void start(String actionBar, String rest) {
        Config.load("{\"base_url\": \"" + folder.getRoot().toURI() + "\", \"start_url\": \"home.json\", "
                + rest + " \"ActionBarController\": {" + actionBar + "}}");
        startShipped();
    }

    protected void startShipped() {
        stop();
        app = Robolectric.buildActivity(TroposphereActivity.class).setup();
        activity = app.get();
        settle();
    }

    /**
     * Lets the fetches, the posted work and the animations run to their end.
     */
    protected void settle() {
        try {
            for (int i = 0; i < 6; i++) {
                Cache.executor.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected NavigationManager getNavigation() {
        return ReflectionHelpers.getField(activity, "navigationManager");
    }

    protected void open(String url) {
        getNavigation().handleUrl(url);
        settle();
    }

    protected String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    protected static final int GREEN = 0xFF4CAF50, ORANGE = 0xFFFF9800, PINK = 0xFFE91E63, YELLOW = 0xFFFFC107;

    protected ViewGroup container(int id) {
        return activity.findViewById(id);
    }

    /**
     * The button at the index of the container, inside its wrapper.
     */
    protected View button(int containerId, int index) {
        return ((ViewGroup) container(containerId).getChildAt(index)).getChildAt(0);
    }

    /**
     * The colour at the centre of each button of the container, in order.
     */
    protected List<Integer> colors(int containerId) {
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < container(containerId).getChildCount(); i++) {
            Bitmap bitmap = draw(button(containerId, i));
            colors.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        return colors;
    }

    /**
     * The colour where a badge stands: the top right corner.
     */
    protected int badgeColor(View button) {
        Bitmap bitmap = draw(button);
        return bitmap.getPixel(bitmap.getWidth() - 8, 2);
    }

    protected Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected void screenshot(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stop() {
        if (app != null) app.pause().stop().destroy();
        app = null;
    }
}
