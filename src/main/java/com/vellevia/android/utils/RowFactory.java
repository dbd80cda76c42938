/*
 * Turns data lists into row models for list screens and turns each row model into an Android view.
 * The two toGUIModel builders wrap data objects in RowModelIf entries numbered from 0. getView
 * takes the same arguments as an Android Adapter.getView call and switches on the model's
 * getType() to choose a row view class. It reuses the recycled view w when it already has that
 * class, otherwise builds a new one from ctx, and then binds the model through setModel. The
 * nested interfaces define the contracts: RowModelIf for a row, RowViewIf for a view that takes a
 * model, PageModelIf for a page that holds rows, and Filter for the rule deciding which rows a
 * page keeps.
 */
package com.vellevia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellevia.android.conversation_single.AbstractSingleConversationRow;
import com.vellevia.android.conversation_single.SingleConversationEmoticonRow;
import com.vellevia.android.conversation_single.SingleConversationFeedbackRow;
import com.vellevia.android.conversation_single.SingleConversationVelleviaRow;
import com.vellevia.android.conversation_single.SingleConversationTextRow;
import com.vellevia.android.conversations.ConversationsRow;
import com.vellevia.android.conversations.RowConversationNewButton;
import com.vellevia.android.custom_views.RowLoadMore;
import com.vellevia.android.home.HomeNoticationsView;
import com.vellevia.android.home.rows.HomeTemplate35Friends2Slots;
import com.vellevia.android.home.rows.HomeTemplate35Friends4Slots;
import com.vellevia.android.home.rows.HomeTemplate35Friends5Slots;
import com.vellevia.android.home.rows.HomeTemplate35Friends7Slots;
import com.vellevia.android.home.rows.HomeTemplate35Friends8Slots;
import com.vellevia.android.home.rows.HomeTemplate35General;
import com.vellevia.android.home.rows.HomeTemplate35Pinnattas2Slots;
import com.vellevia.android.home.rows.HomeTemplate35Pinnattas4Slots;
import com.vellevia.android.home.rows.HomeTemplate35RecentConversationsHorizontalScroll;
import com.vellevia.android.home.rows.HomeTemplate35SingleFriendWithOverlay;
import com.vellevia.android.home.rows.HomeTemplate35SpecificVelleviaToSpecificFriend;
import com.vellevia.android.home.rows.HomeTemplateModel;
import com.vellevia.android.invite_friends.DirectInvitationRow;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAudio;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowCard;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowList;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowNumber;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowPhoto;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowText;
import com.vellevia.android.search.SearchFriendWithConversationRow;
import com.vellevia.android.select_recipients.RowContactView;
import com.vellevia.android.settings.ManageBlockedRow;
import com.vellevia.android.special_friend_listing.SpecialFriendListingRow;
import com.vellevia.android.store.CategoryPinnattasRow;
import com.vellevia.android.store.PlainTextRow;
import com.vellevia.android.store.RowNameSelector47;
import com.vellevia.android.store.StoreCategoryRow;
import com.vellevia.android.store.StoreTwoRow;
import com.vellevia.models.GetCategoriesResponse;
import com.vellevia.models.LightVellevia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static methods and nested types.
 */
public class RowFactory {

	/**
	 * Private, so the class cannot be instantiated.
	 */
	private RowFactory() {
	}

	/**
	 * Contract for a view that displays one row model of type R. setModel replaces whatever the
	 * view showed before, which is what lets getView hand a recycled view a different row. getView
	 * itself calls only setModel, never the position accessors.
	 */
	public interface RowViewIf<R extends RowModelIf> {
		public void setModel(R model);

		void setPosition(int position);

		int getPosition();
	}

