/*
 * Creates recurring schedules and, for a given date, selects the monthly schedules due, logs the
 * run and hands each schedule to RecurringSchedulesQueue. queueRecurringSchedules reads the due
 * schedules, checks and inserts the log entry in one database call, notifies the queue once per
 * schedule, and finally marks the entry. The queue checks getTransactionsForSchedule before
 * charging.
 */
package cc.veltaza.platform.services.creditcardtransaction.recurring;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.integrations.DatabaseUtil.ItemReturn;
import cc.veltaza.foundation.integrations.DatabaseUtil.NullReturn;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.providers.queue.QueueRegistry;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.services.creditcardtransaction.CreditCardTransaction;
import cc.veltaza.platform.services.creditcardtransaction.CreditCardTransactionProcessor;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.Handle;

public class RecurringScheduleUtil {
	
	private static RecurringSchedulesQueue queue = QueueRegistry.getInstance(RecurringSchedulesQueue.class);
	
	static {
		// Runs once when the class is loaded, so the first use of any member here starts the queue
		// with argument 1.
		queue.start(1);
	}
	
	public static class Subscription {
		public String paymentMethodToken;
		public Integer amount;
		public String orderKey;
		public String merchantAccountKey;
		public String organizationKey;
		public Integer totalPayments;
		public Integer intervalAnniversary;
	}
	
	public static RecurringSchedule createSubscription(String paymentMethodToken, Integer amount, String orderKey) {
		// Leaves merchantAccountKey null, so this path needs the global gateway token to be set.
		return RecurringScheduleUtil.createSubscription(paymentMethodToken, amount, orderKey, null);
	}
	
	/**
	 * organizationKey, totalPayments and intervalAnniversary stay null; a null totalPayments means
	 * the due query never stops selecting the schedule for reaching a limit.
	 */
	public static RecurringSchedule createSubscription(String paymentMethodToken, Integer amount, String orderKey, String merchantAccountKey) {
		Subscription recurring = new Subscription();
		recurring.paymentMethodToken = paymentMethodToken;
		recurring.amount = amount;
		recurring.orderKey = orderKey;
		recurring.merchantAccountKey = merchantAccountKey;
		return RecurringScheduleUtil.createSubscription(recurring);
	}
	
	/**
	 * Unlike the other overloads, this one also copies the organization key from the transaction.
	 */
	public static RecurringSchedule createSubscription(CreditCardTransaction txn) {
		Subscription recurring = new Subscription();
		recurring.paymentMethodToken = txn.getToken();
		recurring.amount = txn.getAmount();
		recurring.orderKey = txn.getOrderKey();
		recurring.merchantAccountKey = txn.getMerchantAccountKey();
		recurring.organizationKey = txn.getOrganizationKey();
		return RecurringScheduleUtil.createSubscription(recurring);
	}
	
	/**
	 * 
	 * @param subscription amount, paymentMethodToken and orderKey are required. If merchantAccountKey is null, the platform must be configured with a global gateway token.
	 * @return the inserted schedule
	 */
	public static RecurringSchedule createSubscription(Subscription subscription) {
		
		if (subscription.amount == null) {
			throw new VeltazaException("Recurring amount is required");
		}

		if (StringUtils.isBlank(subscription.paymentMethodToken)) {
			throw new VeltazaException("payment method token is required.");
		}

		if (StringUtils.isBlank(subscription.orderKey)) {
			throw new VeltazaException("Reference order is required.");
		}
		
		RecurringSchedule schedule = new RecurringSchedule();
		schedule.paymentMethodToken = subscription.paymentMethodToken;
		schedule.amount = subscription.amount;
		schedule.orderKey = subscription.orderKey;

		// This check comes before insert, so a failure leaves no row behind.
		if (subscription.merchantAccountKey == null && StringUtils.isBlank(CreditCardTransactionProcessor.globalGatewayToken)) {
			throw new VeltazaException("Could not determine gateway token for recurring schedule: " + subscription.toString());
		}

		schedule.merchantAccountKey = subscription.merchantAccountKey;
		schedule.organizationKey = subscription.organizationKey;
		schedule.totalPayments = subscription.totalPayments;
		
		// Defaults to today's day of month in the default time zone, and writes it back into the
		// caller's Subscription; a schedule created on the 31st gets anniversary 31.
		if (subscription.intervalAnniversary == null) {
			Calendar cal = Calendar.getInstance();
			subscription.intervalAnniversary = cal.get(Calendar.DAY_OF_MONTH);
		}
		
		schedule.intervalAnniversary = subscription.intervalAnniversary;
		schedule.insert();

		return schedule;
	}
	
