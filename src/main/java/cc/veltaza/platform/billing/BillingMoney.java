/*
 * Pairs an integer amount with a currency code string.
 */
package cc.veltaza.platform.billing;

public class BillingMoney {

    public String currency;
    public int amount;

}
