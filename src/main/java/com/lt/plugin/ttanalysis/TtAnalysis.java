/*
 * Bridges plugin calls to the conversion-tracking SDK. initSdk configures and starts the SDK with
 * the Application. The three log methods each check their JSON argument, forward the event through
 * ConvertReportHelper, and then report success or a failure message through the callback.
 */
package com.lt.plugin.ttanalysis;

import android.app.Application;
import android.text.TextUtils;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.lt.plugin.IPluginApplicationInit;

import analyticsmodel.PurchaseEvent;
import analyticsmodel.RegisterEvent;

import org.json.JSONObject;

import plugincore.JsonUtils;
import plugincore.PluginBase;
import plugincore.PluginCallback;
import plugincore.PluginContext;

public class TtAnalysis extends PluginBase implements IPluginApplicationInit {

    /**
     * Sends a custom event only when both a non-empty name and a values object are present; either
     * one missing fails the callback and nothing is sent.
     */
    public void logEvent(JSONObject jsonObject, PluginContext aNovaContext, PluginCallback aNovaCallback) {
        // optString gives an empty string when the key is absent, so the emptiness check below
        // catches both an absent and a blank name.
        String name = jsonObject.optString("name");
        if (TextUtils.isEmpty(name)) {
            fail("缺少 name", aNovaCallback);
            return;
        }
        JSONObject valuesObject = jsonObject.optJSONObject("values");
        if (valuesObject == null) {
            fail("缺少 values", aNovaCallback);
            return;
        }
        ConvertReportHelper.onEventV3(name, valuesObject);
        success(aNovaCallback);
    }

    public void logEventPurchase(JSONObject jsonObject, PluginContext aNovaContext, PluginCallback aNovaCallback) {
        // The JSON is turned back into a string and parsed into a PurchaseEvent. A null parse
        // result and an empty goodsType end in the same failure, and every other field is passed
        // through as parsed without checks.
        PurchaseEvent analysisEventPurchase = JsonUtils.fromJson(jsonObject.toString(), PurchaseEvent.class);
        if (analysisEventPurchase == null || TextUtils.isEmpty(analysisEventPurchase.goodsType)) {
            fail("缺少 goodsType", aNovaCallback);
            return;
        }
        ConvertReportHelper.onEventPurchase(analysisEventPurchase.goodsType, analysisEventPurchase.goodsName, analysisEventPurchase.goodsId,
                analysisEventPurchase.count, analysisEventPurchase.paymentChannel, analysisEventPurchase.currency, analysisEventPurchase.success,
                analysisEventPurchase.amount);
        success(aNovaCallback);
    }

    public void logEventRegister(JSONObject jsonObject, PluginContext aNovaContext, PluginCallback aNovaCallback) {
        // Only channel is checked; success is forwarded as parsed, and a null parse result fails
        // with the same channel message.
        RegisterEvent analysisEventRegister = JsonUtils.fromJson(jsonObject.toString(), RegisterEvent.class);
        if (analysisEventRegister == null || TextUtils.isEmpty(analysisEventRegister.channel)) {
            fail("缺少 channel", aNovaCallback);
            return;
        }
        ConvertReportHelper.onEventRegister(analysisEventRegister.channel, analysisEventRegister.success);
        success(aNovaCallback);
    }

    @Override
    public void initSdk(Application application) {
        // Logging is off, the launch event is sent automatically and play-session tracking is on,
        // and all of this is set before init receives the config.
        BDConvertConfig config = new BDConvertConfig();
        config.setEnableLog(false);
        config.setAutoSendLaunchEvent(true);
        config.setPlaySessionEnable(true);
        BDConvert.INSTANCE.init(application, config);
    }
}
