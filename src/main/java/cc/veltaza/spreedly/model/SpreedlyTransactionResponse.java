/*
 * Gateway transaction result that Jackson reads from snake_case JSON, including the card details
 * of the payment method used. The separate "message" and "message_key" fields are folded into one
 * Message object by two package-private setters.
 */
package cc.veltaza.spreedly.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpreedlyTransactionResponse {
	public boolean succeeded;
	public String token;
	public String gatewayTransactionId;
	/**
	 * Created in advance so that either message setter can fill in its half, whichever key arrives
	 * first.
	 */
	public Message message = new Message();
	public PaymentMethod paymentMethod;

	/**
	 * The gateway answers the message text as "message" and its key as "message_key".
	 */
	@JsonProperty("message")
	void setMessageText(String text) { message.message = text; }
	@JsonProperty("message_key")
	void setMessageKey(String key) { message.key = key; }

	public static class Message {
		public String key;
		public String message;
	}

	public enum CardType {
		VISA, MASTER, AMERICAN_EXPRESS, DISCOVER, @JsonEnumDefaultValue OTHER
	}

	@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
	public static class PaymentMethod {
		public String token;
		/**
		 * Works together with the default marker on OTHER: a card type not listed in CardType,
		 * such as the jcb in the payment test, reads as OTHER instead of failing deserialization.
		 */
		@JsonFormat(with = JsonFormat.Feature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)
		public CardType cardType;
		public String lastFourDigits;
		public Integer month;
		public Integer year;
		public SpreedlyStorageState storageState;
	}
}
