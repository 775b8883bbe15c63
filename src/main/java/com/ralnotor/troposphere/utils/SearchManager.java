package com.ralnotor.troposphere.utils;

import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

/**
 * The search providers of the app, by name.
 */
public class SearchManager {

    /**
     * Lists what a search finds into the results under the search bar.
     */
    public interface SearchProvider {
        int getImeOptions();

        void startSearch(ViewGroup results, Object searchContext, EditText searchView);

        void textChanged(String text);

        void endSearch();
    }

    private static final SearchManager instance = new SearchManager();
    private final HashMap<String, SearchProvider> providers = new HashMap<>();

    public static SearchManager getInstance() {
        return instance;
    }

    public SearchProvider getProvider(String name) {
        return providers.get(name);
    }

    public void addProvider(String name, SearchProvider provider) {
        providers.put(name, provider);
    }
}
