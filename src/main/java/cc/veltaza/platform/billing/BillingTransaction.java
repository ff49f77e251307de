/*
 * Records one payment attempt: the user, whether it succeeded, the amount, and who created it and
 * when.
 */
package cc.veltaza.platform.billing;

import cc.veltaza.foundation.model.Pojo;
import cc.veltaza.platform.VeltazaUser;

import java.util.Date;

public class BillingTransaction extends Pojo {

    public int id;
    public VeltazaUser user;
    public boolean success;
    public BillingMoney amount;

    public int createdBy;
    public Date createdOn;

}
