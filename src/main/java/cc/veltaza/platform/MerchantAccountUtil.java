/*
 * Copies gateway accounts in both directions between the Spreedly model and the platform's
 * MerchantAccount: the token, provider type, redacted flag and credentials. The convert methods
 * create a fresh target, and the fill methods write into a target the caller supplies.
 */
package cc.veltaza.platform;

import cc.veltaza.platform.services.creditcardtransaction.MerchantAccount;
import cc.veltaza.spreedly.model.SpreedlyGatewayAccount;
import cc.veltaza.spreedly.model.SpreedlyGatewayCredential;

import java.util.HashMap;

public class MerchantAccountUtil {

	public static MerchantAccount convert(SpreedlyGatewayAccount spreedlyGatewayAccount) {

		final MerchantAccount merchantAccount = new MerchantAccount();

		return fillMerchantAccount(spreedlyGatewayAccount, merchantAccount);

	}

	public static MerchantAccount fillMerchantAccount(SpreedlyGatewayAccount spreedlyGatewayAccount, MerchantAccount merchantAccount) {

		merchantAccount.token = spreedlyGatewayAccount.token;
		merchantAccount.provider = spreedlyGatewayAccount.gatewayType;
		merchantAccount.redacted = spreedlyGatewayAccount.redacted;

		// A new map replaces any credentials the target held, and when two credentials share a
		// name the later one wins.
		merchantAccount.credentials = new HashMap<>();

		for (final SpreedlyGatewayCredential credential : spreedlyGatewayAccount.credentials) {

			merchantAccount.credentials.put(credential.name, credential.value);

		}

		return merchantAccount;

	}

	public static SpreedlyGatewayAccount convert(MerchantAccount merchantAccount) {

		final SpreedlyGatewayAccount spreedlyGatewayAccount = new SpreedlyGatewayAccount();

		return fillSpreedlyGatewayAccount(merchantAccount, spreedlyGatewayAccount);

	}

	public static SpreedlyGatewayAccount fillSpreedlyGatewayAccount(MerchantAccount merchantAccount, SpreedlyGatewayAccount spreedlyGatewayAccount) {

		spreedlyGatewayAccount.token = merchantAccount.token;
		spreedlyGatewayAccount.gatewayType = merchantAccount.provider;
		spreedlyGatewayAccount.redacted = merchantAccount.redacted;

		// Entries are appended to the target's existing credentials list, which must already
		// exist, and they follow the map's key order.
		for (final String key : merchantAccount.credentials.keySet()) {

			final SpreedlyGatewayCredential c = new SpreedlyGatewayCredential();

			c.name = key;
			c.value = merchantAccount.credentials.get(c.name);

			spreedlyGatewayAccount.credentials.add(c);

		}

		return spreedlyGatewayAccount;

	}

}
