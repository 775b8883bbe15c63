package com.ralnotor.troposphere.utils;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Searches its search context, a list of {"title", "url"} pages, for the typed text in their
 * titles, and opens the page that is tapped.
 */
public class PageSearchProvider implements SearchManager.SearchProvider {

    private final NavigationManager manager;
    private ViewGroup results;
    private EditText searchView;
    private JSONArray pages;

    public PageSearchProvider(NavigationManager manager) {
        this.manager = manager;
    }

    @Override
    public int getImeOptions() {
        return EditorInfo.IME_ACTION_SEARCH;
    }

    @Override
    public void startSearch(ViewGroup results, Object searchContext, EditText searchView) {
        this.results = results;
        this.searchView = searchView;
        pages = searchContext instanceof JSONArray ? (JSONArray) searchContext : new JSONArray();
        // The keyboard's search key opens the first page found.
        searchView.setOnEditorActionListener((v, actionId, event) ->
                results.getChildCount() > 0 && results.getChildAt(0).performClick());
    }

    @Override
    public void textChanged(String text) {
        if (results == null) return;
        results.removeAllViews();
        if (text.isEmpty()) return;
        for (JSONObject page : pages.toJSONList()) {
            String title = page.optString("title");
            if (!title.toLowerCase().contains(text.toLowerCase())) continue;
            TextView entry = new TextView(results.getContext());
            entry.setText(title);
            entry.setTextSize(18);
            entry.setPadding(32, 24, 32, 24);
            entry.setOnClickListener(v -> {
                searchView.clearFocus();
                manager.handleUrl(page.optString("url"));
            });
            results.addView(entry);
        }
    }

    @Override
    public void endSearch() {
        if (results != null) results.removeAllViews();
    }
}
