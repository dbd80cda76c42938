/*
 * Holds the user's profile as the reply's "data" JSON and reads every field from it on demand
 * instead of copying it into fields. The object is kept twice: as a string, which serializes, and
 * as a transient parsed JSONObject, which data() rebuilds from the string after deserialization.
 * Every write goes through put or resetPhone, which change the JSONObject and then refresh the
 * string so that the two stay equal. Nested socials and subscriptions become Social and
 * ActiveSubscription objects on each call. toJSON wraps the data with an error envelope the
 * constructor can read again.
 */
package com.vellevia.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.VelleviaConstants;

/**
 * The user's own profile, as the server answers a login, a signup, a profile fetch or update:
 * credentials (id, access token), names, gender, date of birth, e-mail and phone, the networks the
 * user connected (socials) and the subscriptions.
 * 
 * It keeps the reply's "data" object as it came, so toJSON gives back an envelope the constructor
 * reads again (the profile is stored that way).
 */
public class UpdateProfile extends HasResponseStatusImpl {

	private static final long serialVersionUID = 3526794911846262318L;

	private static final String JSON_KEY_ERROR = "error";
	private static final String JSON_KEY_DATA = "data";

	private static final String JSON_KEY_UID = "uId";
	private static final String JSON_KEY_ACCESS_TOKEN = "accessToken";
	private static final String JSON_KEY_FIRST_NAME = "firstName";
	private static final String JSON_KEY_LAST_NAME = "lastName";
	private static final String JSON_KEY_GENDER = "gender";
	private static final String JSON_KEY_EMAIL = "email";
	private static final String JSON_KEY_CONTACT_EMAIL = "contactEmail";
	private static final String JSON_KEY_PHONE = "phone";
	private static final String JSON_KEY_PROFILE_IMAGE = "profileImage";
	private static final String JSON_KEY_SOCIALS = "socials";
	private static final String JSON_KEY_SUBSCRIPTIONS = "subscriptions";
	private static final String JSON_KEY_ZIP_EXTENSION = "zipExtension";
	private static final String JSON_KEY_TUTORIAL_PLAYBACK_REQUIRED = "tutorialPlaybackRequired";

	private static final String GENDER_FEMALE = "female";

	/**
	 * The "data" object of the reply, as text.
	 */
	private String data;

	/**
	 * Transient, so it is null after deserialization until data() parses the string again.
	 */
	private transient JSONObject dataJSON;

	/**
	 * Not in the JSON, so toJSON does not keep it.
	 */
	private boolean fromSignup = false;

	/**
	 * Not in the JSON; used only by toUserProfile.
	 */
	private byte[] photo;

	/**
	 * @param json
	 *            the whole reply; null or one without "data" gives an empty profile
	 */
	public UpdateProfile(JSONObject json) {
		super(json);
		final JSONObject dataObject = json == null ? null : json.optJSONObject(JSON_KEY_DATA);
		// A missing or non-object "data" becomes an empty object, so every getter has something to
		// read.
		dataJSON = dataObject == null ? new JSONObject() : dataObject;
		data = dataJSON.toString();
	}

	/**
	 * A string that cannot be parsed yields an empty profile instead of an error.
	 */
	private synchronized JSONObject data() {
		if (dataJSON == null) {
			try {
				dataJSON = new JSONObject(data);
			} catch (final JSONException e) {
				dataJSON = new JSONObject();
			}
		}
		return dataJSON;
	}

	private synchronized void put(final String key, final Object value) throws JSONException {
		data().put(key, value);
		// Refreshes the string after each write; without it the change would be lost on
		// serialization or in toJSON.
		data = data().toString();
	}

	/**
	 * The value, or null when the key is missing or null.
	 */
	private String getString(final String key) {
		final JSONObject dataObject = data();
		// optString alone would give "" for a missing key and "null" for a JSON null, so isNull is
		// checked first.
		return dataObject.isNull(key) ? null : dataObject.optString(key);
	}

	public String getVelleviaId() {
		return getString(JSON_KEY_UID);
	}

	public void setVelleviaId(final String velleviaId) throws JSONException {
		put(JSON_KEY_UID, velleviaId);
	}

	public String getAccessToken() {
		return getString(JSON_KEY_ACCESS_TOKEN);
	}

	public void setAccessToken(final String accessToken) throws JSONException {
		put(JSON_KEY_ACCESS_TOKEN, accessToken);
	}

	public String getFirstName() {
		return getString(JSON_KEY_FIRST_NAME);
	}

	public String getLastName() {
		return getString(JSON_KEY_LAST_NAME);
	}

	/**
	 * First and last name, separated by a space.
	 */
	public String getFullName() {
		// A missing part becomes empty and trim drops the spare space; with no first name and a
		// last name of Doe, the result is "Doe".
		return (CommonUtils.nullToEmpty(getFirstName()) + " " + CommonUtils.nullToEmpty(getLastName())).trim();
	}

