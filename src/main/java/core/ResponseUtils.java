/*
 * Every answer goes through respond; the typed helpers fix the code at 0 and turn their value into
 * text.
 */
package core;

import java.util.Map;

/**
 * Hands one answer to the host's callback; a null callback gets nothing.
 */
public class ResponseUtils {

    public static void respond(int code, String text, PluginCallback callback) {
        if (callback != null) {
            callback.onResult(code, text);
        }
    }

    public static void respondString(String text, PluginCallback callback) {
        respond(0, text, callback);
    }

    public static void respondBoolean(boolean value, PluginCallback callback) {
        // Booleans answer as "true" or "false".
        respond(0, String.valueOf(value), callback);
    }

    public static void respondJson(Map<String, Object> json, PluginCallback callback) {
        // Null values are kept, so every key put in the map appears in the text.
        respond(0, JsonUtils.toJson(json), callback);
    }
}