	/**
	 * Builds one CategoryPinnattasRow.Model per profile, in list order. Every row gets the same
	 * watchlist flag, header and URL; only the row index and the profile differ. For example,
	 * three profiles give three models with indexes 0, 1 and 2.
	 */
	public static ArrayList<RowModelIf> toGUIModel46(
			List<LightVellevia> profiles, boolean watchlist,
			String fullViewHeader, String fullViewUrl) {
		ArrayList<RowModelIf> rowsModel = new ArrayList<RowModelIf>();

		int rowIndex = 0;
		// A null or empty list yields an empty list rather than null, so callers can always
		// iterate the result.
		if (profiles != null && profiles.size() > 0) {

			Iterator<LightVellevia> iter = profiles.iterator();
			while (iter.hasNext()) {
				LightVellevia left = iter.next();

				// The post-increment gives the first row index 0 and moves the counter on for the
				// next profile.
				CategoryPinnattasRow.Model row = new CategoryPinnattasRow.Model(
						rowIndex++, left, watchlist, fullViewHeader,
						fullViewUrl);
				rowsModel.add(row);
			}
		}
		return rowsModel;
	}

	/**
	 * Puts the MODEL_CATEGORY header first, then packs the categories two per StoreTwoRow.Model.
	 * For example, five categories give the header plus three pair rows with indexes 0, 1 and 2,
	 * four entries in all, and the third pair has a null right side. An empty list yields only the
	 * header. There is no null guard, so category must not be null.
	 */
	public static ArrayList<RowModelIf> toGUIModelStore(
			List<GetCategoriesResponse.Category> category, boolean wishlist) {
		ArrayList<RowModelIf> rowsModel = new ArrayList<RowModelIf>();

		int rowIndex = 0;
		// The header is the static MODEL_CATEGORY field, so every list this method returns holds
		// the same header object. It does not take a row index.
		rowsModel.add(RowNameSelector47.MODEL_CATEGORY);

		// two categories per row, the right one may be missing
		GetCategoriesResponse.Category left, right;
		Iterator<GetCategoriesResponse.Category> iter = category.iterator();
		while (iter.hasNext()) {
			left = iter.next();
			// Reset on each pass, so an odd last category gets a null right side instead of
			// keeping the previous pair's right item.
			right = null;
			if (iter.hasNext())
				right = iter.next();

			// rowIndex counts pairs, not categories, so five categories end with index 2.
			StoreTwoRow.Model row = new StoreTwoRow.Model(rowIndex++, left,
					right, wishlist);

			rowsModel.add(row);
		}
		return rowsModel;
	}

