/*
 * Worker for queued recurring schedules. Each job carries a schedule, is checked against its
 * runDate with getTransactionsForSchedule, is charged through CreditCardTransactionProcessor, and
 * then has its completed payment count recomputed.
 */
package cc.veltaza.platform.services.creditcardtransaction.recurring;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.integrations.DatabaseUtil.ItemReturn;
import cc.veltaza.foundation.integrations.DatabaseUtil.NullReturn;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.providers.queue.Queue;
import cc.veltaza.foundation.util.KeyUtil;
import cc.veltaza.platform.services.creditcardtransaction.CreditCardTransactionProcessor;

import org.jdbi.v3.core.Handle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecurringSchedulesQueue extends Queue<RecurringSchedule>{
	
	private final static Logger log = LoggerFactory.getLogger(RecurringSchedulesQueue.class);

	@Override
	public void process(Job<RecurringSchedule> job) {
		if (job.data == null) throw new VeltazaException("Empty job in queue");
		// The id comes from the job key, which queueRecurringSchedules sets to the schedule's id
		// string.
		job.data.id = KeyUtil.toId(job.key);
		
		Boolean alreadyRun = DatabaseUtil.get(new ItemReturn<Boolean>(){
			public Boolean process(Handle handle) {
				Integer count = RecurringScheduleUtil.getTransactionsForSchedule(handle, job.data.id, job.data.runDate);
				return count > 0;
			}
		});
		
		// When the count is above zero, the job is logged and dropped without charging or
		// recounting.
		if (alreadyRun) {
			log.error("Recurring schedule has already been run: " + job);
			return;
		}
		
		CreditCardTransactionProcessor.getInstance().chargeRecurring(job.data);
		
		// The recount runs in its own transaction after the charge; if chargeRecurring throws,
		// completedPayments is not refreshed.
		DatabaseUtil.transaction(new NullReturn() {
			public void process(Handle handle) {
				job.data.updateCompletedPayments(handle);
			}
		});
	}

}