	/**
	 * "male" or "female"; a profile without a gender counts as male.
	 */
	public String getGender() {
		return isMale() ? "male" : GENDER_FEMALE;
	}

	public boolean isMale() {
		// Only the exact string "female" counts as female; anything else, including "Female" or a
		// missing value, counts as male.
		return !GENDER_FEMALE.equals(getString(JSON_KEY_GENDER));
	}

	/**
	 * The date of birth, or null when the profile has none (or it cannot be read).
	 */
	public Date getDateOfBirth() {
		try {
			final Date dateOfBirth = CommonUtils.parseDateOfBirth(data());
			// DATE_0 stands for no date of birth and is mapped to null.
			return VelleviaConstants.DATE_0.equals(dateOfBirth) ? null : dateOfBirth;
		} catch (final JSONException e) {
			return null;
		}
	}

	/**
	 * The age in years, or 0 when the date of birth is not known.
	 */
	public int getAge() {
		final Date dateOfBirth = getDateOfBirth();
		if (dateOfBirth == null) {
			return 0;
		}
		final Calendar birth = Calendar.getInstance();
		birth.setTime(dateOfBirth);
		final Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// Takes off a year while this year's birthday is still ahead: born on day 200 of 1990 and
		// asked on day 150 of 2020, 30 becomes 29.
		if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		// A birth date in the future would give a negative age, which is clamped to 0.
		return Math.max(age, 0);
	}

	/**
	 * The e-mail the user logs in with.
	 */
	public String getEmail() {
		return getString(JSON_KEY_EMAIL);
	}

	/**
	 * The e-mail to reach the user at.
	 */
	public String getContactEmail() {
		return getString(JSON_KEY_CONTACT_EMAIL);
	}

	/**
	 * The registered phone, as country prefix and number ("+30-6912345678").
	 */
	public String getPhone() {
		return getString(JSON_KEY_PHONE);
	}

	/**
	 * Forgets the phone and the phone networks (after the phone was deregistered).
	 */
	public synchronized void resetPhone() {
		// Changes the parsed object in place and refreshes the string only at the end, all under
		// the object's lock.
		data().remove(JSON_KEY_PHONE);
		final JSONArray socials = data().optJSONArray(JSON_KEY_SOCIALS);
		if (socials != null) {
			final JSONArray kept = new JSONArray();
			for (int i = 0; i < socials.length(); i++) {
				final JSONObject social = socials.optJSONObject(i);
				// Entries that are not objects are dropped along with the phone networks.
				if (social != null && !CommonUtils.isPhone(social.optString(Social.JSON_KEY_NETWORK))) {
					kept.put(social);
				}
			}
			try {
				data().put(JSON_KEY_SOCIALS, kept);
			} catch (final JSONException e) {
				// a JSONArray value is always accepted
			}
		}
		// Keeps the string in step with the changed object, as put does.
		data = data().toString();
	}

	public String getProfileImageUrlLarge() {
		final String profileImage = getString(JSON_KEY_PROFILE_IMAGE);
		// Falls back to the URL built from the user's id when the profile has no image.
		return CommonUtils.isEmptyOrNull(profileImage) ? LightContact.getVelleviaProfileImageUrl(true, getVelleviaId()) : profileImage;
	}

	/**
	 * The extension of the vellevia zips to download for this user, or null to keep the one used.
	 */
	public String getVelleviaZipExtension() {
		final String zipExtension = getString(JSON_KEY_ZIP_EXTENSION);
		// An empty value also means keep the extension already used.
		return CommonUtils.isEmptyOrNull(zipExtension) ? null : zipExtension;
	}

	public boolean checkIfTutorialPlaybackRequired() {
		return data().optBoolean(JSON_KEY_TUTORIAL_PLAYBACK_REQUIRED, false);
	}

	/**
	 * The networks the user connected (facebook, email, phone); never null.
	 */
	public List<Social> getSocials() {
		// A new list each call; changing it does not touch the profile.
		final List<Social> socials = new ArrayList<Social>();
		final JSONArray socialsJSON = data().optJSONArray(JSON_KEY_SOCIALS);
		if (socialsJSON != null) {
			for (int i = 0; i < socialsJSON.length(); i++) {
				final JSONObject social = socialsJSON.optJSONObject(i);
				if (social != null) {
					socials.add(new Social(social));
				}
			}
		}
		return socials;
	}

	/**
	 * The Facebook id of the user, or null when Facebook is not connected.
	 */
	public String getFacebookUserId() {
		for (final Social social : getSocials()) {
			if (CommonUtils.isFacebook(social.getNetwork())) {
				// Returns the first Facebook entry's id, even when there are several.
				return social.getNetworkId();
			}
		}
		return null;
	}

