/*
 * Creates its PluginContext in onCreate, so the context exists only after creation; Example and
 * the tests build the activity with setup() first.
 */
package com.lt.plugin;

import android.app.Activity;
import android.os.Bundle;

import plugincore.PluginContext;

/**
 * The host's activity, also its launcher: it hands the plug-ins its PluginContext and passes the
 * person's permission answers back to it.
 */
public class HostActivity extends Activity {
    public PluginContext pluginContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pluginContext = new PluginContext(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without this forward, pending permission callbacks would never be answered.
        pluginContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
