/*
 * Has only these two states; no failed or idle value exists.
 */
package com.belbelix.androidsdk.common;

/**
 * State of an in-stream controller: waiting for ads, or holding ads to place.
 */
public enum ControllerStatus {
    LOADING, READY
}
