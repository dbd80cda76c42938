/*
 * Extends the recipient picker with a continue button that is visible only while at least one
 * recipient is stored, listening for recipient changes to show or hide it. Pressing it opens the
 * store, or the birthday store when the panel shows the birthday category, unless the launching
 * intent carries INTENT_CONTINUE_SHOULD_ACT_AS_BACK, and it always finishes the activity.
 */
package com.vellevia.android.select_recipients;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.VelleviaSharedPreferences.RecipientsListener;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

public class FriendsWithSendButton extends ActFriends implements RecipientsListener {


	
	public static final String INTENT_CONTINUE_SHOULD_ACT_AS_BACK = "INTENT_CONTINUE_SHOULD_ACT_AS_BACK";
	private Button button;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registers for recipient changes so the button's visibility follows the stored list;
		// _onDestroy removes the listener.
		VelleviaSharedPreferences.addRecipientsListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		button = (Button)findViewById(R.id.button_act_friends);
		
		// Sets the button's starting visibility from the stored recipients.
		if (VelleviaSharedPreferences.getRecipients().size() > 0) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
		
		
		UiUtils.fixViewSize(button, 640, 88);
		
		UiUtils.fixFont(button, TypeFaces.createDefaultLight(getActivity()),34,R.color.white,getActivity());
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With the extra present, the button only finishes and returns to the previous
				// screen.
				if (getExtra(INTENT_CONTINUE_SHOULD_ACT_AS_BACK) == null) {
					if ("birthday".equals(getFilter().getSelectedFilter().getCode())) {
						gotoBirthdayStore(v,false);
					} else {
						ActivitiesRouter.gotoStore(getActivity());					
					}
				}
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	protected void _onDestroy() {
		VelleviaSharedPreferences.removeRecipientsListener(this);
		super._onDestroy();
	}

	@Override
	public void onAddRecipient(LightContact added) {
		// Any addition makes at least one recipient, so the button is shown.
		button.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRemoveRecipient(LightContact removed) {
		
	}

	@Override
	public void onResetRecipients() {
		button.setVisibility(View.GONE);
	}

	@Override
	public void onRecipientsChanged() {
		// Hides the button only once the stored list is empty.
		if (VelleviaSharedPreferences.getRecipients().size() == 0) {
			button.setVisibility(View.GONE);
		}
	}
	
}
