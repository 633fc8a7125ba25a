/*
 * Extends core.JsonUtils with toast, app-launch and broadcast helpers; mapBuilder and toJsonString
 * only pass through to createBuilder and toJson.
 */
package plugincore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Map;

public class JsonUtils extends core.JsonUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastRes(Context context, int res) {
        // Resolves the resource first, so res must be a string resource id.
        showToast(context, context.getString(res));
    }

    /**
     * Opens the app, with the uri as data when not null.
     */
    public static void openUri(Activity activity, Uri uri) {
        activity.startActivity(getLaunchIntent(activity, uri));
    }

    public static Builder mapBuilder(int size) {
        return createBuilder(size);
    }

    public static String toJsonString(Map<String, Object> map) {
        return toJson(map);
    }

    /**
     * Sends the broadcast to this app only.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        // Sets the package on the caller's own intent, which keeps that package afterwards.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