	/**
	 * Returns a view for the model and never returns null. A null model and a hidden home template
	 * both get a fresh placeholder layout. Every other model is routed by getType(), or by class
	 * in the default branch. The cast in each case is unchecked, so a model's getType() must agree
	 * with its class; a model whose type names one row but whose class belongs to another throws
	 * ClassCastException.
	 */
	public static View getView(RowModelIf model, Context ctx, int position, View w,
			ViewGroup parent) {
		View v = null;
		// A null entry still gets a blank view instead of failing, so the row keeps its place.
		if (model == null) {
			v = new LinearLayout(ctx);
			return v;
		}
		// Checked before the switch, so any model that is a HomeTemplateModel can be suppressed
		// whatever its type. GONE makes the row take no space. A new layout is built here and w is
		// never reused.
		if (HomeTemplateModel.class.isInstance(model)) {
			HomeTemplateModel htm = (HomeTemplateModel) model;
			if (htm.isHidden()) {
				v = new LinearLayout(ctx);
				v.setVisibility(View.GONE);
				return v;
			}
		}
		switch (model.getType()) {

		case VELLEVIA_OVERVIEW_CUSTOM_AUDIO:
			VelleviaOverviewCustomizationRowAudio audio = null;

			// Each case follows the same pattern: reuse the recycled view only when it is the
			// exact widget class this type needs. Otherwise a view recycled from a different row
			// type would be handed a model it cannot display.
			if (w != null && w instanceof VelleviaOverviewCustomizationRowAudio) {
				audio = (VelleviaOverviewCustomizationRowAudio) w;
			} else {
				audio = new VelleviaOverviewCustomizationRowAudio(ctx);
			}
			v = audio;
			// Called on reused and new views alike, so a recycled view shows this row's data
			// rather than that of the row it last displayed.
			audio.setModel((VelleviaOverviewCustomizationRowAudio.Model) model);
			break;

		case VELLEVIA_OVERVIEW_CUSTOM_PHOTO:
			VelleviaOverviewCustomizationRowPhoto photo = null;

			if (w != null && w instanceof VelleviaOverviewCustomizationRowPhoto) {
				photo = (VelleviaOverviewCustomizationRowPhoto) w;
			} else {
				photo = new VelleviaOverviewCustomizationRowPhoto(ctx);
			}
			v = photo;
			photo.setModel((VelleviaOverviewCustomizationRowPhoto.Model) model);
			break;

		case VELLEVIA_OVERVIEW_CUSTOM_CARD:
			VelleviaOverviewCustomizationRowCard card = null;

			if (w != null && w instanceof VelleviaOverviewCustomizationRowCard) {
				card = (VelleviaOverviewCustomizationRowCard) w;
			} else {
				card = new VelleviaOverviewCustomizationRowCard(ctx);
			}
			v = card;
			card.setModel((VelleviaOverviewCustomizationRowCard.Model) model);
			break;
			
		case VELLEVIA_OVERVIEW_CUSTOM_TEXT:
			VelleviaOverviewCustomizationRowText text = null;

			if (w != null && w instanceof VelleviaOverviewCustomizationRowText) {
				text = (VelleviaOverviewCustomizationRowText) w;
			} else {
				text = new VelleviaOverviewCustomizationRowText(ctx);
			}
			v = text;
			text.setModel((VelleviaOverviewCustomizationRowText.Model) model);
			break;
		case VELLEVIA_OVERVIEW_CUSTOM_NUMBER:
			VelleviaOverviewCustomizationRowNumber number = null;

			if (w != null && w instanceof VelleviaOverviewCustomizationRowNumber) {
				number = (VelleviaOverviewCustomizationRowNumber) w;
			} else {
				number = new VelleviaOverviewCustomizationRowNumber(ctx);
			}
			v = number;
			number.setModel((VelleviaOverviewCustomizationRowNumber.Model) model);
			break;
			
		case VELLEVIA_OVERVIEW_CUSTOM_LIST:
			VelleviaOverviewCustomizationRowList list = null;

			if (w != null && w instanceof VelleviaOverviewCustomizationRowList) {
				list = (VelleviaOverviewCustomizationRowList) w;
			} else {
				list = new VelleviaOverviewCustomizationRowList(ctx);
			}
			v = list;
			list.setModel((VelleviaOverviewCustomizationRowList.Model) model);
			break;
			
		case NAME_SELECTOR:
			RowNameSelector47 name = null;

			if (w != null && w instanceof RowNameSelector47) {
				name = (RowNameSelector47) w;
			} else {
				name = new RowNameSelector47(ctx);
			}
			v = name;
			name.setModel((RowNameSelector47.Model) model);
			break;

		case CONVERSATION_NEW:
			RowConversationNewButton button = null;

			if (w != null && w instanceof RowConversationNewButton) {
				button = (RowConversationNewButton) w;
			} else {
				button = new RowConversationNewButton(ctx);
			}
			v = button;
			button.setModel((RowConversationNewButton.Model) model);
			break;
			
		// The cast expects the StoreTwoRow.Model pairs that toGUIModelStore builds.
		case STORE_TWO_ROW:
			StoreTwoRow row = null;
			if (w != null && w instanceof StoreTwoRow) {
				row = (StoreTwoRow) w;
			} else {
				row = new StoreTwoRow(ctx);
			}
			v = row;
			row.setModel((StoreTwoRow.Model) model);
			break;

		case STORE_CATEGORY:
			StoreCategoryRow catrow = null;
			if (w != null && w instanceof StoreCategoryRow) {
				catrow = (StoreCategoryRow) w;
			} else {
				catrow = new StoreCategoryRow(ctx);
			}
			v = catrow;
			catrow.setModel((StoreCategoryRow.Model) model);
			break;
			
		// The cast expects the CategoryPinnattasRow.Model rows that toGUIModel46 builds.
		case CATEGORY_VELLEVIA:
			CategoryPinnattasRow pinrow = null;
			if (w != null && w instanceof CategoryPinnattasRow) {
				pinrow = (CategoryPinnattasRow) w;
			} else {
				pinrow = new CategoryPinnattasRow(ctx);
			}
			v = pinrow;
			pinrow.setModel((CategoryPinnattasRow.Model) model);
			break;
		

		// The home template cases differ only in the view class and its Model type; each slot
		// count has its own class.
		case HOME_TEMPLATE_PINNATTAS_4_SLOTS:
			HomeTemplate35Pinnattas4Slots pintemp = null;
			if (w != null && w instanceof HomeTemplate35Pinnattas4Slots) {
				pintemp = (HomeTemplate35Pinnattas4Slots) w;
			} else {
				pintemp = new HomeTemplate35Pinnattas4Slots(ctx);
			}
			v = pintemp;
			pintemp.setModel((HomeTemplate35Pinnattas4Slots.Model) model);
			break;

		case HOME_TEMPLATE_PINNATTAS_2_SLOTS:
			HomeTemplate35Pinnattas2Slots pintemp2 = null;
			if (w != null && w instanceof HomeTemplate35Pinnattas2Slots) {
				pintemp2 = (HomeTemplate35Pinnattas2Slots) w;
			} else {
				pintemp2 = new HomeTemplate35Pinnattas2Slots(ctx);
			}
			v = pintemp2;
			pintemp2.setModel((HomeTemplate35Pinnattas2Slots.Model) model);
			break;

		case HOME_TEMPLATE_SPECIFIC_VELLEVIA_TO_SPECIFIC_FRIEND:
			HomeTemplate35SpecificVelleviaToSpecificFriend spectemp = null;
			if (w != null
					&& w instanceof HomeTemplate35SpecificVelleviaToSpecificFriend) {
				spectemp = (HomeTemplate35SpecificVelleviaToSpecificFriend) w;
			} else {
				spectemp = new HomeTemplate35SpecificVelleviaToSpecificFriend(
						ctx);
			}
			v = spectemp;
			spectemp
					.setModel((HomeTemplate35SpecificVelleviaToSpecificFriend.Model) model);
			break;

		case HOME_TEMPLATE_FRIENDS_8_SLOTS:
			HomeTemplate35Friends8Slots friends8temp = null;

			if (w != null && w instanceof HomeTemplate35Friends8Slots) {
				friends8temp = (HomeTemplate35Friends8Slots) w;
			} else {
				friends8temp = new HomeTemplate35Friends8Slots(ctx);
			}
			v = friends8temp;
			friends8temp.setModel((HomeTemplate35Friends8Slots.Model) model);
			break;

		case HOME_TEMPLATE_FRIENDS_7_SLOTS:
			HomeTemplate35Friends7Slots friends7temp = null;

			if (w != null && w instanceof HomeTemplate35Friends7Slots) {
				friends7temp = (HomeTemplate35Friends7Slots) w;
			} else {
				friends7temp = new HomeTemplate35Friends7Slots(ctx);
			}
			v = friends7temp;
			friends7temp
					.setModel((com.vellevia.android.home.rows.HomeTemplate35Friends7Slots.Model) model);

			break;
		case HOME_TEMPLATE_FRIENDS_5_SLOTS:
			HomeTemplate35Friends5Slots friends5temp = null;

			if (w != null && w instanceof HomeTemplate35Friends5Slots) {
				friends5temp = (HomeTemplate35Friends5Slots) w;
			} else {
				friends5temp = new HomeTemplate35Friends5Slots(ctx);
			}
			v = friends5temp;
			friends5temp
					.setModel((com.vellevia.android.home.rows.HomeTemplate35Friends5Slots.Model) model);

			break;
		case HOME_TEMPLATE_FRIENDS_4_SLOTS:
			HomeTemplate35Friends4Slots friends4temp = null;

			if (w != null && w instanceof HomeTemplate35Friends4Slots) {
				friends4temp = (HomeTemplate35Friends4Slots) w;
			} else {
				friends4temp = new HomeTemplate35Friends4Slots(ctx);
			}
			v = friends4temp;
			friends4temp
					.setModel((com.vellevia.android.home.rows.HomeTemplate35Friends4Slots.Model) model);

			break;

		case HOME_TEMPLATE_FRIENDS_2_SLOTS:
			HomeTemplate35Friends2Slots friends2temp = null;

			if (w != null && w instanceof HomeTemplate35Friends2Slots) {
				friends2temp = (HomeTemplate35Friends2Slots) w;
			} else {
				friends2temp = new HomeTemplate35Friends2Slots(ctx);
			}
			v = friends2temp;
			friends2temp
					.setModel((com.vellevia.android.home.rows.HomeTemplate35Friends2Slots.Model) model);

			break;
		case HOME_TEMPLATE_FRIENDS_HORIZONTAL_SCROLL:
			HomeTemplate35RecentConversationsHorizontalScroll htrchs = null;

			if (w != null
					&& w instanceof HomeTemplate35RecentConversationsHorizontalScroll) {
				htrchs = (HomeTemplate35RecentConversationsHorizontalScroll) w;
			} else {
				htrchs = new HomeTemplate35RecentConversationsHorizontalScroll(
						ctx);
			}
			// As a result, every horizontal-scroll row shows the same data, whichever model
			// instance the page holds.
			v = htrchs;
			// always uses the shared model, not the one passed in
			htrchs
					.setModel(HomeTemplate35RecentConversationsHorizontalScroll.MODEL);
			break;
		case HOME_TEMPLATE_FRIEND_SINGLE_BIRTHDAY:
			HomeTemplate35SingleFriendWithOverlay singleFriendBirthdayTemp = null;

			if (w != null
					&& w instanceof HomeTemplate35SingleFriendWithOverlay) {
				singleFriendBirthdayTemp = (HomeTemplate35SingleFriendWithOverlay) w;
			} else {
				singleFriendBirthdayTemp = new HomeTemplate35SingleFriendWithOverlay(
						ctx);
			}
			v = singleFriendBirthdayTemp;
			singleFriendBirthdayTemp
					.setModel((com.vellevia.android.home.rows.HomeTemplate35SingleFriendWithOverlay.Model) model);
			break;
		// RowModelIf.EMPTY reports this type and lands here. Like the hidden-template path, it
		// gets a new GONE layout and ignores w.
		case EMPTY:
			v = new LinearLayout(ctx);
			v.setVisibility(View.GONE);
			break;

		case CONTACT_INVITE:
			DirectInvitationRow directInvitationRow;
			if (w != null && w instanceof DirectInvitationRow) {
				directInvitationRow = (DirectInvitationRow) w;
			} else {
				directInvitationRow = new DirectInvitationRow(ctx);
			}
			v = directInvitationRow;
			directInvitationRow.setModel((DirectInvitationRow.Model) model);
			break;

		// Both conversation types share one view class. The cast is to the common
		// AbstractSingleConversationRow.Model, so either model kind is accepted as long as it
		// extends that class.
		case SINGLE_CONVERSATION_FACEBOOK:
		case SINGLE_CONVERSATION_TEXT:
			SingleConversationTextRow singleConversationTextRow;
			if (w != null && w instanceof SingleConversationTextRow) {
				singleConversationTextRow = (SingleConversationTextRow) w;
			} else {
				singleConversationTextRow = new SingleConversationTextRow(ctx);
			}
			v = singleConversationTextRow;
			singleConversationTextRow
					.setModel((AbstractSingleConversationRow.Model) model);

			break;
		// Like the text row, this case and the next two cast to the shared
		// AbstractSingleConversationRow.Model rather than to a class of their own.
		case SINGLE_CONVERSATION_FEEDBACK:
			SingleConversationFeedbackRow singleConversationFeedbackRow;
			if (w != null && w instanceof SingleConversationFeedbackRow) {
				singleConversationFeedbackRow = (SingleConversationFeedbackRow) w;
			} else {
				singleConversationFeedbackRow = new SingleConversationFeedbackRow(
						ctx);
			}
			v = singleConversationFeedbackRow;
			singleConversationFeedbackRow
					.setModel((AbstractSingleConversationRow.Model) model);

			break;
		case SINGLE_CONVERSATION_VELLEVIA:
			SingleConversationVelleviaRow singleConversationVelleviaRow;
			if (w != null && w instanceof SingleConversationVelleviaRow) {
				singleConversationVelleviaRow = (SingleConversationVelleviaRow) w;
			} else {
				singleConversationVelleviaRow = new SingleConversationVelleviaRow(
						ctx);
			}
			v = singleConversationVelleviaRow;
			singleConversationVelleviaRow
					.setModel((AbstractSingleConversationRow.Model) model);

			break;

		case SINGLE_CONVERSATION_EMOTICON:
			SingleConversationEmoticonRow singleConversationEmoticonRow;
			if (w != null && w instanceof SingleConversationEmoticonRow) {
				singleConversationEmoticonRow = (SingleConversationEmoticonRow) w;
			} else {
				singleConversationEmoticonRow = new SingleConversationEmoticonRow(
						ctx);
			}
			v = singleConversationEmoticonRow;
			singleConversationEmoticonRow
					.setModel((AbstractSingleConversationRow.Model) model);

			break;

		case SPECIAL_FRIEND_LISTING_ROW:
			SpecialFriendListingRow specialFriendListingRow;
			if (w != null && w instanceof SpecialFriendListingRow) {
				specialFriendListingRow = (SpecialFriendListingRow) w;
			} else {
				specialFriendListingRow = new SpecialFriendListingRow(ctx);
			}
			v = specialFriendListingRow;
			specialFriendListingRow
					.setModel((SpecialFriendListingRow.Model) model);

			break;

		case CONVERSATIONS_ROW:
			ConversationsRow conversationsRow;
			if (w != null && w instanceof ConversationsRow) {
				conversationsRow = (ConversationsRow) w;
			} else {
				conversationsRow = new ConversationsRow(ctx);
			}
			v = conversationsRow;
			conversationsRow.setModel((ConversationsRow.Model) model);

			break;

		// Unlike the other cases, no setModel call is made; the view is returned as recycled or
		// newly built.
		case HOME_NOTIFICATIONS:
			HomeNoticationsView homenot1 = null;
			if (w != null && w instanceof HomeNoticationsView) {
				homenot1 = (HomeNoticationsView) w;
			} else {
				homenot1 = new HomeNoticationsView(ctx);
			}
			v = homenot1;
			break;

		// Suggestion rows use the general home template view and its Model class.
		case HOME_TEMPLATE_SUGGESTION:
			HomeTemplate35General friendRecommendation1 = null;
			if (w != null && w instanceof HomeTemplate35General) {
				friendRecommendation1 = (HomeTemplate35General) w;
			} else {
				friendRecommendation1 = new HomeTemplate35General(ctx);
			}
			v = friendRecommendation1;

			friendRecommendation1
					.setModel((HomeTemplate35General.Model) model);
			break;
		case STORE_CATEGORY_PLAIN_TEXT:
			PlainTextRow plainTextRow;
			if (w != null && w instanceof PlainTextRow) {
				plainTextRow = (PlainTextRow) w;
			} else {
				plainTextRow = new PlainTextRow(ctx);

			}
			v = plainTextRow;
			plainTextRow.setModel((com.vellevia.android.store.PlainTextRow.Model) model);
			break;

		case MANAGE_BLOCKED_VIEW:
			ManageBlockedRow sb;
			if (w != null && w instanceof ManageBlockedRow) {
				sb = (ManageBlockedRow) w;
			} else {
				sb = new ManageBlockedRow(ctx);
			}
			v = sb;
			sb.setModel((ManageBlockedRow.Model) model);
			break;

		// Types without a case of their own reach this branch and are routed by the model's class
		// instead of its type. Any other class throws IllegalStateException naming that class; for
		// example, a STORE_SEARCH model that is none of these three classes fails here.
		default:
			// The load-more row is returned without a setModel call, as recycled or newly built.
			if (model instanceof RowLoadMore.Model) {
				if (w != null && w instanceof RowLoadMore) {
					v = (RowLoadMore) w;
				} else {
					v = new RowLoadMore(ctx);
				}
			} else if (model instanceof RowContactView.Model) {
				if (w != null && w instanceof RowContactView) {
					v = (RowContactView) w;
				} else {
					v = new RowContactView(ctx);
				}
				((RowContactView) v)
						.setModel((com.vellevia.android.select_recipients.RowContactView.Model) model);
				break;
			} else if (model instanceof com.vellevia.android.search.SearchFriendWithConversationRow.Model) {
				if (w != null
						&& w instanceof SearchFriendWithConversationRow) {
					v = (SearchFriendWithConversationRow) w;
				} else {
					v = new SearchFriendWithConversationRow(ctx);
				}
				((SearchFriendWithConversationRow) v)
						.setModel((SearchFriendWithConversationRow.Model) model);
			} else {
				throw new IllegalStateException("Unexpected model :" + model.getClass());
			}

		}
		// v is non-null here, because every case assigns it and the default branch either assigns
		// it or throws.
		return v;
	}

