/*
 * Shows one contact found by search as a list row: its picture with a blocked or muted state, its
 * name with the last name set in a regular face, and either its conversation status or its contact
 * infos. setModel fills the row from a Model and rebuilds one extra clickable line for each
 * contact info after the first. A click on the row or on an extra line either opens the related
 * conversation or resets the recipients, adds the contact and opens the store. Model wraps the
 * contact and its sorted contact infos, and reads selection and recipient limits from
 * VelleviaSharedPreferences, so its sort order shifts as recipients change.
 */
package com.vellevia.android.search;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.LimitedNumberOfRecipientsException;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.Selectable;
import com.vellevia.android.utils.CustomTypefaceSpan;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ContactInfoWithConversationId;
import com.vellevia.models.LightContact;

import java.util.TreeSet;

public class SearchFriendWithConversationRow extends LinearLayout implements View.OnClickListener, RowFactory.RowViewIf<SearchFriendWithConversationRow.Model>{

	
	/**
	 * Returned by Model.toString when the model has no contact.
	 */
	private static final String NONE = "NONE";

	private static final long serialVersionUID = -8722708097363507973L;
	
	/**
	 * The wrapper gets the full size and the picture gets IMAGE_SIZE minus twice IMAGE_STROKE: 81
	 * - 4*2 = 73, leaving 4 on each side for the stroke ring.
	 */
	private static final int IMAGE_SIZE = 81;
	private static final int IMAGE_STROKE = 4;

	private ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent image;

	private LinearLayout linearMoreContacts;

	private TextView fullname, phone;
	/**
	 * Set by setModel and read by both click handlers, so a click before setModel finds it null.
	 */
	private Model model;
	private TextView status;
	private View image_wrapper;
	private ImageView imageIndicator;
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Only stored and returned here; the row itself never reads it.
	 */
	private int position;
	
