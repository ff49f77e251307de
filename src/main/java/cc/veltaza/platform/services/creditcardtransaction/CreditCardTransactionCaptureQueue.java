/*
 * Queue of card captures: each job passes its key and string data to the processor's capture, with
 * up to 32 attempts and a 15-minute retry lock.
 */
package cc.veltaza.platform.services.creditcardtransaction;

import cc.veltaza.foundation.providers.queue.Queue;

public class CreditCardTransactionCaptureQueue extends Queue<String> {

	public CreditCardTransactionCaptureQueue() {
		setJobType(String.class);
		setRetryLockTimeoutSeconds(3600 / 4);// 15 minutes
		setMaxAttempts(32);
	}

	public void process(Queue.Job<String> job) {
		CreditCardTransactionProcessor.getInstance().capture(job.key, job.data);
	}
}
