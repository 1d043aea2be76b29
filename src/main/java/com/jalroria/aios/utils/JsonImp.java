package com.jalroria.aios.utils;

import com.google.gson.Gson;

/**
 * Maps a JSON object onto the public fields of the same name.
 */
public class JsonImp {

    public static <T> T toObject(String json, Class<T> cls) {
        // Returns null for null or empty json. Unknown keys are ignored, and missing ones leave
        // the field defaults.
        return new Gson().fromJson(json, cls);
    }
}
