/*
 * Request body for a gateway transaction. Jackson serializes it with snake_case names and leaves
 * out null fields, so only the values a caller sets are sent. Every setter returns this, so a
 * whole request can be built in one chained expression, as in new
 * SpreedlyTransactionRequest().setAmountInCents(1000).setPaymentMethodToken(token).
 */
package cc.veltaza.spreedly.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A gateway call; the tokens choose the gateway, card or earlier transaction it acts on.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpreedlyTransactionRequest {
	/**
	 * Sent under the name "amount" instead of the snake_case form of the field name. For example,
	 * the purchase of 1000 in the payment tests reaches the gateway as amount 1000.
	 */
	@JsonProperty("amount")
	public Integer amountInCents;
	/**
	 * Boxed rather than a plain boolean, so that leaving it null removes the key from the JSON
	 * instead of sending false.
	 */
	public Boolean retainOnSuccess;
	public String orderId;
	public String description;
	public String currencyCode;
	public String gatewayAccountToken;
	public String paymentMethodToken;
	public String referenceTransactionToken;

	public SpreedlyTransactionRequest setAmountInCents(Integer amountInCents) { this.amountInCents = amountInCents; return this; }
	public SpreedlyTransactionRequest setRetainOnSuccess(Boolean retainOnSuccess) { this.retainOnSuccess = retainOnSuccess; return this; }
	public SpreedlyTransactionRequest setOrderId(String orderId) { this.orderId = orderId; return this; }
	public SpreedlyTransactionRequest setDescription(String description) { this.description = description; return this; }
	public SpreedlyTransactionRequest setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; return this; }
	public SpreedlyTransactionRequest setGatewayAccountToken(String token) { this.gatewayAccountToken = token; return this; }
	public SpreedlyTransactionRequest setPaymentMethodToken(String token) { this.paymentMethodToken = token; return this; }
	public SpreedlyTransactionRequest setReferenceTransactionToken(String token) { this.referenceTransactionToken = token; return this; }
}
