/*
 * Describes a stored credit card: the masked number, expiry, brand and holder name, the gateway
 * and token used to charge it, and who created it and when.
 */
package cc.veltaza.platform.billing;

import cc.veltaza.foundation.model.Pojo;
import cc.veltaza.platform.VeltazaUser;

import java.util.Date;

public class BillingCreditCard extends Pojo {

    public int id;
    public VeltazaUser user;
    public String cardName;
    public String masked;
    public int expirationMonth;
    public int expirationYear;
    public Brand brand;
    public String cardholderName;
    public BillingGateway gateway;
    public String gatewayToken;
    public int createdBy;
    public Date createdOn;

    public enum Brand {
        AMEX,VISA,MASTERCARD,DISCOVER,OTHER;
    }

}
