/*
 * Plugin entry points for local notifications and app icon badges. notify turns the JSON config
 * into a NotificationModel, requests POST_NOTIFICATIONS on Android 13 and later, checks the title,
 * content and URL, and then hands the model to NotificationSender. cancelAll cancels the alarms
 * NotificationSender tracks. setBadge sets the launcher badge through ShortcutBadger and, on
 * Xiaomi devices, also posts a notification carrying the count, using a cached NotificationManager
 * and an incrementing notification ID.
 */
package com.lt.plugin.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.R;

import model.NotificationModel;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import core.JsonUtils;
import core.ResponseUtils;
import core.PluginContext;
import core.NotificationPlugin;
import core.BadgePlugin;
import core.PluginCallback;

public class PNotification implements NotificationPlugin, BadgePlugin {

    /**
     * Cancels only alarms tracked in the current process, then responds with code 0.
     */
    public void cancelAll(JSONObject config, PluginContext context, PluginCallback callback) {
        NotificationSender.cancelScheduled(context);
        ResponseUtils.respond(0, null, callback);
    }

    /**
     * Sends whatever the permission result was, leaving the outcome to the enabled check in
     * sendNotification.
     */
    private void sendAfterPermission(NotificationModel model, PluginContext context, PluginCallback callback, Boolean allAuthorized, Boolean hasOneForeverDenied) {
        sendNotification(model, context, callback);
    }

    private void sendNotification(NotificationModel model, PluginContext context, final PluginCallback callback) {
        // A null model returns without calling the callback.
        if (model == null) {
            return;
        }
        if (!isNotificationEnabled(context)) {
            ResponseUtils.respond(1, "notification not enabled", callback);
            return;
        }

        if (TextUtils.isEmpty(model.title)) {
            ResponseUtils.respond(1, "missing param title", callback);
            return;
        }
        if (TextUtils.isEmpty(model.content)) {
            ResponseUtils.respond(1, "missing param content", callback);
            return;
        }

        NotificationSender sender = new NotificationSender();
        // openUrlInApp is forced to true and restored only when a URL is present and Uri.parse
        // returns normally. With no URL, the sender therefore takes the launch-intent path.
        final boolean originOpenAppValue = model.openUrlInApp;
        model.openUrlInApp = true;

        if (!TextUtils.isEmpty(model.url)) {
            try {
                Uri.parse(model.url);
                model.openUrlInApp = originOpenAppValue;
            } catch (Exception e) {
                ResponseUtils.respond(1, "invalid url", callback);
                return;
            }
        }
        sender.model = model;
        sender.send(context);
        // Code 0 is returned both for an immediate post and for a scheduled one.
        ResponseUtils.respond(0, null, callback);
    }

    public void getBadge(JSONObject config, PluginContext context, PluginCallback callback) {
        // Always answers "0", whatever badge was set.
        ResponseUtils.respondString("0", callback);
    }

    public void notify(JSONObject config, PluginContext context, final PluginCallback callback) {
        // Config keys are mapped onto NotificationModel fields by JsonUtils.
        NotificationModel model = JsonUtils.fromJson(config.toString(), NotificationModel.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.requestPermissions((allAuthorized, hasOneForeverDenied) -> sendAfterPermission(model, context, callback, allAuthorized, hasOneForeverDenied), new String[]{"android.permission.POST_NOTIFICATIONS"});
        } else {
            sendNotification(model, context, callback);
        }

    }

    public void requestAuth(JSONObject config, final PluginContext context, final PluginCallback callback) {
        boolean enabled = isNotificationEnabled(context);
        // Prompts only when notifications are disabled on API 33 and later. Otherwise it replies
        // with the current enabled state.
        if (!enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.requestPermissions((allAuthorized, hasOneForeverDenied) -> replyPermission(callback, allAuthorized, hasOneForeverDenied), new String[]{"android.permission.POST_NOTIFICATIONS"});
        } else {
            ResponseUtils.respondBoolean(enabled, callback);
        }
    }

    private static void replyPermission(PluginCallback callback, Boolean allAuthorized, Boolean hasOneForeverDenied) {
        ResponseUtils.respondBoolean(allAuthorized, callback);
    }

    public void setBadge(JSONObject config, PluginContext context, PluginCallback callback) {
        // A missing or non-numeric badge reads as 0. Any value of 0 or below removes the count.
        int badge = config.optInt("badge", 0);

        if (badge > 0) {
            ShortcutBadger.applyCount(context, badge);
        } else {
            ShortcutBadger.removeCount(context);
        }

        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // Non-positive counts are passed as 0, which only cancels the previous badge
            // notification.
            postBadgeNotification(context, badge > 0 ? badge : 0);
        }
        ResponseUtils.respond(0, null, callback);
    }

    /**
     * Uses the same "default" ID as NotificationSender but with IMPORTANCE_DEFAULT. Whichever
     * creation runs first fixes the importance.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        String text = context.getString(R.string.ltp_notification_channel_name);
        NotificationChannel channel = new NotificationChannel("default", text, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Incremented before each badge post. The value held between calls is therefore the ID of the
     * last badge notification, which the next call cancels.
     */
    private int notificationId = 100000;
    private int baseNotificationId = 100000;

    /**
     * Looked up lazily on the first badge post and reused afterwards.
     */
    private NotificationManager notificationManager = null;

    private void postBadgeNotification(Context context, int badge) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager == null) {
            return;
        }

        // Remove the previous badge notification before posting a new one
        notificationManager.cancel(notificationId);

        // A count below 1 only clears, matching the 0 passed for removal.
        if (badge < 1) {
            return;
        }

        String contentTitle = "";
        int icon = 0;
        Intent intent = null;

        try {
            intent = JsonUtils.getLaunchIntent(context, null);

            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo info = pkgInfo.applicationInfo;

            icon = info.icon;

            int appNameRes = info.labelRes;

            // Uses the label resource when one is set and the non-localized label otherwise. Any
            // exception leaves the title empty, and the icon stays 0 if the failure happens before
            // it is read.
            contentTitle = appNameRes > 0 ? context.getResources().getString(appNameRes) : info.nonLocalizedLabel.toString();
        } catch (Exception ignored) {
            // falls back to an empty title
        }
        // Starting from 100000, the first badge post uses ID 100001.
        notificationId++;

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext()).setContentTitle(contentTitle).setContentText(context.getString(R.string.ltp_badge_text, badge)).setSmallIcon(icon).setLocalOnly(true).setShowWhen(false).setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
            builder.setBadgeIconType(Notification.BADGE_ICON_LARGE);
            builder.setChannelId("default");
        }
        Notification notification = builder.build();
        // ShortcutBadger attaches the count to the notification for launchers that read it from
        // there.
        ShortcutBadger.applyNotification(context.getApplicationContext(), notification, badge);
        notificationManager.notify(notificationId, notification);
    }

    public boolean isNotificationEnabled(Context context) {
        // Reflects whether the app's notifications are enabled as a whole.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

}
