package com.ralnotor.troposphere.utils;

import org.jsonmap.JSONObject;

import java.util.Map;
import java.util.Objects;

/**
 * The app's variables, by name.
 */
public class Environment extends JSONObject {

    public static final Environment env = new Environment();

    /**
     * @return whether every variable named in the criteria holds the value given there.
     */
    public boolean criteriaMet(JSONObject criteria) {
        for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
            if (!Objects.equals(get(criterion.getKey()), criterion.getValue())) return false;
        }
        return true;
    }
}
