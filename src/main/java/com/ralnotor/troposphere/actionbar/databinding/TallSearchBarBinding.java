/*
 * Binds the views of tall_search_bar by id once, at construction, and exposes them as fields so
 * that callers avoid repeated findViewById calls. inflate creates the layout unattached and adds
 * it to the parent only when asked. bind wraps an existing root, which must be a LinearLayout.
 */
package com.ralnotor.troposphere.actionbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnotor.troposphere.actionbar.R;

/**
 * View binding of res/layout/tall_search_bar.xml, written by hand in the form that the view
 * binding generator gives, since no Gradle build runs here.
 */
public final class TallSearchBarBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView hint;
    @NonNull
    public final ImageView searchBackButton;
    @NonNull
    public final Button searchCloseButtonTall;
    @NonNull
    public final ImageView searchIcon;
    @NonNull
    public final EditText searchView;

    private TallSearchBarBinding(@NonNull LinearLayout rootView) {
        // Each lookup searches only this root's own view tree.
        this.rootView = rootView;
        hint = rootView.findViewById(R.id.hint);
        searchBackButton = rootView.findViewById(R.id.search_back_button);
        searchCloseButtonTall = rootView.findViewById(R.id.search_close_button_tall);
        searchIcon = rootView.findViewById(R.id.search_icon);
        searchView = rootView.findViewById(R.id.search_view);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TallSearchBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the layout's own root rather than the parent, and
        // bind needs that root to cast.
        View root = inflater.inflate(R.layout.tall_search_bar, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static TallSearchBarBinding bind(@NonNull View rootView) {
        // A root of any other view type fails here with a ClassCastException.
        return new TallSearchBarBinding((LinearLayout) rootView);
    }
}
