/*
 * Public fields for opening a customer-service chat: corpId and url.
 */
package wxsupport;

public class CustomerServiceParam {
    public String corpId;
    public String url;
}
