/*
 * Converts between strings and org.json values and assembles the JSON bodies the app sends:
 * contact lists, store purchase data, support tickets and customer data filled from a design's
 * customization rows. The text parsers log their own timing through Logger and, unless the caller
 * opts out, report being run on the main looper thread through DebugUtils. Several hand-built
 * strings are re-parsed after assembly; a failure goes to BugHandler, but the string is returned
 * anyway. Customer data is built either from typed row models with JSONObject or, in the
 * deprecated variant, from CustomizeDataItem entries and temporary files by string concatenation.
 */
package com.vellevia.android.base.tools;

import android.content.Context;
import android.os.Looper;

import com.amazon.inapp.purchasing.Receipt;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAbstractModel;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAudio;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowCard;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowList;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowNumber;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowPhoto;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowText;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.CustomizeDataItem;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.PhoneContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonBuilder {
	
	/**
	 * Returns a fresh empty JSONObject; the row-model customer data builder starts from it.
	 */
	public static JSONObject toJSON() {
		return new JSONObject();
	}
	
	
	/**
	 * Serializes the array to JSON array text through org.json, returning null for a null array or
	 * when the conversion throws; the elapsed time is logged on both paths.
	 */
	public static String toJSONArray(String[] strings, String logName) {
		
		long start = System.currentTimeMillis();	
		String toReturn = null;

		if (strings == null) {
			if (Logger.LOG) Logger.Log(JsonBuilder.class, "JSONArray", " for ", logName," took ", (System.currentTimeMillis() - start), "ms");
			return null;
		}

		try {
			// Arrays.asList wraps the array without copying it, and JSONArray does the quoting of
			// each element.
			toReturn = new JSONArray(Arrays.asList(strings)).toString();
		} catch (Exception e) {
			//Cant do anything here, the text does not produce a valid JSONArray
		}
		finally {
			if (Logger.LOG) Logger.Log(JsonBuilder.class, "JSONArray", " for ", logName," took ", (System.currentTimeMillis() - start), "ms");
		}
		return toReturn;
	
	}

	/**
	 * Same as the three-argument form with the main-thread check enabled.
	 */
	public static JSONArray toJSONArray(String text, String logName) throws JSONException {
		return toJSONArray(text, logName, false);
	}
	/**
	 * Parses text as a JSON array; null text yields null, and a parse failure propagates as
	 * JSONException once the timing log in finally has run.
	 */
	public static JSONArray toJSONArray(String text, String logName, boolean allowToJSONonMainThread) throws JSONException {

		// A call on the main looper is reported through DebugUtils unless allowToJSONonMainThread
		// is true; parsing goes on if that call returns.
		if (!allowToJSONonMainThread && (Looper.getMainLooper() == Looper.myLooper())) {
			DebugUtils.throwIllegalStateInCaseOfDebug("calling toJSON in main thread!!!!");
		}
		
		long start = System.currentTimeMillis();	
		JSONArray toReturn;

		if (text == null) {
			toReturn = null;
			if (Logger.LOG) Logger.Log(JsonBuilder.class, "JSONArray", " for ", logName," took ", (System.currentTimeMillis() - start), "ms");
		}
		else {
			try {
				toReturn = new JSONArray(text);
			}
			finally {
				if (Logger.LOG) Logger.Log(JsonBuilder.class, "JSONArray", " for ", logName," took ", (System.currentTimeMillis() - start), "ms");
			}
		}
		return toReturn;
	
	}
	
	/**
	 * Same as the three-argument form with the main-thread check enabled.
	 */
	public static JSONObject toJSON(String text, String logName) throws JSONException {
		return toJSON(text, logName, false);
	}

	/**
	 * Parses text as a JSON object, returning null for null text; any prefix before the first
	 * brace is cut off before parsing.
	 */
	public static JSONObject toJSON(String text, String logName, boolean allowToJSONonMainThread) throws JSONException {
		
		if (!allowToJSONonMainThread && (Looper.getMainLooper() == Looper.myLooper())) {
			DebugUtils.throwIllegalStateInCaseOfDebug("calling toJSON in main thread!!!!");
		}
		
		long start = System.currentTimeMillis();	
		JSONObject toReturn;

		if (text == null) {
			toReturn = null;
			if (Logger.LOG) Logger.Log(JsonBuilder.class, "toJSON", " for ", logName," took ", (System.currentTimeMillis() - start), "ms");
		}
		else {
			try {
				// For "OK {"a":1}" indexOf gives 3 and the parse sees {"a":1}; text with no brace
				// (index -1) is parsed unchanged and fails.
				if (!text.startsWith("{")) {
					int ind = text.indexOf("{");
					if (ind > 0) {
						text = text.substring(ind);
					}
				}
				toReturn = new JSONObject(text);
			} catch (JSONException e) {
				// The raw response and the cause are handed to BusinessException.newUnexpected,
				// then the original JSONException is rethrown to the caller.
				BusinessException.newUnexpected("Error while converting response of " + logName + " into JSON. Original response:" + text, e);
				throw e;
			}
			finally {
				if (Logger.LOG) Logger.Log(JsonBuilder.class, "toJSON", " for ", logName," took ", (System.currentTimeMillis() - start), "ms");
			}
		}
		return toReturn;
	}
	
	
	/**
	 * Builds the contact upload array by hand, one object per contact with localId, quoted name
	 * and optional phones and emails arrays; contacts with neither phones nor emails are left out
	 * entirely.
	 */
	public static String toJSON(List<PhoneContact> myContacts) {
		StringBuilder toReturn = new StringBuilder();
		toReturn.append("[");
		boolean first = true;
		// Iterates over a snapshot copy, so later changes to the caller's list do not affect the
		// loop.
		for (PhoneContact myContact : new ArrayList<PhoneContact>(myContacts)) {
			if (CommonUtils.isEmptyOrNull(myContact.getPhones()) && CommonUtils.isEmptyOrNull(myContact.getEmails())) {
				continue;
			}
			// first stays true until a contact has been written, so commas go only between emitted
			// objects, not before the first one or for skipped contacts.
			if (!first) toReturn.append(",");
			toReturn.append("{");
			long localId = myContact.getContactListId();
			
			toReturn.append("\"localId\":").append(localId);
			toReturn.append(",");
			
			toReturn.append("\"name\":").append(CommonUtils.jsonQuoted(myContact.getName()));
			// The phones key is written only for a non-empty list; blank entries inside are
			// skipped, which can still leave an empty array when every entry is blank.
			if (!CommonUtils.isEmptyOrNull(myContact.getPhones())) {
				toReturn.append(",").append("\"phones\":");
				boolean first1 = true;
				toReturn.append("[");
				for (String phone : myContact.getPhones()) {
					if (CommonUtils.isEmptyOrNull(phone)) continue;
					if (!first1) toReturn.append(",");
					// Dashes, parentheses and spaces are stripped before quoting, so "(555)
					// 123-4567" becomes "5551234567"; other characters such as '+' are kept.
					toReturn.append(CommonUtils.jsonQuoted(phone.replaceAll("-", "").replace("(", "").replace(")", "").replace(" ", "")));
					first1 = false;
				}
				toReturn.append("]");
			}
			if (!CommonUtils.isEmptyOrNull(myContact.getEmails())) {
				toReturn.append(",").append("\"emails\":");
				boolean first1 = true;
				toReturn.append("[");
				for (String email : myContact.getEmails()) {
					if (CommonUtils.isEmptyOrNull(email)) continue;
					if (!first1) toReturn.append(",");
					toReturn.append(CommonUtils.jsonQuoted(email));
					first1 = false;
				}
				toReturn.append("]");
			}
			
			toReturn.append("}");
			first = false;
		}
		toReturn.append("]");
		if (Logger.LOG) Logger.Log(JsonBuilder.class, "createPhoneString", toReturn.toString());
		// The finished text is parsed only as a check: a parse error is sent to BugHandler and the
		// same string is still returned.
		try {
			new JSONArray(toReturn.toString());
		} catch (JSONException e) {
			BugHandler.sendException(new Exception("Invalid JSON: '" + toReturn.toString() + "'", e));
		}
		return toReturn.toString();
	}	
	
	
	/**
	 * Returns the same fixed object for every receipt: store amazon with an empty data object.
	 */
	public static String storeJSON(Receipt purchaseReceipt) {
		String storeJSONStr = "{\"store\":\"amazon\",\"data\":{}}";
		return storeJSONStr;
	}
	

	/**
	 * Wraps Google purchase data as store plus data; signedDataInBase64 is inserted verbatim
	 * without quotes, so it must already be a JSON value, while the signature is put between
	 * quotes as is.
	 */
	public static String storeJSON(String signedDataInBase64, String signature) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"store\":\"google\" ,");
		sb.append("\"data\":{");
		sb.append("\"signedData\":").append(signedDataInBase64).append(",");
		sb.append("\"signature\":\"").append(signature).append("\"");
		sb.append("}");
		sb.append("}");
		try {
			new JSONObject(sb.toString());
		} catch (JSONException e) {
			BugHandler.sendException(new Exception("Invalid JSON: '" + sb.toString() + "'", e));
		}
		return sb.toString();
	}
	
	/**
	 * Completes customData in place and returns its text: keys already present are kept, each
	 * missing customization var is added, and sender is then overwritten, with null becoming an
	 * empty string.
	 */
	public static String constructCustomerDataJSON(LightVellevia vellevia, JSONObject customData, String cardText, String senderFullName) {
	    try {
	        /* fill every customization var not already present: card rows get the card text, the rest an empty value */
	        for (VelleviaOverviewCustomizationRowAbstractModel rowModel : vellevia.getCustomization()) {
	        	if (!customData.has(rowModel.getVar())) {
	                if (rowModel.getType() == RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_CARD) {
	                	customData.put(rowModel.getVar(), cardText);
	                }
	                else {
	                	customData.put(rowModel.getVar(), "");
	                }
	        	}
	        }
	        
	        customData.put("sender", senderFullName==null?"":senderFullName);
	    }
	    catch (Exception e) {
	        // A failure is only logged; the partly filled object is still serialized and returned.
	        if (Logger.LOG) Logger.report(JsonBuilder.class, "constructCustomerDataJSON", e);
	    }
	    return customData.toString();
	}

		
	
	/**
	 * Fills a fixed requester, subject and comment template; the %s placeholders carry no quotes,
	 * so each value's quotes must come from CommonUtils.jsonQuoted.
	 */
	public static String constructTicket(String name, String email, String subject, String description) {
		final String JSON_OBJ = "{\"requester\":{\"name\":%s,\"email\":%s},\"subject\":%s,\"comment\":%s}";
		String constructedTicket = String.format(JSON_OBJ, CommonUtils.jsonQuoted(name), 
														CommonUtils.jsonQuoted(email), 
														CommonUtils.jsonQuoted(subject),
														CommonUtils.jsonQuoted(description));
		return constructedTicket;
	}
	
	
	/**
	 * Builds the customer data object from the design's typed row models, one key per row var with
	 * a fallback for rows the user left unset, plus sender; on any exception it reports the error
	 * and returns "{}".
	 */
	public static String constructCustomerDataJSON(Context ctx, LightVellevia velleviaDesign, String senderFullName) {
		String toReturn;
		try {
			JSONObject jsonData = toJSON();
			/* the customization row can be of type: <br>
	        * VELLEVIA_OVERVIEW_CUSTOM_AUDIO, VELLEVIA_OVERVIEW_CUSTOM_PHOTO, VELLEVIA_OVERVIEW_CUSTOM_NUMBER,
	        * VELLEVIA_OVERVIEW_CUSTOM_LIST, VELLEVIA_OVERVIEW_CUSTOM_CARD, VELLEVIA_OVERVIEW_CUSTOM_TEXT*/
			for (VelleviaOverviewCustomizationRowAbstractModel rowModel : velleviaDesign.getCustomization()) {
				// Each case casts to the model class for its type, so a row whose type and class
				// disagree throws ClassCastException and the whole result becomes "{}".
				switch (rowModel.getType()) {
					case VELLEVIA_OVERVIEW_CUSTOM_AUDIO:
						VelleviaOverviewCustomizationRowAudio.Model customizeRowAudioModel = (VelleviaOverviewCustomizationRowAudio.Model)rowModel;
						/* without a user defined value, fall back to the default audio file */
					if (customizeRowAudioModel.isUserDefinedValueSet()) {
							jsonData.put(customizeRowAudioModel.getVar(), customizeRowAudioModel.getUserDefinedAudioPath());
						}
						else {
							jsonData.put(customizeRowAudioModel.getVar(), FileStorageManager.getDefaultAudio(ctx));
						}
						// The length goes under the fixed key voice1Length whatever the row's var,
						// and only when positive; with several audio rows the last positive length
						// wins because put replaces the key.
						if (customizeRowAudioModel.getUserRecordedAudioLength() > 0) {
							jsonData.put("voice1Length", customizeRowAudioModel.getUserRecordedAudioLength());
						}
						break;
					case VELLEVIA_OVERVIEW_CUSTOM_PHOTO:
						VelleviaOverviewCustomizationRowPhoto.Model customizeRowPhotoModel = (VelleviaOverviewCustomizationRowPhoto.Model)rowModel;
						/* without a user defined value, fall back to the default photo */
						if (customizeRowPhotoModel.isUserDefinedValueSet()) {
							jsonData.put(customizeRowPhotoModel.getVar(), customizeRowPhotoModel.getUserDefinedPhotoPath());
						}
						else {
							jsonData.put(customizeRowPhotoModel.getVar(), FileStorageManager.getDefaultPhoto(ctx));
						}
						break;
						
					case VELLEVIA_OVERVIEW_CUSTOM_NUMBER:
						VelleviaOverviewCustomizationRowNumber.Model customizeRowNumberModel = (VelleviaOverviewCustomizationRowNumber.Model)rowModel;
						// Tries the user value, then the default, then 0.0: user "abc" with
						// default "5" stores 5.0; a null value also fails parsing and falls
						// through the same way.
						try {
							jsonData.put(customizeRowNumberModel.getVar(), Double.parseDouble(customizeRowNumberModel.getUserDefinedValue()));
						} catch (Exception e) {
							//nothing was defined by user
							try {
								jsonData.put(customizeRowNumberModel.getVar(), Double.parseDouble(customizeRowNumberModel.getDefaultValue()));
							}
							catch (Exception e2) {
								// A non-numeric default is reported through DebugUtils when
								// logging is on and through BugHandler otherwise; 0.0 is stored if
								// that report returns.
								if (Logger.LOG) {
									DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected non numeric default value:" + customizeRowNumberModel.getDefaultValue() + " for velleviaId:" + customizeRowNumberModel.getVelleviaId());
								}
								else {
									BugHandler.sendException(new IllegalStateException("Unexpected non numeric default value:" + customizeRowNumberModel.getDefaultValue() + " for velleviaId:" + customizeRowNumberModel.getVelleviaId(), e2));
								}
								jsonData.put(customizeRowNumberModel.getVar(), 0.);
							}
						}
						break;
					case VELLEVIA_OVERVIEW_CUSTOM_LIST:
						VelleviaOverviewCustomizationRowList.Model customizationRowListModel = (VelleviaOverviewCustomizationRowList.Model) rowModel;
						String listSelection = customizationRowListModel.getUserDefinedValue();
						// An empty selection, or one equal to the row label, counts as unmade and
						// takes the first potential value; an empty potential values array throws
						// here and the outer catch returns "{}".
						if (CommonUtils.isEmptyOrNull(listSelection) || listSelection.equals(customizationRowListModel.getLabel())) {
							listSelection = customizationRowListModel.getPotentialValues()[0]; //selection has never been made, therefore use 1st item of list of values  
						}
						jsonData.put(customizationRowListModel.getVar(), listSelection);
						break;
					case VELLEVIA_OVERVIEW_CUSTOM_CARD:
						VelleviaOverviewCustomizationRowCard.Model customizationRowCardModel = (VelleviaOverviewCustomizationRowCard.Model) rowModel;
						// Card text has no fallback; a null value leaves the key out, since
						// JSONObject.put removes the mapping for null.
						jsonData.put(customizationRowCardModel.getVar(), customizationRowCardModel.getUserDefinedValue());
						break;
					case VELLEVIA_OVERVIEW_CUSTOM_TEXT:
						VelleviaOverviewCustomizationRowText.Model customizationRowTextModel = (VelleviaOverviewCustomizationRowText.Model) rowModel;
						String userDefinedText = customizationRowTextModel.getUserDefinedValue();
						if (CommonUtils.isEmptyOrNull(userDefinedText) || userDefinedText.equals(customizationRowTextModel.getLabel())) {
							userDefinedText = customizationRowTextModel.getDefaultValue(); //selection has never been made, therefore use the default value
						}
						jsonData.put(customizationRowTextModel.getVar(), userDefinedText);
						break;
					default:
						// Unknown types are reported and otherwise skipped, adding no key.
						DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected customization row type:" + rowModel.getType());	
				}
			}
		    // Unlike the variant that takes customData, sender is stored as given, so a null
		    // sender produces no sender entry.
		    jsonData.put("sender", senderFullName);
		    toReturn = jsonData.toString();
	
		} catch (Exception e) {
			// With logging on the exception goes to DebugUtils, otherwise to BugHandler; the empty
			// object is the result in both cases.
			if (Logger.LOG) DebugUtils.throwIllegalStateInCaseOfDebug(e);
			else BugHandler.sendException(e);
			toReturn = "{}";
		}
	    return toReturn;
	}

	
	
	/**
	 * Older builder that concatenates the customer data object by hand from CustomizeDataItem
	 * entries, positional custom texts, temporary files and app defaults, then appends sender.
	 */
	@Deprecated
	public static String constructCustomerDataJSON(Context ctx, LightVellevia vellevia, String cardText, List<String> customTexts, long tempAudioLength, String senderFullName) {
		
		StringBuilder toReturn = new StringBuilder();
		// first here means some key has already been written, so each later key is preceded by a
		// comma; it starts false because nothing precedes the optional card entry.
		boolean first=false;
		toReturn.append("{");
		
		try {
			if (cardText != null) {
				// Newlines in the card text become spaces, and the card key is written only when
				// something remains.
				String card = cardText.replace("\n", " ");
				if (card.length() > 0) {
					toReturn.append("\"").append("card").append("\"").append(":").append(CommonUtils.jsonQuoted(card));
					first = true;
				}
			}
			for (int i=0;i<vellevia.getCustomizeDataItems().size();i++) {
				CustomizeDataItem item = (CustomizeDataItem) vellevia.getCustomizeDataItems().get(i);
				String type = item.getType();
				String text = "";
				// customTexts lines up with the items by index and is read only for types other
				// than audio and photo; a missing entry leaves text empty.
				if (customTexts.size() > i && !type.equals("audio") && !type.equals("photo")) {
					text = customTexts.get(i);
				}
				// For photo and audio the value comes from explicit text, then a temporary file
				// for this design id and var, then the app default.
				if (type.equals("photo")) {
					if (text.length() > 0) {
						if (first) toReturn.append(",");
						first = true;
						toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
						toReturn.append(CommonUtils.jsonQuoted(text));
					}
					else if (FileStorageManager.hasTempPhoto(vellevia.getId(), VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, item.getVar())) {
						if (first) toReturn.append(",");
						first = true;
						toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
						toReturn.append("\"").append(FileStorageManager.getTempPhotoPath(vellevia.getId(), VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, item.getVar())).append("\"");
					}
					else {
						if (first) toReturn.append(",");
						first = true;
						toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
						toReturn.append("\"").append(FileStorageManager.getDefaultPhoto(ctx)).append("\"");
					}
				}
				else if (type.equals("audio")) {
					if (text.length() > 0) {
						if (first) toReturn.append(",");
						first = true;
						toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
						toReturn.append(CommonUtils.jsonQuoted(text));
					}
					else if (FileStorageManager.hasTempAudio(vellevia.getId(), item.getVar())) {
						if (first) toReturn.append(",");
						first = true;
						toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
						toReturn.append("\"").append(FileStorageManager.getTempAudioPath(vellevia.getId(), item.getVar())).append("\"");
						// A nonzero tempAudioLength adds a second key named after the var: var
						// voice1 gives "voice1Length" with the number unquoted, and the same
						// length goes to every audio item that has a temp file.
						if (tempAudioLength != 0) {
							toReturn.append(",");
							toReturn.append(CommonUtils.jsonQuoted(item.getVar() + "Length")).append(":");
							toReturn.append(tempAudioLength);
						}
					}
				else {

				    if (first) toReturn.append(",");
				    first = true;
					toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
					toReturn.append("\"").append(FileStorageManager.getDefaultAudio(ctx)).append("\"");
				}
			}
			else if (CommonUtils.hasText(text)) {
					// Non-empty text is written as the value; for lists a text equal to the item
					// label means no choice was made and is replaced by the first default entry.
					if (first) toReturn.append(",");
					first = true;
					toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
					if (type.equals("list")) {
						// The default is a list literal reduced by hand: ["red","blue"] loses its
						// brackets and quotes, leaving red,blue, and the first split part red is
						// used.
						if (text.equals(item.getLabel())) text = item.getDefault().replace("[", "").replace("]", "").replace("\"", "").split(",")[0];
						toReturn.append(CommonUtils.jsonQuoted(text));
					}
					else if (type.equals("number")) {
						try {
							// Numbers are normalised through Double, so "7" is written as 7.0;
							// unparseable text is only logged and appended as is, unquoted.
							text = "" + Double.parseDouble(text);
						} catch (Exception e) {
							if (Logger.LOG) Logger.report(JsonBuilder.class, "constructCustomerDataJSON", e);
						}
						toReturn.append(text);
					}
					else {
						toReturn.append(CommonUtils.jsonQuoted(text));
					}
				}
				else {
					// Without text the item default is used: lists take their first entry as
					// above, numbers are appended raw and unquoted, everything else is quoted.
					text = item.getDefault();

					if (first) toReturn.append(",");
					first = true;
					toReturn.append(CommonUtils.jsonQuoted(item.getVar())).append(":");
					if (type.equals("list")) {
						toReturn.append(CommonUtils.jsonQuoted(text.replace("[", "").replace("]", "").replace("\"", "").split(",")[0]));
					}
					else if (type.equals("number")) {
						toReturn.append(text);
					}
					else {
						toReturn.append(CommonUtils.jsonQuoted(text));
					}
				}
			}
			// The comma is needed only when some key came before sender.
			if (first) toReturn.append(",");
			toReturn.append("\"").append("sender").append("\"").append(":").append(CommonUtils.jsonQuoted(senderFullName));
			toReturn.append("}");
			String str = toReturn.toString();
			// The result is parsed only as a check; invalid JSON is sent to BugHandler and the
			// string is still returned.
			try {
				new JSONObject(toReturn.toString());
			} catch (JSONException e) {
				BugHandler.sendException(new Exception("Invalid JSON: '" + toReturn.toString() + "'", e));
			}

			return str;

		} catch (Exception e) {
			// After a failure the buffer is closed with a brace and returned, holding only the
			// keys written before the failure.
			e.printStackTrace();
		}
		toReturn.append("}");
		return toReturn.toString();
	}
	


}