	/**
	 * Base contract for every row. getType() drives the dispatch in getView, and extending
	 * Serializable lets row lists and the pages holding them be serialized.
	 */
	public interface RowModelIf extends Serializable {

		/**
		 * Eight constants have no case in getView: FULL_WIDTH_WEB_VIEW, HORIZONTAL_LIST_PINNATTAS,
		 * HORIZONTAL_LIST_FRIENDS, CONTACT, CONTACT_GRID_CONNECT_NETWORK,
		 * MYPINNATTAS_TRANSACTION_DATA, STORE_SEARCH and LOAD_MORE. Their models go through the
		 * default branch. A new constant also lands there unless a case is added for it.
		 */
		public enum Type {
			VELLEVIA_OVERVIEW_CUSTOM_PHOTO,
			VELLEVIA_OVERVIEW_CUSTOM_AUDIO, 
			VELLEVIA_OVERVIEW_CUSTOM_TEXT, 
			VELLEVIA_OVERVIEW_CUSTOM_NUMBER,
			VELLEVIA_OVERVIEW_CUSTOM_LIST,
			VELLEVIA_OVERVIEW_CUSTOM_CARD,
			CATEGORY_VELLEVIA,
			STORE_TWO_ROW,
			// home templates
			HOME_TEMPLATE_PINNATTAS_4_SLOTS, HOME_TEMPLATE_PINNATTAS_2_SLOTS, HOME_TEMPLATE_SPECIFIC_VELLEVIA_TO_SPECIFIC_FRIEND, HOME_TEMPLATE_FRIENDS_2_SLOTS, HOME_TEMPLATE_FRIENDS_4_SLOTS, HOME_TEMPLATE_FRIENDS_5_SLOTS, HOME_TEMPLATE_FRIENDS_7_SLOTS, HOME_TEMPLATE_FRIENDS_8_SLOTS, HOME_TEMPLATE_FRIENDS_HORIZONTAL_SCROLL, HOME_TEMPLATE_FRIEND_SINGLE_BIRTHDAY, EMPTY, NAME_SELECTOR,

