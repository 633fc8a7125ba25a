/*
 * Drives the plug-ins inside Robolectric from a script on standard input. run reads each line and
 * hands it to run(String), which picks a target by the word before the first dot: phone settings,
 * a simulated WeChat, a permission answer, fired alarms, the IWx methods, or any plug-in
 * registered in HostApp by name. Plug-ins answer through one callback into a queue. After every
 * line, report idles the main looper and prints the queued answers. It then compares
 * notifications, alarms, broadcasts, toasts, started activities and conversion events against the
 * snapshots it kept last time.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.lt.plugin.wx.ShareParam;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseReq;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import plugincore.JsonUtils;
import plugincore.PluginCallback;
import plugincore.ResultCallback;

/**
 * The example host: starts the app and its activity, then runs one line of standard input at a
 * time and prints the answers and what changed on the phone. README.md shows the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Holds answers as "code text", e.g. "0 helper-id"; it is filled from any thread and drained
     * by report and by the imei wait.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Every plug-in call gets this one callback, so answers from all plug-ins land in the same
     * queue in arrival order; a null text prints as "null".
     */
    private final PluginCallback callback = (code, text) -> answers.add(code + " " + text);
    /**
     * The cast needs Robolectric's application to be a HostApp, which holds the plug-ins by name.
     */
    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Built in run before any command, so its pluginContext exists whenever a command uses it.
     */
    private HostActivity activity;
    /**
     * Snapshot from the last report: notifications not in it are new, and ones missing from the
     * current list were removed.
     */
    private List<Notification> shownNotifications = new ArrayList<>();
    /**
     * Snapshot of scheduled alarms from the last report; alarms not in it print as newly set.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> setAlarms = new ArrayList<>();
    /**
     * These three count the broadcasts, toasts and conversion events already printed; they index
     * into lists that only grow, so each entry prints once.
     */
    private int broadcasts;
    private int toasts;
    private int events;
    /**
     * The last WeChat request printed; it is compared by reference, so one request object prints
     * only once.
     */
    private BaseReq weChatRequest;

    @Test
    public void run() throws Exception {
        // The badge launcher is registered before the activity is built, so it is present for the
        // whole run.
        Phone.installBadgeLauncher();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Prints whatever startup produced before the first command.
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Reads until end of input, one command per line.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A command that throws prints an error line and the loop goes on; report still runs
            // after it.
            try {
                run(line);
            } catch (InvocationTargetException e) {
                System.out.println("error " + e.getCause());
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            report();
        }
    }

    private void run(String line) throws Exception {
        // Splits at the first space: "imei.oaid {}" gives the call "imei.oaid" and its JSON input,
        // while a second part that isn't JSON, as in "permission grant", leaves the input empty.
        String[] parts = line.split(" ", 2);
        JSONObject input = new JSONObject(parts.length > 1 && parts[1].startsWith("{") ? parts[1] : "{}");
        // Splits target from method at the first dot, e.g. ["wx", "share"]; a target with no dot
        // has only call[0].
        String[] call = parts[0].split("\\.", 2);
        if (call[0].equals("wechat")) {
            // A "message" key sends that message from WeChat; any other input becomes WeChat's
            // answer.
            if (input.has("message")) {
                WeChatApp.sendMessage(input.getString("message"));
            } else {
                WeChatApp.answer(input);
            }
        } else if (call[0].equals("permission")) {
            // parts[1] is the word after "permission"; only "grant" grants, and anything else
            // denies.
            Phone.answerPermissions(activity, "grant".equals(parts[1]));
        } else if (call[0].equals("device")) {
            device(input);
        } else if (call[0].equals("alarm")) {
            // Fires every alarm scheduled now, whatever its trigger time.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarms.fireAlarm(alarm);
            }
        } else if (call[0].equals("wx")) {
            callWx(call[1], input);
        } else {
            // An unknown name gives null here, so the lookup below throws and run prints an error
            // line.
            Object plugin = app.plugins.get(call[0]);
            for (Method method : plugin.getClass().getMethods()) {
                // Every public method with this name and three parameters is called with (input,
                // pluginContext, callback); a name with no such method does nothing.
                if (method.getName().equals(call[1]) && method.getParameterCount() == 3) {
                    method.invoke(plugin, input, activity.pluginContext, callback);
                }
            }
            // The imei plug-in's answer is awaited here for up to 5 s; a timeout prints "answer
            // null".
            if (call[0].equals("imei")) {
                // The vendor lookups answer from their own thread.
                String answer = answers.poll(5, TimeUnit.SECONDS);
                System.out.println("answer " + answer);
            }
        }
    }

    private void device(JSONObject input) throws Exception {
        // Each key changes one part of the simulated phone; several keys may come in one line and
        // are applied in the JSONObject's key order.
        for (Iterator<String> keys = input.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = input.get(key);
            if (key.equals("manufacturer")) {
                ShadowBuild.setManufacturer((String) value);
            } else if (key.equals("imei")) {
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei((String) value);
            } else if (key.equals("notifications")) {
                shadowOf(notifications).setNotificationsEnabled((Boolean) value);
            } else if (key.equals("wechat")) {
                // An integer installs WeChat with that value; any other value, e.g. false,
                // uninstalls it.
                if (value instanceof Integer) {
                    WeChatApp.install((Integer) value);
                } else {
                    WeChatApp.uninstall();
                }
            } else if (key.equals("grant")) {
                // Grants one permission name, e.g. "android.permission.READ_PHONE_STATE", without
                // a request.
                shadowOf(app).grantPermissions((String) value);
            } else {
                // oaid, huawei_oaid, honor_oaid, limit_ad_tracking: what the phone's id services read
                Settings.Secure.putString(app.getContentResolver(), key, String.valueOf(value));
            }
        }
    }

    private void callWx(String name, JSONObject input) throws Exception {
        IWx wx = (IWx) app.plugins.get("wx");
        // Every IWx method with this name is called, each with its own arguments.
        for (Method method : IWx.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            // Arguments are filled by parameter type, so one JSON input serves every method shape.
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Context.class) {
                    // Context parameters get the activity's PluginContext, a ContextWrapper over
                    // the activity.
                    args[i] = activity.pluginContext;
                } else if (types[i] == ResultCallback.class) {
                    args[i] = callback;
                } else if (types[i] == ShareParam.class) {
                    args[i] = shareParam(input);
                } else {
                    // Any other type, i.e. the wxsupport param classes, is parsed from the input
                    // by Gson with field names matching JSON keys; missing keys keep their
                    // defaults, and malformed JSON gives null.
                    args[i] = JsonUtils.fromJson(input.toString(), types[i]);
                }
            }
            Object result = method.invoke(wx, args);
            // Only isWxInstalled and getAppId return a value, which prints as "returns ...".
            if (method.getReturnType() != void.class) {
                System.out.println("returns " + result);
            }
        }
    }

    /**
     * {"type": "Text", "media": {"text": "hi"}, "title": "t", "description": "d", "thumbSize": 32,
     * "toTimeline": true}; type names a ShareParam media type, media has its fields.
     */
    private static ShareParam shareParam(JSONObject input) throws Exception {
        ShareParam param = new ShareParam();
        // optBoolean gives false when toTimeline is absent, and optString with a null default
        // leaves an absent title or description null.
        param.toTimeline = input.optBoolean("toTimeline");
        param.title = input.optString("title", null);
        param.description = input.optString("description", null);
        // Nested classes have binary names with "$": type "Text" loads
        // com.lt.plugin.wx.ShareParam$Text and media is parsed into it; both media and type are
        // required.
        param.mediaObject = JsonUtils.fromJson(input.getJSONObject("media").toString(), Class.forName(ShareParam.class.getName() + "$" + input.getString("type")));
        if (input.has("thumbSize")) {
            // Makes a square blank ARGB bitmap with thumbSize pixels per side, e.g. 32 gives
            // 32×32.
            param.thumb = Bitmap.createBitmap(input.getInt("thumbSize"), input.getInt("thumbSize"), Bitmap.Config.ARGB_8888);
        }
        return param;
    }

    /** Prints the answers and what changed on the phone since the last report. */
    private void report() throws Exception {
        // Runs work posted to the main looper first, so the answers and changes it makes are
        // printed in this report.
        shadowOf(Looper.getMainLooper()).idle();
        for (String answer; (answer = answers.poll()) != null; ) {
            System.out.println("answer " + answer);
        }
        // Each started activity is offered to WeChatApp.receive first; only intents for which it
        // returns null are printed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (WeChatApp.receive(intent) == null) {
                System.out.println("activity " + intent);
            }
        }
        // Prints the request when it is a different object from the last one seen.
        if (WeChatApp.request() != weChatRequest) {
            weChatRequest = WeChatApp.request();
            System.out.println("wechat receives " + weChatRequest.getClass().getName() + " " + JsonUtils.toJson(weChatRequest));
        }
        List<Notification> now = shadowOf(notifications).getAllNotifications();
        // New notifications print their title, text, number and the intent a tap would deliver,
        // which is null when there is no contentIntent.
        for (Notification notification : now) {
            if (!shownNotifications.contains(notification)) {
                Intent tap = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
                System.out.println("notification " + notification.extras.get(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.get(Notification.EXTRA_TEXT) + " | number " + notification.number + " | tap " + tap);
            }
        }
        // Notifications present last time but gone now print by title as removed.
        for (Notification notification : shownNotifications) {
            if (!now.contains(notification)) {
                System.out.println("notification removed " + notification.extras.get(Notification.EXTRA_TITLE));
            }
        }
        shownNotifications = now;
        List<ShadowAlarmManager.ScheduledAlarm> alarmsNow = alarms.getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmsNow) {
            if (!setAlarms.contains(alarm)) {
                // Rounds the delay to the nearest second: a trigger 59,800 ms ahead gives (59,800
                // + 500) / 1000 = 60.
                System.out.println("alarm set, type " + alarm.getType() + ", in " + (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000 + " s");
            }
        }
        // Alarms that fired or were cancelled show only as a smaller count.
        if (alarmsNow.size() < setAlarms.size()) {
            System.out.println("alarms now " + alarmsNow.size());
        }
        setAlarms = alarmsNow;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // broadcasts points at the first unprinted intent; each one prints its action and every
        // extra as key=value.
        for (; broadcasts < sent.size(); broadcasts++) {
            Bundle extras = sent.get(broadcasts).getExtras();
            StringBuilder text = new StringBuilder("broadcast " + sent.get(broadcasts).getAction());
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(text);
        }
        // Each new toast count prints the latest toast's text.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        // Prints each conversion event not yet printed.
        for (; events < ConvertReportHelper.EVENTS.size(); events++) {
            System.out.println("conversion event " + ConvertReportHelper.EVENTS.get(events));
        }
    }
}
