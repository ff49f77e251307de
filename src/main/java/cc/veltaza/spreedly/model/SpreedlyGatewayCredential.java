/*
 * One named credential value that belongs to a gateway account.
 */
package cc.veltaza.spreedly.model;

public class SpreedlyGatewayCredential {
	public String name;
	public String value;
}
