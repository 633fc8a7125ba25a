/*
 * Sends WeChat open-SDK requests for login, pay, sharing, mini program launch, business view,
 * customer service chat and subscribe messages. Every request first gets an IWXAPI from
 * registerApi, which caches one instance per app id and keeps only the latest id registered; all
 * but share go through getReadyApi, which adds the installed-app check. Before sending, each
 * request stores its callback in WxCallbackActivity under a fixed key, and that activity takes the
 * callback back by response type, so the key strings in both classes must match. registerApi also
 * sets the shared appId and the pay broadcast action that WxCallbackActivity reads.
 */
package com.lt.plugin.wx;

import android.content.Context;
import android.text.TextUtils;

import com.lt.plugin.IWx;
import com.lt.plugin.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import wxsupport.CustomerServiceParam;
import wxsupport.LaunchMiniProgramParam;
import wxsupport.OpenBusinessViewParam;
import wxsupport.PayParam;
import wxsupport.SubscribeMessageParam;

import java.util.HashMap;
import java.util.Map;

import plugincore.JsonUtils;
import plugincore.ResultCallback;

public class Wx implements IWx {
    /**
     * Pay-result broadcast action, built once from the package name on the first registerApi call
     * that has a context. It stays null until then, and WxCallbackActivity uses it as the action
     * of its pay broadcast.
     */
    static String wxPayRespAction;
    /**
     * IWXAPI instances keyed by app id. The map is static so that WxCallbackActivity's registerApi
     * calls with a null context can find the instance that a request created.
     */
    private static final Map<String, IWXAPI> appsByAppId = new HashMap<>(2);

    /**
     * Returns an API that is registered and whose app is installed. Otherwise it returns null
     * after showing a toast and, if a callback is given, calling it with code 100 and the same
     * message; callers just skip their request on null.
     */
    private IWXAPI getReadyApi(Context context, String appId, ResultCallback<Integer, String> callback) {
        IWXAPI api = registerApi(context, appId);
        if (api == null) {
            String registerErr = context.getString(R.string.ltp_wx_not_register);
            JsonUtils.showToast(context, registerErr);
            if (callback != null) {
                callback.onResult(100, registerErr);
            }
            return null;
        }
        if (!api.isWXAppInstalled()) {
            String installErr = context.getString(R.string.ltp_wx_not_installed);
            JsonUtils.showToast(context, installErr);
            if (callback != null) {
                callback.onResult(100, installErr);
            }
            return null;
        }
        return api;
    }

    /**
     * Resolves the app id, falling back to the ltp_wx_app_id resource when the id is empty and a
     * context exists, and returns a registered API for it. With a null context it only reads the
     * cache and never registers, returning null for an empty or uncached id. WxCallbackActivity
     * relies on this to reuse an instance first.
     */
    static IWXAPI registerApi(Context context, String appId) {
        if (TextUtils.isEmpty(appId) && context != null) {
            appId = context.getString(R.string.ltp_wx_app_id);
        }
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        if (context == null) {
            return appsByAppId.get(appId);
        }
        if (wxPayRespAction == null) {
            wxPayRespAction = context.getPackageName() + ".WX_PAY_RESP";
        }

        // 先取消已经注册的先前的微信appId
        for (IWXAPI api : appsByAppId.values()) {
            api.unregisterApp();
        }
        // Every cached API was unregistered just above, so only one id is registered at a time.
        // Switching between ids, for example from the resource id to a pay id and back, reuses the
        // cached instance rather than creating another.
        IWXAPI api;
        if (appsByAppId.containsKey(appId)) {
            api = appsByAppId.get(appId);
        } else {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        }
        // Only a successful registerApp makes the id current: WxCallbackActivity.appId is updated
        // and the instance cached, so later responses are handled under that id. When it fails, a
        // newly created instance is not cached and a toast names the id.
        if (api != null && api.registerApp(appId)) {
            WxCallbackActivity.appId = appId;
            appsByAppId.put(appId, api);
            return api;
        }
        JsonUtils.showToast(context, "微信 " + appId + " 注册失败");
        return null;
    }

