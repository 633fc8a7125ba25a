package resource;

import com.lt.plugin.R;

public class NotificationStrings {
    public static final int CHANNEL_NAME = R.string.ltp_notification_channel_name;
    /**
     * Takes the count as its one %d.
     */
    public static final int BADGE_TEXT = R.string.ltp_badge_text;
}
