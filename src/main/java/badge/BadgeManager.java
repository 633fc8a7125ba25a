package badge;

import android.app.Notification;
import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The launcher badge, through ShortcutBadger.
 */
public class BadgeManager {

    public static void setCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void clear(Context context) {
        ShortcutBadger.removeCount(context);
    }

    public static void applyToNotification(Context context, Notification notification, int count) {
        ShortcutBadger.applyNotification(context, notification, count);
    }
}
