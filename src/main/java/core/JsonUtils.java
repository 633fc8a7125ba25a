/*
 * Wraps one Gson instance for reading and writing plug-in JSON. It also adds an ordered map
 * Builder, whose result ResponseUtils and toJson serialize, and builds the app's launch intent.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonUtils {
    // Null values are written, so an answer keeps every key it was built with.
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * size is only the map's starting capacity; more keys still fit.
     */
    public static Builder createBuilder(int size) {
        return new Builder(size);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Null for null or malformed input.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Gson gives null for null input; a JsonSyntaxException from bad text is a
            // JsonParseException, so it is caught too.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The app's launch intent, carrying the uri as data when one is given.
     */
    public static Intent getLaunchIntent(Context context, Uri uri) {
        // Null when the package has no launcher activity; the uri is then dropped and null is
        // returned.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null && uri != null) {
            intent.setData(uri);
        }
        return intent;
    }

    public static class Builder {
        private final Map<String, Object> map;

        Builder(int size) {
            // Insertion order is kept, so put("a", 1).put("b", null) serializes as
            // {"a":1,"b":null}.
            map = new LinkedHashMap<>(size);
        }

        public Builder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            // Returns the live map, so later puts still change it.
            return map;
        }

        public String toJson() {
            return JsonUtils.toJson(map);
        }
    }
}
