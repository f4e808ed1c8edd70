/*
 * Parses JSON into the given class with one shared Gson, and returns null instead of throwing when
 * the text cannot be parsed into it.
 */
package com.ttlock.bl.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtil {

    private static final Gson gson = new Gson();

    public static <T> T toObject(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
