/*
 * Posts a local notification from a NotificationModel. When the model's interval is positive, it
 * instead schedules the notification with AlarmManager, and NotifyReceiver posts it later.
 * Scheduled alarms are tracked by request code in a static list so cancelScheduled can cancel
 * them, and the codes come from a counter persisted in shared preferences. Immediate posting makes
 * sure a "default" channel exists on Android O and later, builds a content intent that either
 * views the URL or launches the app, and notifies under an ID derived from the current time.
 */
package com.lt.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.R;

import model.NotificationModel;

import java.util.ArrayList;
import java.util.List;

import core.JsonUtils;

class NotificationSender {
    private static int requestCodeCounter = 0;
    /**
     * Holds only the codes scheduled in the current process, since the list is not persisted.
     */
    private static List<Integer> scheduledRequestCodes = new ArrayList<>();
    /**
     * Must be set before send; a null model makes send return without doing anything.
     */
    NotificationModel model;

    static void cancelScheduled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // PendingIntent matching ignores extras, so this intent with the same component, combined
        // with each stored request code, finds the alarm that was scheduled under that code.
        Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
        // Removes from the front until the list is empty, cancelling each tracked alarm in turn.
        while (scheduledRequestCodes.size() > 0) {
            PendingIntent pi = PendingIntent.getBroadcast(context, scheduledRequestCodes.get(0), intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pi);
            scheduledRequestCodes.remove(0);
        }
    }

    void send(Context context) {
        if (model == null) {
            return;
        }
        // With an interval the notification is scheduled and posted later by NotifyReceiver
        if (model.interval > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }

            // A distinct request code per alarm keeps PendingIntents from replacing each other,
            // since differing extras alone do not make them distinct. The counter is kept in the
            // preferences, so alarms still pending from an earlier process keep their codes.
            SharedPreferences prefs = context.getSharedPreferences("ltp_notification", Context.MODE_PRIVATE);
            // The stored value wins and the static field is only the default. For example, a
            // stored 7 gives this alarm code 7 and stores 8.
            requestCodeCounter = prefs.getInt("k_request_code", requestCodeCounter);
            model.__requestCode = requestCodeCounter++;
            prefs.edit().putInt("k_request_code", requestCodeCounter).apply();
            scheduledRequestCodes.add(model.__requestCode);
            Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
            intent.putExtra("k_model", JsonUtils.toJson(model));
            PendingIntent pi = PendingIntent.getBroadcast(context, model.__requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

            // Interval is in seconds, so an interval of 60 fires 60000 ms from now. From API 19
            // onward, set is inexact and the system may defer delivery.
            long triggerMs = System.currentTimeMillis() + model.interval * 1000L;
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMs, pi);
        } else {
            // A model coming back from NotifyReceiver still carries its request code, so the fired
            // alarm is dropped from tracking. The Integer cast selects remove(Object) rather than
            // remove by index.
            if (scheduledRequestCodes.contains(model.__requestCode)) {
                scheduledRequestCodes.remove((Integer) model.__requestCode);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            // Runs on every post. Once the channel exists, recreating it does not change its
            // importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String text = context.getString(R.string.ltp_notification_channel_name);
                NotificationChannel channel = new NotificationChannel("default", text, NotificationManager.IMPORTANCE_HIGH);

                channel.setShowBadge(true);

                notificationManager.createNotificationChannel(channel);
            }

            Intent intentLaunchApp = null;
            // The URL is opened with ACTION_VIEW only when openUrlInApp is false. Otherwise the
            // app's launch intent is used, carrying the parsed URL or null.
            if (!TextUtils.isEmpty(model.url) && !model.openUrlInApp) {
                intentLaunchApp = new Intent(Intent.ACTION_VIEW, Uri.parse(model.url));
            } else {
                intentLaunchApp = JsonUtils.getLaunchIntent(context, TextUtils.isEmpty(model.url) ? null : Uri.parse(model.url));
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, posts whose intents differ only in
            // extras share one PendingIntent, and each post overwrites its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentLaunchApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

            builder.setSmallIcon(R.drawable.ltp_notification_small);
            builder.setContentTitle(model.title);
            builder.setContentText(model.content);
            builder.setContentIntent(pendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);

            Notification notification = builder.build();
            // A badge of zero or less leaves the notification's number at its default.
            if (model.badge > 0) {
                notification.number = model.badge;
            }

            NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);

            // The ID is the current time in milliseconds modulo 10,000,000, which fits in an int.
            // Two posts in the same millisecond get the same ID, and the second replaces the
            // first.
            notificationMgr.notify((int) (System.currentTimeMillis() % 10000000L), notification);
        }
    }
}
