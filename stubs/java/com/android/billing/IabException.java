/*
 * Stand-in for com.android.billing.IabException, the Google Play in-app billing helper's error.
 */
package com.android.billing;

public class IabException extends Exception {
}
