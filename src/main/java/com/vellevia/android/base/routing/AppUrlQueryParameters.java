/*
 * Parses the query string of an app URL into named fields, each keeping the default on its
 * declaration when the URL lacks it. The constructor splits the query on "&" and "=" and decodes
 * each value once. selectFriends is turned into LightContact recipients, and vellevia ids missing
 * from the local database are collected in friendsUidsToLoad. A caller that later obtains those
 * friends passes them to updateSelectedRecipients, which adds them to the recipient list. Other
 * names are matched exactly, and unknown names are ignored.
 */
package com.vellevia.android.base.routing;

import android.net.Uri;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.models.LightContact;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUrlQueryParameters {
	
	public static final String APP_URL_PARAMETER_M_ID="mId";
	public static final String APP_URL_PARAMETER_VELLEVIA_ID="velleviaId";
	public static final String APP_URL_PARAMETER_TR_ID="trId";
	public static final String APP_URL_PARAMETER_SENDER_ID="senderId";
	public static final String APP_URL_PARAMETER_SENDER_NAME="senderName";
	public static final String APP_URL_PARAMETER_SENDER_NETWORK="senderNetwork";
	public static final String APP_URL_PARAMETER_CARD="card";
	public static final String APP_URL_PARAMETER_CUSTOM_DATA="customData";
	public static final String APP_URL_PARAMETER_RESOURCES="resources";
	public static final String APP_URL_PARAMETER_NEXT_ACTION="nextAction";
	public static final String APP_URL_PARAMETER_METADATA="metadata";
	public static final String APP_URL_PARAMETER_ON_CARD_SHOW_DIALOG="onCardShowDialog";
	public static final String APP_URL_PARAMETER_SKIP_MANUAL_INVITATION="skipManualInvitation";
	public static final String APP_URL_PARAMETER_BROADCAST_MESSAGE_ON_COMPLETE="broadcastMessageOnComplete";
	public static final String APP_URL_PARAMETER_SELECT_FRIENDS="selectFriends";
	public static final String APP_URL_PARAMETER_QUERY_KEYWORD="q";
	public static final String APP_URL_PARAMETER_FROM_NOTIFICATION_TYPE="notificationType";
	/**
	 * set if the app start flow is called through an internal caller
	 */
	public static final String APP_URL_PARAMETER_INTERNALL_CALLER="internal_caller";
	
	/**
	 * A repeated simple parameter keeps its last value, because each occurrence overwrites the
	 * field.
	 */
	private String fromNotificationType=null;
	private String keyword="";
	private String customData="{}";
	private String resources="[]";
	private String card="";
	private String nextAction="";
	private String senderName="";
	/**
	 * A sender without an explicit network is taken to be on vellevia.
	 */
	private String senderNetwork="vellevia";
	private String senderId="";
	private String velleviaId="";
	private String transactionId="";
	private String messageId="";
	private String onCardShowDialog=null;
	private String internalCaller=null;
	private String metadata=null;
	/**
	 * Stays null unless selectFriends holds at least one entry, so callers must check for null.
	 */
	private ArrayList<LightContact> selectedRecipients=null;
	private boolean skipManualInvitation=false;
	private String broadcastMessageOnComplete=null;
	/**
	 * Ordered set of vellevia uids named in selectFriends that were not found in the database.
	 */
	private final TreeSet<String> friendsUidsToLoad= new TreeSet<String>();
	
	public AppUrlQueryParameters(String url) {
		
		friendsUidsToLoad.clear();
		
		if(!CommonUtils.isEmptyOrNull(url)){
			int questionMarkPos = url.indexOf("?");
			// Only text after the first "?" counts; a URL without "?" yields no parameters and
			// keeps every default.
			String queryStr = questionMarkPos < 0 ? "" : url.substring(questionMarkPos + 1);
			if (!CommonUtils.isEmptyOrNull(queryStr)) {
				
				String[] queryParts = queryStr.split("&");
				
				for (String queryPart : queryParts) {
					
					// Parts without "=" go to the else branch, which reports only the non-blank
					// ones.
					if (queryPart.contains("=")) {
						// For "k=a=b" the split gives ["k","a","b"], so only "a" is kept as the
						// value; a part such as "=x" has an empty name and matches nothing.
						String[] part = queryPart.split("=");
						String paramName = part[0];
						// a part such as "q=" has no value after splitting
						String paramValue = part.length > 1 ? Uri.decode(part[1]) : "";
						
						// Each part sets at most one field, taken from the first matching name in
						// this chain.
						if (paramName.equals(APP_URL_PARAMETER_BROADCAST_MESSAGE_ON_COMPLETE)) broadcastMessageOnComplete=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_SKIP_MANUAL_INVITATION)) skipManualInvitation="true".equals(paramValue);
						else if (paramName.equals(APP_URL_PARAMETER_METADATA)) metadata=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_M_ID)) messageId=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_FROM_NOTIFICATION_TYPE)) fromNotificationType=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_ON_CARD_SHOW_DIALOG)) onCardShowDialog=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_TR_ID)) transactionId=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_VELLEVIA_ID)) velleviaId=paramValue;						
						else if (paramName.equals(APP_URL_PARAMETER_SENDER_NETWORK)) senderNetwork=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_SENDER_ID)) senderId=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_SENDER_NAME)) senderName=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_CARD)) card=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_NEXT_ACTION)) {
							// Already decoded once above, so a value encoded twice arrives plain.
							// A value that cannot be decoded again is kept as it is.
							try {
								// Example: the query carries "a%253Db", which the first decode
								// turns into "a%3Db" and this one into "a=b". URLDecoder also
								// turns "+" into a space.
								nextAction = paramValue == null ? null : URLDecoder.decode(paramValue);
							} catch (IllegalArgumentException e) {
								nextAction = paramValue;
							}
						} else if (paramName.equals(APP_URL_PARAMETER_RESOURCES)) resources=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_CUSTOM_DATA)) customData=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_QUERY_KEYWORD)) keyword=paramValue;
						else if (paramName.equals(APP_URL_PARAMETER_INTERNALL_CALLER)) internalCaller=paramValue;
						
						else if(paramName.equalsIgnoreCase(APP_URL_PARAMETER_SELECT_FRIENDS)){
							try {
								// selectFriends takes one JSON object or an array of them. Each
								// key is a network and its value the contact id, e.g.
								// [{"vellevia":"u1"},{"other":"7"}].
								if(paramValue.startsWith("{")){
									paramValue="["+paramValue+"]";//a single object is wrapped into an array
								}								
								JSONArray friendsJSON=new JSONArray(paramValue);
								// An empty array leaves selectedRecipients as it was; a non-empty
								// one replaces any list built by an earlier selectFriends part.
								if(friendsJSON.length()>0){
									this.selectedRecipients=new ArrayList<LightContact>();
									
									for(int i=0;i<friendsJSON.length();i++){
										// Entries that are not JSON objects are skipped.
										JSONObject json=friendsJSON.optJSONObject(i);
										if(json!=null){
											
											Iterator<String> iter=json.keys();
											while (iter.hasNext()) {
												// One object may hold several networks, and each one
												// yields its own recipient.
												String network = iter.next();
												String _id=json.optString(network);
												LightContact contact=ContactServices.loadLightContactFromDB(network, _id, 0L);
												// When a contact is not in the database, a vellevia
												// id is deferred to friendsUidsToLoad and added
												// later by updateSelectedRecipients. Any other
												// network gets a bare contact at once.
												if(contact==null){
													if(network.equals("vellevia")){
														// A deferred id gets no entry in selectedRecipients
														// until updateSelectedRecipients runs.
														friendsUidsToLoad.add(_id);
													}
													else{
														contact=new LightContact(network, _id);
													}
												}
												if(contact!=null){
													selectedRecipients.add(contact);
												}
											}
											
										}
									}
								}
							} catch (Exception e) {
								// Any failure is reported and parsing goes on with the next part;
								// recipients added before the failure stay in the list.
								BugHandler.sendException(new Exception("Error while parsing selected recipients of URL: "+url, e));
							}
						}						
					} else {
						// empty parts are not reported
						if (queryPart.trim().length() > 0) {
							// Logged only when Logger.LOG is set, while the event is sent either
							// way.
							if(Logger.LOG)Logger.report(AppUrlQueryParameters.class, "getQueryParameters", new Exception("Error while parsing query part '" + queryPart + "' for URL: " + url));
							
							BugHandler.sendEvent("Error while parsing query part '" + queryPart + "' for URL: " + url);
						}
					}
				}
			}
		}
	}
	
	public String getInternallCaller() {
		return internalCaller;
	}
	
	public String getKeyword() {
		return keyword;
	}
	
	public String getCustomData() {
		return customData;
	}

	public String getResources() {
		return resources;
	}

	public String getCard() {
		return card;
	}

	public String getNextAction() {
		return nextAction;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getSenderNetwork() {
		return senderNetwork;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getVelleviaId() {
		return velleviaId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getOnCardShowDialog() {
		return onCardShowDialog;
	}

	public String getMetadata() {
		return metadata;
	}

	public boolean isSkipManualInvitation() {
		return skipManualInvitation;
	}

	public String getBroadcastMessageOnComplete() {
		return broadcastMessageOnComplete;
	}

	public ArrayList<LightContact> getSelectedRecipients() {
		return selectedRecipients;
	}
	
	/**
	 * 
	 * @return containing the uids of selected recipients~friends, that should be loaded into the app
	 */
	public TreeSet<String> getFriendsUidsToLoad() {
		// Returns the live set, so changes made through it affect updateSelectedRecipients.
		return friendsUidsToLoad;
	}
	
	/**
	 * Removes the first vellevia contact with c's id, then appends c at the end. If none matches,
	 * c is just appended. selectedRecipients is non-null here because friendsUidsToLoad is only
	 * filled in the branch that creates it.
	 */
	private void replaceSelectedRecipient(LightContact c){
		Iterator<LightContact> iter=this.selectedRecipients.iterator();
		while (iter.hasNext()) {
			LightContact  existing = iter.next();
			// Only vellevia entries are compared, so a contact on another network with the same id
			// is kept.
			if(existing.isVellevia()&&existing.getVelleviaId().equals(c.getVelleviaId())){
				iter.remove();
				break;
			}
		}
		// Appended even when nothing was removed, so the recipient ends up last in the list.
		this.selectedRecipients.add(c);
	}
	
	public void updateSelectedRecipients(List<LightContact> friends){
		// Does nothing when no uid was deferred or friends is null. The uid set is not emptied, so
		// a second call with the same friends removes the earlier copy and appends it again.
		if(!CommonUtils.isEmptyOrNull(getFriendsUidsToLoad())&&friends!=null){
			for(LightContact c:friends){
				if(c.isVellevia()){
					// Example: with recipients [A on another network] and deferred {u1}, friends
					// [u1, u2] give [A, u1], because u2 was never deferred.
					for(String uid:getFriendsUidsToLoad()){
						if(c.getVelleviaId().equals(uid)){
							replaceSelectedRecipient(c);
							break;
						}
					}
				}
			}
		}
	}
	
	public String getFromNotificationType() {
		return fromNotificationType;
	}
	
	public void setSenderName(String senderName){
		this.senderName=senderName;
	}
	public LightContact getSender(){
		// Null when no senderId was given; otherwise the network falls back to "vellevia" and the
		// name to "" unless the URL or setSenderName set them.
		return CommonUtils.isEmptyOrNull(senderId)?null:new LightContact(senderNetwork, senderId, senderName);
	}

	public boolean isInternalCaller(String internalCallerId){
		// False when internal_caller was absent, even when a null id is passed.
		return internalCaller!=null&&internalCaller.equals(internalCallerId);
	}

	@Override
	public String toString() {
		return "AppUrlQueryParameters [fromNotificationType="
				+ fromNotificationType + ", keyword=" + keyword
				+ ", customData=" + customData + ", resources=" + resources
				+ ", card=" + card + ", nextAction=" + nextAction
				+ ", senderName=" + senderName + ", senderNetwork="
				+ senderNetwork + ", senderId=" + senderId + ", velleviaId="
				+ velleviaId + ", transactionId=" + transactionId
				+ ", messageId=" + messageId + ", onCardShowDialog="
				+ onCardShowDialog + ", internalCaller=" + internalCaller
				+ ", metadata=" + metadata + ", selectedRecipients="
				+ selectedRecipients + ", skipManualInvitation="
				+ skipManualInvitation + ", friendsUidsToLoad="
				+ friendsUidsToLoad + "]";
	}
}
