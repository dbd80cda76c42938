/*
 * Callback contract with a single method that receives an UpdateProfile value.
 */
package com.vellevia.android.ifs;

import com.vellevia.models.UpdateProfile;

public interface OnPostConnectHandler
{
	public void handle(UpdateProfile update);
}
