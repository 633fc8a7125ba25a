/*
 * Tests the plugin registered as "wx" against WeChatApp, which plays the WeChat app under
 * Robolectric. A test installs WeChatApp with an SDK version, calls the plugin, and reads with
 * request() what the SDK sent, either as a started activity or as a query to WeChatApp's provider.
 * WeChatApp.answer then builds the response and starts the app's wxapi.WXEntryActivity with it,
 * and the plugin's answer lands in answers as "code text". Tests that install nothing see no
 * WeChat at all.
 */
package com.lt.plugin.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lt.plugin.HostActivity;
import com.lt.plugin.HostApp;
import com.lt.plugin.IWx;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import wxsupport.CustomerServiceParam;
import wxsupport.LaunchMiniProgramParam;
import wxsupport.OpenBusinessViewParam;
import wxsupport.PayParam;
import wxsupport.SubscribeMessageParam;

import plugincore.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class WxTest {
    private final List<String> answers = new ArrayList<>();
    /**
     * Joins code and text, so a null text reads as null and an empty one leaves a trailing space,
     * as in "0 ".
     */
    private final ResultCallback<Integer, String> callback = (code, text) -> answers.add(code + " " + text);
    private Application app;
    private HostActivity activity;
    private IWx wx;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Needs the test application to be a HostApp whose plugins hold an IWx under "wx".
        wx = (IWx) ((HostApp) app).plugins.get("wx");
    }

    private Object request() throws Exception {
        // Consumes the next started activity; when it is not WeChat's, or none was started,
        // receive returns null and the stored request stays as the provider set it.
        WeChatApp.receive(shadowOf(app).getNextStartedActivity());
        // So this returns either the activity's request or one sent as a provider query, such as a
        // subscription.
        return WeChatApp.request();
    }

    @Test
    public void loginAnswersTheAuthCode() throws Exception {
        WeChatApp.install(0x27000000);
        wx.login(activity.pluginContext, callback);
        SendAuth.Req req = (SendAuth.Req) request();
        // Login is expected to ask for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", req.scope);
        // The response echoes the request's state; answer sets code and state as public fields of
        // SendAuth.Resp by name.
        WeChatApp.answer(new JSONObject().put("code", "c0de").put("state", req.state));
        // Success answers code 0 with the auth code as text.
        assertEquals("[0 c0de]", answers.toString());
    }

    @Test
    public void isWxInstalledFollowsThePhone() {
        // Nothing is installed yet, so the com.tencent.mm package is missing.
        assertFalse(wx.isWxInstalled(activity.pluginContext));
        WeChatApp.install(0x27000000);
        assertTrue(wx.isWxInstalled(activity.pluginContext));
    }

    @Test
    public void withoutWeChatARequestFailsWith100AndARequestWeChatRefusesShowsAToast() {
        wx.login(activity.pluginContext, callback);
        // No WeChat: code 100 with a text, and the same text shown as a toast.
        assertEquals("[100 未安装微信]", answers.toString());
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        WeChatApp.install(0x27000000);
        ShareParam param = new ShareParam();
        param.mediaObject = new ShareParam.MiniProgram();
        // A mini program with no fields and no thumb: WeChat is installed but the send is refused,
        // and only a toast tells of it.
        wx.share(param, activity.pluginContext, callback);
        assertEquals("微信请求发送失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledLoginAnswers100WithTheErrorText() throws Exception {
        WeChatApp.install(0x27000000);
        wx.login(activity.pluginContext, callback);
        request();
        // accept false sets ERR_USER_CANCEL and errStr is copied onto the response; login answers
        // 100 with that text.
        WeChatApp.answer(new JSONObject().put("accept", false).put("errStr", "cancelled"));
        assertEquals("[100 cancelled]", answers.toString());
    }

    @Test
    public void shareSendsTextToTheTimelineAndAMiniProgramToAChat() throws Exception {
        WeChatApp.install(0x27000000);
        ShareParam param = new ShareParam();
        ShareParam.Text text = new ShareParam.Text();
        text.text = "hello";
        param.mediaObject = text;
        // toTimeline picks the timeline scene for this text share.
        param.toTimeline = true;
        param.title = "t";
        wx.share(param, activity.pluginContext, callback);
        SendMessageToWX.Req req = (SendMessageToWX.Req) request();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        // An empty answer is a plain success.
        WeChatApp.answer(new JSONObject());

        ShareParam.MiniProgram miniProgram = new ShareParam.MiniProgram();
        miniProgram.userName = "gh_1";
        miniProgram.url = "https://example.com";
        // param is reused, so toTimeline is still true, yet the mini program is expected in a chat
        // scene below.
        param.mediaObject = miniProgram;
        // A small bitmap serves as the mini program's thumbnail.
        param.thumb = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        wx.share(param, activity.pluginContext, callback);
        req = (SendMessageToWX.Req) request();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.com", ((WXMiniProgramObject) req.message.mediaObject).webpageUrl);
        WeChatApp.answer(new JSONObject().put("accept", false));
        // The text share answers "0 null"; the cancelled mini program answers "1 null", code 1
        // with no text, unlike login's 100.
        assertEquals("[0 null, 1 null]", answers.toString());
    }

    @Test
    public void payUsesItsOwnAppIdAndBroadcastsTheResult() throws Exception {
        WeChatApp.install(0x27000000);
        PayParam param = new PayParam();
        // This appId, not the app's own id, is the one the PayReq is expected to carry.
        param.appId = "wxpay";
        param.partnerId = "m1";
        param.prepayId = "p1";
        param.nonceStr = "n";
        param.timeStamp = "1700000000";
        param.packageValue = "Sign=WXPay";
        param.sign = "s";
        wx.pay(param, activity.pluginContext, callback);
        PayReq req = (PayReq) request();
        assertEquals("wxpay", req.appId);
        assertEquals("p1", req.prepayId);
        WeChatApp.answer(new JSONObject().put("accept", false).put("errStr", "no"));
        // -2 is BaseResp.ErrCode.ERR_USER_CANCEL, set by accept false; the text is JSON of the
        // error code and errStr.
        assertEquals("[1 {\"errCode\":-2,\"errStr\":\"no\"}]", answers.toString());
        // Besides answering, the result goes out as a broadcast; the newest one is checked.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName() + ".WX_PAY_RESP", broadcast.getAction());
        // The default is true, so a missing k_SUCCESS extra would read as a success and fail the
        // test.
        assertFalse(broadcast.getBooleanExtra("k_SUCCESS", true));
    }

    @Test
    public void subscribeMessageSucceedsOnlyOnConfirm() throws Exception {
        WeChatApp.install(0x27000000);
        SubscribeMessageParam param = new SubscribeMessageParam();
        param.templateId = "tpl";
        param.scene = 7;
        wx.subscribeMessage(param, activity.pluginContext, callback);
        // A subscription reaches WeChat as a provider query, so request() reads it from the
        // provider.
        assertEquals("tpl", ((SubscribeMessage.Req) request()).templateID);
        // WeChatApp answers a subscription with a message link; the plugin is expected to turn it
        // into JSON with openid, template_id and scene.
        WeChatApp.answer(new JSONObject().put("action", "confirm").put("openId", "o1").put("templateID", "tpl").put("scene", 7));
        wx.subscribeMessage(param, activity.pluginContext, callback);
        request();
        WeChatApp.answer(new JSONObject().put("action", "cancel"));
        // Only confirm succeeds; cancel answers code 1 with the action as text.
        assertEquals("[0 {\"openid\":\"o1\",\"template_id\":\"tpl\",\"scene\":7}, 1 cancel]", answers.toString());
    }

    @Test
    public void openCustomerServiceChatAnswers() throws Exception {
        WeChatApp.install(0x27000000);
        CustomerServiceParam param = new CustomerServiceParam();
        param.corpId = "corp";
        param.url = "https://work.example.com/kf";
        wx.openCustomerServiceChat(param, activity.pluginContext, callback);
        assertEquals("corp", ((WXOpenCustomerServiceChat.Req) request()).corpId);
        WeChatApp.answer(new JSONObject());
        // Success with an empty text, so the string ends in a space.
        assertEquals("[0 ]", answers.toString());
    }

    @Test
    public void launchMiniProgramSendsAnUnknownTypeAsRelease() throws Exception {
        WeChatApp.install(0x27000000);
        LaunchMiniProgramParam param = new LaunchMiniProgramParam();
        param.userName = "gh_1";
        // 5 is no known mini program type.
        param.miniProgramType = 5;
        wx.launchMiniProgram(param, activity.pluginContext, callback);
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) request();
        // The unknown type is sent as 0, the release type.
        assertEquals(0, req.miniprogramType);
        WeChatApp.answer(new JSONObject().put("extMsg", "ext").put("openId", "o1"));
        // extMsg and openId come back under the keys ext_msg and open_id.
        assertEquals("[0 {\"ext_msg\":\"ext\",\"open_id\":\"o1\"}]", answers.toString());
    }

    @Test
    public void openBusinessViewNeedsANewEnoughWeChat() throws Exception {
        OpenBusinessViewParam param = new OpenBusinessViewParam();
        param.businessType = "nativeOpenAdCanvas";
        // This version is one below the next install's; with it openBusinessView answers 200 and
        // sends nothing.
        WeChatApp.install(620889343);
        wx.openBusinessView(param, activity.pluginContext, callback);
        // Installing again replaces the package with a version one higher, which is enough.
        WeChatApp.install(620889344);
        wx.openBusinessView(param, activity.pluginContext, callback);
        assertEquals("nativeOpenAdCanvas", ((WXOpenBusinessView.Req) request()).businessType);
        WeChatApp.answer(new JSONObject().put("businessType", "nativeOpenAdCanvas").put("extMsg", "m"));
        // The answer passes businessType and extMsg through as JSON.
        assertEquals("[200 wechat app version not support, 0 {\"businessType\":\"nativeOpenAdCanvas\",\"extMsg\":\"m\"}]", answers.toString());
    }

    @Test
    public void aMessageFromWeChatOpensTheAppWithItsLink() throws Exception {
        WeChatApp.install(0x27000000);
        wx.isWxInstalled(activity.pluginContext);
        // The link travels as the message's messageExt.
        WeChatApp.sendMessage("https://example.com/a");
        // deliver already consumed the started WXEntryActivity intent, so the next one is what the
        // entry activity started: HostActivity with the link as data.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/a", opened.getDataString());
        // getAppId answers the app's own WeChat id, unlike the id pay takes from its param.
        assertEquals("wx0123456789abcdef", wx.getAppId());
    }
}
