/*
 * Offers lookups for invoices, charges, cards, transactions and gateways by integer key. As
 * written each returns null, so callers must handle a null result.
 */
package cc.veltaza.platform.billing;

public class BillingUtil {


    public BillingInvoice getInvoice(int key) {
        return null;
    }

    public BillingCharge getCharge(int key) {
        return null;
    }

    public BillingCreditCard getCreditCard(int key) {
        return null;
    }

    public BillingTransaction getTransaction(int key) {
        return null;
    }

    public BillingGateway getGateway(int key) {
        return null;
    }

}
