/*
 * Storage states that a payment method reports: cached, retained or redacted.
 */
package cc.veltaza.spreedly.model;

public enum SpreedlyStorageState {
	CACHED, RETAINED, REDACTED
}
