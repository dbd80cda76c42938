package com.normezo.sdk;

/**
 * Marks a fragment that is a screen of its own for the rules. It registers itself with
 * NormeZo.registerFragment in onStart and NormeZo.unRegisterFragment in onStop.
 */
public interface NormeZoFragment {
}