	/**
	 * True when the user logs in with Facebook only (no e-mail and password).
	 */
	public boolean isFacebookOnly() {
		boolean facebook = false;
		for (final Social social : getSocials()) {
			if (CommonUtils.isCustomEmail(social.getNetwork())) {
				// Any custom e-mail network ends the check at once, whatever the order; with no
				// socials at all the result is false.
				return false;
			}
			facebook |= CommonUtils.isFacebook(social.getNetwork());
		}
		return facebook;
	}

	/**
	 * The most recent of the active subscriptions, or null when none is active.
	 */
	public ActiveSubscription getLatestActiveSubscription() {
		ActiveSubscription latest = null;
		final JSONArray subscriptions = data().optJSONArray(JSON_KEY_SUBSCRIPTIONS);
		if (subscriptions != null) {
			for (int i = 0; i < subscriptions.length(); i++) {
				final JSONObject subscriptionJSON = subscriptions.optJSONObject(i);
				if (subscriptionJSON != null) {
					final ActiveSubscription subscription = new ActiveSubscription(subscriptionJSON);
					// The later start wins; on equal starts the earlier entry in the array is
					// kept, and inactive ones are never picked.
					if (subscription.isActive() && (latest == null || subscription.getStart() > latest.getStart())) {
						latest = subscription;
					}
				}
			}
		}
		return latest;
	}

	public boolean isFromSignup() {
		return fromSignup;
	}

	public void setFromSignup(final boolean fromSignup) {
		this.fromSignup = fromSignup;
	}

	/**
	 * The photo the user chose for the profile, when it was just sent.
	 */
	public void setPhoto(final byte[] photo) {
		this.photo = photo;
	}

	public User toUser() {
		return new User(getVelleviaId(), getFirstName(), getLastName(), getGender(), getDateOfBirth());
	}

	/**
	 * The profile as the profile form shows it.
	 */
	public UserProfile toUserProfile() {
		final UserProfile userProfile = new UserProfile();
		userProfile.setFullname(getFullName());
		userProfile.setEmail(getEmail());
		userProfile.setBirthDate(getDateOfBirth());
		userProfile.setMale(isMale());
		userProfile.setPhoto(photo);
		return userProfile;
	}

	/**
	 * The profile as a reply envelope, for the constructor to read back.
	 */
	public String toJSON() throws JSONException {
		final JSONObject error = new JSONObject();
		// With no status, "200" and an empty description are written so the constructor sees a
		// normal reply.
		error.put("errorCode", getErrorCode() == null ? "200" : getErrorCode());
		error.put("description", getDescription() == null ? "" : getDescription());
		final JSONObject json = new JSONObject();
		json.put(JSON_KEY_ERROR, error);
		// Parses the stored string again, so the envelope gets its own copy of the data.
		json.put(JSON_KEY_DATA, new JSONObject(data));
		return json.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getVelleviaId() + " " + getFullName();
	}

	/**
	 * A network connected to the account.
	 */
	public static class Social implements Serializable {

		private static final long serialVersionUID = -2330380458567416212L;

		static final String JSON_KEY_NETWORK = "network";
		private static final String JSON_KEY_NETWORK_ID = "networkId";
		private static final String JSON_KEY_VERIFIED = "verified";

		private final String network;
		private final String networkId;
		private final boolean verified;

		Social(final JSONObject json) {
			// The null fallback keeps a missing network or id null instead of an empty string.
			network = json.optString(JSON_KEY_NETWORK, null);
			networkId = json.optString(JSON_KEY_NETWORK_ID, null);
			verified = json.optBoolean(JSON_KEY_VERIFIED, false);
		}

		/**
		 * "facebook", "email" or "phone".
		 */
		public String getNetwork() {
			return network;
		}

		/**
		 * The user's id on the network: Facebook id, e-mail address or phone.
		 */
		public String getNetworkId() {
			return networkId;
		}

		public boolean isVerified() {
			return verified;
		}
	}

	/**
	 * A subscription to a premium plan. Times are epoch milliseconds.
	 */
	public static class ActiveSubscription implements Serializable {

		private static final long serialVersionUID = 6106645924473305016L;

		private final String planId;
		private final String title;
		private final long start;
		private final long end;
		private final boolean active;

		/**
		 * Missing start or end give 0 and a missing active flag gives false, so such a
		 * subscription is never picked as latest.
		 */
		ActiveSubscription(final JSONObject json) {
			planId = json.optString("planId", null);
			title = json.optString("title", null);
			start = json.optLong("start", 0);
			end = json.optLong("end", 0);
			active = json.optBoolean("active", false);
		}

		public String getPlanId() {
			return planId;
		}

		public String getTitle() {
			return title;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public boolean isActive() {
			return active;
		}
	}
}
