// Stand-in for the conversion SDK's config, which no registry here serves.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    private boolean enableLog;
    private boolean autoSendLaunchEvent;
    private boolean playSessionEnable;

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setAutoSendLaunchEvent(boolean autoSendLaunchEvent) {
        this.autoSendLaunchEvent = autoSendLaunchEvent;
    }

    public void setPlaySessionEnable(boolean playSessionEnable) {
        this.playSessionEnable = playSessionEnable;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isAutoSendLaunchEvent() {
        return autoSendLaunchEvent;
    }

    public boolean isPlaySessionEnable() {
        return playSessionEnable;
    }
}
