/*
 * Receives the alarm broadcast set up by NotificationSender, rebuilds the NotificationModel from
 * its JSON extra, and posts it at once through a new NotificationSender.
 */
package com.lt.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import model.NotificationModel;

import core.JsonUtils;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        NotificationSender sender = new NotificationSender();

        String model = intent.getStringExtra("k_model");

        NotificationModel notificationModel = JsonUtils.fromJson(model, NotificationModel.class);
        sender.model = notificationModel;

        // A scheduled notification is shown right away when the alarm fires
        if (notificationModel != null) {
            notificationModel.interval = 0;
        }

        // If the model is null, send returns without posting anything.
        sender.send(context);
    }
}
