/*
 * Asks for Android permissions on behalf of plug-ins through the host activity and routes the
 * answers back. requestPermissions checks each permission and answers at once when none is
 * missing. Otherwise it files the callback under a fresh request code and asks the activity for
 * only the missing ones. onRequestPermissionsResult, which the host forwards, looks that code up,
 * removes it and turns the grant results into the two booleans. The pending map is the state the
 * two calls share.
 */
package core;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugincore.ResultCallback;

/**
 * The host's activity as a plug-in sees it. It asks the Android permissions that a plug-in needs;
 * the host hands its activity's onRequestPermissionsResult on to this context.
 */
public class PluginContext extends ContextWrapper {
    private final Activity activity;
    /**
     * Maps each request code to its waiting callback; an entry lives from the request until its
     * result arrives.
     */
    private final Map<Integer, ResultCallback<Boolean, Boolean>> pending = new HashMap<>(2);
    /**
     * Each request takes the next code, so overlapping requests keep separate callbacks.
     */
    private int nextRequestCode = 1000;

    public PluginContext(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The callback gets (allAuthorized, hasOneForeverDenied). Permissions already granted answer
     * at once.
     */
    public void requestPermissions(ResultCallback<Boolean, Boolean> callback, String[] permissions) {
        // Only missing permissions are asked for: asking CAMERA and RECORD_AUDIO with CAMERA
        // already granted asks for RECORD_AUDIO alone. An empty array answers (true, false).
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true, false);
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry answers each request once; codes this context did not issue find
        // nothing and are ignored.
        ResultCallback<Boolean, Boolean> callback = pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        // No results means the request was interrupted: nothing was granted.
        boolean allAuthorized = grantResults.length > 0;
        boolean hasOneForeverDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // One refusal makes the whole answer false: results [GRANTED, DENIED] give false.
                allAuthorized = false;
                // Denied without a rationale to show: the person chose "don't ask again".
                if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    hasOneForeverDenied = true;
                }
            }
        }
        callback.onResult(allAuthorized, hasOneForeverDenied);
    }
}
