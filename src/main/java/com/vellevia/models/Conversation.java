package com.vellevia.models;

import android.content.Context;
import android.database.Cursor;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.utils.CursorUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorted newest first by lastUpdate; equals and hashCode use only the id.
 */
public class Conversation implements Comparable<Conversation> {
	
	private static final boolean SHOULD_CHECK_DB = true;
	
	@Override
	public int compareTo(Conversation another) {
		// Reverse-Sort according to last updated time
		int comp = CommonUtils.compareDates(this.lastUpdate, another.getLastUpdate());
		// Negated so later dates sort first. Equal dates fall back to id order, so conversations
		// with the same time keep a stable order.
		if (comp != 0) {
			comp = -comp;
		} else {
			comp = this.getId().compareTo(another.getId());
		}
		
		return comp;
	}
	
	private final String id;
	
	private String defaultNetworkId;
	private final LightContact otherUser;
	
	private final String status;
	
	/**
	 * Holds either seconds or milliseconds. Values below 2549477799 are read as seconds wherever a
	 * Date is built from them.
	 */
	private final AtomicLong lastUdateTime = new AtomicLong(0);
	private int counterNew; // conv thread
	private int counterUnread; // conv thread
	
	private Date lastUpdate;
	
	
	private boolean hidden = false;

	public Conversation(String id, LightContact otherContact, int counterNew, int counterUnread, Date lastupdate, String status, long lastUpdateTime, String defaultNetwork, boolean hidden) {
		this.id = id;
		this.otherUser = otherContact;
		this.counterNew = counterNew;
		this.counterUnread = counterUnread;
		this.lastUpdate = lastupdate;
		this.status = status;
		this.lastUdateTime.set(lastUpdateTime);
		this.defaultNetworkId = defaultNetwork;
		this.hidden = hidden;
		
		this.updateMaxTimestamp(this.lastUdateTime.get());
	}

	@Deprecated
	public Conversation(JSONObject json) throws JSONException {
		this.id = json.getString("threadId");
		
		JSONObject otherUserJson = json.optJSONObject("otherUser");
		if (otherUserJson != null) {
			LightContact parsedOtherUser = new LightContact(otherUserJson);
			
			LightContact fromDB = ContactServices.loadLightContactFromDB(parsedOtherUser.getProvider(), parsedOtherUser.getId(), parsedOtherUser.getLocalContactId());
			if (fromDB == null) { // Check if some of its serial networks is contained within DB (previously updated)
				
				JSONObject sn = otherUserJson.optJSONObject("sn");
				
				if (sn != null) {
					String lastNetwork = null;
					String lastNetworkId = null;
					
					Iterator<String> iter = sn.keys();
					// Stops at the first network the DB knows. If none is found, lastNetwork and
					// lastNetworkId hold the last key visited.
					while (iter.hasNext()) { // TODO: we should have logic to tell the "best" network id possible
						String network = iter.next();
						String networkId = sn.getString(network);
						
						lastNetwork = network;
						lastNetworkId = networkId;
						fromDB = ContactServices.loadLightContactFromDB(network, networkId, 0);
						if (fromDB != null) {
							break;
						}
					}
					
					// If `fromDB` is still null we need to make it manually:
					if (fromDB == null) {
						// defaultNetworkId is set only on this manual path, and only for a valid
						// email or phone; otherwise it stays null.
						if ("email".equals(lastNetwork) && CommonUtils.isValidEmail(lastNetworkId)) {
							this.defaultNetworkId = lastNetworkId;
							fromDB = LightContact.newEmail(this.defaultNetworkId);
							
						} else if ("phone".equals(lastNetwork) && CommonUtils.isValidPhone(lastNetworkId)) {
							this.defaultNetworkId = lastNetworkId;
							fromDB = LightContact.newPhone(this.defaultNetworkId);
						}
					}
				}
			}
			
			if (fromDB != null) {
				this.otherUser = fromDB;
			} else {
				this.otherUser = parsedOtherUser;
			}
		} else {
			// A missing "otherUser" leaves otherUser null outside debug builds.
			this.otherUser = null;
			DebugUtils.throwIllegalStateInCaseOfDebug("Other User is not defined!");
		}
		
		this.status = json.optString("text", "");
		
		// A negative "new" is clamped to 0; "unread" is not clamped and defaults to 0.
		this.counterNew = Math.max(0, json.optInt("new", 0));
		
		this.counterUnread = json.optInt("unread");
		
		// lastUdateTime starts at 0, so a missing or non-positive value leaves lastUpdate null.
		int lastUdateTime = json.optInt("lastUpdate", 0); // utc seconds
		this.updateMaxTimestamp(lastUdateTime); // this performs refreshing
	}
	
	
	// -------------------------------------------------------------
	// Local Data
	public void hide() {
		// Sets the in-memory flag and also persists it, so the conversation stays hidden after
		// reload.
		this.hidden = true;
		DatabaseHandler.markConversationAsHidden(this.id);
	}
	
	public boolean isHidden() {
		return this.hidden;
	}
	
	
	// ------------------------------------------------------------
	public String getId() {
		return this.id;
	}
	