			STORE_CATEGORY_PLAIN_TEXT, SINGLE_CONVERSATION_TEXT, SINGLE_CONVERSATION_EMOTICON, SINGLE_CONVERSATION_VELLEVIA, HOME_NOTIFICATIONS, HOME_TEMPLATE_SUGGESTION, CONVERSATIONS_ROW, SPECIAL_FRIEND_LISTING_ROW, STORE_CATEGORY,

			FULL_WIDTH_WEB_VIEW, HORIZONTAL_LIST_PINNATTAS, HORIZONTAL_LIST_FRIENDS, CONTACT, CONTACT_INVITE,

			MANAGE_BLOCKED_VIEW, CONTACT_GRID_CONNECT_NETWORK, MYPINNATTAS_TRANSACTION_DATA,

			STORE_SEARCH, LOAD_MORE, CONVERSATION_NEW, SINGLE_CONVERSATION_FEEDBACK, SINGLE_CONVERSATION_FACEBOOK
		}

		/**
		 * Interface fields are implicitly public static final, so this one placeholder instance is
		 * shared by all callers. Its EMPTY type makes getView return a hidden layout. A
		 * deserialized copy is a different object, so compare placeholders by getType() rather
		 * than by identity.
		 */
		public static RowModelIf EMPTY = new RowModelIf() {

			private static final long serialVersionUID = -3798737227941340652L;

			@Override
			public Type getType() {
				return Type.EMPTY;
			}

			@Override
			public int getId() {
				// A fixed id, the same for every use of the placeholder.
				return -2;
			}

		};

