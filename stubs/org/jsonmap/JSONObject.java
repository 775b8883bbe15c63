/*
 * Stand-in for the outside org.jsonmap JSON library, which no registry serves: a JSON object as a
 * map of String to Object, with the look-ups the app calls. Parsing is handed on to the platform's
 * org.json.
 */
package org.jsonmap;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSONObject extends HashMap<String, Object> {

    private static final Pattern PATH_PART = Pattern.compile("\\[(\\d+)]|[^.\\[\\]]+");

    public JSONObject() {
    }

    public JSONObject(Object... keyValuePairs) {
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        }
    }

    public static JSONObject parse(String text) {
        try {
            return (JSONObject) convert(new org.json.JSONObject(text));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Object convert(Object value) throws org.json.JSONException {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject in = (org.json.JSONObject) value;
            JSONObject out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, convert(in.get(key)));
            }
            return out;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray in = (org.json.JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.add(convert(in.get(i)));
            }
            return out;
        }
        return value == org.json.JSONObject.NULL ? null : value;
    }

    public Object opt(String key) {
        return get(key);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String def) {
        Object value = get(key);
        return value == null ? def : value.toString();
    }

    public boolean optBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }

    /**
     * Looks up a path of keys joined by dots, with list indices in brackets:
     * {@code "action_bar.background_image.url"}, {@code "left_buttons[0].name"}.
     *
     * @return the value, or null where any step is missing.
     */
    public Object search(String path) {
        Object node = this;
        Matcher part = PATH_PART.matcher(path);
        while (node != null && part.find()) {
            if (part.group(1) != null) {
                int index = Integer.parseInt(part.group(1));
                node = node instanceof List && index < ((List<?>) node).size() ? ((List<?>) node).get(index) : null;
            } else {
                node = node instanceof JSONObject ? ((JSONObject) node).get(part.group()) : null;
            }
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public <T> T search(String path, T def) {
        Object value = search(path);
        return value == null ? def : (T) value;
    }

    public boolean searchBoolean(String path, boolean def) {
        Object value = search(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String searchString(String path) {
        Object value = search(path);
        return value == null ? null : value.toString();
    }

    public JSONArray searchJSONArray(String path) {
        Object value = search(path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * A number of dp at the path in pixels of this screen.
     */
    public int searchDpx(String path, int def) {
        Object value = search(path);
        if (!(value instanceof Number)) return def;
        return Math.round(((Number) value).floatValue() * Resources.getSystem().getDisplayMetrics().density);
    }
}
