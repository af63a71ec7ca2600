package com.huawei.hms.nearby;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON of the requests to and answers from the hosting service, by Gson.
 */
public final class JsonParser {
    private static final Gson GSON = new Gson();

    private JsonParser() {
    }

    /** Null or empty text gives null, and so does text that is not JSON of the class (logged). */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            ApiLogger.warn("JsonParser", "fromJson fail, " + e.getMessage());
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
