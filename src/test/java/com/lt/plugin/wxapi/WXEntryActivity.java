/*
 * Gives WeChatApp's answers the wxapi.WXEntryActivity they target, handled wholly by
 * WxCallbackActivity.
 */
package com.lt.plugin.wxapi;

import com.lt.plugin.wx.WxCallbackActivity;

public class WXEntryActivity extends WxCallbackActivity {
}
