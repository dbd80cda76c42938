package com.normezo.sdk;

/**
 * One way of turning the share base URL into a short link.
 */
interface ShareChannel {

	/**
	 * The short link, or null/empty when this channel gave none.
	 */
	String share(RequestSender sender) throws Exception;
}
