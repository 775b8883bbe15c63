/*
 * Checks the search bar in its default, wide and tall modes: the hint, focus, case-insensitive
 * results, clearing, back, and opening a result. It then checks where the provider, hint and
 * search context come from, and which container holds the bar as pages change. The omnipresent
 * search button gives the default hint Find, the pages provider and three contexts, two of which
 * are doors.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.utils.PageSearchProvider;
import com.ralnotor.troposphere.utils.SearchManager;

import org.junit.Test;

public class SearchTest extends AppTest {

    /**
     * The empty mode stands for a page with no mode and opens home.json.
     */
    private static final String[] MODES = {"", "widesearch", "tallsearch"};

    private void start() throws Exception {
        String hidden = "{\"name\": \"search\", \"hidden\": true}";
        // cellar.json brings its own provider, hint and context, and nobody.json names a provider
        // that is never added. The last two carry a hidden search item, one with tallsearch and
        // one without.
        pages("home.json", "{\"action_bar\": {\"title\": \"Home\"}}",
                "widesearch.json", "{\"action_bar\": {\"mode\": \"widesearch\"}}",
                "tallsearch.json", "{\"action_bar\": {\"mode\": \"tallsearch\"}}",
                "garage.json", "{\"action_bar\": {\"title\": \"Garage\"}}",
                "cellar.json", "{\"action_bar\": {\"action_items\": [{\"name\": \"search\", \"hint\": \"Rooms\", \"provider\": \"other\","
                        + " \"search_context\": [{\"title\": \"Cellar\", \"url\": \"garage.json\"}]}]}}",
                "nobody.json", "{\"action_bar\": {\"mode\": \"tallsearch\", \"action_items\": [{\"name\": \"search\", \"provider\": \"nobody\"}]}}",
                "modeonly.json", "{\"action_bar\": {\"mode\": \"tallsearch\", \"action_items\": [" + hidden + "]}}",
                "none.json", "{\"action_bar\": {\"action_items\": [" + hidden + "]}}");
        start("""
                "navigation_subview": {"background_color": "#3F51B5"},
                "lang": {"label": {"search": "Find"}},
                "right_buttons": [{"name": "search", "url": "action:search", "is_omnipresent": true, "provider": "pages",
                  "image_normal_state": "file:///android_asset/images/search.png",
                  "search_context": [{"title": "Front door", "url": "home.json"}, {"title": "Back door", "url": "home.json"},
                    {"title": "Garage", "url": "garage.json"}]}]""", "");
    }

    private EditText field() {
        return activity.findViewById(R.id.search_view);
    }

    private ViewGroup results() {
        return activity.findViewById(R.id.results);
    }

    private void type(String text) {
        field().setText(text);
        settle();
    }

    @Test
    public void eachModeSearchesListsAndOpensAPage() throws Exception {
        start();
        for (String mode : MODES) {
            open(mode.isEmpty() ? "home.json" : mode + ".json");
            assertEquals("Find", field().getHint().toString());
            open("action:search");
            assertTrue(mode, field().hasFocus());
            // DOOR in capitals still matches Front door and Back door, but not Garage.
            type("DOOR");
            assertEquals(2, results().getChildCount());
            screenshot("search-" + (mode.isEmpty() ? "default" : mode));
            // The tall bar has its own close button; the other modes clear with search_clear.
            activity.findViewById(mode.equals("tallsearch") ? R.id.search_close_button_tall : R.id.search_clear).performClick();
            assertEquals("", field().getText().toString());
            activity.onBackPressed();
            settle();
            assertFalse(mode, field().hasFocus());
            // After back, the search has lost focus and the results view is gone, not just
            // emptied.
            assertNull(results());
            open("action:search");
            type("gar");
            // gar matches only Garage, whose URL the click opens, and the results close with it.
            results().getChildAt(0).performClick();
            settle();
            assertEquals("Garage", title());
            assertNull(results());
        }
    }

    @Test
    public void providerAndContextComeFromTheItemElseTheButtonElseTheDefault() throws Exception {
        // The provider is added before start, so it is there when cellar.json asks for other.
        SearchManager.getInstance().addProvider("other", new PageSearchProvider(null));
        start();
        type("door");
        open("cellar.json");
        // Opening a page empties the text typed on home, and the hint comes from the page's own
        // search item.
        assertEquals("", field().getText().toString());
        assertEquals("Rooms", field().getHint().toString());
        open("action:search");
        type("cellar");
        // There is one result because the item's own context, Cellar, is searched rather than the
        // button's three entries.
        assertEquals(1, results().getChildCount());
        open("nobody.json");
        open("action:search");
        type("door");
        // No provider is added under nobody, so no results view appears at all.
        assertNull(results());
        activity.onBackPressed();
        open("modeonly.json");
        open("action:search");
        type("door");
        // Here a results view opens but lists nothing for door.
        assertEquals(0, results().getChildCount());
    }

    @Test
    public void modeAloneGivesABarAndNeitherDropsIt() throws Exception {
        start();
        ViewGroup toolbarSearch = (ViewGroup) activity.findViewById(R.id.toolbar).findViewById(R.id.search_container);
        ViewGroup tallSearch = (ViewGroup) container(R.id.main_frame).findViewById(R.id.search_container);
        // The default page puts the bar in the toolbar, and tallsearch moves it into main_frame's
        // container.
        assertEquals(1, toolbarSearch.getChildCount());
        open("modeonly.json");
        assertEquals(0, toolbarSearch.getChildCount());
        assertEquals(1, tallSearch.getChildCount());
        View tallRoot = tallSearch.getChildAt(0);
        open("none.json");
        // A hidden item with no mode shows no bar anywhere, and the earlier tall root is left at
        // translationY 0.
        assertEquals(0, toolbarSearch.getChildCount() + tallSearch.getChildCount());
        assertEquals(0f, tallRoot.getTranslationY(), 0f);
        // Without right_buttons, which are optional, the mode alone still gives a tall bar.
        start("\"navigation_subview\": {\"background_color\": \"#3F51B5\"}", "");
        open("modeonly.json");
        assertEquals(1, ((ViewGroup) container(R.id.main_frame).findViewById(R.id.search_container)).getChildCount());
    }
}
