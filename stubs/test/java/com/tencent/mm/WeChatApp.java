// Stand-in for the WeChat app on the phone, which can't be had here. It counts as installed (a
// com.tencent.mm package with its SDK version), reads the request that the SDK started it with,
// and answers it as a person in WeChat would, through the SDK's own classes, to the app's
// wxapi.WXEntryActivity; it also sends the app a message. Runs under Robolectric only.
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    /** Request type: its request class and its response class. */
    private static final Map<Integer, Class<?>[]> TYPES = new HashMap<>();
    private static BaseReq request;

    static {
        TYPES.put(ConstantsAPI.COMMAND_SENDAUTH, new Class<?>[]{SendAuth.Req.class, SendAuth.Resp.class});
        TYPES.put(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, new Class<?>[]{SendMessageToWX.Req.class, SendMessageToWX.Resp.class});
        TYPES.put(ConstantsAPI.COMMAND_PAY_BY_WX, new Class<?>[]{PayReq.class, PayResp.class});
        TYPES.put(ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE, new Class<?>[]{SubscribeMessage.Req.class, SubscribeMessage.Resp.class});
        TYPES.put(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, new Class<?>[]{WXLaunchMiniProgram.Req.class, WXLaunchMiniProgram.Resp.class});
        TYPES.put(ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW, new Class<?>[]{WXOpenBusinessView.Req.class, WXOpenBusinessView.Resp.class});
        TYPES.put(ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT, new Class<?>[]{WXOpenCustomerServiceChat.Req.class, WXOpenCustomerServiceChat.Resp.class});
    }

    private WeChatApp() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install(int sdkVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    public static void uninstall() {
        shadowOf(app().getPackageManager()).deletePackage(PACKAGE);
    }

    /**
     * Takes the request from an activity intent that the SDK started; null when the intent is
     * not for WeChat.
     */
    public static BaseReq receive(Intent intent) throws Exception {
        if (intent == null || intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
            return null;
        }
        Bundle extras = intent.getExtras();
        request = (BaseReq) TYPES.get(extras.getInt("_wxapi_command_type"))[0].newInstance();
        request.fromBundle(extras);
        return request;
    }

    /**
     * WeChat's provider: the SDK sends some requests as the arguments of a query to it.
     */
    public static class Provider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            switch (uri.getLastPathSegment()) {
                case "openTypeWebview":
                    SubscribeMessage.Req subscribe = new SubscribeMessage.Req();
                    subscribe.scene = Integer.parseInt(args[2]);
                    subscribe.templateID = args[3];
                    subscribe.reserved = args[4];
                    request = subscribe;
                    break;
                case "launchWXMiniprogram":
                    WXLaunchMiniProgram.Req miniProgram = new WXLaunchMiniProgram.Req();
                    miniProgram.userName = args[1];
                    miniProgram.path = args[2];
                    miniProgram.miniprogramType = Integer.parseInt(args[3]);
                    request = miniProgram;
                    break;
                case "openBusinessView":
                    WXOpenBusinessView.Req businessView = new WXOpenBusinessView.Req();
                    businessView.businessType = args[1];
                    businessView.query = args[2];
                    businessView.transaction = args[4];
                    request = businessView;
                    break;
                case "openCustomerServiceChat":
                    WXOpenCustomerServiceChat.Req chat = new WXOpenCustomerServiceChat.Req();
                    chat.corpId = args[1];
                    chat.url = args[2];
                    request = chat;
                    break;
                default:
                    return null;
            }
            return new MatrixCursor(new String[0]);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The request that WeChat last received, through an activity or its provider.
     */
    public static BaseReq request() {
        return request;
    }

    /**
     * Answers the last request: "accept" false cancels; every other key sets the response's
     * field of that name.
     */
    public static void answer(JSONObject input) throws Exception {
        // Unlike WeChat, which shows the person a screen, this builds the response at once from
        // input; a key naming no public field of the response class throws NoSuchFieldException.
        BaseResp resp = (BaseResp) TYPES.get(request.getType())[1].newInstance();
        resp.transaction = request.transaction;
        resp.errCode = input.optBoolean("accept", true) ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
        for (Iterator<String> keys = input.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"accept".equals(key)) {
                resp.getClass().getField(key).set(resp, input.get(key));
            }
        }
        if (resp instanceof SubscribeMessage.Resp) {
            // WeChat answers a subscription with a message whose link carries the response.
            SubscribeMessage.Resp subscribe = (SubscribeMessage.Resp) resp;
            sendMessage(new Uri.Builder().scheme("weixin").authority("resp")
                    .appendQueryParameter("wx_internal_resptype", "subscribemessage")
                    .appendQueryParameter("ret", String.valueOf(subscribe.errCode))
                    .appendQueryParameter("openid", subscribe.openId)
                    .appendQueryParameter("template_id", subscribe.templateID)
                    .appendQueryParameter("scene", String.valueOf(subscribe.scene))
                    .appendQueryParameter("action", subscribe.action)
                    .appendQueryParameter("reserved", subscribe.reserved).toString());
            return;
        }
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        deliver(bundle);
    }

    /**
     * Sends the app a message, as when a person opens the app from a message in WeChat.
     */
    public static void sendMessage(String messageExt) throws Exception {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(new WXTextObject(messageExt));
        req.message.messageExt = messageExt;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        deliver(bundle);
    }

    private static void deliver(Bundle bundle) throws Exception {
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = app().getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(app(), args);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Robolectric records a started activity without creating it, so this builds the named
        // activity with that intent, as the system would when WeChat answers.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
    }
}
