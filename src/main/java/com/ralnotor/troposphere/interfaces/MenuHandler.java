package com.ralnotor.troposphere.interfaces;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Takes the activity's options menu calls.
 */
public interface MenuHandler {
    void createOptionsMenu(Menu menu);

    void menuOpened(Menu menu);

    void menuItemSelected(MenuItem item);
}
