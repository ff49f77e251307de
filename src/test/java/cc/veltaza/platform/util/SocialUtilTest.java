/*
 * Checks that getSharingUrl percent-encodes the page link and title for Facebook and email shares.
 */
package cc.veltaza.platform.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SocialUtilTest {

	@Test
	public void shareUrlCarriesEncodedTitle() {
		String url = "https://veltaza.cc/p/1", link = "https%3A%2F%2Fveltaza.cc%2Fp%2F1";
		// The title is UTF-8 encoded with spaces as %20, so é becomes %C3%A9.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + link + "&t=Caf%C3%A9%20%26%20more%3F",
				SocialUtil.getSharingUrl(SocialUtil.Network.FACEBOOK, "Café & more?", url));
		// Plus becomes %2B, and the body joins title and link with " - ".
		assertEquals("mailto:?subject=A%2BB&body=A%2BB%20-%20" + link, SocialUtil.getSharingUrl(SocialUtil.Network.EMAIL, "A+B", url));
	}

}
