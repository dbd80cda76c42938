/*
 * Immutable result of one ad request. fromJSON builds it from the server's answer, and invalid
 * builds it for failures on the device. isValid reports acceptance and isFilled reports whether
 * ads came back, so a valid answer can still be empty.
 */
package com.belbelix.androidsdk.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer to one request. A response is valid when the server accepted the request,
 * and filled when it also holds at least one ad slot.
 */
public class AdResponse {

    private final String mRequestID;
    private final boolean mValid;
    private final String mMessage;
    private final JSONArray mSlots;
    private final JSONObject mPlacement;

    private AdResponse(String requestID, boolean valid, String message, JSONArray slots, JSONObject placement) {
        mRequestID = requestID;
        mValid = valid;
        mMessage = message;
        mSlots = slots;
        mPlacement = placement;
    }

    /**
     * Reads the server's JSON: requestID, valid, message, slots and placement.
     */
    static AdResponse fromJSON(String body) throws JSONException {
        // A missing "valid" counts as false. The isNull checks stop a JSON null from becoming the
        // text "null", and missing slots or placement stay null.
        JSONObject json = new JSONObject(body);
        return new AdResponse(
                json.isNull("requestID") ? null : json.optString("requestID", null),
                json.optBoolean("valid", false),
                json.isNull("message") ? null : json.optString("message", null),
                json.optJSONArray("slots"),
                json.optJSONObject("placement"));
    }

    /**
     * A response for a request that did not reach the server or got no usable answer.
     */
    static AdResponse invalid(String message) {
        // This response has no slots, so isFilled is false and getJSONSlots returns null.
        return new AdResponse(null, false, message, null, null);
    }

    public String getRequestID() {
        return mRequestID;
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isFilled() {
        // For example, "slots": [] can be valid yet not filled.
        return mSlots != null && mSlots.length() > 0;
    }

    public String getMessage() {
        return mMessage;
    }

    public JSONArray getJSONSlots() {
        return mSlots;
    }

    /**
     * Style of the placement (colours of in-stream ads), or null.
     */
    public JSONObject getPlacementDetails() {
        return mPlacement;
    }
}
