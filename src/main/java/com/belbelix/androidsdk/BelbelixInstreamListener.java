package com.belbelix.androidsdk;

/**
 * Events of a {@link com.belbelix.androidsdk.instream.BelbelixInstream} sent to the integrating app.
 */
public interface BelbelixInstreamListener {
    /**
     * The user clicked an ad row and the browser is about to open.
     */
    void userWillLeaveApp();

    /**
     * Ads were fetched and will be placed in the list.
     */
    void adDidLoad();

    /**
     * The server answered but had no ads for the placement.
     */
    void adDidNotLoad(String reason);

    /**
     * The request or the ads it returned were not valid.
     */
    void adDidFailToLoad(Exception e);
}
