/*
 * Represents an invoice with its dates, total and balance. Its charges and transactions are held
 * in lists that start empty rather than null.
 */
package cc.veltaza.platform.billing;

import cc.veltaza.foundation.model.Pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillingInvoice extends Pojo {

    public int id;
    public Date date;
    public Date dueOn;
    public BillingMoney total;
    public Date paidOn;
    public BillingMoney balance;

    public List<BillingTransaction> transactions = new ArrayList<BillingTransaction>();
    public List<BillingCharge> charges = new ArrayList<BillingCharge>();

    public int createdBy;
    public Date createdOn;

}
