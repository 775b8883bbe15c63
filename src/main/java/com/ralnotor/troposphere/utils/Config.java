package com.ralnotor.troposphere.utils;

import org.jsonmap.JSONObject;

/**
 * The app config, loaded from assets/config.json at the app's start.
 */
public class Config {

    private static JSONObject config = new JSONObject();

    public static void load(String text) {
        config = JSONObject.parse(text);
    }

    public static Object opt(String path) {
        return config.search(path);
    }

    public static <T> T opt(String path, T def) {
        return config.search(path, def);
    }

    public static int getColor(String path) {
        return Utils.string2color((String) opt(path));
    }

    public static int optColor(String path, String defColor) {
        return Utils.string2color(opt(path, defColor));
    }
}
