/*
 * WeChat actions that the host calls on the plug-in. Each action takes a param object, a Context
 * and a callback that answers with a code and a text, while isWxInstalled and getAppId answer
 * directly. Example's callWx calls these methods by name and fills each parameter by its type.
 */
package com.lt.plugin;

import android.content.Context;

import com.lt.plugin.wx.ShareParam;

import wxsupport.CustomerServiceParam;
import wxsupport.LaunchMiniProgramParam;
import wxsupport.OpenBusinessViewParam;
import wxsupport.PayParam;
import wxsupport.SubscribeMessageParam;

import plugincore.ResultCallback;

/**
 * The WeChat plug-in as the host calls it.
 */
public interface IWx {
    void subscribeMessage(SubscribeMessageParam param, Context context, ResultCallback<Integer, String> callback);

    void openCustomerServiceChat(CustomerServiceParam param, Context context, ResultCallback<Integer, String> callback);

    boolean isWxInstalled(Context context);

    void launchMiniProgram(LaunchMiniProgramParam param, Context context, ResultCallback<Integer, String> callback);

    void pay(PayParam param, Context context, ResultCallback<Integer, String> callback);

    String getAppId();

    void openBusinessView(OpenBusinessViewParam input, Context context, ResultCallback<Integer, String> callback);

    void share(ShareParam input, Context context, ResultCallback<Integer, String> callback);

    /**
     * login takes no param object, only the context and the callback.
     */
    void login(Context context, ResultCallback<Integer, String> callback);
}
