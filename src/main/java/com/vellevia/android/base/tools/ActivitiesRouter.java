/*
 * Builds and starts the intent for each screen the app moves to, with the extras and request code
 * that screen and its caller expect, and shows dialog fragments over the current screen. Some
 * screens get data through shared static state instead of the intent: PlayerSession for playback,
 * ActSendVellevia46.pinnattas for the send pager, and static fields of
 * SpecialFriendListingActivity and ManualInviteActivityNew. Each method therefore sets that state
 * before it calls startActivity. Methods that want a result use startActivityForResult with one of
 * the private request codes. currentConversation is kept here for the conversation screen, and
 * onLogout clears it together with the send list.
 */
package com.vellevia.android.base.tools;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.ActLoadingPlayer;
import com.vellevia.android.base.ActPhotoChooseOrTake;
import com.vellevia.android.base.ActRegisterPhoneConfirmation;
import com.vellevia.android.base.ActRegisterPhoneDefinition;
import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.ActSignupCustom;
import com.vellevia.android.base.ActWebViewAuthentication;
import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.base.ActWelcomeFaq;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.dialogs.DoubleActionFragment;
import com.vellevia.android.base.dialogs.InfoDialogFragment;
import com.vellevia.android.base.dialogs.QuestionFragment;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.help.FaqActivity;
import com.vellevia.android.help.KnownIssuesActivity;
import com.vellevia.android.help.SupportActivity;
import com.vellevia.android.home.rows.HomeTemplate35FriendsAbstract;
import com.vellevia.android.invite_friends.DirectInvitationsActivity;
import com.vellevia.android.manual_invite.ManualInviteActivityNew;
import com.vellevia.android.my_account.MyAccountActivity;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.search.SearchResultsActivity;
import com.vellevia.android.select_recipients.FriendsWithSendButton;
import com.vellevia.android.settings.SettingsActivity;
import com.vellevia.android.special_friend_listing.SpecialFriendListingActivity;
import com.vellevia.android.store.CategoryActivity;
import com.vellevia.android.tell_us_anything.TellUsAnythingActivity;
import com.vellevia.android.tutorial.TutorialWelcome;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.android.vellevia_overview.ActSendVelleviaPhotoEditor;
import com.vellevia.android.vellevia_premium.VelleviaPremiumActivity;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.Conversation;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.CustomizeDataItem;
import com.vellevia.models.DialogModel;
import com.vellevia.models.GetCategoriesResponse;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;

import java.util.List;
import java.util.Set;

/**
 * Every screen change goes through here. Each method starts the screen with the extras it reads,
 * and with the request code its caller checks in _onActivityResult.
 */
public class ActivitiesRouter {

	/** Screens opened from the main menu (BetterActivity checks their result codes). */
	private static final int REQUEST_CODE_MENU = 1;
	/** ActWelcome handles the web sign-in result (success, or "errorMessage"). */
	private static final int REQUEST_CODE_WEB_VIEW = 3;
	/** Returns the cropped photo in "imagePath". */
	private static final int REQUEST_CODE_PHOTO_CHOOSER = 4;
	/** CategoryActivity closes itself when the send screen ends with RESULT_OK. */
	private static final int REQUEST_CODE_SEND_FROM_CATEGORY = 8;
	/** Both phone registration steps. */
	private static final int REQUEST_CODE_PHONE_REGISTRATION = 9;
	/** ActSendVellevia resumes from a preview playback. */
	private static final int REQUEST_CODE_PREVIEW = 11;
	/** ActSendVellevia reads "photo_var" from the photo editor. */
	private static final int REQUEST_CODE_PHOTO_EDITOR = 18;

	/** Relative to the content base URL of the platform information. */
	private static final String CONTEST_PAGE = "static/contest.html";

	/**
	 * These tags come from the fragments' simple class names. The dialog helpers use them to look
	 * up a fragment already added over the content before they add another.
	 */
	private static final String TAG_DOUBLE_ACTION = DoubleActionFragment.class.getSimpleName();
	private static final String TAG_QUESTION = QuestionFragment.class.getSimpleName();
	private static final String TAG_INFO = InfoDialogFragment.class.getSimpleName();

	/**
	 * The conversation shown by SingleConversationActivityCursor, null when none is shown. Rows
	 * read it under the ActivitiesRouter class lock.
	 */
	public static Conversation currentConversation = null;

	public static Conversation getCurrentConversation() {
		return currentConversation;
	}

