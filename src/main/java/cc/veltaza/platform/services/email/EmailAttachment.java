/*
 * Carries one attachment's file name, MIME type, raw bytes and a binary flag.
 */
package cc.veltaza.platform.services.email;

public class EmailAttachment {
  public String name;
  public String mimeType;
  public byte[] data;
  public boolean isBinary = true;
}