	public static Set<RecurringSchedule> queueRecurringSchedules(Date date) {
		
		// Due schedules are selected by the given date, while the log check and runDate use the
		// current time instead.
		Set<RecurringSchedule> schedules = DatabaseUtil.get(new ItemReturn<Set<RecurringSchedule>>() {
			@Override
			public Set<RecurringSchedule> process(Handle handle) {
				return getMonthlySchedulesDue(date, handle);
			}
		});
		
		Date now = new Date();
		
		// The check and the insert share one database call; if any entry started in the past 20
		// hours, a VeltazaException is thrown and nothing is queued.
		Long newRecurringScheduleLogId = DatabaseUtil.get(new ItemReturn<Long>() {
			@Override
			public Long process(Handle handle) {
				Long alreadyRunId = RecurringScheduleLog.checkLogs(handle, now);
				if (alreadyRunId != null) {
					throw new VeltazaException("Recurring Schedules have already been run. See recurring schedule log entry " + alreadyRunId );
				}
				return RecurringScheduleLog.log(handle, now, schedules);
			}
		});
		
		// Each schedule is keyed by its id string, and the queue reads the id back from that key.
		for (RecurringSchedule schedule : schedules) {
			schedule.runDate = now;
			queue.notify(KeyUtil.toString(schedule.id), schedule);
		}
		
		// Reached only if every notify returns without throwing; otherwise date_completed stays
		// empty on the log entry.
		DatabaseUtil.transaction(new NullReturn() {
			@Override
			public void process(Handle handle) {
				RecurringScheduleLog.markQueued(handle, newRecurringScheduleLogId);
			}
		});
		
		return schedules;
	}
	
	public static Set<RecurringSchedule> getMonthlySchedulesDue(Date date, Handle handle) {
		Set<RecurringSchedule> due;
		
		DayDetails details = calculateDayDetails(date);
		
		// On the month's last day, anniversaries at or beyond it are taken, so days the month
		// lacks are charged then. On the 28th of a 28-day month, anniversaries 28 to 31 are all
		// due; on the 30th of April, 30 and 31. Both queries also skip suspended schedules and
		// those whose completed_payments has reached total_payments.
		if (!details.lastDayOfMonth) {
			due = handle.createQuery("SELECT * from recurring_schedule"
					+ " WHERE recurring_schedule.suspended = false AND interval_type = 'MONTHLY' AND (total_payments IS NULL OR total_payments > completed_payments)"
					+ " AND recurring_schedule.interval_anniversary = :day")
				.bind("day", details.day)
				.map(RecurringSchedule.mapper).collect(Collectors.toSet());
		} else {
			due = handle.createQuery("SELECT * from recurring_schedule"
					+ " WHERE recurring_schedule.suspended = false AND interval_type = 'MONTHLY' AND (total_payments IS NULL OR total_payments > completed_payments)"
					+ " AND recurring_schedule.interval_anniversary >= :day")
				.bind("day", details.day)
				.map(RecurringSchedule.mapper).collect(Collectors.toSet());
		}
		 
		return due;
	}

	static class DayDetails {
		Integer day;
		boolean lastDayOfMonth;
	}
	
	/**
	 * getActualMaximum gives the month's length, from 28 to 31, in the default time zone and
	 * calendar.
	 */
	static DayDetails calculateDayDetails(Date date) {
		DayDetails details = new DayDetails();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		details.day = cal.get(Calendar.DAY_OF_MONTH);
		
		if (cal.getActualMaximum(Calendar.DAY_OF_MONTH) == details.day) {
			details.lastDayOfMonth = true;
		}
		return details;
	}
	
	/**
	 * Counts the schedule's successful SUBMITTED or CONFIRMED transactions whose created_on is not
	 * in the same year and month as date; a transaction created in date's own month is left out of
	 * the count.
	 */
	static Integer getTransactionsForSchedule(Handle handle, Long recurringScheduleId, Date date) {
		return handle.createQuery("SELECT count(*) FROM credit_card_transaction WHERE recurring_schedule_key = :recurringScheduleId AND ( state = 'SUBMITTED' OR state = 'CONFIRMED' ) AND result = 'SUCCESS'" +
				" AND NOT ( EXTRACT(YEAR from :date::date) = EXTRACT(YEAR from created_on)  AND EXTRACT(MONTH from :date::date) = EXTRACT(MONTH from created_on) ) ")
		.bind("recurringScheduleId", recurringScheduleId).bind("date", date).mapTo(Integer.class).first();
	}

}
