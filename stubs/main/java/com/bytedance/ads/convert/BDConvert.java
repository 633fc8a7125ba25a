// Stand-in for the conversion SDK's entry point, which no registry here serves: it keeps the
// application and config it is started with, and reports the launch event when the config asks.
package com.bytedance.ads.convert;

import android.app.Application;

import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;

import org.json.JSONObject;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    private Application application;
    private BDConvertConfig config;

    private BDConvert() {
    }

    /**
     * Unlike the real SDK, nothing is sent; only the arguments are kept.
     */
    public void init(Application application, BDConvertConfig config) {
        this.application = application;
        this.config = config;
        if (config.isAutoSendLaunchEvent()) {
            ConvertReportHelper.onEventV3("launch_app", new JSONObject());
        }
    }

    public Application getApplication() {
        return application;
    }

    public BDConvertConfig getConfig() {
        return config;
    }
}
