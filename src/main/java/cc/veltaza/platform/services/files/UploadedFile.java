/*
 * Plain holder for an uploaded file's name, raw bytes and MIME type.
 */
package cc.veltaza.platform.services.files;

import cc.veltaza.foundation.model.Pojo;

public class UploadedFile extends Pojo {
  public String name;
  public byte[] data;
  public String mimeType;
}
