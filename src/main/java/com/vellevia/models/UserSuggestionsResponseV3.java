/*
 * Turns the templates array of the home reply into an unmodifiable list of home template models,
 * one per entry that toModel can build from the entry's shared fields and its pinnattas or friends
 * array. An entry that throws while being read is logged and reported, and the other entries still
 * parse. Unknown types, and friend templates with no friends, give null and are dropped. merge
 * copies the hidden and seen state from the held list onto a newer reply's list and then adopts
 * it. The static recent-conversations method reads the local database and has nothing to do with
 * any reply.
 */
package com.vellevia.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.database.Cursor;

import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.home.rows.HomeTemplate35FriendsAbstract;
import com.vellevia.android.home.rows.HomeTemplate35General;
import com.vellevia.android.home.rows.HomeTemplate35Pinnattas2Slots;
import com.vellevia.android.home.rows.HomeTemplate35Pinnattas4Slots;
import com.vellevia.android.home.rows.HomeTemplate35SpecificVelleviaToSpecificFriend;
import com.vellevia.android.home.rows.HomeTemplateModel;
import com.vellevia.android.sqlite.DatabaseHandler;

/**
 * The home feed: the suggestions (vellevias, friends to send to, general notes), each drawn by a
 * home template. A template the app does not know, or cannot read, is left out.
 */
public class UserSuggestionsResponseV3 extends HasResponseStatusImpl {

	private static final long serialVersionUID = -8757271373283823024L;

	private static final String TEMPLATE_PINNATTAS_4 = "pinnattas4";
	private static final String TEMPLATE_PINNATTAS_2 = "pinnattas2";
	private static final String TEMPLATE_SPECIFIC_VELLEVIA_TO_FRIEND = "specificVelleviaToFriend";
	private static final String TEMPLATE_FRIENDS_PREFIX = "friends";
	private static final String TEMPLATE_SINGLE_FRIEND_WITH_OVERLAY = "singleFriendWithOverlay";
	private static final String TEMPLATE_GENERAL = "general";

	/**
	 * Volatile so that a list swapped in by merge is visible to other threads that read
	 * getSuggestions; it is always an unmodifiable list built by a constructor.
	 */
	private volatile List<HomeTemplateModel> suggestions;

	public UserSuggestionsResponseV3(final JSONObject json) {
		super(json);
		final List<HomeTemplateModel> parsed = new ArrayList<HomeTemplateModel>();
		// optJSONObject and optJSONArray return null instead of throwing, so a missing data or
		// templates entry gives an empty list.
		final JSONObject data = json.optJSONObject("data");
		final JSONArray templates = data == null ? null : data.optJSONArray("templates");
		if (templates != null) {
			for (int i = 0; i < templates.length(); i++) {
				// Each entry has its own try, so one bad entry costs only itself.
				try {
					final HomeTemplateModel model = toModel(templates.getJSONObject(i));
					if (model != null) {
						parsed.add(model);
					}
				} catch (final Exception e) {
					if (Logger.LOG) {
						Logger.report(UserSuggestionsResponseV3.class, "constructor", e);
					}
					BugHandler.sendException(e);
				}
			}
		}
		suggestions = Collections.unmodifiableList(parsed);
	}

	private static HomeTemplateModel toModel(final JSONObject template) throws JSONException {
		// template and id are required: getString throws, and the constructor's loop then skips
		// the entry. The other fields are read through optString and are null when absent.
		final String type = template.getString("template");
		final String id = template.getString("id");
		final String campaignId = optString(template, "campaignId");
		final String icon = optString(template, "icon");
		final String title = optString(template, "title");
		final String titleTextColor = optString(template, "titleTextColor");
		final String footer = optString(template, "footer");
		final String action = optString(template, "action");

		final HomeTemplateModel model;
		if (TEMPLATE_PINNATTAS_4.equals(type)) {
			// optInt gives 0 when "more" is absent.
			model = new HomeTemplate35Pinnattas4Slots.Model(icon, getPinnattas(template), template.optInt("more"), title, titleTextColor, footer, action, id,
					campaignId);
		} else if (TEMPLATE_PINNATTAS_2.equals(type)) {
			model = new HomeTemplate35Pinnattas2Slots.Model(icon, getPinnattas(template), template.optInt("more"), title, titleTextColor, footer, action, id,
					campaignId);
		} else if (TEMPLATE_SPECIFIC_VELLEVIA_TO_FRIEND.equals(type)) {
			final LightContact[] friends = getFriends(template);
			// Only the first friend is used; velleviaDesignId is required, and a missing one
			// throws, which skips the entry.
			model = friends.length == 0 ? null : new HomeTemplate35SpecificVelleviaToSpecificFriend.Model(icon, optString(template, "overlay"),
					template.getInt("velleviaDesignId"), friends[0], title, titleTextColor, footer, action, id, campaignId);
		} else if (TEMPLATE_SINGLE_FRIEND_WITH_OVERLAY.equals(type) || type.startsWith(TEMPLATE_FRIENDS_PREFIX)) {
			// The number of friends chooses the template.
			final LightContact[] friends = getFriends(template);
			// With no friends there is no model to generate, so the entry is dropped.
			model = friends.length == 0 ? null : HomeTemplate35FriendsAbstract.Model.generateModel(icon, optString(template, "overlay"), friends, title,
					titleTextColor, footer, action, optString(template, "actionOnSelectSingleFriend"), id, campaignId);
		} else if (TEMPLATE_GENERAL.equals(type)) {
			model = new HomeTemplate35General.Model(icon, optString(template, "image"), title, titleTextColor, footer, action, id, campaignId);
		} else {
			// The recent conversations are always on the home screen, and other templates are
			// not known.
			if (Logger.LOG) {
				Logger.Log(UserSuggestionsResponseV3.class, "toModel", "skipped template: ", type);
			}
			model = null;
		}
		return model;
	}

