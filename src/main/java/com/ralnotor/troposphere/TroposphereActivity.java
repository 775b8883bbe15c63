/*
 * Hosts the whole UI: onCreate builds the LayoutManager, then the NavigationManager over it, and
 * opens the configured start_url. Menu callbacks go to whichever MenuHandler was last set. Back
 * presses go to the current BackHandler, which is the NavigationManager at first and is swapped in
 * and out by the search bars. Every touch position is recorded in the LayoutManager, and stopping
 * or restarting posts app-level notifications.
 */
package com.ralnotor.troposphere;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;

/**
 * The app's one activity: lays out the screen and opens the config's start_url.
 */
public class TroposphereActivity extends AppCompatActivity {

    /**
     * Main-looper handler shared by the whole app; Cache and the controllers post through it so
     * that their callbacks run on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private LayoutManager layoutManager;
    private NavigationManager navigationManager;
    private MenuHandler menuHandler;
    private BackHandler backHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, because the LayoutManager constructor looks up the
        // activity's views by id.
        setContentView(R.layout.activity_main);
        layoutManager = new LayoutManager(this);
        navigationManager = new NavigationManager(this, layoutManager);
        // Back goes to page navigation until a search bar takes it over through setBackHandler.
        backHandler = navigationManager;
        navigationManager.handleUrl(Config.opt("start_url", ""));
    }

    public void setMenuHandler(MenuHandler menuHandler) {
        this.menuHandler = menuHandler;
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no handler set the menu stays empty, but returning true still lets it be shown.
        if (menuHandler != null) menuHandler.createOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menuHandler != null) menuHandler.menuOpened(menu);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The hamburger opens the drawer; the up arrow goes back.
            ActionBarDrawerToggle toggle = layoutManager.getDrawerToggle();
            // While the drawer is locked, getDrawerToggle returns null, so home always means back;
            // otherwise back runs only when the toggle does not consume the tap.
            if (toggle == null || !toggle.onOptionsItemSelected(item)) onBackPressed();
        } else if (menuHandler != null) {
            menuHandler.menuItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is fully delegated, so the activity finishes only when
        // NavigationManager.backPressed reaches its first page.
        backHandler.backPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before dispatch, so the position is already stored when a view reacts to the
        // touch.
        layoutManager.setLastTouch(event.getX(), event.getY());
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NotificationCenter.post("app.exit_to_background", null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NotificationCenter.post("app.launch_from_background", null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the controllers from NotificationCenter so that no further notifications
        // reach them after the activity is gone.
        navigationManager.destroy();
        super.onDestroy();
    }
}