		public Type getType();

		public int getId();
	}

	/**
	 * A row that also carries a category id and a title formatted for display.
	 */
	public interface RowCategoryModelIf extends RowModelIf {

		long getCategoryId();

		String getFormattedTitle();
	}

	/**
	 * A page of rows: it can add a row at the top, remove one or all, sort, filter, and report its
	 * rows by index or as a list. Mutations are expected to be reported through the single
	 * OnChangeListener.
	 */
	public static interface PageModelIf extends Serializable {

		public static interface OnChangeListener {
			void onChanged();
		}

		/**
		 * Takes one listener rather than a list of them.
		 */
		void setOnChangeListener(OnChangeListener listener);

		/**
		 * Adds the row at the top.
		 */
		public void addRowOnTop(RowModelIf model);

		public void removeRow(RowModelIf model);

		public void removeAll();

		public void sort(Comparator<RowModelIf> comparator);

		public ArrayList<RowModelIf> getRows();

		public int getRowCount();

		public RowModelIf getRow(int index);

		/**
		 * Returns the boxed Integer, so an implementation may return null to signal that no color
		 * is set.
		 */
		public Integer getBackgroundColor();

		public int getId();

		public String getTitle();

		public boolean hasMore();

		/**
		 * Activity extends Context, so the same object can be passed on as the context argument of
		 * Filter.accept.
		 */
		public void apply(Filter<RowModelIf> filter, Activity activity);
	}

	/**
	 * Decides row by row which rows a page keeps; R narrows the row type the filter handles.
	 */
	public interface Filter<R extends RowModelIf> {
		/**
		 * Tells whether the row may remain in the page.
		 * */
		boolean accept(R model, Context context);

		/**
		 * Called once before {@link #accept(RowModelIf, Context)} is called.
		 * */
		void beforeFiltering();

		/**
		 * Compares filters by the implementation's own rules instead of equals(). Together with
		 * isSubsetOf, it lets a caller tell whether a new filter differs from, or narrows, the one
		 * already applied.
		 */
		public boolean isEqualTo(Filter<R> other);

		public boolean isSubsetOf(Filter<R> other);
	}
}
