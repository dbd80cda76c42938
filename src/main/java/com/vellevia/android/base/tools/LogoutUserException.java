/*
 * BusinessException subtype whose constructor passes the fixed "3" and the user name upward.
 */
package com.vellevia.android.base.tools;

public class LogoutUserException extends BusinessException {

	private static final long serialVersionUID = 4926327877539600936L;
	

	public LogoutUserException(String userName) {
		
		super("3", userName);
	}
}
