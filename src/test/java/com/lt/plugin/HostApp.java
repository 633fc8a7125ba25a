/*
 * Acts as Robolectric's application for these tests. onCreate registers HostActivity as the
 * launcher, fills the plug-in map by name, and initialises the plug-ins that implement
 * IPluginApplicationInit in insertion order.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lt.plugin.imei.Imei;
import com.lt.plugin.notification.PNotification;
import com.lt.plugin.ttanalysis.TtAnalysis;
import com.lt.plugin.wx.Wx;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host app as it loads the plug-ins: its start initialises each one that asks for it.
 */
public class HostApp extends Application {
    /**
     * Keyed by the names that Example commands and the tests use, e.g. "imei" for imei.oaid;
     * LinkedHashMap keeps the init order fixed.
     */
    public final Map<String, Object> plugins = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // What the app's manifest says: HostActivity is its launcher.
        ComponentName launcher = new ComponentName(this, HostActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this, getLaunchIntentForPackage, which JsonUtils.getLaunchIntent uses, finds no
        // launcher and gives null.
        shadowOf(getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(getPackageManager()).addIntentFilterForActivity(launcher, filter);
        plugins.put("imei", new Imei());
        plugins.put("notification", new PNotification());
        plugins.put("ttanalysis", new TtAnalysis());
        plugins.put("wx", new Wx());
        // Plug-ins without the interface are only stored.
        for (Object plugin : plugins.values()) {
            if (plugin instanceof IPluginApplicationInit) {
                ((IPluginApplicationInit) plugin).initSdk(this);
            }
        }
    }
}
