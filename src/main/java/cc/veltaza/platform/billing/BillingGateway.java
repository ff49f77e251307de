/*
 * Names a payment provider with its configuration text and records who created it and who last
 * changed it.
 */
package cc.veltaza.platform.billing;

import cc.veltaza.foundation.model.Pojo;

import java.util.Date;

public class BillingGateway extends Pojo {

    public int id;
    public String provider;
    public String configuration;

    public int createdBy;
    public Date createdOn;
    public int changedBy;
    public Date changedOn;

}
