/*
 * Generic callback that receives either a result of type E or an exception.
 */
package com.vellevia.android.ifs;

public interface ResultHandler<E>
{
	public void handle(E result);

	public void handleException(Exception ex);
}