	public String getDefaultNetworkId() {
		return this.defaultNetworkId;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	/**
	 * Copies the default network id onto the contact on every call, which mutates the shared
	 * LightContact.
	 */
	public LightContact getOtherUser() { // Be careful! Default network ID could not have been set at creation time (but after)
		if (this.getDefaultNetworkId() != null) {
			this.otherUser.setDefaultNetowrkId(this.getDefaultNetworkId());
		}
		return this.otherUser;
	}
	
	public void resetCounterNew() {
		this.counterNew = 0;
		DatabaseHandler.resetConversationCounterNew(this.id);
	}
	
	public void loadCounterUnreadFromDB() {
		// Only this write is synchronized; getCounterUnread reads without the lock.
		synchronized (this) {
			this.counterUnread = DatabaseHandler.getUnreadCounter(this.getId());
		}
	}
	
	public int getCounterNew() {
		return this.counterNew;
	}
	
	public int getCounterUnread() {
		return this.counterUnread;
	}
	
	public long getLastUpdateTime() {
		return this.lastUdateTime.get();
	}
	
	public Date getLastUpdate() {
		return this.lastUpdate;
	}
	
	/**
	 * Only moves the timestamp forward. An equal or older value returns false and leaves
	 * lastUpdate untouched. The lock keeps the check, the set and the Date update together.
	 */
	public boolean updateMaxTimestamp(long newTimestamp) {
		boolean updated = false;
		synchronized (this.lastUdateTime) {
			if (this.lastUdateTime.get() < newTimestamp) {
				this.lastUdateTime.set(newTimestamp);
				
				// Re-format: small values are seconds, larger ones already milliseconds
				long lastUpdateMillis = (this.lastUdateTime.get() < 2549477799L) ? this.lastUdateTime.get() * 1000 : this.lastUdateTime.get(); // Magic number. Sad!
				this.lastUpdate = new Date(lastUpdateMillis);
				
				updated = true;
			}
		}
		
		return updated;
	}
	
	/**
	 * Uses only id, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Conversation other = (Conversation) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// DB
	public static Conversation parseRow(Context ctx, Cursor cursor, int position) {
		Conversation conv = null;
		synchronized (cursor) {
			cursor.moveToPosition(position);
		
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String otherUserId = CursorUtils.getString(cursor, "other_user_id");
			int otherUserProviderDB = CursorUtils.getInt(cursor, "other_user_provider");
			int counterNew = CursorUtils.getInt(cursor, "new_counter");
			int counterUnread = CursorUtils.getInt(cursor, "unread_counter");
			Date lastUpdate = new Date(CursorUtils.getLong(cursor, "last_update_convs"));
			String status = CursorUtils.getString(cursor, "status");
			
			long lastUpdateTime = CursorUtils.getLong(cursor, "last_update_convs");
			if (lastUpdateTime < 2549477799L) {
				// Sad but... magic numbers
				lastUpdateTime *= 1000;
			}
			
			boolean hidden = (CursorUtils.getInt(cursor, "is_hidden") == 1); // [0;1]
			
			com.vellevia.models.LightContact otherUser = null;
			String defaultNetworkId = null;
			
			String otherUserProvider;
			// Code 2 or 3 becomes email or phone depending on the id's format, falling back to
			// phone. Code 1 is facebook, and any other code is vellevia. otherUserProvider is
			// never null after this.
			switch (otherUserProviderDB) {
			case 2:
			case 3:
				if (CommonUtils.isValidEmail(otherUserId)) {
					otherUserProvider = "email";
				} else if (CommonUtils.isValidPhone(otherUserId)) {
					otherUserProvider = "phone";
				} else {
					otherUserProvider = "phone";
					if (Logger.LOG) {
						DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected");
					}
				}
				break;
			case 1:
				otherUserProvider = "facebook";
				
				break;
			default:
				otherUserProvider = "vellevia";
				break;
			}
			
			if (otherUserId != null && otherUserProvider != null) {
				LightContact fromDB = ContactServices.loadLightContactFromDB(otherUserProvider, otherUserId, -1);
				if (fromDB == null) { // Create manually
					if ("email".equals(otherUserProvider) && CommonUtils.isValidEmail(otherUserId)) {
						fromDB = LightContact.newEmail(otherUserId);
						
					} else if ("phone".equals(otherUserProvider) && CommonUtils.isValidPhone(otherUserId)) {
						fromDB = LightContact.newPhone(otherUserId);
						
					} else if ("facebook".equals(otherUserProvider)) {
						// Placeholder contacts start as "Unknown"; the names are overwritten below
						// from the row's columns.
						fromDB = LightContact.newFacebook("Unknown", "", otherUserId, true, new Date(0));
						
					} else { // Otherwise was `VELLEVIA`
						fromDB = LightContact.newVellevia("Unknown", null, otherUserId, true, new Date(0), new Date(0), -1, 0, false, false, null);
						
					}
					
					fromDB.setFirstName(CursorUtils.getString(cursor, "other_user_firstname"));
					fromDB.setLastName(CursorUtils.getString(cursor, "other_user_lastname"));
				}
				otherUser = fromDB;
			}
			
			if (otherUser != null) {
				defaultNetworkId = otherUser.getDefaultNetowrkId();
			}
			
			// Error cases
			if (otherUser == null) {
				// Reached only when other_user_id is null. Outside debug builds the conversation
				// is still built with a null other user.
				DebugUtils.throwIllegalStateInCaseOfDebug("Invalid other User");
			}
			
			conv = new Conversation(id, otherUser, counterNew, counterUnread, lastUpdate, status, lastUpdateTime, defaultNetworkId, hidden);
		
		}
		return conv;
	}
	
	
	
}