	private static String optString(final JSONObject json, final String key) {
		// isNull is true both for a missing key and for JSON null, and both give Java null instead
		// of optString's fallback text.
		return json.isNull(key) ? null : json.optString(key);
	}

	private static LightVellevia[] getPinnattas(final JSONObject template) throws JSONException {
		final List<LightVellevia> pinnattas = new ArrayList<LightVellevia>();
		final JSONArray pinnattasJSON = template.optJSONArray("pinnattas");
		if (pinnattasJSON != null) {
			for (int i = 0; i < pinnattasJSON.length(); i++) {
				// Every entry is parsed as a Gipht and held as a LightVellevia.
				pinnattas.add(new Gipht(pinnattasJSON.getJSONObject(i)));
			}
		}
		return pinnattas.toArray(new LightVellevia[pinnattas.size()]);
	}

	private static LightContact[] getFriends(final JSONObject template) throws JSONException {
		final List<LightContact> friends = new ArrayList<LightContact>();
		final JSONArray friendsJSON = template.optJSONArray("friends");
		if (friendsJSON != null) {
			for (int i = 0; i < friendsJSON.length(); i++) {
				friends.add(new LightContact(friendsJSON.getJSONObject(i)));
			}
		}
		return friends.toArray(new LightContact[friends.size()]);
	}

	/**
	 * The suggestions, in the order the server gave them.
	 */
	public List<HomeTemplateModel> getSuggestions() {
		return suggestions;
	}

	/**
	 * Takes the newer suggestions. A suggestion held already keeps what the user did with it: it
	 * stays hidden, or seen.
	 */
	public void merge(final UserSuggestionsResponseV3 newer) {
		if (newer == null) {
			return;
		}
		final List<HomeTemplateModel> held = suggestions;
		for (final HomeTemplateModel suggestion : newer.getSuggestions()) {
			// Matches a new suggestion to a held one through the models' equals.
			final int index = held.indexOf(suggestion);
			if (index >= 0) {
				final HomeTemplateModel old = held.get(index);
				if (old.isHidden()) {
					suggestion.hide();
				}
				if (!old.isNew()) {
					suggestion.markAsOld();
				}
			}
		}
		// The newer list replaces the held one outright, so held suggestions missing from the
		// newer reply are dropped.
		suggestions = newer.getSuggestions();
	}

	/**
	 * The other users of the conversations shown, latest first, each once with the id of that
	 * conversation; null when they cannot be read. It reads the database.
	 */
	public static LightContact[] getRecentConversationsAsFriendsArray() {
		final Context ctx = VelleviaApplication.get();
		final Cursor cursor = DatabaseHandler.getUserConversationsFromDatabase(ctx);
		// No cursor means no conversations can be read, which is reported as null rather than as
		// an empty array.
		if (cursor == null) {
			return null;
		}
		try {
			final List<LightContact> friends = new ArrayList<LightContact>();
			final Set<String> ids = new HashSet<String>();
			// Reads the rows by position, in the order of the cursor.
			for (int position = 0; position < cursor.getCount(); position++) {
				final Conversation conversation = Conversation.parseRow(ctx, cursor, position);
				final LightContact otherUser = conversation.getOtherUser();
				// ids.add returns false for an id already seen, so a user with several
				// conversations appears once, with the id of the first such row.
				if (otherUser != null && ids.add(otherUser.getId())) {
					otherUser.setUserConversationId(conversation.getId());
					friends.add(otherUser);
				}
			}
			return friends.toArray(new LightContact[friends.size()]);
		} catch (final Exception e) {
			if (Logger.LOG) {
				Logger.report(UserSuggestionsResponseV3.class, "getRecentConversationsAsFriendsArray", e);
			}
			BugHandler.sendException(e);
			return null;
		} finally {
			// Runs on both the success path and the failure path, so the cursor is closed either
			// way.
			cursor.close();
		}
	}
}
