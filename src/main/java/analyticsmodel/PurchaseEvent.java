/*
 * Public fields describing one purchase: goods, count, payment channel, currency, amount and
 * success.
 */
package analyticsmodel;

public class PurchaseEvent {
    public String goodsType;
    public String goodsName;
    public String goodsId;
    public int count;
    public String paymentChannel;
    public String currency;
    public boolean success;
    public int amount;
}
