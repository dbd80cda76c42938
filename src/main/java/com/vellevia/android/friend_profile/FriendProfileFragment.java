/*
 * Shows a friend's profile loaded from the local database and lets the user toggle that friend's
 * blocked and muted flags. onViewCreated binds the views, loads the contact by the id given to the
 * constructor and seeds two flag pairs: the stored values mirror what was last persisted, and the
 * pending values hold what the user asked for. A tap flips a pending flag, shows that button's
 * spinner and calls connectAndchangeFriendStatus. Its background task sends the contact through
 * DataHandler, writes each flag to the database and then advances that flag's stored copy.
 * Afterwards the pending values are reset to the stored ones, and on success the button is
 * repainted through changeLinearStatus.
 */
package com.vellevia.android.friend_profile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class FriendProfileFragment extends Fragment implements View.OnClickListener {

  private LightContact contact;

  /**
   * Last persisted flags; they change only in intBlockAandMuteStatus and after each database write
   * in the background task.
   */
  private final AtomicBoolean storedValueBlocked = new AtomicBoolean(false);
  private final AtomicBoolean storedValueMuted = new AtomicBoolean(false);
  /**
   * Flags the user requested; they are read and written both on the UI side and inside the
   * background task, hence atomics.
   */
  private final AtomicBoolean isBlocked = new AtomicBoolean(false);
  private final AtomicBoolean isMuted = new AtomicBoolean(false);
  ProgressBar progressbarBlocked;
  ProgressBar progressbarMuted;

  RelativeLayout linearBlock;
  RelativeLayout linearMute;
  LinearLayout linearBirth;
  TextView textUserName;
  TextView textDob;
  TextView textBlock;
  TextView textMute;
  TextView textBlockText;
  TextView textMuteText;
  RelativeLayout relativeImage;
  ProfileLazyLoadingCircularImageView imageUserProfile;
  private String friendVelleviaId;

  public FriendProfileFragment() {

  }

  /**
   * friendVelleviaId is set only through this constructor; the no-argument one, which the
   * framework uses when recreating the fragment, leaves it null.
   */
  public FriendProfileFragment(String friendVelleviaId) {
    this.friendVelleviaId = friendVelleviaId;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Makes contact non-null from creation on; onViewCreated overwrites it with the database
    // lookup, which may yield null.
    contact = LightContact.mockDeletedUser();
  }

  /**
   * Sends both flags only when at least one differs from its stored value and the contact is a
   * Vellevia user; otherwise it returns without running onStatusChanged.
   */
  public synchronized void connectAndchangeFriendStatus(final Runnable onStatusChanged,
      final ProgressBar progressIndicator) {
    // Example: stored blocked is false and a tap sets isBlocked to true, so the flags differ and a
    // task starts; a second tap before any launch would make them equal again and nothing would be
    // sent.
    if (((isBlocked.get() != storedValueBlocked.get()) || (isMuted.get() != storedValueMuted
        .get())) && contact.isVellevia()) {
      new AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity>() {

        @Override
        protected BetterActivity getActivity() {
          return (BetterActivity) FriendProfileFragment.this.getActivity();
        }

        @Override
        protected boolean isBackground() {
          return true;
        }

        @Override
        protected void _onPreExecute() {
          super._onPreExecute();

          // Shows the spinner only if the base pre-execute step reported no error.
          if (!hasError() && (progressIndicator != null)) {
            progressIndicator.setVisibility(View.VISIBLE);
          }
        }

        @Override
        protected boolean shouldAlertNoInternetConnection() {
          return true;
        }

        @Override
        protected void onNoInternetMessageAndCancel() {
          // Without a connection the toggled flag is dropped, so the contact and pending flags
          // match the persisted state again.
          rollBackToStoredValues();
        }

        @Override
        protected void _onPostExecute(Void result) {
          super._onPostExecute(result);
          // After a successful run this resets nothing, because _doInBackground already copied the
          // new flags into the stored values; its visible effect is hiding the spinner and showing
          // the label again.
          rollBackToStoredValues();

          // On error the callback is skipped, so no warning dialog appears and the button keeps
          // its previous colour and texts.
          if (!hasError() && (onStatusChanged != null)) {
            onStatusChanged.run();
          }
        }

        /**
         * If the background step stopped before updating a stored flag, this rolls the chosen
         * flag and the contact back to the last saved value, and shows the label again.
         */
        private void rollBackToStoredValues() {
          contact.setBlockedStatus(storedValueBlocked.get());
          contact.setMutedStatus(storedValueMuted.get());

          isBlocked.set(storedValueBlocked.get());
          isMuted.set(storedValueMuted.get());

          if (progressIndicator != null) {
            progressIndicator.setVisibility(View.GONE);
            (progressIndicator == progressbarBlocked ? textBlock : textMute)
                .setVisibility(View.VISIBLE);
          }
        }

        @Override
        protected Void _doInBackground(Void... params) throws IOException, BusinessException {
          // Both pending flags go into the contact, so one request carries both even when only one
          // was toggled.
          contact.setBlockedStatus(isBlocked.get());
          contact.setMutedStatus(isMuted.get());

          DataHandler
              .changeFriendStatus(getUid(), getAccessToken(), "FriendsResource", contact);

          // Each stored value is advanced only after its own database write, so if this write or
          // the next one throws, the stored flag that was not written keeps its old value for the
          // rollback.
          DatabaseHandler.updateUserStatusInDatabase(contact.getId(), (short) 0,
              contact.getBlockedStatus());
          storedValueBlocked.set(contact.getBlockedStatus());

          // The code passes 0 with the blocked status above and 1 with the muted status here.
          DatabaseHandler.updateUserStatusInDatabase(contact.getId(), (short) 1,
              contact.getMutedStatus());
          storedValueMuted.set(contact.getMutedStatus());

          return null;
        }

      }.executeIt();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without a parent; the fragment's container attaches the returned view.
    return inflater.inflate(R.layout.v3_2_friend_profile, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    imageUserProfile =
        (ProfileLazyLoadingCircularImageView) view
            .findViewById(R.id.imageView_v3_2_friend_profile_name);
    relativeImage =
        (RelativeLayout) view.findViewById(R.id.relativeLayout_layout_list_manage_block);
    progressbarBlocked = (ProgressBar) view.findViewById(R.id.progressBar_blocked);
    // Spinners start hidden and become visible only while a status request is in flight.
    progressbarBlocked.setVisibility(View.GONE);
    progressbarMuted = (ProgressBar) view.findViewById(R.id.progressBar_muted);
    progressbarMuted.setVisibility(View.GONE);

    linearBlock =
        (RelativeLayout) view.findViewById(R.id.linearLayout_v3_2_friend_profile_block);
    linearMute =
        (RelativeLayout) view.findViewById(R.id.linearLayout_v3_2_friend_profile_mute);
    linearBirth =
        (LinearLayout) view.findViewById(R.id.linearLayout_v3_2_friend_profile_birth);
    textUserName =
        (TextView) view.findViewById(R.id.textView_v3_2_friend_profile_name);
    textDob =
        (TextView) view.findViewById(R.id.textView_v3_2_friend_profile_birth);
    textBlock =
        (TextView) view.findViewById(R.id.textView_v3_2_friend_profile_block);
    textMute =
        (TextView) view.findViewById(R.id.textView_v3_2_friend_profile_mute);
    textBlockText =
        (TextView) view.findViewById(R.id.textView_v3_2_friend_profile_block_text);
    textMuteText =
        (TextView) view.findViewById(R.id.textView_v3_2_friend_profile_mute_text);

    // Default texts, which intBlockAandMuteStatus replaces for each button once a contact is
    // loaded.
    textBlock.setText(getString(R.string.v3_2_unblock_button_text));
    textMute.setText(getString(R.string.v3_2_unmute_button_text));
    textBlockText.setText(getString(R.string.v3_2_unblock_textview_text));
    textMuteText.setText(getString(R.string.v3_2_unmute_textview_text));

    // Looks up the contact by the constructor's id; the result may be null, which is handled
    // below.
    contact = ContactServices
        .loadLightContactFromDB("vellevia", friendVelleviaId, -1);

    if (contact != null) {
      // Seeds both the stored and pending flags from the database values, so no request is sent
      // until the user taps.
      intBlockAandMuteStatus(contact.getBlockedStatus(), contact.getMutedStatus());

      textUserName.setText(contact.getFullName());
      getActivity()
          .getActionBar()
          .setTitle(getString(R.string.v4_7_0_friends_profile_name, contact.getFirstName()));
      imageUserProfile.setFriendInitials(contact.getBackgroundColor(), contact.getInitials());
      imageUserProfile
          .load(contact.getProfileImageUrlLarge(), R.drawable.v3_home_friend_circle_placeholder,
              R.drawable.list_no_photo_grey);

      // A birth date of exactly -2 hours from the epoch is treated as not set
      Date date = contact.getDateOfBirth();
      // The literal is -(60 * 60 * 2 * 1000) = -7,200,000 ms. A date of, say, 5 March 1990 is
      // shown as "05/03/1990" in the device time zone, while a null date also hides the birth row.
      if ((date != null) && (date.getTime() != -(60 * 60 * 2 * 1000))) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        textDob.setText(dateFormat.format(date));
      } else {
        linearBirth.setVisibility(View.GONE);
      }

    } else {
      // With no contact the activity is asked to finish, but the remaining setup below still runs;
      // the buttons are then disabled by the contact == null check further down.
      if (getActivity() != null) {
        getActivity().finish();
      }
    }

    UiUtils.fixViewSize(imageUserProfile, 200, 200);
    // The width from the fixed sizing is replaced so the image spans its parent.
    imageUserProfile.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

    // The cast holds only while relativeImage sits directly in a LinearLayout; any other parent
    // would throw ClassCastException.
    LinearLayout.LayoutParams params =
        (LinearLayout.LayoutParams) relativeImage.getLayoutParams();
    params.setMargins(0, UiUtils.toAndroidLength(45), 0, 0);
    relativeImage.setLayoutParams(params);

    // Sizes used below: name 40, button labels 40, button descriptions 26, birth date 32, and
    // icons 40 by 40.
    for (int textFieldResourceId : new int[]{R.id.textView_v3_2_friend_profile_name}) {
      TextView textField = (TextView) view.findViewById(textFieldResourceId);
      UiUtils
          .fixFont(textField, TypeFaces.createDefaultLight(getActivity()), 40,
              R.color.v3_2_friend_profile_name, getActivity());
    }

    for (int textFieldResourceId : new int[]{R.id.textView_v3_2_friend_profile_block,
        R.id.textView_v3_2_friend_profile_mute}) {
      TextView textField = (TextView) view.findViewById(textFieldResourceId);
      UiUtils
          .fixFont(textField, TypeFaces.createDefaultLight(getActivity()), 40,
              R.color.v3_2_friend_profile_cta_text, getActivity());
    }

    for (int textFieldResourceId : new int[]{R.id.textView_v3_2_friend_profile_block_text,
        R.id.textView_v3_2_friend_profile_mute_text}) {
      TextView textField = (TextView) view.findViewById(textFieldResourceId);
      UiUtils
          .fixFont(textField, TypeFaces.createDefaultLight(getActivity()), 26,
              R.color.v3_2_friend_profile_text, getActivity());
    }

    for (int textFieldResourceId : new int[]{R.id.imageView_v3_2_friend_profile_birth,
        R.id.imageView_v3_2_friend_profile_block, R.id.imageView_v3_2_friend_profile_mute}) {
      UiUtils.fixViewSize((ImageView) view.findViewById(textFieldResourceId), 40, 40);
    }

    TextView textField = (TextView) view.findViewById(R.id.textView_v3_2_friend_profile_birth);
    UiUtils
        .fixFont(textField, TypeFaces.createDefaultLight(getActivity()), 32,
            R.color.v3_2_friend_profile_birthday, getActivity());

    for (int linearLayoutResourceId : new int[]{R.id.linearLayout_v3_2_friend_profile_block,
        R.id.linearLayout_v3_2_friend_profile_mute}) {
      RelativeLayout sendButton = (RelativeLayout) view.findViewById(linearLayoutResourceId);
      sendButton.setOnClickListener(this);
      UiUtils.fixViewSize(sendButton, 540, 88);

      // Buttons become half transparent and lose their listener when there is no contact or its id
      // contains "deleted_user"; this overrides the listener set just above.
      if ((contact == null) || contact.getId().contains("deleted_user")) {
        sendButton.setAlpha(0.5f);
        sendButton.setOnClickListener(null);

      } else {
        sendButton.setOnClickListener(this);
      }
    }
  }

  /**
   * Sets each pending flag equal to its stored one and paints both buttons to match.
   */
  private void intBlockAandMuteStatus(boolean block, boolean mute) {
    storedValueBlocked.set(block);
    storedValueMuted.set(mute);

    isBlocked.set(storedValueBlocked.get());
    isMuted.set(storedValueMuted.get());

    changeLinearStatus(linearBlock, isBlocked.get());
    changeLinearStatus(linearMute, isMuted.get());
  }

  /**
   * Posts through runOnUiThread so callers on any thread can use it. Buttons are told apart by
   * view id, and any id other than the block layout is handled as mute. When flag is true the
   * button gets its own block or mute colour and the block or mute texts; when false either button
   * turns cyan with the unblock or unmute texts. Every path also makes the label visible again.
   */
  private void changeLinearStatus(final RelativeLayout viewId, final boolean flag) {
    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (flag) {
          if (R.id.linearLayout_v3_2_friend_profile_block == viewId.getId()) {
            viewId.setBackgroundResource(R.color.v3_2_friend_profile_cta_block);
            textBlockText.setText(getString(R.string.v3_2_block_textview_text));
            textBlock.setText(getString(R.string.v3_2_block_button_text));

            textBlock.setVisibility(View.VISIBLE);

          } else {
            viewId.setBackgroundResource(R.color.v3_2_friend_profile_cta_mute);
            textMuteText.setText(getString(R.string.v3_2_mute_textview_text));
            textMute.setText(getString(R.string.v3_2_mute_button_text));

            textMute.setVisibility(View.VISIBLE);
          }

        } else {
          viewId.setBackgroundResource(R.color.v3_2_friend_profile_cta_vellevia_cyan);

          if (R.id.linearLayout_v3_2_friend_profile_block == viewId.getId()) {
            textBlockText.setText(getString(R.string.v3_2_unblock_textview_text));
            textBlock.setText(getString(R.string.v3_2_unblock_button_text));

            textBlock.setVisibility(View.VISIBLE);

          } else {
            textMuteText.setText(getString(R.string.v3_2_unmute_textview_text));
            textMute.setText(getString(R.string.v3_2_unmute_button_text));

            textMute.setVisibility(View.VISIBLE);
          }
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.linearLayout_v3_2_friend_profile_block:

        // Runs only after a successful request, when isBlocked already equals the saved value. It
        // warns only when the friend is now blocked and then repaints the button.
        Runnable onBlockChanged = new Runnable() {

          @Override
          public void run() {
            if (isBlocked.get()) {
              Dialogs.showWarningDialog(getString(R.string.v3_2_friend_profile_dialog_block_title),
                  String.format(getString(R.string.v3_2_friend_profile_dialog_block_message),
                      contact.getFullName()),
                  getActivity());
            }

            changeLinearStatus(linearBlock, isBlocked.get());
          }
        };

        // Example: isBlocked false becomes true, which differs from the stored false, so
        // connectAndchangeFriendStatus starts a request. The statistic below is recorded before
        // that request's outcome is known.
        isBlocked.set(!isBlocked.get());

        if (isBlocked.get()) {
          Statistics.onFriendProfileBlockUser();
        } else {
          Statistics.onFriendProfileUnblockUser();
        }

        // The label hides while the spinner shows; the task hides the spinner and makes the
        // label visible again.
        progressbarBlocked.setVisibility(View.VISIBLE);
        textBlock.setVisibility(View.INVISIBLE);

        connectAndchangeFriendStatus(onBlockChanged, progressbarBlocked);
        break;

      case R.id.linearLayout_v3_2_friend_profile_mute:

        // Mirrors the block branch for the muted flag, spinner and label.
        Runnable onMuteChanged = new Runnable() {

          @Override
          public void run() {
            if (isMuted.get()) {
              Dialogs.showWarningDialog(getString(R.string.v3_2_friend_profile_dialog_mute_title),
                  String.format(getString(R.string.v3_2_friend_profile_dialog_mute_message),
                      contact.getFullName()),
                  getActivity());
            }

            changeLinearStatus(linearMute, isMuted.get());
          }
        };

        isMuted.set(!isMuted.get());

        if (isMuted.get()) {
          Statistics.onFriendProfileMuteUser();
        } else {
          Statistics.onFriendProfileUnmuteUser();
        }

        progressbarMuted.setVisibility(View.VISIBLE);
        textMute.setVisibility(View.INVISIBLE);

        connectAndchangeFriendStatus(onMuteChanged, progressbarMuted);
        break;
    }
  }

}
