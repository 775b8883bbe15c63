package com.ralnotor.troposphere.utils;

import android.content.res.Resources;
import android.graphics.Color;

import org.jsonmap.JSONObject;

import java.util.List;

public class Utils {

    public static Object getFromMap(String path, JSONObject json) {
        return json.search(path);
    }

    public static JSONObject json() {
        return new JSONObject();
    }

    /**
     * @return the URL resolved against the config's base_url; null for null or "".
     */
    public static String realUrl(String url) {
        return resolve(url, Config.opt("base_url", ""));
    }

    /**
     * @param value a URL, or a list of alternative URLs of which the first is taken.
     */
    public static String getAlternativeResourceUrl(Object value) {
        return realUrl(firstAlternative(value));
    }

    /**
     * @return the first of the alternative URLs, resolved against the base URL of a page.
     */
    public static String getAlternativeResourceUrl(List<?> alternatives, String baseUrl) {
        return resolve(firstAlternative(alternatives), baseUrl);
    }

    private static String firstAlternative(Object value) {
        if (value instanceof List) value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
        return (String) value;
    }

    private static String resolve(String url, String base) {
        if (url == null || url.isEmpty()) return null;
        // A URL with a scheme (file:, http:, action:) stands as it is.
        if (url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return url;
        return base.substring(0, base.lastIndexOf('/') + 1) + url;
    }

    public static int string2color(String color) {
        return Color.parseColor(color);
    }

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
