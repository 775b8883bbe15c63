/*
 * Stand-in for the outside org.jsonmap JSON library, which no registry serves: a JSON array as a
 * list, with the look-ups the app calls.
 */
package org.jsonmap;

import java.util.ArrayList;
import java.util.List;

public class JSONArray extends ArrayList<Object> {

    public int length() {
        return size();
    }

    public String getString(int index) {
        return (String) get(index);
    }

    public JSONObject optJSONObject(int index) {
        Object value = index < size() ? get(index) : null;
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The objects of this array, in order; other values are left out.
     */
    public List<JSONObject> toJSONList() {
        List<JSONObject> list = new ArrayList<>();
        for (Object value : this) {
            if (value instanceof JSONObject) list.add((JSONObject) value);
        }
        return list;
    }

    public void put(Object value) {
        add(value);
    }
}
