/*
 * Handles the WeChat app's responses and incoming messages in an abstract activity, so a concrete
 * subclass is what actually runs. Each response is turned into a result for the callback that Wx
 * stored under the matching key. onCreate and onNewIntent get the API for the current appId, first
 * from the cache and then by registering with this activity as context, and pass the intent to
 * handleIntent, which calls onReq or onResp. Both of those finish the activity. The callback map,
 * appId and extMessage are static and shared with Wx across activity instances.
 */
package com.lt.plugin.wx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import plugincore.JsonUtils;
import plugincore.ResultCallback;

public abstract class WxCallbackActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Pending callbacks keyed by request kind. Each is removed when its response arrives, so a
     * stored callback runs at most once, and a new request of the same kind replaces one still
     * waiting.
     */
    private static final Map<String, ResultCallback<Integer, String>> callbacks = new HashMap<>(2);
    static String extMessage;
    static String appId;

    /**
     * A null callback clears the key instead of storing null, so a later response of that kind
     * finds nothing to call.
     */
    static void putCallback(String key, ResultCallback<Integer, String> callback) {
        if (callback == null) {
            callbacks.remove(key);
        } else {
            callbacks.put(key, callback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is tried first so that an already registered instance is reused without
        // unregistering others. Only when nothing is cached, for example in a new process where
        // the static map is empty, does it register again, falling back to the resource id when
        // appId is null.
        IWXAPI api = Wx.registerApi(null, appId);
        if (api == null) {
            api = Wx.registerApi(this, appId);
        }
        if (api != null) {
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that started the
        // activity.
        setIntent(intent);
        IWXAPI api = Wx.registerApi(null, appId);
        if (api == null) {
            api = Wx.registerApi(this, appId);
        }
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信传来的消息
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX
                && req instanceof ShowMessageFromWX.Req) {
            WXMediaMessage message = ((ShowMessageFromWX.Req) req).message;
            if (message != null) {
                Uri data = null;
                // Kept in a static field. Only an http or https value is opened as a URI; otherwise
                // openUri gets null.
                extMessage = message.messageExt;
                if (!TextUtils.isEmpty(extMessage) && (URLUtil.isHttpsUrl(extMessage) || URLUtil.isHttpUrl(extMessage))) {
                    data = Uri.parse(extMessage);
                }
                JsonUtils.openUri(this, data);
            }
        }
        // Every request ends by finishing the activity, whether or not a message was opened.
        finish();
    }

    @Override
    public synchronized void onResp(BaseResp resp) {
        ResultCallback<Integer, String> callback = null;
        boolean succeed;
        int resultCode = 0;
        String resultText = null;

        int type = resp.getType();
        if (type == ConstantsAPI.COMMAND_SENDAUTH) { // 登录
            callback = callbacks.remove("cb_Login");
            SendAuth.Resp r = (SendAuth.Resp) resp;
            succeed = r.errCode == 0;
            // Login success passes the authorization code as text with code 0; failure gives code
            // 100 with errStr.
            resultCode = succeed ? 0 : 100;
            resultText = succeed ? r.code : r.errStr;

        } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) { // 分享

            callback = callbacks.remove("cb_Share");
            succeed = resp.errCode == 0;
            // Share failure uses code 1, and share never sets a text, so its callback always gets
            // null as the text.
            resultCode = succeed ? 0 : 1;

        } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) { // 微信支付
            callback = callbacks.remove("cb_Pay");
            succeed = resp.errCode == 0;
            resultCode = succeed ? 0 : 1;


            // Pay results are also broadcast with k_SUCCESS and, in k_MESSAGE, the same
            // errCode/errStr JSON that the callback receives. For example, errCode 0 gives code 0
            // to the callback and k_SUCCESS true in the broadcast.
            Intent intent = new Intent(Wx.wxPayRespAction);
            intent.putExtra("k_SUCCESS", succeed);
            resultText = JsonUtils.toJsonString(JsonUtils.mapBuilder(2)
                    .put("errCode", resp.errCode)
                    .put("errStr", resp.errStr)
                    .build());
            intent.putExtra("k_MESSAGE", resultText);
            JsonUtils.sendBroadcast(this, intent);
        } else if (type == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) { // 微信跳转到商家小程序，商品等
            callback = callbacks.remove("cb_OpenBusinessView");

            WXOpenBusinessView.Resp r = (WXOpenBusinessView.Resp) resp;
            succeed = r.errCode == 0;
            resultCode = succeed ? 0 : 100;
            // Success yields JSON with businessType and extMsg; failure yields errStr with code
            // 100.
            resultText = succeed
                    ? JsonUtils.mapBuilder(2).put("businessType", r.businessType)
                    .put("extMsg", r.extMsg)
                    .toJson()
                    : r.errStr;
        } else if (type == ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT) { // 客服
            callback = callbacks.remove("cb_OpenCustomerServiceChat");

            WXOpenCustomerServiceChat.Resp r = (WXOpenCustomerServiceChat.Resp) resp;
            succeed = r.errCode == 0;
            resultCode = succeed ? 0 : 100;
            // A successful chat open gives code 0 with an empty string rather than null.
            resultText = succeed ? "" : r.errStr;

        } else if (type == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) { // 小程序消息
            callback = callbacks.remove("cb_SubscribeMsg");

            succeed = resp.errCode == 0;
            // 仅在用户确认时视为成功
            resultCode = 1;
            // The code stays 1 unless the user's action is confirm. A successful response with any
            // other action passes that action string with code 1, and a cast or JSON error gives
            // invalid resp with code 1.
            if (!succeed) {
                resultText = "errCode: " + resp.errCode + ", errStr: " + resp.errStr;
            } else {
                try {
                    SubscribeMessage.Resp r = (SubscribeMessage.Resp) resp;
                    if (!"confirm".equals(r.action)) {
                        resultText = r.action;
                    } else {
                        JSONObject object = new JSONObject();
                        object.put("openid", r.openId);
                        object.put("template_id", r.templateID);
                        object.put("scene", r.scene);

                        resultText = object.toString();
                        resultCode = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultText = "invalid resp";
                }
            }
        } else if (type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) { // 启动小程序
            callback = callbacks.remove("cb_LaunchMiniProgram");

            succeed = resp.errCode == 0;
            // Same pattern as subscribe: code 1 unless the response is read into JSON holding
            // ext_msg and open_id.
            resultCode = 1;
            if (!succeed) {
                resultText = "errCode: " + resp.errCode + ", errStr: " + resp.errStr;
            } else {
                try {
                    WXLaunchMiniProgram.Resp r = (WXLaunchMiniProgram.Resp) resp;
                    JSONObject object = new JSONObject();
                    object.put("ext_msg", r.extMsg);
                    object.put("open_id", r.openId);
                    resultText = object.toString();
                    resultCode = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    resultText = "invalid resp";
                }
            }

        }
        // The callback is called before finish. It is skipped when the type was unknown or when no
        // callback was stored for that kind.
        if (callback != null) {
            callback.onResult(resultCode, resultText);
        }
        finish();
    }
}
