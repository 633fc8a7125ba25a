/*
 * Sets up the simulated phone: a resolvable badge-count receiver, and the person's answer to a
 * permission request, which goes back through HostActivity to PluginContext.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The phone around the host app: a launcher that shows badge counts, and the person who answers
 * a permission request.
 */
public final class Phone {

    public static void installBadgeLauncher() {
        // After this, any query for the BADGE_COUNT_UPDATE intent resolves to this receiver in
        // another package.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    /**
     * Answers the activity's last permission request; granting POST_NOTIFICATIONS turns
     * notifications on.
     */
    public static void answerPermissions(HostActivity activity, boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        // Needs an earlier request from the activity; the shadow records only the last one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer, so results are never mixed.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Also grants them to the app, so later checkSelfPermission calls, as in
            // PluginContext.requestPermissions, see them as granted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            if (Arrays.asList(request.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
            }
        }
        // Denied results then reach PluginContext, which asks shouldShowRequestPermissionRationale
        // for each one to decide hasOneForeverDenied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
