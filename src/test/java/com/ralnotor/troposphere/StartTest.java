/*
 * Starts the app from its shipped config and first page, saves a screenshot, and checks the bar's
 * title, its visibility and how many views each of its containers holds.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.actionbar.R;

import org.junit.Test;

public class StartTest extends AppTest {

    /**
     * The shipped config and start page: the bar shows the title, the buttons' images and the
     * logo. Writes target/start.png.
     */
    @Test
    public void startShowsTheBar() throws Exception {
        startShipped();
        screenshot("start");
        assertEquals("Home", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_layout).getVisibility());
        // One view on the left, two on the right and a single visible view in the centre are what
        // the shipped config yields.
        assertEquals(1, container(R.id.left_container).getChildCount());
        assertEquals(2, container(R.id.right_container).getChildCount());
        ViewGroup center = container(R.id.center_container);
        assertTrue(center.getChildCount() == 1 && center.getChildAt(0).getVisibility() == View.VISIBLE);
    }
}
