/*
 * Result of a send: whether it succeeded, plus the accompanying message text.
 */
package cc.veltaza.sendgrid.model;

public class SendGridResponse {
	public boolean success;
	public String message;
}
