/*
 * Static entry points that turn plain arguments into a CreditCardTransaction and pass it to the
 * processor singleton. The purchase overloads differ only in the fields they set and in the vault
 * flag, which becomes retainOnSuccess. A refund first loads the original charge and checks it,
 * then copies its order, merchant, organization and authorization token onto a new transaction.
 */
package cc.veltaza.platform.services.creditcardtransaction;

import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.KeyUtil;

import org.apache.commons.lang3.StringUtils;

public class CreditCardTransactionUtil {

  /**
   * Holds the inputs for a purchase. The overloads never set uniqueId or organizationKey, so those
   * are only used when a caller fills this object directly.
   */
  public static class Purchase {
    public String paymentMethodToken;
    public Integer amount;
    public String uniqueId;
    public String orderKey;
    public String merchantAccountKey;
    public String organizationKey;
    public Boolean vault = false;
  }

  public static CreditCardTransaction purchase(String paymentMethodToken, Integer amount) {
    // Passes a null orderId and merchantAccountKey.
    return purchase(paymentMethodToken, amount, null, null);
  }

  public static CreditCardTransaction purchase(
      String paymentMethodToken, Integer amount, String merchantAccountKey) {
    return purchase(paymentMethodToken, amount, null, merchantAccountKey);
  }

  public static CreditCardTransaction purchase(
      String paymentMethodToken, Integer amount, String orderId, String merchantAccountKey) {
    Purchase purchase = new Purchase();
    purchase.paymentMethodToken = paymentMethodToken;
    purchase.amount = amount;
    purchase.orderKey = orderId;
    purchase.merchantAccountKey = merchantAccountKey;
    // These overloads never retain the card; the purchaseAndVault ones below set true.
    purchase.vault = false;
    return purchase(purchase);
  }

  public static CreditCardTransaction purchaseAndVault(
      String paymentMethodToken, Integer amount) {
    return purchaseAndVault(paymentMethodToken, amount, null, null);
  }

  public static CreditCardTransaction purchaseAndVault(
      String paymentMethodToken, Integer amount, String merchantAccountKey) {
    return purchaseAndVault(paymentMethodToken, amount, null, merchantAccountKey);
  }

  public static CreditCardTransaction purchaseAndVault(
      String paymentMethodToken, Integer amount, String orderId, String merchantAccountKey) {
    Purchase purchase = new Purchase();
    purchase.paymentMethodToken = paymentMethodToken;
    purchase.amount = amount;
    purchase.orderKey = orderId;
    purchase.merchantAccountKey = merchantAccountKey;
    purchase.vault = true;
    return purchase(purchase);
  }

  /**
   * A blank token, or an amount that is null or not positive, throws VeltazaException before any
   * database or gateway work. Later failures come back as a transaction in error state instead.
   */
  public static CreditCardTransaction purchase(Purchase purchase) {
    // Validate Payment Method Token
    if (StringUtils.isBlank(purchase.paymentMethodToken))
      throw new VeltazaException("Payment method token is required");
    // Validate charge amount
    if (purchase.amount == null || purchase.amount <= 0)
      throw new VeltazaException("Purchase amount must be geater than 0");

    CreditCardTransaction txn = new CreditCardTransaction();
    txn.setToken(purchase.paymentMethodToken);
    txn.setAmount(purchase.amount);

    // Use order ID as uniqueId if no uniqueId set
    if (purchase.uniqueId == null && purchase.orderKey != null) {
      // For example, orderKey "A17" with no uniqueId gives uniqueId "A17". This also changes the
      // caller's Purchase object.
      purchase.uniqueId = purchase.orderKey;
    }
    txn.setUniqueId(purchase.uniqueId);

    txn.setOrderKey(purchase.orderKey);
    txn.setMerchantAccountKey(purchase.merchantAccountKey);
    txn.setOrganizationKey(purchase.organizationKey);

    return CreditCardTransactionProcessor.getInstance().purchase(txn, purchase.vault);
  }

  /**
   * Zero passes the amount check, because only negatives are rejected. With an original charge of
   * 1000, a refund of 1000 is allowed and one of 1200 is rejected.
   */
  public static CreditCardTransaction refund(String transactionKey, Integer amount) {
    // Validate the transaction
    CreditCardTransaction transactionToRefund = CreditCardTransaction.select(KeyUtil.toKey(transactionKey));

    // Validate credit amount
    if (amount < 0) throw new VeltazaException("Cannot refund a negative amount");
    // An unknown key, a charge that is not CONFIRMED, and a row that is itself a refund all give
    // the same message.
    if(
        transactionToRefund == null || 
        !CreditCardTransaction.State.CONFIRMED.equals(transactionToRefund.getState()) || 
        CreditCardTransaction.Type.REFUND.equals(transactionToRefund.getType())) 
      throw new VeltazaException("Cannot find transaction to refund");
    
    // Make sure the amount refunded is not more than the transaction
    if (transactionToRefund.getAmount() < amount)
      throw new VeltazaException("Cannot refund transaction for more than the original charge amount");
    
    CreditCardTransaction refund = new CreditCardTransaction();
    refund.setAmount(amount);
    refund.setOrderKey(transactionToRefund.getOrderKey());
    refund.setDescription("Refund of "+transactionKey);
    refund.setMerchantAccountKey(transactionToRefund.getMerchantAccountKey());
    refund.setOrganizationKey(transactionToRefund.getOrganizationKey());
    // The refund carries no card token; this authorization id becomes the reference token for the
    // gateway credit.
    refund.setRefAuthorizeReturnedId(transactionToRefund.getAuthorizeReturnedId());
    
    return CreditCardTransactionProcessor.getInstance().refund(refund);
  }

}