	public static void resetCurrentConversation() {
		currentConversation = null;
	}

	/**
	 * Called on login and on logout: nothing of the previous account stays referenced.
	 */
	public static void onLogout() {
		// Takes the same class lock that the rows read under, so a row reading the field sees
		// either the old conversation or null.
		synchronized (ActivitiesRouter.class) {
			currentConversation = null;
		}
		// Empties the list that gotoSendVellevia47 fills, so the pager keeps no vellevias from the
		// previous account.
		ActSendVellevia46.pinnattas.clear();
	}

	// ///////////////////
	// START AND MAIN SCREEN
	// ///////////////////

	/**
	 * The main screen as the root of a new task, so Back leaves the app instead of returning to
	 * the login screens.
	 */
	public static void gotoMain(Activity a, String nextAction) {
		final Intent intent = new Intent(a, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK. The
		// pair finishes every screen in the task before MainActivity starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// A null action puts no extra, so MainActivity finds no pending action to run.
		if (nextAction != null) {
			intent.putExtra("nextAction", nextAction);
		}
		a.startActivity(intent);
	}

	/**
	 * A fresh ActWelcome in a new task: the welcome screen reads its prefill from getIntent(), which
	 * onNewIntent never replaces.
	 */
	public static void gotoWelcome(Activity a, String email, String password) {
		final Intent intent = new Intent(a, ActWelcome.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Only given values are put, so the email and the password are each prefilled on their
		// own. A null one leaves that field to the screen's default.
		if (email != null) {
			intent.putExtra("email", email);
		}
		if (password != null) {
			intent.putExtra("password", password);
		}
		a.startActivity(intent);
	}

	public static void gotoWelcomeFaq(Activity a) {
		a.startActivity(new Intent(a, ActWelcomeFaq.class));
	}

	public static void gotoSignup(Activity a, String sessionId, String email, String password) {
		final Intent intent = new Intent(a, ActSignupCustom.class);
		// All three extras are always put, even when null, because ActSignupCustom reads each of
		// them.
		intent.putExtra("session_id", sessionId);
		intent.putExtra("email", email);
		intent.putExtra("password", password);
		a.startActivity(intent);
	}

	public static void gotoTutorial(Activity a) {
		a.startActivity(new Intent(a, TutorialWelcome.class));
	}

	/**
	 * The home tab of the main screen, on a cleared task: the login screens stay open under it
	 * otherwise, and ActWelcome sends a logged-in user home again on resume.
	 */
	public static void gotoHome(Activity a) {
		final Intent intent = new Intent(a, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// EXTRA_TAB selects the home tab on the MainActivity that the cleared task starts.
		intent.putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_HOME);
		a.startActivity(intent);
	}

	public static void gotoStore(Activity a) {
		gotoMainTab(a, MainActivity.TAB_STORE);
	}

	public static void gotoConversations(Activity a) {
		gotoMainTab(a, MainActivity.TAB_CONVERSATIONS);
	}

	/**
	 * Returns to the main screen already at the root of the task and selects the tab there.
	 */
	private static void gotoMainTab(Activity a, String tab) {
		final Intent intent = new Intent(a, MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task keeps its instance
		// and gets the tab through onNewIntent, and the screens above it are finished. With no
		// MainActivity in the task, a new one is created.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(MainActivity.EXTRA_TAB, tab);
		a.startActivity(intent);
	}

	// ///////////////////
	// STORE AND SENDING
	// ///////////////////

	/**
	 * The category's id goes in "category" as an int; CategoryFragment46 reads it through
	 * toString().
	 */
	public static void gotoCategory(Activity a, int categoryId, GetCategoriesResponse.Category category, boolean fromActionUrl) {
		final Intent intent = new Intent(a, CategoryActivity.class);
		intent.putExtra("category", categoryId);
		if (category != null) {
			intent.putExtra("category_name", category.getTitle());
			// The tap event needs a Category object, so it is recorded only when one is given.
			// Opening by id alone records only the show event.
			Statistics.onStoreCategoryTap(category);
		}
		intent.putExtra("from_action_url", fromActionUrl);
		// The show event is always recorded. For example, an action URL that knows only the id 12
		// records onStoreCategoryShow(12, null) and no tap event.
		Statistics.onStoreCategoryShow(categoryId, category == null ? null : category.getTitle());
		a.startActivity(intent);
	}

	public static void gotoSearchResults(Activity a, String keyword) {
		final Intent intent = new Intent(a, SearchResultsActivity.class);
		// ACTION_SEARCH with the keyword under SearchManager.QUERY is the standard search intent
		// form, so the results screen reads it the same way as a search started from the system.
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, keyword);
		a.startActivity(intent);
	}

	public static void gotoSendVellevia(Activity a, LightVellevia vellevia, boolean fromCategory, String categoryId, String keyword) {
		final Intent intent = new Intent(a, ActSendVellevia.class);
		// The vellevia must not be null, because its id is read here. "giphtId" is the key that
		// the send and playback screens all read the vellevia id from.
		intent.putExtra("giphtId", vellevia.getId());
		intent.putExtra("category", categoryId);
		intent.putExtra("query", keyword);
		startSend(a, intent, fromCategory);
	}

	/**
	 * The pager of ActSendVellevia46 shows the shared list, so it is replaced before the screen
	 * starts. Each call starts a new instance, which reads the selection from its own intent.
	 */
	public static void gotoSendVellevia47(Activity a, List<LightVellevia> pinnattas, int velleviaId, boolean fromCategory, String categoryId, String keyword,
			String categoryName) {
		// The list is cleared first and then refilled. A null argument therefore leaves the pager
		// with an empty list instead of the previous one.
		ActSendVellevia46.pinnattas.clear();
		if (pinnattas != null) {
			ActSendVellevia46.pinnattas.addAll(pinnattas);
		}
		final Intent intent = new Intent(a, ActSendVellevia46.class);
		intent.putExtra("giphtId", velleviaId);
		intent.putExtra("category", categoryId);
		intent.putExtra("category_name", categoryName);
		intent.putExtra("query", keyword);
		startSend(a, intent, fromCategory);
	}

	/**
	 * Only a send started from a category asks for a result, so that CategoryActivity receives the
	 * send screen's outcome. Other callers get no result back.
	 */
	private static void startSend(Activity a, Intent intent, boolean fromCategory) {
		if (fromCategory) {
			a.startActivityForResult(intent, REQUEST_CODE_SEND_FROM_CATEGORY);
		} else {
			a.startActivity(intent);
		}
	}

	public static void gotoSendVelleviaPhotoEditor(Activity a, int giphtId, CustomizeDataItem item) {
		final Intent intent = new Intent(a, ActSendVelleviaPhotoEditor.class);
		intent.putExtra("giphtId", giphtId);
		// item must not be null. The editor's result comes back under REQUEST_CODE_PHOTO_EDITOR.
		intent.putExtra("photo_var", item.getVar());
		intent.putExtra("photo_overlay", item.getOverlay());
		intent.putExtra("photo_scale_factor", item.getScaleFactor());
		a.startActivityForResult(intent, REQUEST_CODE_PHOTO_EDITOR);
	}

	// ///////////////////
	// PLAYBACK
	// ///////////////////

	/**
	 * Plays a vellevia with a transaction already built, e.g. a preview of the one being sent.
	 */
	public static void gotoLoadingVellevia(Activity a, LightVellevia vellevia, ConversationRow transaction, String customData, String senderName,
			String senderNetwork, String senderNetworkId, String card, boolean isPreview) {
		// PlayerSession is filled before the player screen starts, so the screen can find the
		// vellevia and the transaction when it is created.
		PlayerSession.setCurrentGipht(vellevia);
		PlayerSession.setCurrentTransaction(transaction);

		final Intent intent = new Intent(a, ActLoadingPlayer.class);
		intent.putExtra("giphtId", vellevia.getId());
		// With no transaction, no "transaction" extra is put, and the player has only the vellevia
		// id and the sender extras.
		if (transaction != null) {
			intent.putExtra("transaction", transaction.getTransactionId());
		}
		intent.putExtra("dummy_data", customData);
		intent.putExtra("card", card);
		intent.putExtra("isPreview", isPreview);
		intent.putExtra("INTENT_SENDER_NAME", senderName);
		intent.putExtra("INTENT_SENDER_NETWORK", senderNetwork);
		intent.putExtra("INTENT_SENDER_NETWORK_ID", senderNetworkId);
		startLoadingPlayer(a, intent, isPreview);
	}

	/**
	 * Plays a vellevia as if the sender had sent it. Without a vellevia, ActLoadingPlayer loads it
	 * by id and builds the transaction from the sender, card and custom data extras.
	 */
	public static void gotoLoadingVelleviaMockTransaction(Activity a, LightVellevia vellevia, int velleviaId, LightContact sender, String card,
			String customData, String postPlaybackAction, String fallbackAction, boolean isStale) {
		if (vellevia != null) {
			// The mock row is built from the sender, the custom data and the vellevia. The card is
			// set on it separately.
			final ConversationRow transaction = ConversationRow.mock(sender, customData, vellevia, isStale);
			transaction.setCard(card);
			PlayerSession.setCurrentGipht(vellevia);
			PlayerSession.setCurrentTransaction(transaction);
		} else {
			// Both values are cleared so that ActLoadingPlayer does not reuse a previous
			// playback's values while it loads the vellevia by id.
			PlayerSession.setCurrentGipht(null);
			PlayerSession.setCurrentTransaction(null);
		}

		final Intent intent = new Intent(a, ActLoadingPlayer.class);
		// The object's id takes precedence. For example, with vellevia null and velleviaId 42, the
		// player receives giphtId 42.
		intent.putExtra("giphtId", vellevia != null ? vellevia.getId() : velleviaId);
		intent.putExtra("dummy_data", customData);
		intent.putExtra("card", card);
		intent.putExtra("postPlaybackAction", postPlaybackAction);
		intent.putExtra("fallback_action", fallbackAction);
		// Without a sender, no sender extras are put at all.
		if (sender != null) {
			intent.putExtra("INTENT_SENDER_NAME", sender.getFullName());
			intent.putExtra("INTENT_SENDER_NETWORK", sender.getDefaultNetwork());
			intent.putExtra("INTENT_SENDER_NETWORK_ID", sender.getDefaultNetowrkId());
		}
		startLoadingPlayer(a, intent, false);
	}

	/**
	 * Plays the transaction with this id, which ActLoadingPlayer loads from the server.
	 */
	public static void gotoLoadingVelleviaUsingTransactionId(Activity a, String transactionId, String fallbackAction, String postPlaybackDialog) {
		// Nothing is held locally for this transaction, so both values are cleared and the player
		// loads everything by the transaction id.
		PlayerSession.setCurrentGipht(null);
		PlayerSession.setCurrentTransaction(null);

		final Intent intent = new Intent(a, ActLoadingPlayer.class);
		intent.putExtra("transaction", transactionId);
		// No vellevia id is known yet.
		intent.putExtra("giphtId", Integer.MIN_VALUE);
		intent.putExtra("fallback_action", fallbackAction);
		intent.putExtra("post_playback_dialog", postPlaybackDialog);
		startLoadingPlayer(a, intent, false);
	}

	/**
	 * Plays a conversation row already held locally.
	 */
	public static void gotoLoadingVelleviaUsingTransactionId(Activity a, String transactionId, ConversationRow row) {
		// With a null row, the vellevia is null and giphtId is Integer.MIN_VALUE, the same marker
		// the server-loaded overload sends.
		final LightVellevia vellevia = row == null ? null : row.getVellevia();
		PlayerSession.setCurrentGipht(vellevia);
		PlayerSession.setCurrentTransaction(row);

		final Intent intent = new Intent(a, ActLoadingPlayer.class);
		intent.putExtra("transaction", transactionId);
		intent.putExtra("giphtId", vellevia != null ? vellevia.getId() : Integer.MIN_VALUE);
		startLoadingPlayer(a, intent, false);
	}

	/**
	 * A new playback session: Player starts only while no personalized vellevia is current, so the
	 * one left by the previous playback is cleared here.
	 */
	private static void startLoadingPlayer(Activity a, Intent intent, boolean isPreview) {
		// This runs before both kinds of start, so a preview playback also begins with no
		// personalized vellevia.
		PlayerSession.setCurrentVellevia(null);
		if (isPreview) {
			a.startActivityForResult(intent, REQUEST_CODE_PREVIEW);
		} else {
			a.startActivity(intent);
		}
	}

	/**
	 * Carries the URL that opened the current screen over to the next playback screen.
	 */
	public static void copyOriginalUrl(Activity from, Intent to) {
		// getIntent() is checked for null before its data is read. When there is no URL, the
		// target intent keeps whatever data it already had.
		final Uri originalUrl = from.getIntent() == null ? null : from.getIntent().getData();
		if (originalUrl != null) {
			to.setData(originalUrl);
		}
	}

	// ///////////////////
	// CONVERSATIONS AND FRIENDS
	// ///////////////////

	public static void gotoSignleConversation(Activity a, String threadId) {
		// Passing a null action means no "nextAction" extra is put.
		gotoSignleConversation(a, threadId, null);
	}

	public static void gotoSignleConversation(Activity a, String threadId, String nextAction) {
		final Intent intent = new Intent(a, SingleConversationActivityCursor.class);
		intent.putExtra("threadId", threadId);
		// a URL without nextAction hands on "", which the screen would open as an empty VIEW
		if (!CommonUtils.isEmptyOrNull(nextAction)) {
			intent.putExtra("nextAction", nextAction);
		}
		a.startActivity(intent);
	}

	/**
	 * @param filter
	 *            the recipients filter code to preselect, or null for the screen's default
	 * @param continueActsAsBack
	 *            true when the continue button only closes the screen instead of opening the store
	 */
	public static void gotoMyFriends(Activity a, String filter, boolean continueActsAsBack) {
		final Intent intent = new Intent(a, FriendsWithSendButton.class);
		// The filter and the continue flag are put only when given, so without them the screen
		// uses its own defaults.
		if (filter != null) {
			intent.putExtra("default_filter", filter);
		}
		if (continueActsAsBack) {
			intent.putExtra(FriendsWithSendButton.INTENT_CONTINUE_SHOULD_ACT_AS_BACK, true);
		}
		a.startActivity(intent);
	}

	/**
	 * Choosing the friends of a new conversation.
	 */
	public static void gotoSelectFriends(Activity a) {
		// This is called before the screen starts, so the friends screen is created after the
		// new-conversation start has been recorded.
		VelleviaSharedPreferences.onStartCreateNewConversation();
		a.startActivity(new Intent(a, FriendsWithSendButton.class));
	}

	public static void gotoSpecialFriendsListing(Activity a, int mode, HomeTemplate35FriendsAbstract.Model model) {
		// The model is handed over in a static field instead of the intent. It has to be set
		// before startActivity so the screen finds it when it is created.
		SpecialFriendListingActivity.model = model;
		final Intent intent = new Intent(a, SpecialFriendListingActivity.class);
		intent.putExtra("mode", mode);
		a.startActivity(intent);
	}

	public static void gotoManualInvite(Activity a, Set<ContactInfo> contacts, boolean askDirect) {
		// The contacts go through the same static hand-over, set before the screen starts.
		ManualInviteActivityNew.contacts = contacts;
		final Intent intent = new Intent(a, ManualInviteActivityNew.class);
		if (askDirect) {
			intent.putExtra(ManualInviteActivityNew.INTENT_ASK_DIRECT, true);
		}
		a.startActivity(intent);
	}

	public static void gotoFriendsInvite(Activity a) {
		a.startActivityForResult(new Intent(a, DirectInvitationsActivity.class), REQUEST_CODE_MENU);
	}

	// ///////////////////
	// ACCOUNT
	// ///////////////////

	public static void gotoPhoneRegistration(Activity a) {
		a.startActivityForResult(new Intent(a, ActRegisterPhoneDefinition.class), REQUEST_CODE_PHONE_REGISTRATION);
	}

	public static void gotoPhoneConfirmation(Activity a) {
		// Both phone steps use the same request code, so the caller handles either result in one
		// branch.
		a.startActivityForResult(new Intent(a, ActRegisterPhoneConfirmation.class), REQUEST_CODE_PHONE_REGISTRATION);
	}

	public static void showPhotoChooser(Activity a) {
		a.startActivityForResult(new Intent(a, ActPhotoChooseOrTake.class), REQUEST_CODE_PHOTO_CHOOSER);
	}

	public static void gotoConfigureProfile(Activity a) {
		a.startActivityForResult(new Intent(a, MyAccountActivity.class), REQUEST_CODE_MENU);
	}

	public static void gotoSettings(Activity a) {
		a.startActivityForResult(new Intent(a, SettingsActivity.class), REQUEST_CODE_MENU);
	}

	public static void gotoVelleviaPremium(Activity a) {
		a.startActivityForResult(new Intent(a, VelleviaPremiumActivity.class), REQUEST_CODE_MENU);
	}

	public static void gotoTellUsAnything(Activity a) {
		a.startActivityForResult(new Intent(a, TellUsAnythingActivity.class), REQUEST_CODE_MENU);
	}

	// ///////////////////
	// HELP AND WEB PAGES
	// ///////////////////

	public static void gotoFaq(Activity a) {
		a.startActivity(new Intent(a, FaqActivity.class));
	}

	public static void gotoKnownIssues(Activity a) {
		a.startActivity(new Intent(a, KnownIssuesActivity.class));
	}

	public static void gotoSupport(Activity a) {
		a.startActivity(new Intent(a, SupportActivity.class));
	}

	/**
	 * The in-app web page, which can also sign the user in. Opened from a link, its close button
	 * goes home.
	 */
	public static void gotoInternalWebView(Activity a, String title, String url, String unused) {
		// The page is opened for a result under REQUEST_CODE_WEB_VIEW, so the caller learns the
		// outcome of a sign-in done on the page.
		a.startActivityForResult(webViewIntent(a, title, url), REQUEST_CODE_WEB_VIEW);
	}

	public static void gotoWebView(Activity a, String url) {
		// The page opens with an empty title.
		a.startActivity(webViewIntent(a, "", url));
	}

	public static void gotoAbout(Activity a) {
		a.startActivity(webViewIntent(a, a.getString(R.string.about_current_title), a.getString(R.string.about_url)));
	}

	/**
	 * The contest page, served with the rest of the app's content.
	 */
	public static void gotoContest(Activity a) {
		// CONTEST_PAGE is appended directly after the platform's content base URL, with no
		// separator added between them.
		final String url = StaticTools.getPlatformInformationBaseUrlContent().get() + CONTEST_PAGE;
		a.startActivity(webViewIntent(a, a.getString(R.string.v3_3_contest_title), url));
	}

	private static Intent webViewIntent(Activity a, String title, String url) {
		final Intent intent = new Intent(a, ActWebViewAuthentication.class);
		intent.putExtra("title", title);
		intent.putExtra("INTENT_VELLEVIA_URI", url);
		// The flag is set only when the caller is ActRouter, which marks pages opened from a link.
		if (a instanceof ActRouter) {
			intent.putExtra("from_activities_router", true);
		}
		return intent;
	}

	// ///////////////////
	// DIALOGS OVER THE CURRENT SCREEN
	// ///////////////////

	/**
	 * Shows the pending two-button question over the screen, once.
	 */
	public static void askDoubleActionIfNeeded(Activity a) {
		// Returns when there is no activity, when it is finishing, or when no two-button question
		// is pending.
		if (a == null || a.isFinishing() || !DoubleActionFragment.hasPending()) {
			return;
		}
		// If the fragment is already shown, no second copy is added over it.
		if (a.getFragmentManager().findFragmentByTag(TAG_DOUBLE_ACTION) != null) {
			return;
		}
		final DoubleActionFragment fragment = new DoubleActionFragment();
		fragment.setModel(isPortrait(a));
		addOverContent(a, fragment, TAG_DOUBLE_ACTION);
	}

	/**
	 * Shows the question over the screen. The same question is not added a second time.
	 */
	public static void askQuestion(Activity a, DialogModel model, boolean isPortrait) {
		if (a == null || a.isFinishing()) {
			return;
		}
		final Fragment shown = a.getFragmentManager().findFragmentByTag(TAG_QUESTION);
		// Models are compared by identity, not equality. A different DialogModel object with the
		// same content is added again on top.
		if (shown instanceof QuestionFragment && ((QuestionFragment) shown).getModel() == model) {
			return;
		}
		final QuestionFragment fragment = new QuestionFragment();
		fragment.setModel(model, isPortrait);
		addOverContent(a, fragment, TAG_QUESTION);
	}

	public static void showInfo(Activity a, String title, String body, String buttonCaption, boolean isPortrait) {
		if (a == null || a.isFinishing()) {
			return;
		}
		// There is no tag lookup here, so each call adds another info fragment.
		final InfoDialogFragment fragment = new InfoDialogFragment();
		fragment.setContent(title, body, buttonCaption, isPortrait);
		addOverContent(a, fragment, TAG_INFO);
	}

	/**
	 * The transaction runs at once, so a second call in the same frame finds the fragment by its
	 * tag.
	 */
	private static void addOverContent(Activity a, Fragment fragment, String tag) {
		// commitAllowingStateLoss lets the add go through even after the activity has saved its
		// state, instead of throwing. In that case the fragment is not restored if the activity is
		// recreated.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, tag).commitAllowingStateLoss();
		a.getFragmentManager().executePendingTransactions();
	}

	private static boolean isPortrait(Activity a) {
		// Anything other than landscape counts as portrait, including an undefined orientation.
		return a.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}
}
