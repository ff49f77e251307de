package cc.veltaza.foundation.model;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * A platform error; served as the given HTTP status, 500 when none is given.
 */
public class VeltazaException extends WebApplicationException {

	public VeltazaException(String message) {
		this(Response.Status.INTERNAL_SERVER_ERROR, message);
	}

	public VeltazaException(Response.Status status, String message) {
		super(message, status);
	}

}
