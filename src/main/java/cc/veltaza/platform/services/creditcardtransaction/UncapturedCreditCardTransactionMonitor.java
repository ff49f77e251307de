/*
 * Runs one background thread for the life of the process that, every eight hours, finds credit
 * card transactions left uncaptured and asks the processor to capture each one again. Each pass
 * searches a window that runs from two days ago to eight hours ago, measured when the pass starts.
 */
package cc.veltaza.platform.services.creditcardtransaction;

import cc.veltaza.foundation.util.KeyUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncapturedCreditCardTransactionMonitor {
	final static Logger log = LoggerFactory.getLogger(UncapturedCreditCardTransactionMonitor.class);
	/**
	 * 60 × 60 × 8 = 28,800 seconds, times 1000 gives 28,800,000 milliseconds, the unit
	 * Thread.sleep expects; the value fits easily in an int.
	 */
	private static final int MONITOR_INTERVAL = (60 * 60 * 8) * 1000; // every 8 hours

	public static void start() {
		log.info("Starting Uncaptured Credit Card Transaction Monitor Threads");
		new Thread(new UncapturedCreditCardTransactionMonitorThread("Uncaptured Credit Card Transaction Monitor")).start();
	}

	public static class UncapturedCreditCardTransactionMonitorThread implements Runnable {

		String name;

		public UncapturedCreditCardTransactionMonitorThread(String name) {
			this.name = name;
		}

		public void run() {
			// Loops for the life of the process. The outer catch keeps one failed pass from ending
			// the thread, and a failed pass still waits its interval.
			while (true) {
				try {
					Date now = new Date();
					Date startDate = DateUtils.addDays(now, -2);
					// For a pass at noon, the window runs from noon two days earlier to 4 a.m. the
					// same day. It spans 40 hours while passes come every 8, so a transaction that
					// stays uncaptured falls into several successive windows and is retried on
					// each.
					Date endDate = DateUtils.addHours(now, -8);
					List<CreditCardTransaction> uncapturedTransactions = CreditCardTransactionProcessor.getInstance().findUncapturedTransactions(startDate, endDate);
					for (CreditCardTransaction txn : uncapturedTransactions) {
						log.warn("Retrying capture for transaction-{} --- {}", txn.id, txn);
						// The numeric id is turned back into its string key form, which is what
						// capture takes, and is paired with the id the authorization returned.
						CreditCardTransactionProcessor.getInstance().capture(KeyUtil.toString(txn.id), txn.authorizeReturnedId);
					}
				} catch (Exception e) {
					log.error("Exception in thread", e);
				}
				try {
					// An interrupt while sleeping is only logged, and the loop carries on, so
					// interruption does not stop this thread.
					Thread.sleep(MONITOR_INTERVAL);
				} catch (Exception e) {
					log.error("Thread Interupted", e);
				}
			}
		}
	}
}
