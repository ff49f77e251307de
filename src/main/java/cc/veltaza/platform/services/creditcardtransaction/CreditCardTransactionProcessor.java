/*
 * Runs card payments through the Spreedly gateway and stores each attempt as a
 * CreditCardTransaction row. A purchase is checked, screened for a duplicate and given a gateway
 * token, then inserted, authorized, and saved together with the caller's callback in one database
 * transaction. Only a purchase left SUBMITTED goes on: its row key and authorization token are put
 * on the capture queue, whose two values match capture's parameters, and the card may then be
 * vaulted. Refunds send a credit against an earlier authorization token instead. Loading the class
 * starts the capture queue and the uncaptured-transaction monitor.
 */
package cc.veltaza.platform.services.creditcardtransaction;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.integrations.JsonUtil;
import cc.veltaza.foundation.integrations.SpreedlyUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.providers.queue.QueueRegistry;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.services.creditcardtransaction.recurring.RecurringSchedule;
import cc.veltaza.spreedly.model.SpreedlyStorageState;
import cc.veltaza.spreedly.model.SpreedlyTransactionRequest;
import cc.veltaza.spreedly.model.SpreedlyTransactionResponse;

import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.Handle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditCardTransactionProcessor {

  /**
   * Read once at class load and used only when a transaction has no merchant account; if it is
   * blank too, fetchGatewayToken throws.
   */
  public static String globalGatewayToken = System.getenv("GATEWAY_TOKEN");

  public static CreditCardTransactionCaptureQueue transactionCaptureQueue =
      QueueRegistry.getInstance(CreditCardTransactionCaptureQueue.class);

  private static CreditCardTransactionProcessor _instance;

  private CreditCardTransactionProcessor() {}

  /**
   * Creates the single instance on first call and returns the same one afterwards.
   */
  public static CreditCardTransactionProcessor getInstance() {
    if (_instance == null) _instance = new CreditCardTransactionProcessor();
    return _instance;
  }

  static {
    // Static initializers run in source order, so transactionCaptureQueue is already assigned
    // here; moving this block above that field would call start on null.
    transactionCaptureQueue.start(1);
    UncapturedCreditCardTransactionMonitor.start();
  }

  static final Logger log = LoggerFactory.getLogger(CreditCardTransactionProcessor.class);

  /**
   * Same as the full overload, with a callback that does nothing.
   */
  public CreditCardTransaction purchase(
      CreditCardTransaction transaction, boolean retainOnSuccess) {
    return purchase(transaction, retainOnSuccess, (h, txn) -> {
    });
  }

  /**
   * Failures never escape as exceptions; they come back as the transaction marked as an error. A
   * failure before authorizing saves nothing, while a failure during or after insert is persisted.
   * A duplicate returns the stored record, not the argument. Queue and vault failures are only
   * logged, so the result can stay SUBMITTED.
   */
  public CreditCardTransaction purchase(
      CreditCardTransaction transaction,
      boolean retainOnSuccess,
      BiConsumer<Handle, CreditCardTransaction> afterAuthorizeCallback) {
    String gatewayToken;
    try {
      log.debug("--- [{}] Processing --- {}", transaction.uniqueId, transaction);
      // If cannot validate the request, mark as aborted and move on
      if (!transaction.validateForAuthorize()) {
        transaction.markAsError();
        return transaction;
      }
      CreditCardTransaction duplicate = transaction.findDuplicate();
      if (duplicate != null) {
        log.warn(
            "--- [{}] Duplicate Transaction --- Aborting {}", transaction.uniqueId, transaction);
        // The flag is set only on the returned object and is not written back to the database.
        duplicate.duplicate = true;
        return duplicate;
      }
      // Any exception from the token lookup lands in the catch below, so nothing is inserted.
      gatewayToken = fetchGatewayToken(transaction);
      if (gatewayToken == null) {
        transaction.markAsError();
        return transaction;
      }
    } catch (Exception e) {
      log.error(
          "--- [{}] An error occured while preparing transaction. Aborting {}",
          transaction.uniqueId,
          transaction,
          e);
      transaction.markAsError();
      return transaction;
    }

    // Authorize the transaction model
    try {
      log.debug("--- [{}] Authorizing --- {}", transaction.uniqueId, transaction);
      // Inserting first gives the row an id, which authorize uses as the order id when orderKey is
      // null.
      transaction.insert();
      // A decline does not throw; it sets state DECLINED, which is saved below and skips capture.
      authorize(transaction, gatewayToken, retainOnSuccess);
      log.debug("--- [{}] Authorized --- {}", transaction.uniqueId, transaction);
      // The callback runs on the same handle as authorizeUpdate. If it throws, the catch marks the
      // transaction as an error even though the gateway already authorized it.
      DatabaseUtil.transaction(h -> {
        transaction.authorizeUpdate(h);
        afterAuthorizeCallback.accept(h, transaction);
      });
    } catch (Exception e) {
      log.error(
          "--- [{}] ERROR Authorizing transaction --- {}", transaction.uniqueId, transaction, e);
      transaction.markAsError();
      // A null id means insert never completed, so the error row is inserted now; otherwise the
      // error state overwrites the existing row.
      if (transaction.id == null) {
        transaction.insert();
      } else {
        transaction.authorizeUpdate();
      }
      return transaction;
    }

    // Queue for capture
    if (CreditCardTransaction.State.SUBMITTED.equals(transaction.state)) {
      try {
        // If this fails, the row stays SUBMITTED, the state that findUncapturedTransactions
        // searches for.
        queueForCapture(transaction);
      } catch (Exception e) {
        log.error("--- [{}] Error queuing transaction for capture: {}",
            transaction.uniqueId, transaction, e);
      }

      // Attempt to vault the card after authorizing the transaction
      try {
        // Vaulting happens only with a merchant account that has thirdPartyVault set; the
        // global-token path never vaults.
        if (retainOnSuccess && transaction.merchantAccount != null
            && transaction.merchantAccount.thirdPartyVault) {
          vault(gatewayToken, transaction);
          // This runs even when vault returns null on a decline, so the vault timings and response
          // are still recorded.
          transaction.vaultUpdate();
        }
      } catch (Exception e) {
        log.error(
            "--- [{}] Error vaulting transaction: {}",
            transaction.uniqueId,
            transaction.toString(),
            e);
      }
    }
    return transaction;
  }

  /**
   * Only fills fields on the transaction and returns whether the gateway succeeded; the caller
   * persists them. The amount goes as cents and the currency is always USD.
   */
  boolean authorize(
      CreditCardTransaction transaction, String gatewayToken, boolean retainOnSuccess) {
    // Build the auth request
    SpreedlyTransactionRequest request = new SpreedlyTransactionRequest()
        .setAmountInCents(transaction.amount)
        .setRetainOnSuccess(retainOnSuccess)
        .setOrderId(
            transaction.orderKey == null ? KeyUtil.toString(transaction.id)
                : transaction.orderKey)
        .setDescription(transaction.description)
        .setCurrencyCode("USD")
        .setGatewayAccountToken(gatewayToken)
        .setPaymentMethodToken(transaction.token);

    // Authorize the credit card
    transaction.authorizeStarted = new Date();
    // If the gateway call throws, authorizeStarted stays set but authorizeCompleted does not.
    SpreedlyTransactionResponse response = SpreedlyUtil.getSpreedly().authorize(request);
    transaction.authorizeCompleted = new Date();
    transaction.authorizeResponse = JsonUtil.toJson(response);

    if (response.succeeded) {
      transaction.result = CreditCardTransaction.CreditCardResult.SUCCESS;
      transaction.state = CreditCardTransaction.State.SUBMITTED;
      transaction.authorizeReturnedId = response.token;
      if (response.paymentMethod != null) {
        // Uses the enum name of the card type, or a fixed placeholder when the gateway gives none.
        transaction.creditCardBrand =
            (response.paymentMethod.cardType == null ? "Unkown"
                : response.paymentMethod.cardType.name());
        // For example, last four digits 4242 become "XXXX XXXX XXXX 4242".
        transaction.creditCardNumberMasked =
            "XXXX XXXX XXXX " + response.paymentMethod.lastFourDigits;
        transaction.expirationMonth = response.paymentMethod.month;
        transaction.expirationYear = response.paymentMethod.year;
        // True only when the gateway reports the storage state RETAINED.
        transaction.retained =
            SpreedlyStorageState.RETAINED.equals(response.paymentMethod.storageState);
      }
    } else {
      transaction.result = CreditCardTransaction.CreditCardResult.DECLINED;
      transaction.state = CreditCardTransaction.State.DECLINED;
      // A decline leaves authorizeReturnedId unset, which would fail validateForCapture.
      transaction.resultMessage = response.message.message;
    }
    return response.succeeded;
  }

  /**
   * Returns true only when the row has an id, is SUBMITTED and has a nonblank authorizeReturnedId;
   * each failed check is logged.
   */
  boolean validateForCapture(CreditCardTransaction transaction) {
    // Cannot process credit card transaction until it has been persisted
    if (transaction.id == null) {
      log.error(
          "--- [{}] Cannot capture transaction until it has been persisted, {}",
          transaction.uniqueId,
          transaction);
      return false;
    }
    if (!CreditCardTransaction.State.SUBMITTED.equals(transaction.state)) {
      log.error("--- [{}] transaction state invalid. {}", transaction.uniqueId, transaction);
      return false;
    }
    // A return ID must exist to proceed
    if (StringUtils.isBlank(transaction.authorizeReturnedId)) {
      log.error(
          "--- [{}] Cannot process transaction without authorizeReturnedId. {}",
          transaction.uniqueId,
          transaction);
      return false;
    }
    return true;
  }

  /**
   * Sends the id as a key string; capture turns it back into a key with KeyUtil.toKey.
   */
  void queueForCapture(CreditCardTransaction transaction) {
    transactionCaptureQueue.notify(
        KeyUtil.toString(transaction.id), transaction.authorizeReturnedId);
  }

  /**
   * Called from the capture queue. A blank id ends the transaction in error without a gateway
   * call. On decline, the message is saved, the state is left unchanged, and VeltazaException is
   * thrown so the queue sees the failure.
   */
  void capture(String transactionKey, String authorizeReturnedId) {
    log.debug("--- Capturing --- {}, {}", transactionKey, authorizeReturnedId);
    // Loads the current row by its key, so the capture works on stored values rather than on the
    // queued object.
    CreditCardTransaction transaction = CreditCardTransaction.select(KeyUtil.toKey(transactionKey));
    if (StringUtils.isBlank(authorizeReturnedId)) {
      log.error("--- Capture Failed --- {}, {}: (authorizeReturnedId not set) {}",
          transactionKey, authorizeReturnedId,
          transaction);
      transaction.markAsError();
      transaction.captureUpdate();
      return;
    }

    // Build a capture request
    SpreedlyTransactionRequest request =
        new SpreedlyTransactionRequest().setReferenceTransactionToken(authorizeReturnedId);

    // Capture the previously authorized transaction
    transaction.captureStarted = new Date();
    SpreedlyTransactionResponse response = SpreedlyUtil.getSpreedly().capture(request);
    transaction.captureCompleted = new Date();
    transaction.captureResponse = JsonUtil.toJson(response);

    if (response.succeeded) {
      // result is not touched here, because authorize already set SUCCESS.
      transaction.state = CreditCardTransaction.State.CONFIRMED;
      transaction.captureReturnedId = response.token;
      transaction.captureUpdate();
      log.debug(
          "--- Capture Completed ---  {}, {}: {}", transactionKey, authorizeReturnedId,
          transaction);
    } else {
      log.warn("--- Capture Failed --- {}, {}: {}", transactionKey, authorizeReturnedId,
          transaction);
      transaction.resultMessage = response.message.message;
      transaction.update();
      throw new VeltazaException("--- Capture Failed --- " + transactionKey + " " + authorizeReturnedId);
    }
  }

  /**
   * Both uniqueId and recurringScheduleKey are the schedule's id string, and the card is always
   * purchased with retainOnSuccess set.
   */
  public CreditCardTransaction chargeRecurring(RecurringSchedule schedule) {
    CreditCardTransaction txn = new CreditCardTransaction();

    txn.setToken(schedule.paymentMethodToken)
        .setAmount(schedule.amount)
        .setOrderKey(schedule.orderKey)
        .setDescription("Recurring Transaction")
        .setOrganizationKey(schedule.organizationKey)
        .setMerchantAccountKey(schedule.merchantAccountKey)
        .setRecurringScheduleKey(KeyUtil.toString(schedule.id))
        .setUniqueId(KeyUtil.toString(schedule.id));

    return purchase(txn, true);
  }

  /**
   * Follows purchase's two-phase pattern but with no duplicate check and no queue. The credit is a
   * single gateway call that records its timings and response in the capture fields.
   */
  public CreditCardTransaction refund(CreditCardTransaction refund) {
    log.debug("--- Processing --- {}", refund);
    String gatewayToken;
    try {
      // If cannot validate the request, mark as aborted and move on
      if (!refund.validateForCredit()) {
        refund.markAsError();
        return refund;
      }
      gatewayToken = fetchGatewayToken(refund);
      if (gatewayToken == null) {
        refund.markAsError();
        return refund;
      }
    } catch (Exception e) {
      log.error("--- An error occured while preparing transaction. Aborting {}", refund, e);
      refund.markAsError();
      return refund;
    }

    // Inserting first supplies the id used as order id when orderKey is null. Math.abs sends a
    // stored amount of -500 as 500 cents.
    try {
      // Insert the credit transaction model
      refund.insert();

      // Build the credit request
      SpreedlyTransactionRequest request = new SpreedlyTransactionRequest()
          .setAmountInCents(Math.abs(refund.amount))
          .setOrderId(
              refund.orderKey == null ? KeyUtil.toString(refund.id) : refund.orderKey)
          .setDescription(refund.description)
          .setCurrencyCode("USD")
          .setGatewayAccountToken(gatewayToken)
          .setReferenceTransactionToken(refund.getRefAuthorizeReturnedId());

      // Credit the card
      refund.captureStarted = new Date();
      SpreedlyTransactionResponse response = SpreedlyUtil.getSpreedly().credit(request);
      refund.captureCompleted = new Date();
      refund.captureResponse = JsonUtil.toJson(response);

      if (response.succeeded) {
        refund.result = CreditCardTransaction.CreditCardResult.SUCCESS;
        refund.state = CreditCardTransaction.State.CONFIRMED;
      } else {
        // On a decline the state is left as it was; only result and message change.
        refund.result = CreditCardTransaction.CreditCardResult.DECLINED;
        refund.resultMessage = response.message.message;
      }
      // Persists both the success and the decline outcome.
      refund.captureUpdate();
      return refund;
    } catch (Exception e) {
      log.error("--- ERROR Crediting refund --- {}", refund, e);
      refund.markAsError();
      if (refund.id == null) {
        refund.insert();
      } else {
        refund.captureUpdate();
      }
      return refund;
    }
  }

  /**
   * Returns null when the transaction is null, the gateway token is blank, or the store call is
   * declined. On success it returns the transaction's own payment token and records the gateway
   * transaction id.
   */
  String vault(String gatewayToken, CreditCardTransaction transaction) {
    if (transaction == null) return null;
    if (StringUtils.isBlank(gatewayToken)) return null;

    // Build the vault request
    SpreedlyTransactionRequest vaultRequest = new SpreedlyTransactionRequest()
        .setGatewayAccountToken(gatewayToken)
        .setPaymentMethodToken(transaction.token);

    // Vault the credit card
    transaction.vaultStarted = new Date();
    SpreedlyTransactionResponse response = SpreedlyUtil.getSpreedly().store(vaultRequest);
    transaction.vaultCompleted = new Date();
    transaction.vaultResponse = JsonUtil.toJson(response);

    if (response.succeeded) {
      transaction.vaultReturnedId = response.gatewayTransactionId;
      return transaction.token;
    } else {
      return null;
    }
  }

  /**
   * Returns a nonblank token or throws. A merchant account with a blank token (getInitial) is
   * refused, and a transaction with no merchant account falls back to the environment token.
   */
  public String fetchGatewayToken(CreditCardTransaction transaction) {
    String gatewayToken;
    transaction.loadMerchantAccount();
    if (transaction.merchantAccount != null) {
      if (transaction.merchantAccount.getInitial())
        throw new VeltazaException(
            "Payment credentials are not ACTIVE, cannot process transaction. "
                + transaction.toString());
      gatewayToken = transaction.merchantAccount.token;
    } else {
      gatewayToken = globalGatewayToken;
    }
    if (StringUtils.isBlank(gatewayToken)) {
      throw new VeltazaException("Could not determine gateway token for transaction: "
          + transaction.toString());
    }
    return gatewayToken;
  }

  /**
   * Lists SUBMITTED rows whose created_on falls within both bounds, since SQL BETWEEN includes its
   * ends; the state is matched by its enum name.
   */
  List<CreditCardTransaction> findUncapturedTransactions(Date startDate, Date endDate) {
    final List<CreditCardTransaction> uncapturedTransactions =
        DatabaseUtil.get(new DatabaseUtil.ItemReturn<List<CreditCardTransaction>>() {
          @Override
          public List<CreditCardTransaction> process(Handle h) {
            return h
                .createQuery(
                    "SELECT * from credit_card_transaction where credit_card_transaction.state = :state"
                        + " and credit_card_transaction.created_on BETWEEN :startDate AND :endDate")
                .bind("state", CreditCardTransaction.State.SUBMITTED.name())
                .bind("startDate", startDate)
                .bind("endDate", endDate)
                .map(CreditCardTransaction.mapper)
                .list();
          }
        });
    return uncapturedTransactions;
  }
}
