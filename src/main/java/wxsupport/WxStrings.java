package wxsupport;

import com.lt.plugin.R;

public class WxStrings {
    public static final int ltp_wx_app_id = R.string.ltp_wx_app_id;
    public static final int ltp_wx_not_register = R.string.ltp_wx_not_register;
    public static final int ltp_wx_not_installed = R.string.ltp_wx_not_installed;
    public static final int ltp_wx_send_failed = R.string.ltp_wx_send_failed;
}
