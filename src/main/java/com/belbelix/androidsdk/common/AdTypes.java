/*
 * The kind of ad an AdFormat is built for, returned by its getType.
 */
package com.belbelix.androidsdk.common;

/**
 * Ad formats: a single native ad laid out by the app, or ads placed in a list.
 */
public enum AdTypes {
    CUSTOM, INSTREAM
}
