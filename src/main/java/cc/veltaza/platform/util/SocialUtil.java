/*
 * Builds share links for a page on several networks. The label and URL are encoded once and then
 * placed into a fixed URL pattern for each network.
 */
package cc.veltaza.platform.util;

import cc.veltaza.foundation.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility to create links for sharing a resource on various social networks.
 */
public class SocialUtil {

  public enum Network {
    FACEBOOK,
    TWITTER,
    LINKEDIN,
    PINTEREST,
    EMAIL,
    GOOGLE,
    REDDIT,
    TUMBLR
  }

  /**
   * Builds all eight links and returns one of them; a null network gives null.
   */
  public static String getSharingUrl(Network network, String label, String url){
    Map<Network, String> urls = getSharingUrls(label, url);
    return urls.get(network);
  }

  public static Map<Network, String> getSharingUrls(String label, String url){
    String title = encode(label);
    url = encode(url);

    Map<Network, String> map = new HashMap<Network, String>();
    map.put(Network.FACEBOOK, "https://www.facebook.com/sharer/sharer.php?u=" + url + "&t=" + title);
    // The page URL appears twice, once as the source and once in the tweet text after the title
    // and an encoded colon-space.
    map.put(Network.TWITTER, "https://twitter.com/intent/tweet?source=" + url + "&text=" + title + ":%20" + url);
    map.put(Network.LINKEDIN, "http://www.linkedin.com/shareArticle?mini=true&url=" + url + "&title=" + title + "&source=" + url);
    map.put(Network.PINTEREST, "http://pinterest.com/pin/create/button/?url=" + url + "&description=" + title);
    // The mail link uses the title as the subject and "title - url" as the body.
    map.put(Network.EMAIL, "mailto:?subject=" + title + "&body=" + title + "%20-%20" + url);
    map.put(Network.GOOGLE, "https://plus.google.com/share?url=" + url);
    map.put(Network.REDDIT, "http://www.reddit.com/submit?url=" + url + "&title=" + title);
    map.put(Network.TUMBLR, "http://www.tumblr.com/share?v=3&u=" + url + "&t=" + title);
    return map;
  }

  static String encode(String in) {
    // Any "+" in the encoder's output becomes "%20", so if the encoder yields "My+Page", the link
    // carries "My%20Page".
    return StringUtils.replace(UrlUtil.encode(in), "+", "%20");
  }

}
