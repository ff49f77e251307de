package cc.veltaza.platform;

import cc.veltaza.foundation.model.Pojo;

/**
 * Represents an active Profound session.
 */
public class VeltazaSession extends Pojo {

	/**
	 * The Profound user ID
	 */
	public Integer userId;


}
