/*
 * Tests that each EmailController provider sends both immediately and through the background
 * queue, by finding the delivered message among the mail records. It also checks the error that
 * comes back when no provider is set. The provider is a shared static field, so each test saves it
 * and restores it in a finally block.
 */
package cc.veltaza.platform.services.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.platform.test.TestServer;

import org.junit.Test;

public class EmailTest {

	/**
	 * Builds a message with a recipient, a cc, a template variable and an attachment, all of which
	 * must show up in the record.
	 */
	static Email email(String subject) {
		Email email = new Email();
		email.subject = subject;
		email.body = "<p>Hello</p>";
		email.to = new EmailAddress("one@example.com", "One");
		email.cc.add(new EmailAddress("two@example.com"));
		email.variables.put("name", "Ada");
		EmailAttachment attachment = new EmailAttachment();
		attachment.name = "a.txt";
		attachment.mimeType = "text/plain";
		attachment.data = "hi".getBytes();
		email.attachments.add(attachment);
		return email;
	}

	@Test
	public void eachProviderSendsNowAndFromTheQueue() throws Exception {
		TestServer.start();
		EmailController.Provider saved = EmailController.provider;
		try {
			for (EmailController.Provider provider : EmailController.Provider.values()) {
				EmailController.provider = provider;
				for (boolean background : new boolean[] { false, true }) {
					sendsNowOrFromTheQueue(provider, background);
				}
			}
		} finally {
			EmailController.provider = saved;
		}
	}

	static void sendsNowOrFromTheQueue(EmailController.Provider provider, boolean background) throws Exception {
		// The subject combines provider, mode and a nanosecond time, so the record search matches
		// only this send.
		String subject = provider + "-" + background + "-" + System.nanoTime();
		if (background) {
			EmailController.send(email(subject));
		} else {
			EmailController.sendInForeground(email(subject));
		}
		String mail = TestServer.awaitRecord("mail", subject);
		assertTrue(mail, mail.contains(subject) && mail.contains("Hello") && mail.contains("one@example.com") && mail.contains("two@example.com") && mail.contains("a.txt"));
		// Every provider must show the variable's value; providers other than Mandrill must also
		// keep the *|name|* merge tag in the record.
		assertTrue(mail, mail.contains("Ada") && (provider == EmailController.Provider.MANDRILL || mail.contains("*|name|*")));
	}

	@Test
	public void withoutProviderTheErrorComesBack() {
		EmailController.Provider saved = EmailController.provider;
		EmailController.provider = null;
		try {
			EmailController.sendInForeground(email("none"));
			fail("no error");
		} catch (VeltazaException e) {
			assertEquals("No email provider is available", e.getMessage());
		} finally {
			EmailController.provider = saved;
		}
	}

}
