package cc.veltaza.platform.billing;

/**
 * Extends a transaction with the card that was charged and the raw request and response text.
 */
public class BillingCreditCardTransaction extends BillingTransaction {

    public BillingCreditCard creditCard;
    public String request;
    public String response;

}
