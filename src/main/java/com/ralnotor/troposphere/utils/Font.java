package com.ralnotor.troposphere.utils;

import android.graphics.Typeface;
import android.widget.TextView;

import org.jsonmap.JSONObject;

/**
 * A font from the config: {"file": a font file in the assets, "size": in sp, "color"}.
 */
public class Font {

    private final JSONObject config;
    private final boolean bold;

    public Font(JSONObject config, boolean bold) {
        this.config = config;
        this.bold = bold;
    }

    public void setFont(TextView view) {
        String file = config.optString("file", null);
        Typeface typeface = file == null ? view.getTypeface()
                : Typeface.createFromAsset(view.getContext().getAssets(), file);
        view.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
        Object size = config.opt("size");
        if (size instanceof Number) view.setTextSize(((Number) size).floatValue());
        String color = config.optString("color", null);
        if (color != null) view.setTextColor(Utils.string2color(color));
    }
}
