/*
 * Drives the plugin registered as "notification" through a HostActivity's pluginContext, with
 * Robolectric shadows playing the notification manager, the alarm manager and the permission
 * grant. Every call answers through callback, which records "code text" strings in answers, so a
 * test checks a whole run of answers in one comparison; 0 with a null text is success, 1 with a
 * message is a failure. Scheduled posts are read back as RTC_WAKEUP alarms and fired by hand,
 * after which the main looper has to be idled. startANewProcess zeroes NotificationSender's static
 * counter by reflection, so tests can show how alarms behave when request codes start over.
 */
package com.lt.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lt.plugin.HostActivity;
import com.lt.plugin.HostApp;
import com.lt.plugin.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import plugincore.PluginCallback;

@RunWith(RobolectricTestRunner.class)
public class PNotificationTest {
    /**
     * Filled in call order by callback; each test gets a fresh list, since JUnit makes a new
     * instance for every test method.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Joins code and text with a space, so a null text reads as the word null: a success without
     * text is "0 null".
     */
    private final PluginCallback callback = (code, text) -> answers.add(code + " " + text);
    private Application app;
    private HostActivity activity;
    private PNotification plugin;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its pluginContext is
        // ready before any plugin call.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Holds only while the test application is a HostApp; a different application class fails
        // here with ClassCastException.
        plugin = (PNotification) ((HostApp) app).plugins.get("notification");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists the alarms set on the app's AlarmManager and keeps their
        // PendingIntents, so tests can fire them.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    // As in a new process: the in-memory request-code counter starts again at 0.
    private static void startANewProcess() throws Exception {
        Field counter = NotificationSender.class.getDeclaredField("requestCodeCounter");
        counter.setAccessible(true);
        // A null target works because the field is static; if it is renamed or stops being an int,
        // every test that restarts fails here.
        counter.setInt(null, 0);
    }

    /**
     * Takes the last entry of the shadow's list; with nothing posted, all.get(-1) throws, so call
     * it only after a post is expected.
     */
    private Notification posted() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void notifyAsksThePermissionThenPostsWithTheAppsLaunchIntent() throws Exception {
        // No POST_NOTIFICATIONS grant yet, so notify is expected to ask first and hold its answer
        // until the permission result comes.
        plugin.notify(new JSONObject("{\"title\":\"T\",\"content\":\"C\",\"badge\":3,\"url\":\"https://example.com/x\",\"openUrlInApp\":true}"), activity.pluginContext, callback);
        assertEquals(0, answers.size());
        // Answering yes lets the held notify go on: one success, and the notification is posted
        // only now.
        Phone.answerPermissions(activity, true);
        assertEquals("[0 null]", answers.toString());
        Notification notification = posted();
        // One string checks three fields: title T, text C and the badge 3 carried in
        // Notification.number.
        assertEquals("T C 3", notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.extras.getString(Notification.EXTRA_TEXT) + " " + notification.number);
        // The tap intent is read back from the contentIntent PendingIntent through its shadow.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // With openUrlInApp true the tap reopens HostActivity with the url as its data, rather
        // than an ACTION_VIEW intent.
        assertEquals(new ComponentName(app, HostActivity.class), tap.getComponent());
        assertEquals("https://example.com/x", tap.getDataString());
    }

    @Test
    public void aUrlOpenedOutsideTheAppIsAViewIntent() throws Exception {
        // Granted up front, so notify posts at once with no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        plugin.notify(new JSONObject("{\"title\":\"T\",\"content\":\"C\",\"url\":\"https://example.com/x\"}"), activity.pluginContext, callback);
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        // Without openUrlInApp the same url becomes an ACTION_VIEW intent, checked here as "action
        // url".
        assertEquals(Intent.ACTION_VIEW + " https://example.com/x", tap.getAction() + " " + tap.getDataString());
    }