    @Override
    public void subscribeMessage(SubscribeMessageParam param, Context context,
                                 ResultCallback<Integer, String> callback) {
        // A null app id makes registerApi fall back to the resource id, re-registering it if
        // another id was current.
        IWXAPI api = getReadyApi(context, null, callback);
        if (api != null) {
            SubscribeMessage.Req req = new SubscribeMessage.Req();
            req.templateID = param.templateId;
            req.scene = param.scene;
            req.reserved = "";

            // The callback is stored before sendReq so that it is already in the map when the
            // response arrives. If sendReq returns false, only a toast is shown.
            WxCallbackActivity.putCallback("cb_SubscribeMsg", callback);
            if (!api.sendReq(req)) {
                JsonUtils.showToastRes(context, R.string.ltp_wx_send_failed);
            }
        }
    }

    @Override
    public void openCustomerServiceChat(CustomerServiceParam param, Context context, ResultCallback<Integer, String> callback) {
        IWXAPI api = getReadyApi(context, null, callback);
        if (api != null) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = param.corpId; // 企业ID
            req.url = param.url;
            WxCallbackActivity.putCallback("cb_OpenCustomerServiceChat", callback);
            if (!api.sendReq(req)) {
                JsonUtils.showToastRes(context, R.string.ltp_wx_send_failed);
            }
        }
    }

    @Override
    public boolean isWxInstalled(Context context) {
        // Goes through registerApi rather than getReadyApi, so no toast or callback is produced,
        // but the resource id is registered as a side effect and any other registered id is
        // unregistered.
        IWXAPI api = registerApi(context, null);
        return api != null && api.isWXAppInstalled();
    }


    @Override
    public void launchMiniProgram(LaunchMiniProgramParam param, Context context, ResultCallback<Integer, String> callback) {
        IWXAPI api = getReadyApi(context, null, callback);
        if (api != null) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = param.userName; // 填小程序原始id
            req.path = param.path;                  //拉起小程序页面的可带参路径
            int miniProgramType = param.miniProgramType; // 可选打开 开发版，体验版和正式版
            // A type outside the closed range between the release and preview constants is
            // replaced by the release type, so a bad value opens the released mini program rather
            // than being sent as is.
            req.miniprogramType = miniProgramType < WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE || miniProgramType > WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW ? WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE : miniProgramType;
            WxCallbackActivity.putCallback("cb_LaunchMiniProgram", callback);
            if (!api.sendReq(req)) {
                JsonUtils.showToastRes(context, R.string.ltp_wx_send_failed);
            }
        }
    }

    @Override
    public void pay(PayParam param, Context context,
                    ResultCallback<Integer, String> callback) {
        // Pay passes its own appId, so that id becomes the registered one and
        // WxCallbackActivity.appId. It stays so until the next request registers another id, which
        // any later request with a null id does; an empty appId falls back to the resource id.
        IWXAPI api = getReadyApi(context, param.appId, callback);
        if (api != null) {
            PayReq req = new PayReq();
            req.appId = param.appId;
            req.partnerId = param.partnerId;// 商户号
            req.prepayId = param.prepayId;// 预支付订单
            req.nonceStr = param.nonceStr;// 随机字符串
            req.timeStamp = param.timeStamp;// 时间戳
            req.packageValue = param.packageValue;// 商家根据财付通文档填写的数据和签名
            req.sign = param.sign;// 签名
            // The result comes back through WxCallbackActivity.onResp, both to the stored cb_Pay
            // callback and as a broadcast to wxPayRespAction.
            req.extData = "wxPay";
            WxCallbackActivity.putCallback("cb_Pay", callback);
            if (!api.sendReq(req)) {
                JsonUtils.showToastRes(context, R.string.ltp_wx_send_failed);
            }
        }
    }

    @Override
    public String getAppId() {
        // Returns the id last registered successfully. This may be the pay id rather than the
        // resource id, and it is null before any registration.
        return WxCallbackActivity.appId;
    }

    @Override
    public void openBusinessView(OpenBusinessViewParam input,
                                 Context context, ResultCallback<Integer, String> callback) {
        IWXAPI api = getReadyApi(context, null, callback);
        if (api != null) {
            // 微信支持openBusiness协议
            if (api.getWXAppSupportAPI() >= Build.OPEN_BUSINESS_VIEW_SDK_INT) {
                WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
                req.businessType = input.businessType;
                req.query = input.query;
                WxCallbackActivity.putCallback("cb_OpenBusinessView", callback);
                if (!api.sendReq(req)) {
                    JsonUtils.showToastRes(context, R.string.ltp_wx_send_failed);
                }

            } else {
                if (callback != null) {
                    callback.onResult(200, "wechat app version not support");
                }
            }
        }
    }

    @Override
    public void share(ShareParam input,
                      Context context, ResultCallback<Integer, String> callback) {
        // Share calls registerApi directly, so the installed-app check is not done here. A
        // registration failure returns without calling the callback.
        IWXAPI api = registerApi(context, null);
        if (api == null) {
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds makes the transaction differ from call to call.
        req.transaction = "ltapp" + System.currentTimeMillis();
        // The scene set here from toTimeline is replaced below for mini program shares, which are
        // always sent to a chat session.
        req.scene = input.toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        WXMediaMessage.IMediaObject mediaObject;
        // The media object is chosen by the runtime class of mediaObject. A null or unknown type
        // fails every instanceof test, so the method returns with nothing sent and the callback
        // neither stored nor called.
        Object object = input.mediaObject;
        if (object instanceof ShareParam.Text) {
            ShareParam.Text text = (ShareParam.Text) object;
            WXTextObject textObj = new WXTextObject();
            mediaObject = textObj;
            textObj.text = text.text;
        } else if (object instanceof ShareParam.Webpage) {
            ShareParam.Webpage webpage = (ShareParam.Webpage) object;
            WXWebpageObject webpageObj = new WXWebpageObject();
            mediaObject = webpageObj;
            webpageObj.webpageUrl = webpage.url;
        } else if (object instanceof ShareParam.Image) {
            ShareParam.Image image = (ShareParam.Image) object;
            WXImageObject imageObject = new WXImageObject();
            mediaObject = imageObject;
            // A non-empty path takes precedence; the raw image data is used only when path is
            // empty.
            if (!TextUtils.isEmpty(image.path)) {
                imageObject.imagePath = image.path;
            } else {
                imageObject.imageData = image.data;
            }
        } else if (object instanceof ShareParam.Music) {
            ShareParam.Music music = (ShareParam.Music) object;
            WXMusicObject musicObject = new WXMusicObject();
            mediaObject = musicObject;
            // The same data URL and page URL are also copied into the low-bandwidth fields below.
            musicObject.musicDataUrl = music.dataUrl;
            musicObject.musicUrl = music.url;
            musicObject.musicLowBandDataUrl = music.dataUrl;
            musicObject.musicLowBandUrl = music.url;
            musicObject.songAlbumUrl = music.albumUrl;
            musicObject.songLyric = music.lyric;
        } else if (object instanceof ShareParam.Video) {
            ShareParam.Video video = (ShareParam.Video) object;
            WXVideoObject videoObject = new WXVideoObject();
            mediaObject = videoObject;
            // The one video URL fills both the normal and the low-bandwidth field.
            videoObject.videoLowBandUrl = video.url;
            videoObject.videoUrl = video.url;
        } else if (object instanceof ShareParam.MiniProgram) {
            ShareParam.MiniProgram miniProgram = (ShareParam.MiniProgram) object;
            WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
            mediaObject = miniProgramObject;
            miniProgramObject.webpageUrl = miniProgram.url; // 兼容低版本的网页链接
            miniProgramObject.miniprogramType = miniProgram.type;// 正式版:0，测试版:1，体验版:2
            miniProgramObject.userName = miniProgram.userName;     // 小程序原始id
            miniProgramObject.path = miniProgram.path;            //小程序页面路径；对于小游戏，可以只传入 query 部分
            miniProgramObject.withShareTicket = miniProgram.withShareTicket;
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            return;
        }

        // Title, description and the optional thumbnail apply to every media type; setThumbImage
        // runs only when thumb is non-null.
        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        req.message = msg;
        msg.title = input.title;
        msg.description = input.description;
        if (input.thumb != null) {
            msg.setThumbImage(input.thumb);
        }
        // Storing under cb_Share replaces any earlier share callback that has not been answered
        // yet.
        WxCallbackActivity.putCallback("cb_Share", callback);
        if (!api.sendReq(req)) {
            JsonUtils.showToastRes(context, R.string.ltp_wx_send_failed);
        }
    }

    @Override
    public void login(Context context, ResultCallback<Integer, String> callback) {
        IWXAPI wxAPI = getReadyApi(context, null, callback);
        if (wxAPI != null) {
            SendAuth.Req req = new SendAuth.Req();
            // The request asks for the user-info scope, and state carries the send time. On
            // success, onResp passes the returned code to the callback as its text.
            req.scope = "snsapi_userinfo";
            req.state = String.valueOf(System.currentTimeMillis());
            WxCallbackActivity.putCallback("cb_Login", callback);
            if (!wxAPI.sendReq(req)) {
                JsonUtils.showToastRes(context, R.string.ltp_wx_send_failed);
            }
        }
    }
}
