package resource;

import com.lt.plugin.R;

public class NotificationIcons {
    public static final int SMALL_ICON = R.drawable.ltp_notification_small;
}