    @Test
    public void notifyFailsWithoutTitleContentOrPermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Answers come in call order and each failure answers code 1: no title, then no content.
        plugin.notify(new JSONObject("{\"content\":\"C\"}"), activity.pluginContext, callback);
        plugin.notify(new JSONObject("{\"title\":\"T\"}"), activity.pluginContext, callback);
        // Permission stays granted, yet with notifications switched off for the app notify still
        // refuses.
        shadowOf(notifications).setNotificationsEnabled(false);
        plugin.notify(new JSONObject("{\"title\":\"T\",\"content\":\"C\"}"), activity.pluginContext, callback);
        assertEquals("[1 missing param title, 1 missing param content, 1 notification not enabled]", answers.toString());
        // None of the three failing calls posts anything.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aScheduledNotifyIsPostedWhenItsAlarmFires() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Read before notify, so the trigger time is about 60 seconds later plus the few
        // milliseconds notify takes.
        long now = System.currentTimeMillis();
        // A 60 interval schedules the post instead of showing it, so nothing is posted yet.
        plugin.notify(new JSONObject("{\"title\":\"Later\",\"content\":\"C\",\"interval\":60}"), activity.pluginContext, callback);
        assertEquals(0, shadowOf(notifications).size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Adding 500 ms rounds to the nearest second: a trigger 60020 ms after now gives (60020 +
        // 500) / 1000 = 60, and 59700 ms gives 60 too.
        assertEquals(60, (alarm.getTriggerAtMs() - now + 500) / 1000);
        // Fires the alarm's PendingIntent by hand, as AlarmManager would at the trigger time.
        alarm.operation.send();
        // The broadcast is dispatched on the main looper, so it must be idled before the post can
        // be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Later", posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelAllCancelsTheScheduledAlarms() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Request codes start from 0, so the three notify calls below draw codes from a known
        // start.
        startANewProcess();
        plugin.notify(new JSONObject("{\"title\":\"A\",\"content\":\"C\",\"interval\":60}"), activity.pluginContext, callback);
        // An immediate post between the two scheduled ones; cancelAll is still expected to clear
        // both alarms.
        plugin.notify(new JSONObject("{\"title\":\"Now\",\"content\":\"C\"}"), activity.pluginContext, callback);
        plugin.notify(new JSONObject("{\"title\":\"B\",\"content\":\"C\",\"interval\":90}"), activity.pluginContext, callback);
        plugin.cancelAll(new JSONObject(), activity.pluginContext, callback);
        assertNull(alarms.getNextScheduledAlarm());
        // Three notify answers and then cancelAll's, all success.
        assertEquals("[0 null, 0 null, 0 null, 0 null]", answers.toString());
    }

    @Test
    public void anAlarmScheduledAfterARestartKeepsTheEarlierOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        startANewProcess();
        plugin.notify(new JSONObject("{\"title\":\"A\",\"content\":\"C\",\"interval\":60}"), activity.pluginContext, callback);
        // A second restart between the calls lets both notify calls draw the same counter value.
        startANewProcess();
        plugin.notify(new JSONObject("{\"title\":\"B\",\"content\":\"C\",\"interval\":90}"), activity.pluginContext, callback);
        // Two PendingIntents with equal request codes and equal intents are one to AlarmManager,
        // and setting the second would replace the first alarm; the test expects both alarms kept.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void requestAuthAnswersTheStateOrThePersonsAnswer() throws Exception {
        // Robolectric's notification manager starts enabled, so requestAuth answers "0 true" at
        // once without asking.
        plugin.requestAuth(new JSONObject(), activity.pluginContext, callback);
        shadowOf(notifications).setNotificationsEnabled(false);
        // Disabled now, so requestAuth is expected to ask for the permission and wait.
        plugin.requestAuth(new JSONObject(), activity.pluginContext, callback);
        // The person refuses: the waiting call answers "0 false", a success code with a false
        // state.
        Phone.answerPermissions(activity, false);
        assertEquals("[0 true, 0 false]", answers.toString());
    }

    @Test
    public void setBadgeReachesTheLauncherAndGetBadgeAnswers0() throws Exception {
        Phone.installBadgeLauncher();
        plugin.setBadge(new JSONObject("{\"badge\":5}"), activity.pluginContext, callback);
        // No badge key: setBadge sends 0, as the last broadcast shows.
        plugin.setBadge(new JSONObject(), activity.pluginContext, callback);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The two newest broadcasts are the two setBadge calls in order; -1 as the default makes a
        // missing badge_count fail.
        assertEquals(5, sent.get(sent.size() - 2).getIntExtra("badge_count", -1));
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        plugin.getBadge(new JSONObject(), activity.pluginContext, callback);
        // getBadge answers 0 even after badge 5 was set.
        assertEquals("[0 null, 0 null, 0 0]", answers.toString());
    }

    @Test
    public void onXiaomiSetBadgeAlsoReplacesTheBadgeNotification() throws Exception {
        // Robolectric resets Build fields after each test, so the Xiaomi maker holds only in this
        // test.
        ShadowBuild.setManufacturer("Xiaomi");
        plugin.setBadge(new JSONObject("{\"badge\":2}"), activity.pluginContext, callback);
        plugin.setBadge(new JSONObject("{\"badge\":4}"), activity.pluginContext, callback);
        // Badge 4 replaces the notification posted for badge 2 instead of adding a second one.
        assertEquals(1, shadowOf(notifications).size());
        // The expected text carries the new count, 4.
        assertEquals("您有 4 条未读消息", posted().extras.getString(Notification.EXTRA_TEXT));
        plugin.setBadge(new JSONObject("{\"badge\":0}"), activity.pluginContext, callback);
        // Badge 0 removes the badge notification altogether.
        assertEquals(0, shadowOf(notifications).size());
    }
}