	public SearchFriendWithConversationRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public SearchFriendWithConversationRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchFriendWithConversationRow(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onAttachedToWindow() {
			super.onAttachedToWindow();

		

	}
	
	/**
	 * Every constructor calls this, so the child views and the row's own click listener are in
	 * place before setModel runs.
	 */
	private void init() {
		
		LayoutInflater.from(getContext()).inflate(R.layout.v3_5_search_friends_row, this, true);
		setOnClickListener(this);
		
		image_wrapper = findViewById(R.id.image_wrapper);
		imageIndicator = (ImageView) findViewById(R.id.imageView_wrapper_internet_indicator);
		// Stays hidden until setModel finds the contact blocked or muted.
		imageIndicator.setVisibility(View.INVISIBLE);
		image = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.image);
		
		linearMoreContacts = (LinearLayout) findViewById(R.id.text_wrapper_more_contacts);
		
		UiUtils.fixViewSize(image_wrapper, IMAGE_SIZE,IMAGE_SIZE);
		UiUtils.fixViewSize(image, IMAGE_SIZE-IMAGE_STROKE*2,IMAGE_SIZE-IMAGE_STROKE*2);
		UiUtils.fixViewSize(imageIndicator, 30, 30);
		UiUtils.fixPositionTopLeft(image_wrapper, Integer.MIN_VALUE, 26);
		
		ImageView imageArrow = (ImageView) findViewById(R.id.imageView_arrow);
		UiUtils.fixViewSize(imageArrow, 20, 	20);
		UiUtils.fixPositionRight(imageArrow, UiUtils.toAndroidLength(10));
		
		
		
		LinearLayout text_wrapper = (LinearLayout) findViewById(R.id.text_wrapper);
		text_wrapper.setOrientation(LinearLayout.HORIZONTAL);
		// With weight 1.0 the text wrapper takes whatever width its LinearLayout parent leaves
		// free.
		text_wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
		text_wrapper.setGravity(Gravity.CENTER_VERTICAL);
		
		
		fullname = (TextView) findViewById(R.id.fullname);		
		
		UiUtils.fixFont(fullname, TypeFaces.createDefaultLight(getContext()), 36, R.color.black, getContext());
	
		status= (TextView) findViewById(R.id.status);
		UiUtils.fixFont(status, TypeFaces.createDefaultLight(getContext()), 28 , R.color.black, getContext());
		status.setPadding(0, UiUtils.toAndroidLength(5),0, UiUtils.toAndroidLength(5));
		
		phone= (TextView) findViewById(R.id.phone);
		UiUtils.fixFont(phone, TypeFaces.createDefaultLight(getContext()), 28 , R.color.black, getContext());		
		phone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , UiUtils.toAndroidLength(80)));
	}

	
	/**
	 * Rows can be refilled with another model, so each branch below sets alpha, indicator
	 * visibility, status text and phone visibility explicitly, and the extra contact lines are
	 * cleared before they are rebuilt.
	 */
	public void setModel(final Model model) {
		this.model = model;
		// A NullPointerException while loading the picture or reading its state is caught, and the
		// placeholder is set as the wrapper background instead.
		try {
			image.load(model.getContact().getProfileImageUrlSmall(), R.drawable.v3_conversations_friend_placeholder,R.drawable.list_no_photo_grey , false);

			image.setFriendInitials(model.getContact().getBackgroundColor(), model.getContact().getInitials());

	    	// Blocked is checked first, so a contact that is both blocked and muted shows only the
	    	// block indicator; either state dims the picture to half alpha.
	    	if(model.getContact().getBlockedStatus()) {
				image.setAlpha((float) 0.5);
				imageIndicator.setVisibility(View.VISIBLE);
				imageIndicator.setImageResource(R.drawable.v3_2_0_manage_blocked_muted_users_block_indication);
	    	}
	    	else if (model.getContact().getMutedStatus()) {
	    		image.setAlpha((float) 0.5);
	    		imageIndicator.setVisibility(View.VISIBLE);
				imageIndicator.setImageResource(R.drawable.v3_2_0_manage_users_mute_indication);
	    	}
	    	else {
	    		image.setAlpha((float) 1);
	    		imageIndicator.setVisibility(View.INVISIBLE);
	    	}

			
			
		} catch (NullPointerException e) {
			image_wrapper.setBackgroundResource(R.drawable.v3_conversations_friend_placeholder);
		}

		// This local builder shadows the fullname field and is handed to it once both names are
		// appended.
		SpannableStringBuilder fullname = new SpannableStringBuilder();
		if(model.getContact().getFirstName()!=null && model.getContact().getFirstName().length()>0){
							
			fullname.append(model.getContact().getFirstName());
		
		}
		// Start of the last name, one past the space added before it. For first name "Ann" (length
		// 3) the position is 4, and the span covers 4 to 7 in "Ann Lee". With no first name the
		// position is 1, still just after the leading space.
		int position = fullname.length()+1;
		if(model.getContact().getLastName()!=null && model.getContact().getLastName().length()>0){
			
			Typeface  fontRegular = TypeFaces.createDefaultRegular(getContext());
			fullname.append(" ");
			fullname.append(model.getContact().getLastName());
			// SPAN_EXCLUSIVE_INCLUSIVE means text appended later at the end would take the regular
			// face too.
			fullname.setSpan(new CustomTypefaceSpan("",fontRegular), position, position+model.getContact().getLastName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		}
			
		
		this.fullname.setText(fullname);
		
		// Lines from the previous model would otherwise remain.
		linearMoreContacts.removeAllViews();
		
		boolean isFirstContactInfo = true;
		TreeSet<ContactInfoWithConversationId> contactInfos = model.getContactinfo();
		// Facebook contacts, and contacts with no contact info or with only one, show just the
		// status line and hide the phone line. Here the status is parsed with Html.fromHtml, while
		// the branch below sets it as plain text.
		if(model.getContact().isFacebook()||contactInfos==null ||contactInfos.size()<=1 )
		{
			if(!CommonUtils.isEmptyOrNull(model.getContact().getUserConversationId()))
			{
				status.setText(Html.fromHtml(model.getContact().getRelatedConversationStatus()));
				phone.setVisibility(View.GONE);	
				
			}else{
				status.setText(getResources().getString(R.string.v3_5_search_converation_no_converation_yet));
				phone.setVisibility(View.GONE);
			}
		}
		else {
			// The first contact info goes into the main row, the others get rows of their own
			for(ContactInfoWithConversationId contactInfo :contactInfos)
			{
				if(!isFirstContactInfo)
				{
					View viewContact = createnewRowForContactInfo(contactInfo);
					
					linearMoreContacts.addView(viewContact);
				}else{
					// The first info fills the main row's phone line as "type: networkId"; the ":
					// " is added even when the type is empty.
					StringBuilder strBuilder = new StringBuilder();
					strBuilder.append(contactInfo.getContactInfo().getType());
					strBuilder.append(": ");
					strBuilder.append(contactInfo.getContactInfo().getNetworkId());
					
					phone.setVisibility(View.VISIBLE);
					// Same status choice as the short branch: the related conversation status when
					// the contact has a conversation id, otherwise the no-conversation-yet text.
					if(!CommonUtils.isEmptyOrNull(model.getContact().getUserConversationId())){
						status.setText(model.getContact().getRelatedConversationStatus()); 
					}else{
						
						status.setText(getResources().getString(R.string.v3_5_search_converation_no_converation_yet));
					}
					
					phone.setText(strBuilder.toString());
					
					isFirstContactInfo = false;
				}

			}

		}

	}

	/**
	 * Builds a vertical line made of a 1-pixel divider, a horizontal strip with "type: networkId"
	 * and an arrow, then the info's conversation status, which is left out when absent. The info
	 * is kept as the view's tag, and a click passes it to onClickContactInfoSelection.
	 */
	private  View createnewRowForContactInfo(final ContactInfoWithConversationId contactInfo) {
		LinearLayout view = new LinearLayout((getContext()));
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundResource(R.drawable.linear_direct_invitations);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setTag(contactInfo);
		
		
		TextView textLine = new TextView(getContext());
		// A height of 1 turns textLine into a divider drawn only by its background color; its
		// padding has no text to surround.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		param.setMargins(0, 0, UiUtils.toAndroidLength(10), 0);
		textLine.setLayoutParams(param);
		textLine.setBackgroundResource(R.color.v3_279d94);
		textLine.setPadding(0, UiUtils.toAndroidLength(14), UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(14));
		
		LinearLayout viewData = new LinearLayout((getContext()));
		viewData.setOrientation(LinearLayout.HORIZONTAL);
		viewData.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.toAndroidLength(88)));
		viewData.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView textContactInfo = new TextView(getContext());
		textContactInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f));
		UiUtils.fixFont(textContactInfo, TypeFaces.createDefaultLight(getContext()), 26, R.color.black, getContext());
		
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(contactInfo.getContactInfo().getType());
		// ": " is added only when the type text is not empty, so an empty type shows only the
		// network id.
		if(strBuilder.length()>0)
			strBuilder.append(": ");
		strBuilder.append(contactInfo.getContactInfo().getNetworkId());
		textContactInfo.setText(strBuilder);
		
		

		TextView textContactAlready = new TextView(getContext());
		textContactAlready.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f));
		UiUtils.fixFont(textContactAlready, TypeFaces.createDefaultLight(getContext()), 26, R.color.black, getContext());
		// The status line is hidden when the info carries no related conversation status.
		if(contactInfo != null
		&& contactInfo.getRelatedConversationStatus()!=null)
		textContactAlready.setText(contactInfo.getRelatedConversationStatus());
		else
			textContactAlready.setVisibility(View.GONE);
		
		ImageView imageArrow = new ImageView(getContext());
		LinearLayout.LayoutParams paramArrow = new LinearLayout.LayoutParams(UiUtils.toAndroidLength(20), 	UiUtils.toAndroidLength(20));
		paramArrow.setMargins(0, 0, UiUtils.toAndroidLength(10), 0);
		imageArrow.setLayoutParams(paramArrow);
		imageArrow.setImageResource(R.drawable.v3_5_conversations_more_arrow);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickContactInfoSelection(contactInfo);
				
			}
		});
		

		viewData.addView(textContactInfo);
		viewData.addView(imageArrow);
		
		view.addView(textLine);
		view.addView(viewData);
		view.addView(textContactAlready);

		return view;
	}
	
	/**
	 * A click on the main row keys on the contact's own conversation id. When there is one, the
	 * conversation opens; otherwise the recipients are reset, this contact is added and the store
	 * opens. If the recipient limit is hit, the exception's error code is used as a string
	 * resource formatted with the maximum count and shown as a toast, and nothing opens.
	 */
	@Override
	public void onClick(View v) {
		if(!CommonUtils.isEmptyOrNull(model.getContact().getUserConversationId()))
		{
			// The cast requires the row to be created with a BetterActivity as its context.
			ActivitiesRouter.gotoSignleConversation((BetterActivity) getContext(), model.getContact().getUserConversationId());
		}else{

			try {
				VelleviaSharedPreferences.resetRecipients();
				VelleviaSharedPreferences.addRecipient(getContext(), model.getContact());
				ActivitiesRouter.gotoStore((BetterActivity) getContext());
			} catch (LimitedNumberOfRecipientsException e) {
				Toast.makeText(getContext(), getContext().getString((Integer) e.getErrorCode(), e.getMaximumNumberOfRecipients()), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	
	/**
	 * Works like onClick but keys on the chosen info's conversation id. Without one, it sets the
	 * chosen network id as the contact's default before adding it as a recipient. That contact is
	 * the model's own object, so the new default stays on it after the call.
	 */
	private void onClickContactInfoSelection(final ContactInfoWithConversationId contactInfo)
	{
		if(contactInfo.getRelatedConversationId()!=null)
		{
			

		ActivitiesRouter.gotoSignleConversation((BetterActivity) getContext(), contactInfo.getRelatedConversationId());
		
	}
	else{

		try {
			
			LightContact contact = model.getContact();
			contact.setDefaultNetowrkId(contactInfo.getContactInfo().getNetworkId());
			
			VelleviaSharedPreferences.resetRecipients();			
			VelleviaSharedPreferences.addRecipient(getContext(), model.getContact());
			
			ActivitiesRouter.gotoStore((BetterActivity) getContext());
		} catch (LimitedNumberOfRecipientsException e) {
			Toast.makeText(getContext(), getContext().getString((Integer) e.getErrorCode(), e.getMaximumNumberOfRecipients()), Toast.LENGTH_SHORT).show();
		}
		}
		
	}

	/**
	 * Equality and hash code follow the contact alone, so models with different ids or contact
	 * infos but equal contacts count as equal.
	 */
	public static class Model implements RowFactory.RowModelIf, Selectable, Comparable<Model> {

		private static final long serialVersionUID = -7797525430147816393L;
		
		final int id;
		final LightContact contact;
		/**
		 * Read and written only by isProfileSelected and setFProfileSelected; isSelected ignores
		 * it and asks the contact.
		 */
		private boolean selected;
		final TreeSet<ContactInfoWithConversationId> contactInfo;


		public Model(int id, LightContact contact, TreeSet<ContactInfoWithConversationId> contactList) {
			this.id = id;
			this.contact = contact;
			this.selected = false;
			
			this.contactInfo = contactList;
			
			// Checked only when logging is on: a local phone contact with no contact infos is
			// passed to DebugUtils as an illegal state.
			if (Logger.LOG) {
				if (contact.isLocalPhoneContact() && (contactList == null || contactList.isEmpty()))
					DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected!! No Contact Infos!!");
			}
		}

		public LightContact getContact() {
			return contact;
		}
		
		public String toString() {
			return getContact() == null ? NONE : getContact().toString();
		}

		@Override
		public Type getType() {
			return Type.CONTACT;
		}

		public TreeSet<ContactInfoWithConversationId> getContactinfo() {
			return this.contactInfo;
		}


		@Override
		public int getId() {
			return id;
		}


		/**
		 * A model stops being selectable once the stored recipient list is full.
		 */
		@Override
		public boolean isSelectable() {
			boolean isFull = VelleviaSharedPreferences.isRecipientsFull();
			if(isFull)
				return false;
			else
				return true;
			
		}

		public boolean isProfileSelected() {
			return selected;
		}
		public void setFProfileSelected(boolean selected) {
			this.selected = selected;
		}
		
		public boolean isSelected() {
			return getContact().isSelected();
		}
	
		/**
		 * Adds or removes the contact in the stored recipients. On a limit error it shows the
		 * toast and then rethrows, so the caller learns of the failure as well.
		 */
		@Override
		public void setSelected(Context ctx, boolean selected) throws LimitedNumberOfRecipientsException {
			try {
				if (selected)
					VelleviaSharedPreferences.addRecipient(ctx, getContact());
				else
					VelleviaSharedPreferences.removeRecipient(getContact());
			} catch (LimitedNumberOfRecipientsException e) {
				Toast.makeText(ctx, ctx.getString((Integer) e.getErrorCode(), e.getMaximumNumberOfRecipients()),
						Toast.LENGTH_SHORT).show();
				throw e;
			}
		}

		
		/**
		 * Selected contacts sort first. Selection is read from shared preferences on each call, so
		 * the order follows the current recipients. Ties fall back to the contact's own order,
		 * then hash code, then vellevia id, provider and id.
		 */
		@Override
		public int compareTo(Model another) {

			final boolean aSelected = VelleviaSharedPreferences.isSelected(contact);
			final boolean bSelected = VelleviaSharedPreferences.isSelected(another.contact);

			int comp = 0;
			if (aSelected && !bSelected) {
				comp = -1;
			} else if (!aSelected && bSelected) {
				comp = 1;
			} else {
				
				comp = getContact().compareTo(another.getContact());
				if(comp==0){
					// The operands are in reverse order, so the larger hash code sorts first: with
					// hash codes 10 for this and 3 for the other, 3 - 10 = -7 puts this first.
					comp = another.getContact().hashCode() - getContact().hashCode();
					if (comp == 0) {

						comp = getContact().getVelleviaId().compareTo(another.getContact().getVelleviaId());
						if (comp == 0) {
							comp = getContact().getProvider().compareTo(another.getContact().getProvider());
							if (comp == 0) {
								comp = getContact().getId().compareTo(another.getContact().getId());
							}
						}
					}	
				}

			}

			return comp;
		}

		@Override
		public int hashCode() {
			return contact.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// A non-Model argument falls back to Object identity equality.
			return o instanceof Model ? contact.equals(((Model) o).contact) : super.equals(o);
		}

	}

}
