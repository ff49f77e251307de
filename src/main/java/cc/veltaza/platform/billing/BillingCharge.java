/*
 * Holds one billed line: a user, a product, a quantity with a per-unit amount and a subtotal, a
 * date, and the invoice it belongs to.
 */
package cc.veltaza.platform.billing;

import cc.veltaza.foundation.model.Pojo;
import cc.veltaza.platform.VeltazaUser;

import java.util.Date;

public class BillingCharge extends Pojo {

    public int id;
    public VeltazaUser user;
    public String product;
    public double quantity;
    public BillingMoney eachAmount;
    public BillingMoney subTotal;

    public Date date;
    public BillingInvoice invoice;

}
