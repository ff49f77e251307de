/*
 * A simple success or failure result for service calls. A success may carry a user ID that JSON
 * and XML serialization skip, while a failure carries a message and leaves userId null.
 */
package cc.veltaza.platform.services;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlTransient;

public class GenericResponse {

	@XmlTransient
	@JsonIgnore
	public Long userId;
	public boolean success;
	public String message;

	public static GenericResponse success() {
		return success(null);
	}
	public static GenericResponse success(Long userId) {
		GenericResponse response = new GenericResponse();
		response.success = true;
		response.userId = userId;
		return response;
	}

	public static GenericResponse failure(String message) {
		GenericResponse response = new GenericResponse();
		response.success = false;
		response.message = message;
		return response;
	}
}
