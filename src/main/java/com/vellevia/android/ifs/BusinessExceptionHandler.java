/*
 * Callback contract through which a caller hands over a BusinessException to handle.
 */
package com.vellevia.android.ifs;

import com.vellevia.android.base.tools.BusinessException;

public interface BusinessExceptionHandler
{
	public void handleBusinessException(BusinessException e);
}
