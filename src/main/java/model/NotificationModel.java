/*
 * Public fields of one notification: its text, a url, a delay, a badge count and its alarm request
 * code.
 */
package model;

public class NotificationModel {
    public String title;
    public String content;
    public String url;
    public boolean openUrlInApp;
    /**
     * Seconds from now; 0 or less posts at once.
     */
    public int interval;
    public int badge;
    /**
     * Set when an alarm is scheduled. -1, not 0, when unset, since 0 is the first code an alarm
     * gets.
     */
    public int __requestCode = -1;
}
