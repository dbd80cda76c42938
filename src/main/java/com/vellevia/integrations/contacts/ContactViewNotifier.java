/*
 * Background IntentService that writes the data of each intent it handles to the info log and does
 * nothing else.
 */
package com.vellevia.integrations.contacts;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class ContactViewNotifier extends IntentService {

  private static final String TAG = "ContactViewNotifier";
    
  public ContactViewNotifier() {
    super("ContactViewNotifier");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i(TAG, "Contact opened: " + intent.getData());
  }
}
