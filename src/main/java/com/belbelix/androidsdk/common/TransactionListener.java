/*
 * Callbacks for an ad loading, about to close, closed, and redirecting outside the app.
 */
package com.belbelix.androidsdk.common;

public interface TransactionListener {
    void adHasLoaded(AdResponse adResponse);
    void adHasClosed();
    void adWillClose();
    void willRedirectOutsideApp(String url);
}
