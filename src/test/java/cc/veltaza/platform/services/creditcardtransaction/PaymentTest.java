/*
 * Tests card payments end to end against the running server and the Stubs gateway. The covered
 * cases are merchant accounts, declined, refused and duplicate purchases, monthly recurring
 * schedules, capture after approval, refunds, failed captures and the monitor for uncaptured
 * transactions. With the default Stubs answer, purchases come back declined. The approval test
 * swaps in its own answer function and restores the default in a finally block. Capture and
 * recurring charges complete later, so those checks poll with await.
 */
package cc.veltaza.platform.services.creditcardtransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.platform.MerchantAccountUtil;
import cc.veltaza.platform.services.creditcardtransaction.CreditCardTransaction.State;
import cc.veltaza.platform.services.creditcardtransaction.recurring.RecurringSchedule;
import cc.veltaza.platform.services.creditcardtransaction.recurring.RecurringScheduleUtil;
import cc.veltaza.platform.test.TestServer;
import cc.veltaza.spreedly.model.SpreedlyGatewayAccount;
import cc.veltaza.spreedly.model.SpreedlyGatewayCredential;
import cc.veltaza.stubs.Stubs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Before;
import org.junit.Test;

public class PaymentTest {

	/**
	 * Every test needs the server; TestServer.start does the work only on its first call.
	 */
	@Before
	public void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Passes only if the call throws a VeltazaException whose message begins with the expected
	 * text. If nothing is thrown the test fails, and any other exception type propagates.
	 */
	static void assertRefused(String message, Runnable call) {
		try {
			call.run();
			fail("no error: " + message);
		} catch (VeltazaException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	/**
	 * Polls up to 100 times with 100 ms pauses, about ten seconds in all, and returns the first
	 * non-null value.
	 */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T found = value.get();
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("never came");
	}

	@Test
	public void merchantAccountIsStoredAndFound() {
		SpreedlyGatewayAccount gateway = new SpreedlyGatewayAccount();
		gateway.token = "gw-" + UUID.randomUUID();
		gateway.gatewayType = "test";
		SpreedlyGatewayCredential credential = new SpreedlyGatewayCredential();
		credential.name = "login";
		credential.value = "merchant";
		gateway.credentials.add(credential);

		// Converts gateway data into a merchant account; converting back must give the same
		// credential values, as checked below.
		MerchantAccount account = MerchantAccountUtil.convert(gateway);
		account.name = "Shop";
		account.save();

		MerchantAccount found = MerchantAccount.select(account.getKey());
		assertEquals("Shop", found.name);
		assertEquals(gateway.token, MerchantAccount.fetchToken(account.getKey()));
		assertEquals("test", found.provider);
		assertFalse(found.getInitial());
		assertEquals("merchant", MerchantAccountUtil.convert(account).credentials.get(0).value);

		// A purchase tied to this account must resolve to the gateway token stored with the
		// account.
		CreditCardTransaction txn = CreditCardTransactionUtil.purchase("card", 300, account.getKey());
		assertEquals(gateway.token, CreditCardTransactionProcessor.getInstance().fetchGatewayToken(txn));
	}

	@Test
	public void declinedPurchasesAreRecorded() {
		// Both amounts are declined under the default gateway answer, and the stored row keeps the
		// amount and the decline message.
		for (int amount : new int[] { 1250, 99 }) {
			CreditCardTransaction txn = CreditCardTransactionUtil.purchase("card", amount);
			assertEquals(State.DECLINED, txn.getState());
			CreditCardTransaction stored = CreditCardTransaction.select(txn.id);
			assertEquals(State.DECLINED, stored.getState());
			assertEquals(Integer.valueOf(amount), stored.getAmount());
			assertEquals("Declined by the stand-in gateway", stored.resultMessage);
		}
	}

	@Test
	public void badPurchasesAreRefusedOrMarked() {
		// A zero amount and a blank token throw instead of returning a transaction.
		assertRefused("Purchase amount must be geater than 0", () -> CreditCardTransactionUtil.purchase("card", 0));
		assertRefused("Payment method token is required", () -> CreditCardTransactionUtil.purchase(" ", 100));

		// A second purchase with the same order id returns the first transaction, flagged as a
		// duplicate, instead of a new one.
		String order = String.valueOf(System.nanoTime());
		CreditCardTransaction first = CreditCardTransactionUtil.purchase("card", 100, order, null);
		CreditCardTransaction again = CreditCardTransactionUtil.purchase("card", 100, order, null);
		assertTrue(again.duplicate);
		assertEquals(first.id, again.id);

		// An account key that matches no merchant account gives a transaction in the ERROR state
		// rather than an exception.
		CreditCardTransaction unknownAccount = CreditCardTransactionUtil.purchase("card", 100, "987654321");
		assertEquals(State.ERROR, unknownAccount.getState());
	}

	@Test
	public void recurringScheduleRunsOnceAMonth() throws Exception {
		// Clears the run log so that the first queueRecurringSchedules call below is not refused
		// because of an earlier run.
		DatabaseUtil.transaction(h -> {
			h.execute("DELETE FROM recurring_schedule_log");
		});
		assertRefused("Reference order is required.", () -> RecurringScheduleUtil.createSubscription("card", 500, ""));
		RecurringSchedule schedule = RecurringScheduleUtil.createSubscription("card", 500, String.valueOf(System.nanoTime()));
		RecurringScheduleUtil.Subscription monthEnd = new RecurringScheduleUtil.Subscription();
		monthEnd.paymentMethodToken = "card";
		monthEnd.amount = 500;
		monthEnd.orderKey = String.valueOf(System.nanoTime());
		// With anniversary day 31, a 30-day month's schedule falls due on the 30th, its last day,
		// and not on the 1st of the following month, as the two checks below show.
		monthEnd.intervalAnniversary = 31;
		Long monthEndId = RecurringScheduleUtil.createSubscription(monthEnd).id;
		Date first = DateUtils.parseDate("2026-12-01", "yyyy-MM-dd"), last = DateUtils.parseDate("2026-11-30", "yyyy-MM-dd");
		assertFalse(DatabaseUtil.get(h -> RecurringScheduleUtil.getMonthlySchedulesDue(first, h)).stream().anyMatch(s -> s.id.equals(monthEndId)));
		assertTrue(DatabaseUtil.get(h -> RecurringScheduleUtil.getMonthlySchedulesDue(last, h)).stream().anyMatch(s -> s.id.equals(monthEndId)));

		// Queuing for today must include the plain schedule, leave a completed log row and refuse
		// a second run on the same day.
		assertTrue(RecurringScheduleUtil.queueRecurringSchedules(new Date()).stream().anyMatch(s -> s.id.equals(schedule.id)));
		assertNotNull(DatabaseUtil.get(h -> h.createQuery("SELECT id FROM recurring_schedule_log WHERE date_completed IS NOT NULL")
				.mapTo(Long.class).findFirst().orElse(null)));
		assertRefused("Recurring Schedules have already been run", () -> RecurringScheduleUtil.queueRecurringSchedules(new Date()));

		// The charge arrives later, so this polls until the schedule's first transaction appears;
		// it must be a RECURRING charge of 500.
		CreditCardTransaction charged = await(() -> DatabaseUtil.get(h -> {
			schedule.fetchCreditCardTransactions(h);
			return schedule.transactions.isEmpty() ? null : schedule.transactions.get(0);
		}));
		assertEquals(CreditCardTransaction.Type.RECURRING, charged.getType());
		assertEquals(Integer.valueOf(500), charged.getAmount());
	}

	@Test
	public void approvedPurchaseIsCapturedAndRefunded() throws Exception {
		// Keeps the default answer so the finally block can restore it for the other tests.
		BiFunction<String, Map<String, Object>, Map<String, Object>> declines = Stubs.gatewayAnswer;
		List<Object> amounts = new ArrayList<>();
		// Records each amount the gateway receives and approves every call, reporting a card type
		// that CardType does not list.
		Stubs.gatewayAnswer = (path, transaction) -> {
			amounts.add(transaction.get("amount"));
			return Map.of("succeeded", true, "token", UUID.randomUUID().toString(), "message", "Succeeded!", "message_key", "messages.transaction_succeeded",
					"payment_method", Map.of("card_type", "jcb", "last_four_digits", "1111", "month", 4, "year", 2030));
		};
		try {
			CreditCardTransaction txn = CreditCardTransactionUtil.purchase("card", 1000);
			// An approved purchase starts as SUBMITTED; capture comes later, so the test awaits it
			// below.
			assertEquals(State.SUBMITTED, txn.getState());
			assertEquals(1000, amounts.get(0));
			// The gateway returns only the last four digits, so the masked number is built from
			// them, and the unlisted card type maps to OTHER.
			assertEquals("XXXX XXXX XXXX 1111", txn.getCreditCardNumberMasked());
			assertEquals("OTHER", txn.getCreditCardBrand());

			CreditCardTransaction captured = await(() -> {
				CreditCardTransaction stored = CreditCardTransaction.select(txn.id);
				return stored.captured() ? stored : null;
			});
			assertNotNull(captured.captureReturnedId);

			String key = txn.getKey();
			// A negative amount, an unknown key and more than the 1000 charged each throw; a full
			// refund of 1000 then succeeds.
			assertRefused("Cannot refund a negative amount", () -> CreditCardTransactionUtil.refund(key, -1));
			assertRefused("Cannot find transaction to refund", () -> CreditCardTransactionUtil.refund("987654321", 1));
			assertRefused("Cannot refund transaction for more than the original charge amount", () -> CreditCardTransactionUtil.refund(key, 1001));
			CreditCardTransaction refund = CreditCardTransactionUtil.refund(key, 1000);
			assertEquals(State.CONFIRMED, refund.getState());
			assertEquals(CreditCardTransaction.Type.REFUND, CreditCardTransaction.select(refund.id).getType());
			assertRefused("Cannot find transaction to refund", () -> CreditCardTransactionUtil.refund(refund.getKey(), 1));
			// Refunding a new transaction that has no key or token ends in the ERROR state instead
			// of throwing.
			assertEquals(State.ERROR, CreditCardTransactionProcessor.getInstance().refund(new CreditCardTransaction().setAmount(5)).getState());
		} finally {
			Stubs.gatewayAnswer = declines;
		}
	}

	@Test
	public void declinedCaptureKeepsItsMessage() {
		// Inserts a SUBMITTED transaction directly, so capture can be called without a purchase;
		// the default answer declines it.
		CreditCardTransaction txn = new CreditCardTransaction().setToken("card").setAmount(100);
		txn.state = State.SUBMITTED;
		txn.authorizeReturnedId = UUID.randomUUID().toString();
		txn.insert();
		// A declined capture throws but still stores the decline message and the raw response, and
		// the state stays SUBMITTED.
		assertRefused("--- Capture Failed ---", () -> CreditCardTransactionProcessor.getInstance().capture(txn.getKey(), txn.authorizeReturnedId));
		CreditCardTransaction stored = CreditCardTransaction.select(txn.id);
		assertEquals("Declined by the stand-in gateway", stored.resultMessage);
		assertEquals(State.SUBMITTED, stored.getState());
		assertNotNull(stored.captureResponse);
	}

	@Test
	public void monitorFindsOnlyOldUncapturedTransactions() {
		// One transaction is a day old and one is just created; both are SUBMITTED and uncaptured.
		CreditCardTransaction old = new CreditCardTransaction().setToken("card").setAmount(100);
		old.state = State.SUBMITTED;
		old.createdOn = DateUtils.addDays(new Date(), -1);
		old.insert();
		CreditCardTransaction fresh = new CreditCardTransaction().setToken("card").setAmount(100);
		fresh.state = State.SUBMITTED;
		fresh.insert();

		Date now = new Date();
		// The window runs from two days ago to eight hours ago, so the day-old transaction falls
		// inside it and the fresh one does not.
		assertTrue(CreditCardTransactionProcessor.getInstance().findUncapturedTransactions(DateUtils.addDays(now, -2), DateUtils.addHours(now, -8))
				.stream().map(t -> t.id).anyMatch(old.id::equals));
		assertFalse(CreditCardTransactionProcessor.getInstance().findUncapturedTransactions(DateUtils.addDays(now, -2), DateUtils.addHours(now, -8))
				.stream().map(t -> t.id).anyMatch(fresh.id::equals));
	}

}
