/*
 * Database row for a recurring monthly charge: which order, amount, payment token, merchant
 * account and organization it belongs to, and how many payments it allows and has completed.
 * Static select and list methods load rows through the shared Mapper. update writes fields back
 * with COALESCE, so a null field leaves its column unchanged. completedPayments is recomputed by
 * counting successful transactions rather than incremented, and delete only suspends the schedule.
 */
package cc.veltaza.platform.services.creditcardtransaction.recurring;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.DbPojo;
import cc.veltaza.platform.services.creditcardtransaction.CreditCardTransaction;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.jdbi.v3.core.Handle;

public class RecurringSchedule extends DbPojo {

	public static enum IntervalType {
		MONTHLY
	}

	public String orderKey;

	public Integer amount;

	public String paymentMethodToken;

	public String organizationKey;
	public String merchantAccountKey;
	
	public Integer totalPayments;
	/**
	 * These defaults apply only to a newly built object; the mapper overwrites both from the row
	 * on load.
	 */
	public Integer completedPayments = 0;
	public Boolean suspended = false;
	 
	public IntervalType intervalType = IntervalType.MONTHLY;
	
	// When do these monthy payments take place.
	public Integer intervalAnniversary;
	
	/**
	 * The mapper never fills this; it stays null until fetchCreditCardTransactions is called,
	 * which orders it newest first.
	 */
	public List<CreditCardTransaction> transactions;

	/**
	 * Neither written by update nor read by the mapper; queueRecurringSchedules sets it in memory
	 * before queuing, and the queue uses it to decide which month is being charged.
	 */
	public Date runDate;
	
	public static RecurringSchedule select(Handle handle, Long id) {
		return handle.createQuery("SELECT * from " + TABLE_NAME + " WHERE id = :id").bind("id", id).map(mapper).findFirst().orElse(null);
	}
	
	/**
	 * Scoping by organization means an id belonging to another organization gives null, the same
	 * as an id that does not exist.
	 */
	public static RecurringSchedule select(Handle handle, Long id, Long orgId) {
		return handle.createQuery("SELECT * from " + TABLE_NAME + " WHERE id = :id AND organization_id = :orgid").bind("id", id).bind("orgid", orgId).map(mapper).findFirst().orElse(null);
	}
	
	public static List<RecurringSchedule> list(Handle handle) {
		return handle.createQuery("SELECT * from " + TABLE_NAME).map(mapper).list();
	}
	
	public static List<RecurringSchedule> list(Handle handle, Long orgId) {
		return handle.createQuery("SELECT * from " + TABLE_NAME + " WHERE organization_id = :orgid").bind("orgid", orgId).map(mapper).list();
	}

	/**
	 * Once the flag is stored, getMonthlySchedulesDue no longer selects this schedule.
	 */
	public void suspend() {
		suspended = true;
		this.update();
	}
	
	public void updateCompletedPayments(Handle handle) {
		// Counts only transactions in SUBMITTED or CONFIRMED state with result SUCCESS; for
		// example, three successes and one failure give 3. The count is recomputed, so calling
		// this twice does not double it. The handle serves only the count; the write goes through
		// the no-argument update.
		completedPayments = handle.createQuery("SELECT count(*) FROM credit_card_transaction WHERE recurring_schedule_key = :recurringScheduleId AND ( state = 'SUBMITTED' OR state = 'CONFIRMED' ) AND result = 'SUCCESS'").bind("recurringScheduleId", id).mapTo(Integer.class).first();
		this.update();
	}
	
	public void fetchCreditCardTransactions(Handle handle) {
		transactions = handle.createQuery("SELECT * FROM credit_card_transaction WHERE recurring_schedule_key = :recurringScheduleId ORDER BY created_on DESC").bind("recurringScheduleId", id).map(CreditCardTransaction.mapper).list();
	}
	
	@Override
	public void update(Handle handle) {
		// Because of COALESCE, none of these columns can be set back to NULL through this method;
		// clearing totalPayments to null, for instance, keeps the old limit. Keys are converted to
		// numeric ids before binding, and intervalType is not written.
		handle
			.createUpdate("update " + this.getTableName() + " set " +
			"order_id = COALESCE(:orderId, order_id), " +
			"amount = COALESCE(:amount, amount), " +
			"payment_method_token = COALESCE(:paymentMethodToken, payment_method_token), " +
			"merchant_account_id = COALESCE(:merchantAccountId, merchant_account_id), " +
			"organization_id = COALESCE(:organizationId, organization_id), " +
			"total_payments = COALESCE(:totalPayments, total_payments), " +
			"completed_payments = COALESCE(:completedPayments, completed_payments), " +
			"suspended = COALESCE(:suspended, suspended), " +
			"interval_anniversary = COALESCE(:intervalAnniversary, interval_anniversary) " +
			"where id = :id")
			.bind(this.getIdColumnName(), id)
			.bind("orderId", KeyUtil.toId(orderKey))
			.bind("amount", amount)
			.bind("paymentMethodToken", paymentMethodToken)
			.bind("merchantAccountId", KeyUtil.toId(merchantAccountKey))
			.bind("organizationId", KeyUtil.toId(organizationKey))
			.bind("totalPayments", totalPayments)
			.bind("completedPayments", completedPayments)
			.bind("suspended", suspended)
			.bind("intervalAnniversary", intervalAnniversary)
			.execute();
	}
	
	@Override
	public void delete() {
		this.suspend();
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	private static String TABLE_NAME = "recurring_schedule"; 
	
	public static Mapper<RecurringSchedule> mapper = new Mapper<RecurringSchedule>();

	public static class Mapper<T extends RecurringSchedule> extends DbPojo.Mapper<T> {

		/**
		 * Column labels are read with the table name as prefix, for example
		 * recurring_schedule.amount.
		 */
		private String tablePrefix = TABLE_NAME + ".";

		public Mapper(){}

		@Override
		public void fill(RecurringSchedule item, ResultSet rs) {
			item.orderKey = DatabaseUtil.getKey(rs, tablePrefix + "order_id");
			item.amount = DatabaseUtil.getInteger(rs, tablePrefix + "amount");
			item.paymentMethodToken = DatabaseUtil.getString(rs, tablePrefix + "payment_method_token");
			item.merchantAccountKey = DatabaseUtil.getKey(rs, tablePrefix + "merchant_account_id");
			item.organizationKey = DatabaseUtil.getKey(rs, tablePrefix + "organization_id");
			item.totalPayments = DatabaseUtil.getInteger(rs, tablePrefix + "total_payments");
			item.completedPayments = DatabaseUtil.getInteger(rs, tablePrefix + "completed_payments");
			item.suspended = DatabaseUtil.getBoolean(rs, tablePrefix + "suspended", false);
			item.intervalAnniversary = DatabaseUtil.getInteger(rs, tablePrefix + "interval_anniversary");
		}
	}

}
