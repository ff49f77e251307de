/*
 * Models one card payment, refund or recurring charge as a row of credit_card_transaction. The row
 * carries the request fields, the timings and raw gateway replies of the authorize, vault and
 * capture stages, and a rolled-up result. A new transaction starts in INITIAL, and callers check
 * it with validateForAuthorize or validateForCredit. They may call findDuplicate before it is
 * stored, then insert it and write each stage back through the matching update method; those
 * updates all match on id, so insert must run first to obtain it. Refunds point at their original
 * through refAuthorizeReturnedId, which selectRefunds and calculateAmountMinusRefundsInPennies use
 * to total what remains.
 */
package cc.veltaza.platform.services.creditcardtransaction;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.DbPojo;
import cc.veltaza.platform.services.creditcardtransaction.recurring.RecurringSchedule;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CreditCardTransaction
 * 
 * Explanation: A pojo that represents a credit card transaction.
 *
 */
public class CreditCardTransaction extends DbPojo {

	/**
	 * Lifecycle of a transaction. succeeded treats SUBMITTED and CONFIRMED as success and captured
	 * only CONFIRMED, while markAsError moves only INITIAL or SUBMITTED to ERROR; DUPLICATE is set
	 * by findDuplicate.
	 */
	public enum State {
		INITIAL, SUBMITTED, CONFIRMED, DECLINED, ERROR, DUPLICATE
	}

	/**
	 * Outcome kept in result; markAsError fills in ERROR only when no result has been set yet.
	 */
	public static enum CreditCardResult {
		SUCCESS, DECLINED, AVS_DECLINED, CVV_DECLINED, CARDTYPE_DECLINED, EXPIRATION_DECLINED, ERROR
	}
	/**
	 * Derived by getType from the reference and schedule keys rather than stored in its own
	 * column.
	 */
	public static enum Type {
		REFUND, ONE_TIME, RECURRING
	}
	
	// created properties, auditing
	protected State state = State.INITIAL;
	/**
	 * Amount in cents, as getDollarAmount divides it by 100; validateForAuthorize requires it to
	 * be positive.
	 */
	protected Integer amount;
	protected String organizationKey;
	protected String recurringScheduleKey;
	protected Integer scheduleIteration;
	protected String merchantAccountKey;
	/**
	 * Caller-supplied key for findDuplicate; two transactions with the same value within 20
	 * minutes count as a resubmission.
	 */
	protected String uniqueId;
	protected Boolean retained = false;
	/**
	 * For a refund, the authorizeReturnedId of the transaction being refunded; any non-blank value
	 * makes getType return REFUND.
	 */
	@JsonIgnore
	protected String refAuthorizeReturnedId;

	// credit card data
	@JsonIgnore
	protected String token;
	protected String orderKey;
	protected String description;

	// processing timings
	Date authorizeStarted;
	Date authorizeCompleted;
	Date captureStarted;
	Date captureCompleted;
	Date vaultStarted;
	Date vaultCompleted;

	// credit card details
	String creditCardBrand;
	String creditCardNumberMasked;
	Integer expirationMonth;
	Integer expirationYear;

	// gateway raw results
	@JsonIgnore
	String authorizeReturnedId;
	@JsonIgnore
	String authorizeResponse;
	@JsonIgnore
	String captureReturnedId;
	@JsonIgnore
	String captureResponse;
	@JsonIgnore
	String vaultReturnedId;
	@JsonIgnore
	String vaultResponse;

	// success / failure rollup
	CreditCardResult result;
	String resultMessage;
	
	// a list of refunds
	public List<CreditCardTransaction> refunds;

	// convenience methods
	public Type getType() {
		// A reference to another authorization is checked before the schedule key, so a refund of
		// a recurring charge is still typed REFUND.
		if (StringUtils.isNotBlank(refAuthorizeReturnedId))
			return Type.REFUND;
		else if (StringUtils.isNotBlank(recurringScheduleKey))
			return Type.RECURRING;
		else
			return Type.ONE_TIME;
	}

