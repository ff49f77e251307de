/*
 * Token-check result, adding the user's key string and display name to the generic response.
 */
package cc.veltaza.platform.services.passwordReset;

import cc.veltaza.platform.services.GenericResponse;

public class PasswordResetValidateResponse extends GenericResponse {

  public String id;
  public String name;

}
