/*
 * Fields for subscribeMessage: the templateId and an integer scene.
 */
package wxsupport;

public class SubscribeMessageParam {
    public String templateId;
    public int scene;
}
