/*
 * HostApp's onCreate calls initSdk once on each plug-in implementing this.
 */
package com.lt.plugin;

import android.app.Application;

/**
 * A plug-in that the app's Application initialises at start.
 */
public interface IPluginApplicationInit {
    void initSdk(Application application);
}