	/**
	 * INITIAL, DECLINED, ERROR and DUPLICATE all return false here.
	 */
	public boolean succeeded() {
		if (!State.SUBMITTED.equals(state) && !State.CONFIRMED.equals(state)) {
			return false;
		} 
		return true;
	}

	public boolean captured() {
		if (State.CONFIRMED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the state, a positive amount, the token and then a gateway source, in that order,
	 * logging and returning false at the first failure. The logged text comes from toString, which
	 * masks the token.
	 */
	public boolean validateForAuthorize() {
		if (!State.INITIAL.equals(state)) {
			log.error("Transaction has already been processed. This should never ever happen. {}", this);
			return false;
		}
		if (amount == null || amount <= 0) {
			log.error("Transaction amount invalid {}", this);
			return false;
		}
		if (StringUtils.isBlank(token)) {
			log.error("No Transaction token. Client should vault and pass token. {}", this);
			return false;
		}
		// A null key falls back to the processor's global gateway token; a blank but non-null key
		// passes this check.
		if (merchantAccountKey == null && StringUtils.isBlank(CreditCardTransactionProcessor.globalGatewayToken)) {
			log.error("No gateway token available, cannot process transaction. {}", this);
			return false;
		}
		
		return true;
	}

	/**
	 * A credit needs a non-null amount and the reference authorization it credits; zero or
	 * negative amounts are not rejected here. No token is required, unlike authorize.
	 */
	public boolean validateForCredit() {
		if (!State.INITIAL.equals(state)) {
			log.error("Transaction has already been processed. This should never ever happen. {}", this);
			return false;
		}
		if (amount == null) {
			log.error("Transaction amount invalid {}", this);
			return false;
		}
		if (merchantAccountKey == null && StringUtils.isBlank(CreditCardTransactionProcessor.globalGatewayToken)) {
			log.error("No gateway token available, cannot process transaction. {}", this);
			return false;
		}
		if (StringUtils.isBlank(refAuthorizeReturnedId)) {
			log.error("Must have a reference transaction in refAuthorizeReturnedId to refund a transaction.");
			return false;
		}
		return true;
	}

	/**
	 * Loads the merchant account once, so later calls return early while the field is set. With a
	 * blank key nothing is loaded and merchantAccount stays null, and a key with no account
	 * throws. When the account names an organization, a different organizationKey already on the
	 * transaction throws; otherwise the account's key replaces it. The comparison ignores case, so
	 * "ORG1" on the transaction and "org1" on the account ends with "org1".
	 */
	public void loadMerchantAccount() {
		if (merchantAccount != null) {
			return;
		}
		if (StringUtils.isNotBlank(merchantAccountKey)) {
			merchantAccount = MerchantAccount.select(merchantAccountKey);
			if (merchantAccount == null) {
				log.error("--- Could not fetch gateway token for transaction. {}", this);
				throw new VeltazaException("Could not fetch gateway token for transaction. " + toString());
			}
			if (StringUtils.isNotBlank(merchantAccount.organizationKey)) {
				if (StringUtils.isNotBlank(organizationKey) && !merchantAccount.organizationKey.equalsIgnoreCase(organizationKey)) {
					throw new VeltazaException("Invalid organization key: " + toString());
				}
				organizationKey = merchantAccount.organizationKey;
			}
		}
	}
	
	/**
	 * Converts the schedule key to an id with KeyUtil.toId and loads the schedule on the caller's
	 * handle.
	 */
	public void fetchReccurringSchedule(Handle h) {
		recurringSchedule = RecurringSchedule.select(h, KeyUtil.toId(recurringScheduleKey));
	}
	
	public Boolean duplicate;

	public RecurringSchedule recurringSchedule;
	
	// Must be called before the transaction has been persisted
	public CreditCardTransaction findDuplicate() {
		// A stored transaction would match its own row in the query below, so only unsaved ones
		// are checked; without a uniqueId there is nothing to match on, and both cases return
		// null.
		if (id != null) {
			log.warn("deduplicate was called on already persisted transaction, {}", id);
			return null;
		}
		if (StringUtils.isBlank(uniqueId)) {
			log.warn("Cannot dedupe transaction, unique id not set. {}", this);
			return null;
		}
		// Check in the last 20 minutes for duplicate data
		List<CreditCardTransaction> list = DatabaseUtil.get(new DatabaseUtil.ItemReturn<List<CreditCardTransaction>>() {
			@Override
			public List<CreditCardTransaction> process(Handle h) {
				// Looks back 20 minutes. Earlier rows with this uniqueId in ERROR or DUPLICATE
				// state are ignored, so a failed attempt can be resubmitted and duplicates never
				// match each other. A SUBMITTED match created 5 minutes ago blocks this
				// transaction, while one from 25 minutes ago does not.
				Date window = DateUtils.addMinutes(new Date(), -20);
				try (Query q = h.createQuery("SELECT * FROM credit_card_transaction WHERE unique_id = :unique_id AND created_on > :window AND state != 'ERROR' AND state != 'DUPLICATE' LIMIT 1")
					.bind("unique_id", uniqueId)
					.bind("window", window)) {
					return q.map(mapper).list();
				}
			}
		});
		// On a match this transaction is stored as DUPLICATE, which gives it its own id, and the
		// earlier transaction is returned; null means no match was found.
		if (list.size() > 0) {
			// resubmission attempt, do not try again, persist it marked as a duplicate
			state = State.DUPLICATE;
			insert();
			return list.get(0);
		}
		return null;
	}

	/**
	 * Only an INITIAL or SUBMITTED transaction moves to ERROR; a finished one is left unchanged
	 * and a warning is logged. A result or message already set, such as a decline reason, is kept,
	 * and only missing ones get the defaults.
	 */
	public void markAsError() {
		if (!State.INITIAL.equals(state) && !State.SUBMITTED.equals(state)) {
			log.warn("Transaction is complete, cannot mark as error {}", this);
		} else {
			state = State.ERROR;
			if (result == null) {
				result = CreditCardResult.ERROR;
			}
			if (StringUtils.isBlank(resultMessage)) {
				resultMessage = "There was an error processing this transaction.";
			}
		}
	}

	/**
	 * Converts cents to dollars, e.g. 1999 becomes 19.99; a null amount stays null.
	 */
	public Double getDollarAmount() {
		return amount == null? null : (double) amount / 100;
	}

	/**
	 * Loads the transactions whose refAuthorizeReturnedId equals this transaction's
	 * authorizeReturnedId.
	 */
	public void fetchRefunds(Handle h) {
		refunds = selectRefunds(h, authorizeReturnedId);
	}

	/**
	 * Returns null until fetchRefunds has run. Otherwise it subtracts each refund's amount from
	 * this amount, e.g. 5000 with refunds of 1000 and 1500 gives 2500. The values are unboxed, so
	 * this amount and every refund amount must be non-null.
	 */
	public Integer calculateAmountMinusRefundsInPennies() {
		if (refunds == null) {
			return null;
		}
		Integer amountMinusRefundsInPennies = this.amount; 
		for (CreditCardTransaction r : refunds) {
			amountMinusRefundsInPennies = amountMinusRefundsInPennies - r.amount;
		}
		return amountMinusRefundsInPennies;
	}

	/**
	 * Opens its own handle through DatabaseUtil.get; code already holding a handle uses the
	 * overload below instead.
	 */
	public static CreditCardTransaction select(Long id) {
			return DatabaseUtil.get(new DatabaseUtil.ItemReturn<CreditCardTransaction>() {
				@Override
				public CreditCardTransaction process(Handle h) {
					return CreditCardTransaction.select(h, id);
				}
			});
		}
		
	/**
	 * Returns null when no row has this id.
	 */
	public static CreditCardTransaction select(Handle h, Long id) {
		return h.createQuery("SELECT * from credit_card_transaction WHERE id = :id")
			.bind("id", id)
			.map(mapper).findFirst().orElse(null);
	}

	/**
	 * Like select by id but also requires the row's organization_key to equal orgId, returning
	 * null otherwise.
	 */
	public static CreditCardTransaction select(Handle h, Long id, Long orgId) {
		return h.createQuery("SELECT * from credit_card_transaction WHERE id = :id AND organization_key = :orgId")
			.bind("id", id)
			.bind("orgId", orgId)
			.map(mapper).findFirst().orElse(null);
	}
	
	/**
	 * Returns the first row carrying this gateway authorization id, or null.
	 */
	public static CreditCardTransaction selectByAuthorizeReturnedId(Handle h, String authorizeReturnedId) {
		return h.createQuery("SELECT * from credit_card_transaction WHERE authorize_returned_id = :authorizeReturnedId")
			.bind("authorizeReturnedId", authorizeReturnedId)
			.map(mapper).findFirst().orElse(null);
	}

	
	public static List<CreditCardTransaction> selectAll(Handle h) {
		return h.createQuery("SELECT * FROM credit_card_transaction").map(mapper).list();
	}

	/**
	 * Returns every transaction whose organization_key equals orgId.
	 */
	public static List<CreditCardTransaction> selectAll(Handle h, Long orgId) {
		return h.createQuery("SELECT * FROM credit_card_transaction WHERE organization_key = :organization_key")
			.bind("organization_key", orgId).map(mapper).list();
	}

	/**
	 * Returns the refunds recorded against this authorization id, an empty list when there are
	 * none.
	 */
	public static List<CreditCardTransaction> selectRefunds(Handle h, String authorizeReturnedId) {
		return h.createQuery("SELECT * FROM credit_card_transaction WHERE ref_authorize_returned_id = :authorizeReturnedId")
			.bind("authorizeReturnedId", authorizeReturnedId).map(mapper).list();
	}

	/**
	 * Writes every stage's columns with state, result and message.
	 */
	@Override
	public void update(Handle h) {
		// Runs the three stage updates in turn on one handle; state, result and message are
		// written by both the authorize and the capture update, with the same values.
		authorizeUpdate(h);
		vaultUpdate(h);
		captureUpdate(h);
	}

	/**
	 * Runs authorizeUpdate inside its own DatabaseUtil transaction.
	 */
	public void authorizeUpdate() {
		DatabaseUtil.transaction((h) -> {
			authorizeUpdate(h);
		});
	}
	
	/**
	 * Writes the authorize stage, card details, state, result and message to the row with this id;
	 * while id is null no row matches.
	 */
	public void authorizeUpdate(Handle h) {
		h.createUpdate("update " + getTableName() +
				" set " +
				"state = :state, " +
				"authorize_started = :authorize_started, " +
				"authorize_completed = :authorize_completed, " +
				"authorize_returned_id = :authorize_returned_id, " +
				"authorize_response = :authorize_response, " +
				"credit_card_brand = :credit_card_brand, " +
				"credit_card_number_masked = :credit_card_number_masked, " +
				"expiration_month = :expiration_month, " +
				"expiration_year = :expiration_year, " +
				"result = :result, " +
				"result_message = :result_message " +
				"where id = :id")
				.bind(getIdColumnName(), id)
				.bind("state", state)
				.bind("authorize_started", authorizeStarted)
				.bind("authorize_completed", authorizeCompleted)
				.bind("credit_card_brand", creditCardBrand)
				.bind("credit_card_number_masked", creditCardNumberMasked)
				.bind("expiration_month", expirationMonth)
				.bind("expiration_year", expirationYear)
				.bind("authorize_returned_id", authorizeReturnedId)
				.bind("authorize_response", authorizeResponse)
				.bind("result", result)
				.bind("result_message", resultMessage)
				.execute();
	}

	/**
	 * Runs vaultUpdate inside its own DatabaseUtil transaction.
	 */
	public void vaultUpdate() {
		DatabaseUtil.transaction((h) -> {
			vaultUpdate(h);
		});
	}
	
	/**
	 * Writes only the vault columns; state and result are left to the authorize and capture
	 * updates.
	 */
	public void vaultUpdate(Handle h) {
		h.createUpdate("update " + getTableName() +
				" set " +
				"vault_started = :vault_started, " +
				"vault_completed = :vault_completed, " +
				"vault_returned_id = :vault_returned_id, " +
				"vault_response = :vault_response " +
				"where id = :id")
				.bind(getIdColumnName(), id)
				.bind("vault_started", vaultStarted)
				.bind("vault_completed", vaultCompleted)
				.bind("vault_returned_id", vaultReturnedId)
				.bind("vault_response", vaultResponse)
				.execute();
	}

	/**
	 * Runs captureUpdate inside its own DatabaseUtil transaction.
	 */
	public void captureUpdate() {
		DatabaseUtil.transaction((h) -> {
			captureUpdate(h);
		});
	}
	
	/**
	 * Writes the capture stage together with state, result and message to the row with this id.
	 */
	public void captureUpdate(Handle h) {
		h.createUpdate("update " + getTableName() +
				" set " +
				"state = :state, " +
				"capture_started = :capture_started, " +
				"capture_completed = :capture_completed, " +
				"capture_returned_id = :capture_returned_id, " +
				"capture_response = :capture_response, " +
				"result = :result, " +
				"result_message = :result_message " +
				"where id = :id")
				.bind(getIdColumnName(), id)
				.bind("state", state)
				.bind("capture_started", captureStarted)
				.bind("capture_completed", captureCompleted)
				.bind("capture_returned_id", captureReturnedId)
				.bind("capture_response", captureResponse)
				.bind("result", result)
				.bind("result_message", resultMessage)
				.execute();
	}

	@Override
	public void insert(Handle h) {
		// Inserts only the request fields. created_on defaults to the current time when unset, and
		// each key field is converted with KeyUtil.toKey. The generated id is assigned before
		// update(h) fills the stage, card and result columns, because those updates find the row
		// by id.
		id = h.createUpdate("INSERT INTO " + getTableName() +
				" (created_on, created_by, state, amount, organization_key, recurring_schedule_key, schedule_iteration, merchant_account_key, token, unique_id, retained, order_id, description, ref_authorize_returned_id)" +
				" values (:created_on, :created_by, :state, :amount, :organization_key, :recurring_schedule_key, :schedule_iteration, :merchant_account_key, :token, :unique_id, :retained, :order_id, :description, :ref_authorize_returned_id)")
				.bind("created_on", createdOn == null ? new Date() : createdOn)
				.bind("created_by", createdBy)
				.bind("state", state)
				.bind("amount", amount)
				.bind("organization_key", KeyUtil.toKey(organizationKey))
				.bind("recurring_schedule_key", KeyUtil.toKey(recurringScheduleKey))
				.bind("schedule_iteration", scheduleIteration)
				.bind("merchant_account_key", KeyUtil.toKey(merchantAccountKey))
				.bind("token", token)
				.bind("unique_id", uniqueId)
				.bind("retained", retained)
				.bind("order_id", KeyUtil.toKey(orderKey))
				.bind("description", description)
				.bind("ref_authorize_returned_id", refAuthorizeReturnedId)
				.executeAndReturnGeneratedKeys()
				.mapTo(Long.class)
				.first();
		update(h);
	}

	@Override
	public void delete() {
	}

	/**
	 * Shared row mapper used by every select method and by findDuplicate.
	 */
	public static Mapper<CreditCardTransaction> mapper = new Mapper<>();

	/**
	 * Generic so a subclass can reuse fill. Columns are read by names qualified with the table
	 * name, such as credit_card_transaction.amount.
	 */
	public static class Mapper<T extends CreditCardTransaction> extends DbPojo.Mapper<T> {
		private String tablePrefix = TABLE_NAME + ".";

		@Override
		public void fill(T item, ResultSet rs) {

			item.state = DatabaseUtil.getEnum(rs, tablePrefix + "state", State.class);
			item.amount = DatabaseUtil.getInteger(rs, tablePrefix + "amount");
			item.organizationKey = DatabaseUtil.getKey(rs, tablePrefix + "organization_key");
			item.recurringScheduleKey = DatabaseUtil.getKey(rs, tablePrefix + "recurring_schedule_key");
			item.scheduleIteration = DatabaseUtil.getInteger(rs, tablePrefix + "schedule_iteration");
			item.merchantAccountKey = DatabaseUtil.getKey(rs, tablePrefix + "merchant_account_key");
			item.uniqueId = DatabaseUtil.getString(rs, tablePrefix + "unique_id");
			// TODO - distinguish from null
			item.retained = DatabaseUtil.getBoolean(rs, tablePrefix + "retained", false);
			item.token = DatabaseUtil.getString(rs, tablePrefix + "token");
			
			item.refAuthorizeReturnedId = DatabaseUtil.getString(rs, tablePrefix + "ref_authorize_returned_id");

			// The order_id column holds the order key.
			item.orderKey = DatabaseUtil.getKey(rs, tablePrefix + "order_id");
			item.description = DatabaseUtil.getString(rs, tablePrefix + "description");
			
			item.authorizeStarted = DatabaseUtil.getDate(rs, tablePrefix + "authorize_started");
			item.authorizeCompleted = DatabaseUtil.getDate(rs, tablePrefix + "authorize_completed");
			item.captureStarted = DatabaseUtil.getDate(rs, tablePrefix + "capture_started");
			item.captureCompleted = DatabaseUtil.getDate(rs, tablePrefix + "capture_completed");
			item.vaultStarted = DatabaseUtil.getDate(rs, tablePrefix + "vault_started");
			item.vaultCompleted = DatabaseUtil.getDate(rs, tablePrefix + "vault_completed");
			
			item.creditCardBrand = DatabaseUtil.getString(rs, tablePrefix + "credit_card_brand");
			item.creditCardNumberMasked = DatabaseUtil.getString(rs, tablePrefix + "credit_card_number_masked");
			item.expirationMonth = DatabaseUtil.getInteger(rs, tablePrefix + "expiration_month");
			item.expirationYear = DatabaseUtil.getInteger(rs, tablePrefix + "expiration_year");
			
			item.vaultReturnedId = DatabaseUtil.getString(rs, tablePrefix + "vault_returned_id");
			item.vaultResponse = DatabaseUtil.getString(rs, tablePrefix + "vault_response");

			item.authorizeReturnedId = DatabaseUtil.getString(rs, tablePrefix + "authorize_returned_id");
			item.authorizeResponse = DatabaseUtil.getString(rs, tablePrefix + "authorize_response");

			item.captureReturnedId = DatabaseUtil.getString(rs, tablePrefix + "capture_returned_id");
			item.captureResponse = DatabaseUtil.getString(rs, tablePrefix + "capture_response");

			item.result = DatabaseUtil.getEnum(rs, tablePrefix + "result", CreditCardResult.class);
			item.resultMessage = DatabaseUtil.getString(rs, tablePrefix + "result_message");

		}
	}

	/**
	 * Prints the token as **** when it is present and every other field as stored, including
	 * gateway responses. This text goes into the validation and error logs and into the exceptions
	 * thrown by loadMerchantAccount.
	 */
	@Override
	public String toString() {
		return String.format(
				"CreditCardTransaction [id=%s, uniqueId=%s, state=%s, amount=%s, organizationId=%s, orderKey=%s, description=%s, "
				+ "|recurringScheduleKey=%s, scheduleIteration=%s, MerchantAccountKey=%s, refAuthorizeReturnedId=%s, token=%s, authorizeStarted=%s, authorizeCompleted=%s, authorizeReturnedId=%s, authorizeResponse=%s, "
				+ "captureStarted=%s, captureCompleted=%s,  captureReturnedId=%s, captureResponse=%s, "
				+ "vaultStarted=%s, vaultCompleted=%s, vaultReturnedId=%s, vaultResponse=%s, "
				+ "creditCardBrand=%s, creditCardNumberMasked=%s, expirationMonth=%s, expirationYear=%s, "
				+ "|result=%s, resultMessage=%s, createdOn=%s, createdBy=%s]",
				id, uniqueId, state, amount, organizationKey, orderKey, description,
				recurringScheduleKey, scheduleIteration, merchantAccountKey, 
				refAuthorizeReturnedId, token == null ? null : "****", authorizeStarted, authorizeCompleted, authorizeReturnedId, authorizeResponse,
				captureStarted, captureCompleted, captureReturnedId, captureResponse,
				vaultStarted, vaultCompleted, vaultReturnedId, vaultResponse,
				creditCardBrand, creditCardNumberMasked, expirationMonth, expirationYear,
				result, resultMessage, createdOn, createdBy);
	}

	public Integer getAmount() {
		return amount;
	}

	public CreditCardTransaction setAmount(Integer amount) {
		this.amount = amount;
		return this;
	}

	public String getOrganizationKey() {
		return organizationKey;
	}

	public CreditCardTransaction setOrganizationKey(String organizationId) {
		this.organizationKey = organizationId;
		return this;
	}

	public String getRecurringScheduleKey() {
		return recurringScheduleKey;
	}

	public CreditCardTransaction setRecurringScheduleKey(String recurringScheduleKey) {
		this.recurringScheduleKey = recurringScheduleKey;
		return this;
	}

	public Integer getScheduleIteration() {
		return scheduleIteration;
	}

	public CreditCardTransaction setScheduleIteration(Integer scheduleIteration) {
		this.scheduleIteration = scheduleIteration;
		return this;
	}

	public String getMerchantAccountKey() {
		return merchantAccountKey;
	}

	public CreditCardTransaction setMerchantAccountKey(String merchantAccountKey) {
		this.merchantAccountKey = merchantAccountKey;
		return this;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public CreditCardTransaction setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
		return this;
	}

	public Boolean getRetained() {
		return retained;
	}

	public String getRefAuthorizeReturnedId() {
		return refAuthorizeReturnedId;
	}

	public CreditCardTransaction setRefAuthorizeReturnedId(String refAuthorizeReturnedId) {
		this.refAuthorizeReturnedId = refAuthorizeReturnedId;
		return this;
	}

	public String getToken() {
		return token;
	}

	public CreditCardTransaction setToken(String token) {
		this.token = token;
		return this;
	}

	public String getOrderKey() {
		return orderKey;
	}

	public CreditCardTransaction setOrderKey(String orderId) {
		this.orderKey = orderId;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public CreditCardTransaction setDescription(String description) {
		this.description = description;
		return this;
	}

	public State getState() {
		return state;
	}

	public Date getAuthorizeStarted() {
		return authorizeStarted;
	}

	public Date getAuthorizeCompleted() {
		return authorizeCompleted;
	}

	public Date getCaptureStarted() {
		return captureStarted;
	}

	public Date getCaptureCompleted() {
		return captureCompleted;
	}

	public Date getVaultStarted() {
		return vaultStarted;
	}

	public Date getVaultCompleted() {
		return vaultCompleted;
	}

	public String getCreditCardBrand() {
		return creditCardBrand;
	}

	public String getCreditCardNumberMasked() {
		return creditCardNumberMasked;
	}

	public Integer getExpirationMonth() {
		return expirationMonth;
	}

	public Integer getExpirationYear() {
		return expirationYear;
	}

	public String getVaultReturnedId() {
		return vaultReturnedId;
	}

	public String getVaultResponse() {
		return vaultResponse;
	}

	public String getAuthorizeReturnedId() {
		return authorizeReturnedId;
	}

	public String getAuthorizeResponse() {
		return authorizeResponse;
	}

	public String getCaptureReturnedId() {
		return captureReturnedId;
	}

	public String getCaptureResponse() {
		return captureResponse;
	}

	public CreditCardResult getResult() {
		return result;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	static final Logger log = LoggerFactory.getLogger(CreditCardTransaction.class);
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	private final static String TABLE_NAME = "credit_card_transaction";

	/* MerchantAccount is fetched at time of processing, it is not persisted in the db.
	 */
	protected MerchantAccount merchantAccount;
	
}
