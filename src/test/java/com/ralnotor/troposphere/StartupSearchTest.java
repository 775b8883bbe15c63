/*
 * Checks when the search field takes focus by itself. It does so at startup if the
 * search_at_startup criteria hold, and on return after more than hide_time away, when its text is
 * also emptied. It also does so when a modal page closes, but only if the field had focus before
 * the modal opened.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Test;

public class StartupSearchTest extends AppTest {

    private void start(String startup) throws Exception {
        pages("home.json", "{\"action_bar\": {\"title\": \"Home\"}}",
                "other.json", "{\"action_bar\": {\"title\": \"Other\"}}",
                "modal.json", "{\"modal\": true}");
        // startup is spliced in ahead of right_buttons, so a non-empty value must end in a comma,
        // as each caller's does.
        start("\"navigation_subview\": {\"background_color\": \"#3F51B5\"}, " + startup + """
                "right_buttons": [{"name": "search", "url": "action:search", "is_omnipresent": true, "provider": "pages",
                  "image_normal_state": "file:///android_asset/images/search.png"}]""", "");
    }

    private EditText field() {
        return activity.findViewById(R.id.search_view);
    }

    @Test
    public void criteriaFocusTheSearchAfterTheFirstJumpOnly() throws Exception {
        Environment.env.put("armed", true);
        start("\"search_at_startup\": {\"criteria\": {\"armed\": true}},");
        // armed is true, so the criteria hold and the first page opens with the search focused;
        // opening the next page does not refocus it.
        assertTrue(field().hasFocus());
        activity.onBackPressed();
        open("other.json");
        assertFalse(field().hasFocus());
        Environment.env.put("armed", false);
        start("\"search_at_startup\": {\"criteria\": {\"armed\": true}},");
        assertFalse(field().hasFocus());
    }

    @Test
    public void returnAfterTheHideTimeFocusesAndEmptiesTheSearch() throws Exception {
        start("\"search_at_startup\": {\"hide_time\": 1},");
        field().setText("door");
        // A return with no wait stays inside hide_time, so the text is kept and the field stays
        // unfocused.
        app.pause().stop().restart().start().resume();
        settle();
        assertFalse(field().hasFocus());
        assertEquals("door", field().getText().toString());
        app.pause().stop();
        // A sleep of 1100 ms outlasts a hide_time of 1 read as seconds, so this return focuses the
        // field and empties it.
        Thread.sleep(1100);
        app.restart().start().resume();
        settle();
        assertTrue(field().hasFocus());
        assertEquals("", field().getText().toString());
    }

    @Test
    public void searchRegainsFocusAfterAModalIfItHadIt() throws Exception {
        start("");
        open("modal.json");
        activity.onBackPressed();
        settle();
        // The search had no focus when the modal opened, so none comes back after it closes.
        assertFalse(field().hasFocus());
        open("action:search");
        open("modal.json");
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        assertTrue(field().hasFocus());
    }
}
