/*
 * Callback an AdLoadTask uses to hand back its one AdResponse.
 */
package com.belbelix.androidsdk.common;

/**
 * Receives the parsed answer of an {@link AdLoadTask} on the UI thread.
 */
public interface AdLoadListener {
    void adHasLoaded(AdResponse adResponse);
}
