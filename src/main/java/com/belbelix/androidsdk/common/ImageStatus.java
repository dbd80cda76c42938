/*
 * Names the three states of an image load: loading, failed, fetched.
 */
package com.belbelix.androidsdk.common;

public enum ImageStatus {
    LOADING, FAILED, FETCHED
}
