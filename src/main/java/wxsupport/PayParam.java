/*
 * Payment request fields for IWx.pay; Example fills them from matching JSON keys.
 */
package wxsupport;

public class PayParam {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
