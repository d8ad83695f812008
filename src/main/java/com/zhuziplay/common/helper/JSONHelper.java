/*
 * Null-tolerant wrapper around one JSONObject, with chained puts and reads that fall back to a
 * default.
 */
package com.zhuziplay.common.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject and never throws: bad text gives an empty object, a missing key its default.
 */
public class JSONHelper {
    private final JSONObject json;

    public JSONHelper() {
        this(new JSONObject());
    }

    public JSONHelper(String text) {
        JSONObject object;
        try {
            object = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            object = new JSONObject();
        }
        json = object;
    }

    public JSONHelper(JSONObject object) {
        json = object == null ? new JSONObject() : object;
    }

    public JSONHelper put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // A rejected put, such as a NaN number, is logged and skipped, and the chain carries
            // on.
            e.printStackTrace();
        }
        return this;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public int getInt(String key, int def) {
        return json.optInt(key, def);
    }

    public long getLong(String key, long def) {
        return json.optLong(key, def);
    }

    public String getString(String key) {
        return json.optString(key, "");
    }

    public JSONHelper getJSONObject(String key) {
        // A missing key or a value that is not an object is wrapped as an empty object, so nested
        // reads can be chained without null checks.
        return new JSONHelper(json.optJSONObject(key));
    }

    public JSONObject jsonObject() {
        // Returns the backing object itself, so changes made through it also show in this wrapper.
        return json;
    }

    public boolean notEmpty() {
        return json.length() > 0;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
