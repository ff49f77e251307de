package cc.veltaza.spreedly.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpreedlyTransactionResponse {
	public boolean succeeded;
	public String token;
	public String gatewayTransactionId;
	public Message message;
	public PaymentMethod paymentMethod;

	public static class Message {
		public String key;
		public String message;
	}

	public enum CardType {
		VISA, MASTER, AMERICAN_EXPRESS, DISCOVER, OTHER
	}

	@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
	public static class PaymentMethod {
		public String token;
		public CardType cardType;
		public String lastFourDigits;
		public Integer month;
		public Integer year;
		public SpreedlyStorageState storageState;
	}
}
