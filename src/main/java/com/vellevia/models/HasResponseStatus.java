/*
 * Contract for responses that carry a settable error code and description.
 */
package com.vellevia.models;

import java.io.Serializable;

public interface HasResponseStatus extends Serializable {

	public String getErrorCode();

	public void setErrorCode(String errorCode);

	public String getDescription();

	public void setDescription(String description);

}
