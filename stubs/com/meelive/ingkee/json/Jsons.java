// Stand-in for the Inke JSON helper (not served): gson-backed conversion to and from JSON text.
package com.meelive.ingkee.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class Jsons {
    private static final Gson GSON = new Gson();

    private Jsons() {
    }

    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    /**
     * Empty or malformed text gives null.
     */
    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T parseJson(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }
}
