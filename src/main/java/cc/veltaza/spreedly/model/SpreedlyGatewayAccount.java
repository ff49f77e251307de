/*
 * Gateway account data: its token, gateway type, redaction flag and named credentials, which start
 * as an empty list.
 */
package cc.veltaza.spreedly.model;

import java.util.ArrayList;
import java.util.List;

public class SpreedlyGatewayAccount {
	public String token;
	public String gatewayType;
	public boolean redacted;
	public List<SpreedlyGatewayCredential> credentials = new ArrayList<>();
}
