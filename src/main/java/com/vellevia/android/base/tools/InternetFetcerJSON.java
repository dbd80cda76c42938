/*
 * Wraps the app's JSON HTTP API behind one static method per server call. Each call turns its
 * arguments into a GET query string through initRequest, or into a multipart or form POST sent
 * with a lazily built Apache client. GETs run on the shared OkHttp client in
 * getNullIfNotModifiedOrConnectionFailure. The get overloads then fall back to a preloaded copy or
 * to _getCached, which reads the disk response cache that initialize attaches. Every fresh reply
 * passes handleNotifications, handleDialog and checkBusinessExceptions in that order, so delivery
 * notices and server dialogs are handled before an error code becomes a BusinessException.
 * JSONReaderHolder hands a reply over for streaming, and HTTPRequestHandler lets a caller see the
 * live connection.
 */
package com.vellevia.android.base.tools;

import android.net.Uri;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.vellevia.android.R;
import com.vellevia.android.base.C2DMMessageReceiver;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.dialogs.DoubleActionFragment;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.DoubleActionModel;
import com.vellevia.models.HasResponseStatusImpl;
import com.vellevia.models.LightContact;
import com.vellevia.models.UserSuggestionsResponseV3;
import com.squareup.okhttp.HttpResponseCache;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternetFetcerJSON {

	/**
	 * Parameter names the server expects in query strings and multipart bodies. The uId and
	 * accessToken names are also the keys that initRequest and postRequest check for an empty
	 * value before any request is sent.
	 */
	private static final String URL_PARAM_LAST_NAME = "lastName";
	private static final String URL_PARAM_FIRST_NAME = "firstName";
	private static final String URL_PARAM_PASSWORD = "password";
	private static final String URL_PARAM_GENDER = "gender";
	private static final String URL_PARAM_DEVICE = "device";
	private static final String URL_PARAM_DATE_OF_BIRTH = "dateOfBirth";

	private static final String URL_PARAM_TR_TYPE = "trType";
	private static final String URL_PARAM_CATEGORY_ID = "categoryId";
	private static final String URL_PARAM_SEARCH = "search";
	private static final String URL_PARAM_GIPHT_ID = "giphtId";
	private static final String URL_PARAM_OFFSET = "offset";

	private static final String URL_PARAM_RECEIVER = "receiver";
	private static final String URL_PARAM_RECEIVERS = "receivers";
	private static final String URL_PARAM_TR_ID = "trId";
	private static final String URL_PARAM_NETWORK_CHANNEL = "networkChannel";
	private static final String URL_PARAM_UID = "uId";
	private static final String URL_PARAM_T_ID = "tId";
	private static final String URL_PARAM_COMMENT = "comment";
	private static final String URL_PARAM_PEEK = "peek";
	private static final String URL_PARAM_KEY = "key";
	private static final String URL_PARAM_METHOD = "method";
	private static final String URL_PARAM_VALUE = "value";
	private static final String URL_PARAM_CONTACT_ID = "contactId";
	private static final String URL_PARAM_META_REPLY_TO_TRANSACTIOON = "replyToTransaction";
	private static final String URL_PARAM_M_ID = "mId";
	private static final String URL_PARAM_CUSTOM_DATA = "customData";
	private static final String URL_PARAM_PROFILE_PHOTO = "profileImage";
	private static final String URL_PARAM_METADATA = "metadata";
	private static final String URL_PARAM_CONTACT_TYPE = "contactType";
	private static final String URL_PARAM_SMS_CODE = "smsCode";
	private static final String URL_PARAM_RECEIPT = "receipt";

	private static final String URL_PARAM_CONTACT_SESSION_KEY = "contactSessionKey";
	private static final String URL_PARAM_SESSION_ID = "sessionId";
	private static final String URL_PARAM_AUTHDATA= "authData";
	private static final String URL_PARAM_EMAIL = "email";
	private static final String URL_PARAM_PHONE = "phone";
	private static final String URL_PARAM_MARK_AS_READ = "markAsRead";

	private static final String URL_PARAM_FRIEND_UIDS = "fUIds";

	private static final String URL_PARAM_CLOSED = "closed";

	private static final String URL_PARAM_ACCESS_TOKEN = "accessToken";

	private static final String URL_PARAM_SINCE_TS = "sinceTs";
	private static final String URL_PARAM_MAX_TS = "maxTs"; 

	/**
	 * Header name matched exactly, case-sensitively, in contactList.
	 * getNullIfNotModifiedOrConnectionFailure and _getCached read it from replies to fill
	 * JSONReaderHolder.
	 */
	public static final String HEADER_LAST_MODIFIED = "Last-Modified";


	/**
	 * Keys of the authData JSON object that the social-auth calls build and then send,
	 * URL-encoded, as one query parameter; the PROVIDER_ values name the provider inside it.
	 */
	private static final String AUTHDATA_PARAM_USERID = "userId";
	private static final String AUTHDATA_PARAM_REDIRECT = "redirect";
	private static final String AUTHDATA_PARAM_REFRESH_TOKEN = "refreshToken";
	private static final String AUTHDATA_PARAM_AUTHCODE = "authCode";
	private static final String AUTHDATA_PARAM_ACCESS_TOKEN = "accessToken";
	private static final String AUTHDATA_PARAM_CLIENTID = "clientId";
	private static final String AUTHDATA_PARAM_PROVIDER = "provider";
	private static final String PROVIDER_GOOGLE = "google";
	private static final String PROVIDER_MICROSOFT = "live";
	private static final String PROVIDER_FACEBOOK = "facebook";



	/**
	 * Compared as a string in checkBusinessExceptions, where any code starting with "20" already
	 * passes, so this is one of several accepted codes.
	 */
	public static final String ERROR_CODE_SUCCESS = "200";

	/**
	 * Ends in "?" so initRequest can append "method=..." directly. It is non-final and read at
	 * each call, so a reassignment affects every later request, including the POSTs that use it as
	 * their target.
	 */
	public static String BASEURL = StaticTools.BASEURL() + "/api/?";

	/**
	 * Method names whose GET replies may be stored in and read back from the OkHttp cache.
	 * isCacheable matches them as substrings of the whole URL, so "Transaction.get" also covers
	 * Transaction.getEmoticons and "Vellevia.get" also covers Vellevia.getCategories.
	 */
	private static final String[] CACHE = new String[] {
		"User.getProfile",
		"Platform.getInfo",
		"Transaction.get",
		"Transaction.getEmoticons",
		"Thread.conversation",
		"User.threads",
		"User.suggestions",
		"User.friends",
		"Vellevia.getCategories",
		"Vellevia.get"
	};

	/**
	 * Method names for which setHeaderParams lets the cache serve a copy up to 60 seconds past
	 * freshness, matched by substring like CACHE. A repeated entry changes nothing because the
	 * scan stops at the first hit.
	 */
	private static final String[] SUPPORT_STALE_DATA_OF_ONE_MINUTE = new String[] {
		"Platform.getInfo",
		"Transaction.getEmoticons",
		"Vellevia.getCategories",
		"Vellevia.get",
		"Transaction.getEmoticons"
	};

	@SuppressWarnings("unused")
	public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

	/**
	 * Single OkHttp client shared by every GET and every cache-only read. Connections are opened
	 * from it with client.open, and initialize attaches its response cache.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	
	/**
	 * Puts a Cache-Control max-stale directive into headers and returns the same map for inline
	 * use, so the map must be mutable; callers pass a fresh HashMap. When ConnectivityReceiver
	 * reports no connection, the limit becomes Integer.MAX_VALUE seconds, so any cached copy is
	 * accepted however old. Online, 180 from get_GetCategories yields "max-stale=180".
	 */
	private static Map<String, String> addCacheControlMaxStaleHeader(
			final Map<String, String> headers,
			final long maxStaleSeconds) {
		if (!ConnectivityReceiver.isConnected())
			headers.put("Cache-Control", "max-stale=" + Integer.MAX_VALUE);
		else
			headers.put("Cache-Control", "max-stale=" + maxStaleSeconds);

		return headers;
	}

	/**
	 * Builds BASEURL + "method=" + methodName, then appends "&key=value" per pair. Example:
	 * ("User.logout", "uId", "u1", "accessToken", "t 1") gives BASEURL +
	 * "method=User.logout&uId=u1&accessToken=t%201". Only values go through Uri.encode; keys and
	 * methodName are appended as they are.
	 */
	private static String initRequest(final String methodName,
			final String... keyValue) throws BusinessException {
		final StringBuilder url = new StringBuilder();
		url.append(BASEURL);
		url.append(URL_PARAM_METHOD).append("=").append(methodName);
		// keyValue must hold key/value pairs, so its length must be even; an odd length reads past
		// the end and throws ArrayIndexOutOfBoundsException. The index advances by two at the end
		// of each pass.
		for (int i = 0; i < keyValue.length;) {
			final String key = keyValue[i];
			final String v = keyValue[i + 1];
			// A null value drops the whole pair, which is how optional parameters such as
			// markAsRead, delete or offset are left out.
			if (v != null)
				url.append("&")
				.append(key)
				.append("=")
				.append(Uri.encode(v));

			// Runs after the append and also covers null values. A missing or empty uId or
			// accessToken aborts with BusinessException code "3" before any connection is opened,
			// so blank credentials never reach the server.
			if(URL_PARAM_UID.equals(key) ||
					URL_PARAM_ACCESS_TOKEN.equals(key)){

				if(CommonUtils.isEmptyOrNull(v)){

					throw new BusinessException("3", "Login again!");
				}
			}

			i += 2;
		}

		return url.toString();
	}

	/**
	 * Throws BusinessException when the reply has an "error" object whose errorCode neither starts
	 * with "20" nor equals "304"; otherwise the reply is returned unchanged so it can end a call
	 * chain. A null reply passes through. optString gives an empty string for a missing errorCode,
	 * which is outside the accepted set and throws with an empty code. Example: errorCode "4"
	 * throws code "4", which userChangePassword remaps.
	 */
	private synchronized static JSONObject checkBusinessExceptions(
			final JSONObject reply) throws BusinessException {
		Logger.Log(InternetFetcerJSON.class, "####", reply);
		if (reply != null) {
			final JSONObject error = (JSONObject) reply.opt("error");
			if (error != null) {
				final String errorCode = error.optString("errorCode");
				if (errorCode != null && !errorCode.startsWith("20")
						&& !errorCode.equals(ERROR_CODE_SUCCESS)
						&& !errorCode.equals("304")) {
					final String description = error.optString("description");
					throw new BusinessException(errorCode, description);
				}
			}
		}
		return reply;
	}

	/**
	 * Maps any failure to the BusinessException callers throw. ClientProtocolException is tested
	 * first because it is a subclass of IOException and would otherwise be reported as a
	 * connection error. Other IOExceptions become the connection-error string resource. A
	 * BusinessException comes back unchanged, so credential checks and server errors keep their
	 * codes. Anything else becomes an unexpected error.
	 */
	private static BusinessException wrapCommonExceptions(
			final Exception e) throws BusinessException {
		if (Logger.LOG)
			Logger.report(InternetFetcerJSON.class, "wrapCommonExceptions", e);
		if (ClientProtocolException.class.isInstance(e)) {
			return BusinessException
					.newUnexpected("Unexpected Exception Occured#1", e);
		} else if (IOException.class.isInstance(e)) {
			return BusinessException.newInstance(R.string.v2_CONNECTION_ERROR,
					"Communication error", e);
		} else if (BusinessException.class.isInstance(e)) {
			return ((BusinessException) e);
		} else {
			return BusinessException.newUnexpected("Unexpected Exception Occured#3", e);
		}

	}

	/**
	 * Apache client used by the multipart and form POST calls. It stays null until init builds it,
	 * and all later callers share it.
	 */
	static HttpClient httpclient;

	/**
	 * Turns a "dialog" object in the reply into a DoubleActionModel and queues it on
	 * DoubleActionFragment unless it is already consumed. Failures are reported and swallowed, so
	 * a bad dialog never blocks the reply. reply must be non-null because optJSONObject is called
	 * on it directly.
	 */
	private synchronized static JSONObject handleDialog(final JSONObject reply) {
		final JSONObject dialogJSON = reply.optJSONObject("dialog");
		if (dialogJSON != null)
			try {
				final DoubleActionModel dialog = new DoubleActionModel(dialogJSON);
				if (!dialog.isConsumed())
					DoubleActionFragment.addModel(dialog);
			} catch (Exception e) {
				if (Logger.LOG)
					Logger.report(HasResponseStatusImpl.class, "set", e);
				BugHandler.sendException(e);
			}
		return reply;
	}

	/**
	 * Walks the optional "notifications" array and forwards each delivery notice to
	 * C2DMMessageReceiver.onMessageDelivered. It passes the thread id together with the
	 * transactionId for TRANSACTION_STATUS_DELIVERED, or the "mId" for MESSAGE_STATUS_DELIVERED.
	 * Other msg values are ignored. An exception ends the loop and is only logged, so entries
	 * after a broken one are skipped but the reply is still returned.
	 */
	private synchronized static JSONObject handleNotifications(
			final JSONObject reply) {
		if (reply != null)
			try {
				final JSONArray notifications = reply.optJSONArray("notifications");
				if (notifications != null) {
					for (int i = 0; i < notifications.length(); i++) {
						final JSONObject notification = notifications.getJSONObject(i);
						final String msg = notification.optString("msg");
						if ("TRANSACTION_STATUS_DELIVERED".equals(msg)) {
							final JSONObject data = notification.optJSONObject("data");
							if (data != null) {
								final String threadId = data.optString("threadId");
								final String transactionId = data.optString("transactionId");
								if (transactionId != null)
									C2DMMessageReceiver.onMessageDelivered(threadId, transactionId);
							}
						} else if ("MESSAGE_STATUS_DELIVERED".equals(msg)) {
							final JSONObject data = notification.optJSONObject("data");
							if (data != null) {
								final String threadId = data.optString("threadId");
								final String messageId = data.optString("mId");
								if (messageId != null)
									C2DMMessageReceiver.onMessageDelivered(threadId, messageId);
							}
						}
					}
				}
			} catch (Exception e) {
				if (Logger.LOG)
					Logger.report(InternetFetcerJSON.class, "handleNotifications", e);
				e.printStackTrace();
			}
		return reply;
	}

	/**
	 * Builds the shared Apache client once. The null test and the assignment both sit inside the
	 * class lock, so concurrent first callers create only one client. Every POST path calls this
	 * first because httpclient is otherwise null.
	 */
	static void init() {
		synchronized (InternetFetcerJSON.class) {
			if (httpclient == null) {

				final HttpParams httpParameters = new BasicHttpParams();
				// Connecting must finish within 2000 ms; once connected, a read may then wait up
				// to 240000 ms (four minutes) for data before failing.
				final int timeoutConnection = 2000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				final int timeoutSocket = 240000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpProtocolParams.setUserAgent(httpParameters, StaticTools.getUserAgent());

				if (Logger.LOG)
					Logger.Log(InternetFetcerJSON.class, "init", "UserAgent: ",
						HttpProtocolParams.getUserAgent(httpParameters) + ";"
					+ Build.VERSION.SDK_INT);

				httpclient = new MyHttpClient(httpParameters);

			}
		}
	}

	/**
	 * DefaultHttpClient that registers plain http on port 80 and https on port 443 with the
	 * default socket factories. It manages them with a SingleClientConnManager, which holds one
	 * connection at a time. Most POST entry points are synchronized on the class, which keeps them
	 * from overlapping on it.
	 */
	private static class MyHttpClient extends DefaultHttpClient {
		public MyHttpClient(final HttpParams hparms) {
			super(hparms);
		}

		@Override
		protected ClientConnectionManager createClientConnectionManager() {
			final SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			return new SingleClientConnManager(getParams(), registry);
		}
	}

	/**
	 * Applies the common settings to an OkHttp connection before it is sent: the user agent and an
	 * explicit gzip Accept-Encoding, so readers must unzip the body themselves. It also sets a 10
	 * s connect timeout and a 10 min read timeout, and turns caching on only for URLs that match
	 * CACHE.
	 */
	private static void setHeaderParams(final HttpURLConnection connection) {
		connection.setRequestProperty("User-Agent", StaticTools.getUserAgent());
		connection.setRequestProperty("Accept-Encoding", "gzip");
	    connection.setConnectTimeout(10000);
	    connection.setReadTimeout(10 * 60 * 1000);

	    final String _url = connection.getURL().toString();
	    if(!InternetFetcerJSON.isCacheable(_url)) {
	    	connection.setUseCaches(false);
		}else {
			connection.setUseCaches(true);
		}

	    // addRequestProperty adds max-stale=60 next to any Cache-Control already present. A later
	    // setRequestProperty for Cache-Control, as done with additionalHeaders, replaces it, so
	    // platformGetInfo ends up sending only max-stale=86400.
	    if(InternetFetcerJSON.isStaleDataOfOneMinuteAcceptable(_url))
	    	connection.addRequestProperty("Cache-Control", "max-stale=60");

	}

	/**
	 * True when any CACHE entry occurs anywhere in url, found by a linear scan that stops at the
	 * first hit. When nothing matches, _getCached returns null without opening a connection.
	 */
	public static boolean isCacheable(final String url) {
		boolean z=false;
		for (final String c : CACHE)
			if(url.contains(c))
			{
				z=true;
				break;
			}
		return z;
	}

	/**
	 * Same substring scan over SUPPORT_STALE_DATA_OF_ONE_MINUTE; decides whether setHeaderParams
	 * adds the 60-second stale allowance.
	 */
	public static boolean isStaleDataOfOneMinuteAcceptable(final String url) {
		boolean z=false;
		for (final String c : SUPPORT_STALE_DATA_OF_ONE_MINUTE)
			if(url.contains(c))
			{
				z=true;
				break;
			}
		return z;
	}

	/**
	 * Serialises each ContactInfo as {"id": networkId, "network": network} in the collection's
	 * iteration order. Any failure, including a null collection, is rethrown as
	 * IllegalStateException, so callers get an unchecked exception rather than a
	 * BusinessException.
	 */
	private static JSONArray contactInfoToJson(Collection<ContactInfo> recepients) {
		try {
			final JSONArray jsonRecepients = new JSONArray();
			for (ContactInfo recepient : recepients) {
				final JSONObject jsonRecepient = JsonBuilder.toJSON();
				final String networkId = recepient.getNetworkId();
				final String network = recepient.getNetwork();
				jsonRecepient.put("id", networkId);
				jsonRecepient.put("network", network);
				jsonRecepients.put(jsonRecepient);
			}
			return jsonRecepients;
		} catch (Exception e) {
			throw new IllegalStateException(
					"Unexpected error occured while calling contactInfoToJson");
		}
	}

	/**
	 * Picks the network and id the server should deliver to, one of three cases per LightContact.
	 * A contact with a default network id, or from the device contact list, uses that id, falling
	 * back to its first phone and then its first email. Otherwise a known Vellevia id is sent with
	 * network "vellevia"; otherwise the raw id and provider are used. fixNetworkId then normalises
	 * the id, and any exception, such as a null network, becomes IllegalStateException.
	 */
	private static JSONArray recepientsToJson(final List<LightContact> recepients) {
		try {
			final JSONArray jsonRecepients = new JSONArray();
			for (LightContact recepient : recepients) {
				final JSONObject jsonRecepient = JsonBuilder.toJSON();
				String networkId;
				String network;
				if (!CommonUtils.isEmptyOrNull(recepient.getDefaultNetowrkId())
						|| "contactList".equals(recepient.getProvider())) {
					networkId = recepient.getDefaultNetowrkId();
					network = recepient.getDefaultNetwork();
					// With no default id, a phone is preferred over an email here; the later
					// contactList/dynamic step prefers email when no default network is set.
					if(networkId == null){
						if(recepient.getPhones() != null && !recepient.getPhones().isEmpty()){
							networkId = recepient.getPhones().iterator().next();
						}else if(recepient.getEmails() != null && !recepient.getEmails().isEmpty()){
							networkId = recepient.getEmails().iterator().next();
						}
					}
					// The id's shape overrides the stored network: an "@" means email and a
					// leading "+" means phone. Any other id keeps getDefaultNetwork().
					if(networkId != null){
						if(networkId.contains("@")){
							network = "email";
						}else if(networkId.startsWith("+")){
							network = "phone";
						}
					}
				} else if (!CommonUtils.isEmptyOrNull(recepient.getVelleviaId())) {
					networkId = recepient.getVelleviaId();
					network = "vellevia";
				} else {
					networkId = recepient.getId();
					network = recepient.getProvider();
				}
				// Providers that are not delivery networks are resolved again. Without a default
				// network, the first email wins over the first phone; with one, the id's shape
				// decides. If nothing matches, network stays "contactList" or "dynamic" and is
				// sent that way.
				if(network.equals("contactList") || network.equals("dynamic")){
					if(CommonUtils.isEmptyOrNull(recepient.getDefaultNetwork())){
						if(recepient.hasEmails()){
							network = "email";
							networkId = recepient.getEmails().iterator().next();
						}else if(recepient.hasPhones()){
							network = "phone";
							networkId = recepient.getPhones().iterator().next();
						}
					}else{
						if (networkId.contains("@")) {
							network = "email";
						} else if(networkId.startsWith("+")){
							network = "phone";
						}
					}
				}
				// Worked example: provider "contactList", a null default id and phones
				// ["+12-345"]. networkId becomes "+12-345" and the leading "+" sets network to
				// "phone". The second step is skipped because network is no longer contactList,
				// and fixNetworkId sends id "+12345".
				jsonRecepient.put("id", fixNetworkId(network, networkId));
				jsonRecepient.put("network", network);
				jsonRecepients.put(jsonRecepient);
			}
			return jsonRecepients;
		} catch (Exception e) {
			throw new IllegalStateException(
					"Unexpected error occured while calling recepientsToJson");
		}
	}

	/**
	 * Strips every hyphen from phone ids only, e.g. "+1-234-5678" becomes "+12345678". Other
	 * networks, and a null network, return the id untouched. networkId must be non-null when
	 * network is "phone".
	 */
	private static String fixNetworkId(final String network, final String networkId) {
		return (network != null && network.equals("phone")) ?
				networkId.replaceAll("-", "")
				: networkId;
	}

	/**
	 * Sends Session.passwordRFC and discards the reply; errors still surface as BusinessException
	 * or IOException. The three-argument get falls back to the cache on a 304 or non-2xx status.
	 */
	public synchronized static void sessionPasswordRFC(
			final String email, final String sessionId
			) throws BusinessException, IOException {
		get(initRequest("Session.passwordRFC", URL_PARAM_EMAIL, email, URL_PARAM_SESSION_ID, sessionId),
				"sessionPasswordRFC",
				null);
	}

	/**
	 * Uploads a Transaction.add as one multipart POST. Each non-empty audio or photo byte array
	 * becomes a file part under its own field name. It is followed by the method, gipht id,
	 * serialised receivers, credentials, UTF-8 custom data and the optional receipt and metadata
	 * parts. Errors reach the caller through wrapCommonExceptions.
	 */
	public synchronized static JSONObject post_addTransactionAudioPhoto(
			final int giphtId, final List<LightContact> recepients,
			final String uId, final String accesstoken, final String customData,
			final Map<String, byte[]> audioByVar,
			final Map<String, byte[]> photoByVar,
			final String previousTransactionId,
			final String storeDetails,
			final JSONObject metadata
			) throws BusinessException, IOException {

		init();
		final HttpContext localContext = new BasicHttpContext();
		final HttpPost httpPost = new HttpPost(BASEURL);
		final MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		if (audioByVar != null)
			for (Map.Entry<String, byte[]> entry : audioByVar.entrySet()) {
				final String audioVar = entry.getKey();
				final byte[] audio = entry.getValue();
				if (audio != null && audio.length > 0
						&& !CommonUtils.isEmptyOrNull(audioVar)) {
					// System.nanoTime in the filename gives each file part its own name. An empty
					// array or a blank field name is skipped rather than sent empty.
					entity.addPart(audioVar, new ByteArrayBody(audio, "audio"
							+ System.nanoTime() + ".aac"));
				}
			}
		if (photoByVar != null)
			for (Map.Entry<String, byte[]> entry : photoByVar.entrySet()) {
				final String photoVar = entry.getKey();
				final byte[] photo = entry.getValue();
				if (photo != null && photo.length > 0
						&& !CommonUtils.isEmptyOrNull(photoVar)) {
					entity.addPart(photoVar, new ByteArrayBody(photo, "photo"
							+ System.nanoTime() + ".jpg"));
				}
			}
		try {
			entity.addPart(URL_PARAM_METHOD, new StringBody("Transaction.add"));
			entity.addPart(URL_PARAM_GIPHT_ID, new StringBody(Integer.toString(giphtId)));
			// recepientsToJson runs inside the try, so its IllegalStateException is reported by
			// wrapCommonExceptions as an unexpected BusinessException.
			entity.addPart(URL_PARAM_RECEIVERS, new StringBody(
					recepientsToJson(recepients).toString()));
			entity.addPart(URL_PARAM_UID, new StringBody(uId));
			entity.addPart(URL_PARAM_ACCESS_TOKEN, new StringBody(accesstoken));
			entity.addPart(
					URL_PARAM_CUSTOM_DATA,
					new StringBody(customData, "", Charset.forName("UTF-8")));
			if (storeDetails != null && storeDetails.length() > 0) {
				entity.addPart("receipt", new StringBody(storeDetails));
			}
			if (metadata != null) {
				entity.addPart("metadata",
						new StringBody(metadata.toString()));
			}

			httpPost.setEntity(entity);
			final HttpResponse response = httpclient.execute(httpPost,
					localContext);
			final InputStream is = response.getEntity().getContent();
			final String replyString = CommonUtils.toString(
					"post_addTransactionAudio", is);

			final JSONObject reply = JsonBuilder.toJSON(replyString, "post_addTransactionAudio");
			// The order matters: notifications and dialogs in the reply are processed even when
			// checkBusinessExceptions then throws.
			checkBusinessExceptions(handleDialog(handleNotifications(reply)));
			if (Logger.LOG)
				Logger.Log(InternetFetcerJSON.class, "post_addTransactionAudio", "Reply:",
					replyString);
			// Reached only when nothing above threw, so the stored card text survives a failed
			// send.
			VelleviaSharedPreferences.setCardText(VelleviaApplication.get(), "");
			return reply;
		} catch (Exception e) {
			throw wrapCommonExceptions(e);
		}
	}

	/**
	 * Posts a FriendsResource update with verb POST, the friend's id under "rId", fields "myAttrs"
	 * and a JSON body such as {"blocked":true,"muted":false}. The list alternates keys and values
	 * so postRequest can read it in pairs.
	 */
	public synchronized static JSONObject postFriendUpdateStatus(String uId, String accessToken,
			String velleviaId, boolean isBlocked, boolean isMuted) throws BusinessException {

		String fields = "myAttrs";
		ArrayList<String> keyValues = new ArrayList<String>();
		keyValues.add("verb");
		keyValues.add("POST");
		keyValues.add("uId");
		keyValues.add(uId);
		keyValues.add("accessToken");
		keyValues.add(accessToken);
		keyValues.add("rId");
		keyValues.add(velleviaId);
		keyValues.add("fields");
		keyValues.add(fields);
		// The "body" key is added before its value, which exists only once the JSON below is
		// built. The pair stays aligned because nothing else is added in between. If building the
		// JSON fails outside debug, the body sent holds whatever was put before the failure.
		keyValues.add("body");

		JSONObject jsonStatus = new JSONObject();
		try {
			jsonStatus.put("blocked", isBlocked);
			jsonStatus.put("muted", isMuted);
		} catch (JSONException e) {
			if(Logger.LOG)
				DebugUtils.throwIllegalStateInCaseOfDebug(e);
			else
				BugHandler.sendException(e);
		}
		keyValues.add(jsonStatus.toString());

		String[] keys = keyValues.toArray(new String[keyValues.size()]);

		return postRequest("FriendsResource", keys);
	}

	/**
	 * Generic multipart POST to BASEURL, with description sent as the method name. Each non-null
	 * value becomes a UTF-8 part, and an empty uId or accessToken aborts with BusinessException
	 * "3" before the request is executed. The reply is checked and returned; there is no cache
	 * fallback.
	 */
	public synchronized static JSONObject postRequest(String description,
			final String... keyValue) throws BusinessException {

		init();
		final HttpContext localContext = new BasicHttpContext();
		final HttpPost httpPost = new HttpPost(BASEURL);
		final MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			entity.addPart(URL_PARAM_METHOD, new StringBody(description));

			// keyValue must have even length. An odd length throws ArrayIndexOutOfBoundsException,
			// which wrapCommonExceptions reports as unexpected.
			for (int i = 0; i < keyValue.length;) {
				final String key = keyValue[i];
				final String value = keyValue[i + 1];
				if (value != null)
					entity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));

				if(URL_PARAM_UID.equals(key) ||
						URL_PARAM_ACCESS_TOKEN.equals(key)){

					if(CommonUtils.isEmptyOrNull(value)){

						throw new BusinessException("3", "Login again!");
					}
				}

				i += 2;
			}

			httpPost.setEntity(entity);

			final HttpResponse response = httpclient.execute(httpPost,
					localContext);
			final InputStream is = response.getEntity().getContent();
			final String replyString = CommonUtils.toString(description,
					is);

			final JSONObject reply = JsonBuilder.toJSON(replyString, description);

			checkBusinessExceptions(handleDialog(handleNotifications(reply)));
			if (Logger.LOG)
				Logger.Log(InternetFetcerJSON.class, description, "Reply:",
					replyString);
			return reply;
		} catch (Exception e) {
			throw wrapCommonExceptions(e);
		}

	}

	/**
	 * Multipart POST of User.updateProfileEx. The photo part is sent only when non-empty and
	 * device only when non-null. Names are sent as UTF-8 and the other fields as plain string
	 * bodies. Returns the checked reply.
	 */
	public synchronized static JSONObject get_UpdateProfile(
			final String uId, final String accessToken, final String firstName,
			final String lastName, final String gender,
			final String dateOfBirth, byte[] photo, final String device)
					throws IOException, BusinessException {

		init();
		final HttpContext localContext = new BasicHttpContext();
		final HttpPost httpPost = new HttpPost(BASEURL);
		try {
			final MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			if (photo != null && photo.length > 0)
				entity.addPart(URL_PARAM_PROFILE_PHOTO, new ByteArrayBody(photo, "mypic"
						+ System.currentTimeMillis() + ".jpeg"));
			entity.addPart(URL_PARAM_METHOD, new StringBody("User.updateProfileEx"));

			entity.addPart(URL_PARAM_UID, new StringBody(uId));
			entity.addPart(URL_PARAM_ACCESS_TOKEN, new StringBody(accessToken));
			entity.addPart(URL_PARAM_FIRST_NAME, new StringBody(firstName, "", Charset.forName("UTF-8")));
			entity.addPart(URL_PARAM_LAST_NAME, new StringBody(lastName, "", Charset.forName("UTF-8")));

			entity.addPart(URL_PARAM_GENDER, new StringBody(gender));

			if (device != null)
				entity.addPart(URL_PARAM_DEVICE, new StringBody(device));
			entity.addPart(URL_PARAM_DATE_OF_BIRTH, new StringBody(dateOfBirth));
			httpPost.setEntity(entity);
			final HttpResponse response = httpclient.execute(httpPost,
					localContext);
			final InputStream is = response.getEntity().getContent();
			final String replyString = CommonUtils.toString(
					"get_UpdateProfile", is);
			final JSONObject reply = JsonBuilder.toJSON(replyString, "get_UpdateProfile");
			checkBusinessExceptions(handleDialog(handleNotifications(reply)));
			if (Logger.LOG)
				Logger.Log(InternetFetcerJSON.class, "get_UpdateProfile", "Reply:",
						replyString);
			return reply;
		} catch (Exception e) {
			throw wrapCommonExceptions(e);
		}

	}

	/**
	 * Uploads the device contact list as the URL-encoded form field "contactList", while uId,
	 * accessToken, totalContacts and the delete flag travel in the query string. delete is sent as
	 * "1" only when true and is otherwise omitted. The request goes through the Apache client, not
	 * OkHttp.
	 */
	public synchronized static JSONObject contactList(final String uId,
			final String accessToken, final String phone_list,
			final int totalContacts, boolean delete) throws IOException,
	BusinessException {
		init();
		try {
			final String url = initRequest("User.contactList", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
					accessToken, "totalContacts", Integer.toString(totalContacts), "delete", (delete ? "1" : null));
			if (Logger.LOG)
				Logger.Log(InternetFetcerJSON.class, "contactList", "URL: ", url);
			final JSONObject reply;
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("contactList", phone_list));
			final HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			final HttpResponse response = httpclient.execute(httppost);
			final Header[] headers  = response.getAllHeaders();
			String lastModified=null;
			// A 304 means nothing changed: the last cached reply for the same URL is returned
			// instead, and the friends-update timestamp is left as it was.
			if (response.getStatusLine().getStatusCode() == 304) {
				if (Logger.LOG)
					Logger.Log(InternetFetcerJSON.class, "contactList", "From case.");
				reply = getCached(url, "contactList");
			} else {

				for(final Header h : headers){
					if(h.getName().equals(HEADER_LAST_MODIFIED))
						lastModified = h.getValue();
				}
				// Recorded before the body is read and checked, so the timestamp moves even if
				// parsing or a server error follows.
				VelleviaSharedPreferences.setLastUserFriendsUpdate(System.currentTimeMillis());
				final InputStream is = response.getEntity().getContent();
				final String replyString = CommonUtils.toString(
						"contactList", is);
				reply = JsonBuilder.toJSON(replyString, "contactList");
				checkBusinessExceptions(handleDialog(handleNotifications(reply)));
				if (Logger.LOG)
					Logger.Log(InternetFetcerJSON.class, "contactList", "Reply :", replyString);

			}

			return reply;
		} catch (Exception e) {
			throw wrapCommonExceptions(e);
		}
	}

	/**
	 * Marks transactions as read. read_treansactions is passed through unchanged as trId, so its
	 * format is up to the caller.
	 */
	public synchronized static JSONObject setRead(final String uId,
			final String accessToken, final String read_treansactions)
					throws IOException, BusinessException {

		return get(initRequest("Transaction.setRead", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken, URL_PARAM_TR_ID, read_treansactions),
				"setRead", null, null);

	}

	/**
	 * Fetches one transaction with view 3.0. markAsRead=true is sent only when requested; false
	 * omits the parameter. The URL contains "Transaction.get", so a 304 or non-2xx reply can be
	 * served from the cache.
	 */
	public synchronized static JSONObject transactionGet(final String uId,
			final String accessToken, final String transactionId, final boolean markAsRead) throws BusinessException, IOException	{
		final JSONObject reply =  get(initRequest("Transaction.get", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken, URL_PARAM_TR_ID, transactionId, URL_PARAM_MARK_AS_READ, markAsRead ? "true" : null, "view", "3.0"),
				"transactionGet", null, null);
		return reply;
	}
	
	public synchronized static JSONObject userCallback(final String uId,
			final String accessToken, final String callbackCode, final String callbackData) 
					throws BusinessException, IOException {
		return get(initRequest("User.callback", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken, "callbackCode", callbackCode, "callbackData", callbackData),
				"userCallback", null, null);
	}
	

	/**
	 * First looks at the cached reply for the same URL. With no cached reply, or when its "data"
	 * is present and is either not an array or a non-empty array, the request accepts stale data
	 * (max-stale 600 s online). When data is missing or an empty array, the request is made
	 * without that allowance. Both paths fall back to the cache on a 304 or non-2xx status.
	 */
	public synchronized static JSONObject transactionCollect(final String uId,
			final String accessToken, final String transactionId, final String collectionCode, final String signature) throws BusinessException, IOException	{
		final String url =  initRequest("Transaction.collect", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken, URL_PARAM_TR_ID, transactionId, "colCode", collectionCode, "s",
				signature);
		final JSONObject json = getCached(url, "transactionCollect");
		if (json == null || (json.opt("data") != null &&
				(!JSONArray.class.isInstance(json.opt("data")) ||
						((JSONArray)json.opt("data")).length() != 0)
				))
			return get(url, "transactionCollect", null, null, true);
		else
			return get(url, "transactionCollect", null, null);
	}

	/**
	 * Sends the push registration id as device only when it differs from the one last stored; an
	 * unchanged id returns null without any request. The id is stored only after the reply passes
	 * the checks, so a failed send is retried on the next call.
	 */
	public synchronized static JSONObject sendRegistrationIdToServer(
			final String device, final String accessToken, final String uId)
					throws IOException, BusinessException {
		JSONObject reply = null;
		try {
			final String previousRegistrationId = VelleviaSharedPreferences.getLastRegistrationIdToServer();
			if (previousRegistrationId == null || !previousRegistrationId.equals(device)) {
				reply = get(initRequest("User.updateProfileEx", URL_PARAM_DEVICE, device,
						URL_PARAM_ACCESS_TOKEN, accessToken, URL_PARAM_UID, uId),
						"sendRegistrationIdToServer", null);
				// A reply that get took from the cache has not been through these checks; a fresh
				// reply is checked a second time.
				checkBusinessExceptions(handleDialog(handleNotifications(reply)));
				VelleviaSharedPreferences.setLastRegistrationIdToServer(device);
			}
			return reply;
		} catch (Exception e) {
			throw wrapCommonExceptions(e);
		}

	}
	/**
	 * Not synchronized on the class; the GET path it uses shares only the OkHttp client.
	 */
	public static JSONObject facebookDisconnect( String uId,String accesstoken) throws BusinessException, IOException {
		return get(initRequest("User.disconnectFb", URL_PARAM_UID, uId,
				URL_PARAM_ACCESS_TOKEN, accesstoken),
				"facebookDisconnect", null, null);
	}

	/**
	 * Credentials travel as multipart parts of a POST to BASEURL rather than in the URL; post
	 * leaves out a null device.
	 */
	public synchronized static JSONObject get_Login(
			final String email, final String password, final String device)
					throws IOException, BusinessException {

		return post("User.login", "get_Login", null, URL_PARAM_EMAIL, email, URL_PARAM_PASSWORD, password,
				URL_PARAM_DEVICE, device);

	}

	public synchronized static JSONObject get_Logout(final String uId,
			final String accessToken) throws IOException, BusinessException {

		return get(initRequest("User.logout", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken),
				"get_Logout", null, null);

	}


	/**
	 * acceptStale adds max-stale=600, or unlimited when offline, so a cached profile can be
	 * returned without reaching the server.
	 */
	public synchronized static JSONObject get_GetProfile(
			final String uId, final String accessToken, boolean acceptStale
			) throws IOException, BusinessException {

		return get(initRequest("User.getProfile", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken),
				"get_GetProfile", null, null, acceptStale);

	}

	public synchronized static JSONObject get_BuyGipht(final String uId,
			final String accessToken, final String giphtId) throws IOException,
			BusinessException {
		return get(initRequest("User.buyGipht", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken, URL_PARAM_GIPHT_ID, giphtId),
				"get_BuyGipht", null, null);
	}

	public synchronized static JSONObject threadLocalHide(
			final String uId, final String accessToken, final String threadId)
					throws IOException, BusinessException {
		return get(initRequest("Thread.localHide", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken, URL_PARAM_T_ID, threadId), "getLocalHide", null, null);
	}

	public synchronized static JSONObject messageDelete(final String uId,
			final String accessToken, final String messageId)
					throws IOException, BusinessException {
		return get(initRequest("Message.delete", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN,
				accessToken, URL_PARAM_M_ID, messageId), "messageDelete", null, null);
	}

	/**
	 * Takes no credentials, so initRequest's credential check does not apply.
	 */
	public synchronized static JSONObject sessionInit()
			throws IOException, BusinessException {
		return get(initRequest("Session.init"),
				"get session init", null, null);
	}

	public synchronized static JSONObject getSession_SignUp()
			throws IOException, BusinessException {
		return get(initRequest("Session.signUp"),
				"get session sign up", null, null);
	}

	public synchronized static JSONObject getUserEmailExists(final String email)
			throws IOException, BusinessException {
		return get(initRequest("User.emailExists", URL_PARAM_EMAIL, email),
				"get user email exists", null, null);
	}

	/**
	 * Builds {"provider", "accessToken", "userId"} with PROVIDER_FACEBOOK and links it to the
	 * current account. A JSONException while building it is rethrown as IllegalStateException.
	 */
	public static JSONObject userAddFacebookContact(
			final String uId,
			final String accessToken,
			final String facebookAccessToken,
			final String facebookUserId) throws IOException, BusinessException {

		try {
			JSONObject authData = JsonBuilder.toJSON();
			authData.put(InternetFetcerJSON.AUTHDATA_PARAM_PROVIDER, InternetFetcerJSON.PROVIDER_FACEBOOK);
			authData.put(InternetFetcerJSON.AUTHDATA_PARAM_ACCESS_TOKEN, facebookAccessToken);
			authData.put(InternetFetcerJSON.AUTHDATA_PARAM_USERID, facebookUserId);
			final JSONObject object = userAddSocialContact(uId, accessToken, authData.toString(), "userAddFacebookContact");
			return object;
		} catch (JSONException e) {
			throw new IllegalStateException("JsonException occured!", e);
		}
	}

	/**
	 * Sends authData as one URL-encoded query parameter of User.addSocialContact; description only
	 * names the call in logs and the thread name.
	 */
	private static JSONObject userAddSocialContact(final String uId,
			final String accessToken, final String authData, final String description)
					throws BusinessException, IOException {
		final String url = initRequest("User.addSocialContact",
				InternetFetcerJSON.URL_PARAM_UID, uId,
				InternetFetcerJSON.URL_PARAM_ACCESS_TOKEN,
				accessToken, InternetFetcerJSON.URL_PARAM_AUTHDATA,
				authData);
		final JSONObject json = get(url, description, null, null);
		return json;
	}

	/**
	 * Same authData shape as userAddFacebookContact, but used to authenticate a session instead of
	 * adding a contact to a logged-in account.
	 */
	public static JSONObject sessionAuthFacebook(final String sessionId,
			final String facebookAccessToken,
			final String facebookUserId) throws IOException, BusinessException {
		try {
			JSONObject authData = JsonBuilder.toJSON();
			authData.put(InternetFetcerJSON.AUTHDATA_PARAM_PROVIDER,
					InternetFetcerJSON.PROVIDER_FACEBOOK);
			authData.put(InternetFetcerJSON.AUTHDATA_PARAM_ACCESS_TOKEN,
					facebookAccessToken);
			authData.put(InternetFetcerJSON.AUTHDATA_PARAM_USERID,
					facebookUserId);
			final JSONObject response = sessionAuth(sessionId,
					authData.toString(), "sessionAuthFacebook");
			return response;
		} catch (JSONException e) {
			throw new IllegalStateException("JsonException occured!", e);

		}
	}

	/**
	 * No uId or accessToken is involved, so a null sessionId is simply omitted instead of raising
	 * BusinessException "3".
	 */
	public static JSONObject sessionAuth(final String sessionId,
			final String authData, final String description) throws BusinessException,
			IOException {

		final String url = initRequest("Session.auth",
				InternetFetcerJSON.URL_PARAM_SESSION_ID, sessionId,
				InternetFetcerJSON.URL_PARAM_AUTHDATA, authData
				.toString());

		return get(url, description, null, null);
	}

	public synchronized static JSONObject userEmailRequestVerification( final String uId, final String accessToken)
			throws IOException, BusinessException {
		return get(initRequest("User.emailRequestVerification", URL_PARAM_UID, uId,
				URL_PARAM_ACCESS_TOKEN, accessToken),
				"userEmailRequestVerification", null, null);
	}


	/**
	 * Registers in one multipart POST. Here the method name sits in the query string built by
	 * initRequest, while the fields travel as parts. Names are UTF-8, device and photo are
	 * optional, and the checked reply is returned directly.
	 */
	public synchronized static JSONObject userRegisterAllInOne( String firstName,
			final String lastName, final String email, final String password,
			final String dateofbirth, final String device,
			final String sessionId, final byte[] photo, final String gender) throws BusinessException, IOException{
		init();
		final HttpContext localContext = new BasicHttpContext();
		final String url = initRequest("Session.userRegisterOneStep");
		final HttpPost httpPost = new HttpPost(url);
		try {
			final MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart(URL_PARAM_SESSION_ID, new StringBody(sessionId));
			entity.addPart(URL_PARAM_FIRST_NAME, new StringBody(firstName, "", Charset.forName("UTF-8")));
			entity.addPart(URL_PARAM_LAST_NAME, new StringBody(lastName, "", Charset.forName("UTF-8")));
			entity.addPart(URL_PARAM_GENDER,new StringBody(gender));
			entity.addPart(URL_PARAM_EMAIL, new StringBody(email));
			entity.addPart(URL_PARAM_PASSWORD, new StringBody(password));
			entity.addPart(URL_PARAM_DATE_OF_BIRTH, new StringBody(dateofbirth));
			if (device != null)
				entity.addPart(URL_PARAM_DEVICE, new StringBody(device));
			if (photo != null && photo.length > 0)
				entity.addPart(URL_PARAM_PROFILE_PHOTO, new ByteArrayBody(photo, "mypic"
						+ System.currentTimeMillis() + ".jpeg"));

			httpPost.setEntity(entity);
			final HttpResponse reponse = httpclient.execute(httpPost, localContext);
			final InputStream is = reponse.getEntity().getContent();
			final String replyString = CommonUtils.toString("userRegisterAllInOne", is);
			if (Logger.LOG)
				Logger.Log(InternetFetcerJSON.class, "userRegisterAllInOne", "Reply: ", replyString);
			final JSONObject reply = JsonBuilder.toJSON(replyString, "userRegisterAllInOne");
			return checkBusinessExceptions(handleDialog(handleNotifications(reply)));
		} catch (Exception e) {
			throw wrapCommonExceptions(e);
		}
	}

	/**
	 * friendUids are sent as a JSON array under fUIds. Stale cached data is accepted, up to 600 s
	 * online or unlimited offline.
	 */
	public static JSONObject userFriendsSpecific(final String uId, final String accessToken, final String... friendUids) throws IOException, BusinessException {
		return get(initRequest("User.friends", URL_PARAM_UID, uId,
				URL_PARAM_ACCESS_TOKEN, accessToken,
				URL_PARAM_FRIEND_UIDS, JsonBuilder.toJSONArray(friendUids, "friendUids")), "userFriends", null, null, true);
	}


	/**
	 * With acceptCached the request may be answered from a copy up to 180 s stale, unlimited when
	 * offline. A null network result means a 304 or a non-2xx status.
	 */
	public synchronized static JSONObject get_GetCategories(
			final String uId, final String accessToken, boolean acceptCached) throws BusinessException, IOException {
		final String url = initRequest("Vellevia.getCategories", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken);
		JSONObject reply = getNullIfNotModifiedOrConnectionFailure(url, "Vellevia.getCategories", null, null,
				acceptCached ? addCacheControlMaxStaleHeader( new HashMap<String, String>(), 60 * 3) : null);
		if (reply == null ) {
			// categories already loaded: nothing new to return
			if(StaticTools.getCategories() != null)
				return null;
			// Reached only when no categories are held yet; returns the cached reply, or null when
			// nothing is stored.
			reply = getCached(url, "Vellevia.getCategories");		
		}
		return reply;
	}

	/**
	 * Optional filters are sent only when non-null, and the keyword is lower-cased first.
	 * lightModel is "true" for list queries and "false" when one giphtId is requested;
	 * view=categorySort is added only when neither categoryId nor giphtId is given. Example:
	 * keyword "Cats", offset 20 and the rest null send search=cats, offset=20, lightModel=true and
	 * view=categorySort.
	 */
	public static JSONObject get_GetPinnattas(final String uId,
			final String accessToken, final String categoryId,
			final String keyword, final Integer giphtId, final Integer offset,
			final HTTPRequestHandler httpRequestHandler) throws BusinessException, IOException
			{
		final JSONObject reply = get(initRequest("Vellevia.get", URL_PARAM_UID, uId,
				URL_PARAM_ACCESS_TOKEN, accessToken, URL_PARAM_CATEGORY_ID,
				categoryId, URL_PARAM_SEARCH, keyword == null ? null : keyword
						.toLowerCase(), URL_PARAM_GIPHT_ID,	giphtId == null ? null : giphtId.toString(),
								URL_PARAM_OFFSET, offset == null ? null : offset.toString(), 
								"lightModel", giphtId == null ? "true" : "false", "view", categoryId == null
								&& giphtId == null ? "categorySort" : null), "get_GetGiphts", null,
								httpRequestHandler, true);
		return reply;
			}

	/**
	 * Same query as get_GetPinnattas except that lightModel is always "false", so full models are
	 * requested even for lists.
	 */
	public static JSONObject get_GetPinnattas_All_Data(final String uId,
			final String accessToken, final String categoryId,
			final String keyword, final Integer giphtId, final Integer offset,
			final HTTPRequestHandler httpRequestHandler) throws BusinessException, IOException
			{
		final JSONObject reply = get(initRequest("Vellevia.get", URL_PARAM_UID, uId,
				URL_PARAM_ACCESS_TOKEN, accessToken, URL_PARAM_CATEGORY_ID,
				categoryId, URL_PARAM_SEARCH, keyword == null ? null : keyword
						.toLowerCase(), URL_PARAM_GIPHT_ID,	giphtId == null ? null : giphtId.toString(),
								URL_PARAM_OFFSET, offset == null ? null : offset.toString(),
										"lightModel", "false", "view", categoryId == null
										&& giphtId == null ? "categorySort" : null), "get_GetGiphts", null,
										httpRequestHandler, true);
		return reply;
			}


	/**
	 * Uses the three-argument get, so there is no stale allowance: network first, then the cache.
	 */
	public static JSONObject userHomeIncoming(final String uId,
			final String accessToken) throws BusinessException, IOException
			{
		return get(initRequest("User.homeIncoming", URL_PARAM_UID, uId,
				URL_PARAM_ACCESS_TOKEN, accessToken), "User.homeIncoming", null);
			}

	/**
	 * Requests suggestions with view 3.0live; acceptStale allows a cached copy up to 600 s stale.
	 * When the network gives nothing new (a 304 or non-2xx status) and the caller already holds a
	 * parsed response in cached, null is returned so the caller keeps it. Otherwise the HTTP cache
	 * is read.
	 */
	public synchronized static JSONObject userSuggetionsV3HomeJsonObject(final String uId,
			final String accessToken, UserSuggestionsResponseV3 cached, boolean acceptStale) throws BusinessException, IOException
			{
		final String url = initRequest("User.suggestions", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken,
				"view", "3.0live");
		JSONObject responseHolder = getNullIfNotModifiedOrConnectionFailure(url, "User.userSuggetionsV3Home", null, null,
				acceptStale ? 
						addCacheControlMaxStaleHeader(
								new HashMap<String, String>(), 60 * 10) 
								: null);
		if(responseHolder == null){
			if(cached != null)
				return null;
			if (Logger.LOG) Logger.Log(InternetFetcerJSON.class, "User.userSuggetionsV3Home", "RETURN FROM CACHE");
			responseHolder = 
					getCachedReaderJsonObject(url, "User.userSuggetionsV3Home");

		}else
			if (Logger.LOG) Logger.Log(InternetFetcerJSON.class, "User.userSuggetionsV3Home", "RETURN FROM SERVER");
		return responseHolder;
			}

	
	/**
	 * sinceTs and maxTs are optional and omitted when null, and a sinceTs whose intValue is 0 is
	 * treated as absent. sinceTs is sent with ".001" appended, e.g. 1400000000 becomes
	 * "1400000000.001". While SEND_DUMMY_DATA is set, generated data is returned and no request is
	 * made.
	 */
	public static JSONObject userConversations(final String uId,
			final String accesstoken, final Long sinceTs, final Long maxTs, boolean acceptStale) throws IOException, BusinessException {
		
		JSONObject object = null;
		final String url = initRequest("User.conversations", URL_PARAM_SINCE_TS, sinceTs == null
				|| sinceTs.intValue() == 0 ? null : sinceTs.toString() + ".001", URL_PARAM_MAX_TS, 
						maxTs == null ? null : maxTs.toString(), URL_PARAM_ACCESS_TOKEN, accesstoken, URL_PARAM_UID, uId);
		if (Logger.LOG)
			Logger.Log(InternetFetcerJSON.class, "userConversations", url);
		if(SEND_DUMMY_DATA){
			try {
				object = sendDummyConversations();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			object = get(url, "userConversations", null, null, acceptStale);
		}
		return object;
		
		
	}
	/**
	 * When true, the next userConversations call returns generated threads. sendDummyConversations
	 * resets it, so it applies to one call only.
	 */
	private static boolean SEND_DUMMY_DATA = false;
	/**
	 * Number of generated threads, also reported as every callMeta total.
	 */
	private static int COUNT_CONVERSATIONS = 100;

	/**
	 * Builds a reply shaped like the conversations response. It holds an OK status object,
	 * callMeta totals equal to COUNT_CONVERSATIONS, and that many threads with random counters and
	 * text. Each thread also gets a random unregistered other user reached by email or phone.
	 * Thread ids are "54" plus 22 random characters, 24 characters in all.
	 */
	private static JSONObject sendDummyConversations() throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject jsonError = new JSONObject();
		JSONObject jsonData = new JSONObject();
		JSONObject jsonCallMeta = new JSONObject();

		jsonError.put("errorCode", 200);
		jsonError.put("description", "OK");

		jsonCallMeta.put("totalResults", COUNT_CONVERSATIONS);
		jsonCallMeta.put("returnedResults", COUNT_CONVERSATIONS);
		jsonCallMeta.put("batchLimit", COUNT_CONVERSATIONS);

		final JSONArray jsonArrayData = new JSONArray();
		int turn = 0;
		while (turn < (COUNT_CONVERSATIONS)) {
			String id = "54" + randString(22);
			String[] ss = { "male", "female" };
			JSONObject jsonSN = new JSONObject();
			// Even coin flip between a random email address and a random phone number for the
			// other user.
			if (randInt(0, 1) == 0)
				jsonSN.put("email", randString( randInt(1, 10) ) + "@gmail.com");
			else
				jsonSN.put("phone", "+30" + randInt(10000000, 99999999));
			JSONObject otherUser = new JSONObject();
			otherUser.put("id", "54" + randString(22));
			otherUser.put("registered", false);
			otherUser.put("sn", jsonSN);
			JSONObject temp_data = new JSONObject();
			temp_data.put("id", id);
			temp_data.put("new", randInt(0, 99));
			temp_data.put("unread", randInt(0, 99));
			temp_data.put("newTransactions", randInt(0, 99));
			temp_data.put("unreadTransactions", randInt(0, 99));
			temp_data.put("newMessages", randInt(0, 99));
			temp_data.put("lastComment", "");
			temp_data.put("otherUser", otherUser);
			temp_data.put("lastUpdate", randDate());
			temp_data.put("text", randString( randInt(1, 160) ) );
			temp_data.put("threadId", id);
			jsonArrayData.put(turn, temp_data);
			turn++;
		}

		jsonData.put("threads", jsonArrayData);

		json.put("errorCode", jsonError);
		json.put("data", jsonData);
		json.put("uId", "53c8f79a79aca7d9188b4568");
		json.put("previousThreadBlock", 1411584616);
		json.put("nextThreadBlock", 0);
		json.put("callMeta", jsonCallMeta);

		SEND_DUMMY_DATA = false;
		return json;
	}

	/**
	 * Returns a uniform integer from min to max, both inclusive: randInt(0, 1) yields 0 or 1, and
	 * randInt(1, 10) yields one of ten values. max must be at least min, or nextInt gets a
	 * non-positive bound and throws IllegalArgumentException. A new Random is created on every
	 * call.
	 */
	public static int randInt(int min, int max) {
		Random rand = new Random();
		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}

	/**
	 * Returns a random epoch-millisecond value between two fixed timestamps, both included. The +1
	 * in diff makes the upper one reachable, since Math.random() stays below 1. Timestamp.valueOf
	 * parses the bounds in the default time zone.
	 */
	public static long randDate() {
		long offset = Timestamp.valueOf("2013-01-01 00:00:00").getTime();
		long end = Timestamp.valueOf("2014-09-01 00:00:00").getTime();
		long diff = end - offset + 1;
		Timestamp rand = new Timestamp(offset + (long) (Math.random() * diff));
		return rand.getTime();
	}

	/**
	 * Random string of len characters drawn from the 36 digits and lower-case letters; len 0 gives
	 * an empty string.
	 */
	public static String randString(int len) {
		String sym = "0123456789abcdefghijklmnopqrstuvwxyz";
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(sym.charAt(rnd.nextInt(sym.length())));
		return sb.toString();
	}	


	/**
	 * Fetches thread messages newer than sinceTs, sent without the ".001" suffix that
	 * userConversations adds. A null sinceTs, or one whose intValue is 0, is omitted. The URL is
	 * cacheable, so the cache serves a 304 or non-2xx reply.
	 */
	public static JSONObject threadConversationNewer(final String uId, final String accesstoken,
			final Long sinceTs, final String threadId, HTTPRequestHandler httpRequestHandler) throws IOException, BusinessException {
		return get(initRequest("Thread.conversation", URL_PARAM_SINCE_TS, sinceTs == null
				|| sinceTs.intValue() == 0 ? null : sinceTs.toString(), URL_PARAM_ACCESS_TOKEN, accesstoken, URL_PARAM_UID, uId,
				URL_PARAM_T_ID, threadId), "threadConversationNewer", httpRequestHandler);
	}

	/**
	 * Pages backwards through a thread: maxTs bounds the newest message returned, and null omits
	 * the bound.
	 */
	public static JSONObject threadConversation(final String uId, final String accesstoken,
			final Long maxTs, final String threadId, HTTPRequestHandler httpRequestHandler) 
					throws IOException, BusinessException {
		return get(initRequest("Thread.conversation", URL_PARAM_MAX_TS, maxTs == null ? null : maxTs.toString(), 
				URL_PARAM_ACCESS_TOKEN, accesstoken, URL_PARAM_UID, uId,
				URL_PARAM_T_ID, threadId), "threadConversation", httpRequestHandler);
	}
	
	/**
	 * Reads emoticons from the HTTP cache only and never from the network; returns null when
	 * nothing is stored. The parameters are in the same order as in transactionGetAllEmoticons, so
	 * both build the identical URL the cache entry is keyed on.
	 */
	public synchronized static JSONObject transactionGetAllEmoticonsCacheOnly(
			final String uId, final String accesstoken) throws IOException, BusinessException {
		return getCached(initRequest("Transaction.getEmoticons", URL_PARAM_ACCESS_TOKEN, accesstoken, URL_PARAM_UID, uId),
				"transactionGetAllEmoticonsCacheOnly");
	}

	public synchronized static JSONObject transactionGetAllEmoticons(
			final String uId, final String accesstoken) throws IOException, BusinessException {
		return get(initRequest("Transaction.getEmoticons", URL_PARAM_ACCESS_TOKEN, accesstoken, URL_PARAM_UID, uId),
				"transactionGetEmoticons", null);
	}

	/**
	 * comment is URL-encoded into the query string by initRequest, like every other value.
	 */
	public synchronized static JSONObject conversationAddMessage(
			final String tId, final String trId, final String comment,
			final String uId, final String accesstoken)
					throws IOException, BusinessException {
		return get(initRequest("Conversation.addMessage", URL_PARAM_T_ID, tId, URL_PARAM_TR_ID, trId,
				URL_PARAM_COMMENT, comment, URL_PARAM_ACCESS_TOKEN,	accesstoken, URL_PARAM_UID, uId),
				"conversationAddMessage", null, null);
	}

	public synchronized static JSONObject phoneDeregister(final String uId,
			final String accessToken) throws IOException, BusinessException {
		return get(initRequest("User.phoneDeregister", URL_PARAM_UID, uId,
				URL_PARAM_ACCESS_TOKEN, accessToken), "phoneDeregister", null,
				null);
	}

	public synchronized static JSONObject phoneRequestRegistration(
			final String uId, final String accessToken, final String phone)
					throws IOException, BusinessException {
		return get(initRequest("User.phoneRequestRegistration", URL_PARAM_UID,
				uId, URL_PARAM_ACCESS_TOKEN, accessToken, URL_PARAM_PHONE, phone),
				"phoneRequestRegistration", null, null);
	}

	public synchronized static JSONObject phoneConfirmRegistration(
			final String uId, final String accessToken, final String smsCode)
					throws IOException, BusinessException {
		return get(initRequest("User.phoneConfirmRegistration", URL_PARAM_UID,
				uId, URL_PARAM_ACCESS_TOKEN, accessToken, URL_PARAM_SMS_CODE,
				smsCode), "phoneConfirmRegistration", null, null);
	}

	public synchronized static JSONObject phoneResendRegistrationCode(
			final String uId, final String accessToken) throws IOException,
			BusinessException {
		return get(initRequest("User.phoneResendRegistrationCode",
				URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken),
				"phoneResendRegistrationCode", null, null);
	}

	/**
	 * A non-null metadata string is wrapped as {"meta": metadata}. If that fails it is reported
	 * and the metadata part is left out, since post skips null values.
	 */
	public synchronized static JSONObject userInviteContactInfo(
			final String uId, final String accessToken,
			final Set<ContactInfo> invitations, final String metadata)
					throws IOException, BusinessException {
		String meta = null;
		if (metadata != null)
			try {
				final JSONObject _meta = new JSONObject();
				_meta.put("meta", metadata);
				meta = _meta.toString();
			} catch (Exception e) {
				BugHandler.sendException(e);
			}

		return post("User.invite", "userInvitation", null,
				InternetFetcerJSON.URL_PARAM_UID, uId,
				InternetFetcerJSON.URL_PARAM_ACCESS_TOKEN, accessToken,
				InternetFetcerJSON.URL_PARAM_RECEIVERS,
				contactInfoToJson(invitations).toString(),
				InternetFetcerJSON.URL_PARAM_METADATA, meta);
	}

	/**
	 * Here metadata must itself be JSON object text: it is parsed and re-serialised, and text that
	 * does not parse is reported and dropped. recepientsToJson runs before post, so its
	 * IllegalStateException escapes unwrapped.
	 */
	public synchronized static JSONObject userInvite(
			final String uId, final String accessToken,
			final List<LightContact> invitations, final String metadata)
					throws IOException, BusinessException {
	    String meta = null;
	    if (metadata != null)
	    	try {
	    		final JSONObject _meta = new JSONObject(metadata);
	    		meta = _meta.toString();
	    	} catch (Exception e) {
	    		BugHandler.sendException(e);
	    	}

	    return post("User.invite", "userInvitation", null,
	    		InternetFetcerJSON.URL_PARAM_UID, uId,
	    		InternetFetcerJSON.URL_PARAM_ACCESS_TOKEN, accessToken,
	    		InternetFetcerJSON.URL_PARAM_RECEIVERS,
	    		recepientsToJson(invitations).toString(),
	    		InternetFetcerJSON.URL_PARAM_METADATA, meta);
	}

	/**
	 * httpRequestHandler receives the live connection while the request runs; the reply falls back
	 * to the cache on a 304 or non-2xx status.
	 */
	public static JSONObject userSubscriptionPlans(String uId, String accessToken, HTTPRequestHandler httpRequestHandler) throws BusinessException, IOException {

		return get(initRequest("User.getSubscriptionPlans", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken), "getSubscriptionPlans", httpRequestHandler);
	}
	/**
	 * Registers a purchase receipt for a plan. The reply is discarded, but errors still throw.
	 */
	public static void addSubscription ( String uId, String accessToken, String subscriptionProductId, String receipt ) throws IOException, BusinessException {
		get(initRequest("User.addSubscription", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken,
				"planId", subscriptionProductId, "receipt", receipt ), "addSubscription", null, null);
	}


	/**
	 * The ticket JSON comes from JsonBuilder.constructTicket. The call goes straight to
	 * getNullIfNotModifiedOrConnectionFailure, so there is no cache fallback and null is returned
	 * on a 304 or non-2xx status.
	 */
	public synchronized static JSONObject userOpenTicket(final String uId,
			final String accessToken, final String name, final String email,
			final String subject, final String comment) throws BusinessException, IOException {

		String description = "userOpenTicket";
		String ticketJSON = JsonBuilder.constructTicket(name, email, subject, comment);

		JSONObject result = getNullIfNotModifiedOrConnectionFailure(
				initRequest("User.openTicket", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken, "ticket", ticketJSON),
				description,
				null,
				null);
		return result;
	}

	/**
	 * Absolute addresses outside BASEURL, with no method or credentials. None of the CACHE names
	 * occur in them, so the cache fallback after a 304 or non-2xx status yields null.
	 */
	public static JSONObject getFaq() throws BusinessException, IOException {
		return get("http://app-content.example/faqdata/faq_data.json", "Faq", null);
	}

	public static JSONObject getKnownIssues() throws BusinessException, IOException {
		return get("http://app-content.example/known_issues_data.json", "Known Issues", null);
	}

	/**
	 * Network-free lookup of url in the OkHttp cache, parsed to a JSONObject; null when url is not
	 * cacheable or not stored.
	 */
	private synchronized static JSONObject getCached(final String url,
			final String description) throws BusinessException, IOException {
		return _getCached(url, description, null);
	}

	/**
	 * Accepts a cached copy up to 86400 s (one day) stale; this header replaces the 60 s allowance
	 * that setHeaderParams adds. On a 304 or non-2xx status, a caller that passes previousGetInfo
	 * gets null and keeps its copy. A caller without one gets the cached reply.
	 */
	public synchronized static JSONObject platformGetInfo(
			final Map<String, String> previousGetInfo) throws BusinessException, IOException {
		final String description = "platformGetInfo";
		final String url = initRequest("Platform.getInfo");
		final int maxStale = 60 * 60 * 24;
		final Map<String, String> additionalHeaders =
				Collections.singletonMap("Cache-Control", "max-stale=" + maxStale);
		JSONObject result = getNullIfNotModifiedOrConnectionFailure(url, description, null, null, additionalHeaders);
		if (result == null && previousGetInfo == null)
			result = getCached(url, description);
		return result;
	}

	/**
	 * Changes the password by POST and returns nothing on success. Server error code "4" is
	 * rethrown with the wrong-current-password message; any other error propagates unchanged.
	 */
	public static void userChangePassword(final String uId, final String accessToken,
			final String oldPassword, final String newPassword) throws BusinessException, IOException {
		try {
			final String description = "changePassword";
			post("User.changePassword", description, null, URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken,
					"newPassword", newPassword, "oldPassword", oldPassword);
		} catch (BusinessException e) {
			if (e.getErrorCode() != null && e.getErrorCode().equals("4"))
				throw BusinessException.newInstance(R.string.settings_reset_password_error_wrong_current_password,
						"Wrong Current Password", e);
			throw e;
		}
	}

	/**
	 * With acceptStale, a "Cache-Control" pair holding max-stale=86400 is appended to the query
	 * string. That URL differs from the plain request, so the two are cached as separate entries.
	 */
	public static JSONObject getSettings(final String uId, final String accessToken,
			final boolean acceptStale) throws BusinessException, IOException {
		final String description = "User.getSettings";
		final String url;
		if (acceptStale) {
			final int maxStale = 60 * 60 * 24;
			url = initRequest("User.getSettings", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken,
					"Cache-Control", "max-stale=" + maxStale);
		} else {
			url = initRequest("User.getSettings", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken);
		}
		return get(url, description, null);
	}

	/**
	 * Sets one boolean setting, sent as the text "true" or "false".
	 */
	public static JSONObject setSetting(final String uId, final String accessToken,
			final String key, final boolean value) throws BusinessException, IOException {
		final String description = "User.setSetting";
		return get(initRequest("User.setSetting", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken,
				"settingKey", key, "settingValue", Boolean.toString(value)), description, null);
	}

	/**
	 * Cache-only read handed back as a JSONReaderHolder for streaming; when nothing is cached, the
	 * holder's reader and lastModified stay null.
	 */
	private synchronized static JSONReaderHolder getCachedReader(final String url,
			final String description) throws BusinessException, IOException {
		final JSONReaderHolder toReturn = new JSONReaderHolder();
		_getCached(url, description, toReturn);
		return toReturn;
	}

	/**
	 * Same cache-only JSONObject read as getCached.
	 */
	private synchronized static JSONObject getCachedReaderJsonObject(final String url,
			final String description) throws BusinessException, IOException {
		return _getCached(url, description, null);
	}

	// Reads the response only from the local HTTP cache; when a holder is given it is filled and null is returned.
	private synchronized static JSONObject _getCached(final String url,
			final String description, final JSONReaderHolder holder) throws BusinessException, IOException {
		JSONObject object;
		// Uncacheable URLs get null at once, without opening a connection.
		if (!isCacheable(url)) {
			object = null;
		} else {
			try {
				final long start = System.currentTimeMillis();
				final String logPrefix = description;
				if (Logger.LOG)
					Logger.Log(InternetFetcerJSON.class, "getCached", logPrefix, "response from cache in: ",
							System.currentTimeMillis() - start, "ms");
				final URL _url = new URL(url);
				final HttpURLConnection connection = client.open(_url);
				setHeaderParams(connection);
				// only-if-cached makes the cache answer without using the network. For URLs in
				// SUPPORT_STALE_DATA_OF_ONE_MINUTE, setHeaderParams has already allowed up to 60 s
				// of staleness.
				connection.addRequestProperty("Cache-Control", "only-if-cached");
				try {
					InputStream cached = connection.getInputStream();
					if (cached != null) {
						// setHeaderParams asked for gzip explicitly, so a compressed body arrives
						// still compressed and is unwrapped here when Content-Encoding says gzip.
						final String contentEncoding = connection.getHeaderField("Content-Encoding");
						if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
							cached = new GZIPInputStream(cached);
						// With a holder, the whole body is first read into a String and wrapped in
						// a JsonReader, so the caller parses it without needing the connection.
						// lastModified comes from the cached Last-Modified header.
						if (holder != null) {
							final String response = CommonUtils.toString(description, cached);
							holder.set(connection.getHeaderField(HEADER_LAST_MODIFIED),
									new JsonReader(new StringReader(response)));
							object = null;
						} else {
							final String response = CommonUtils.toString(description, cached);
							object = JsonBuilder.toJSON(response, description);
						}
					} else {
						object = null;
					}
				} catch (FileNotFoundException e) {
					// A FileNotFoundException from getInputStream is treated as no cached copy and
					// gives null rather than an error.
					if (Logger.LOG)
						Logger.report(InternetFetcerJSON.class, "_getCached", e);
					object = null;
				}
			} catch (Exception e) {
				// Other failures reach the caller as BusinessException through
				// wrapCommonExceptions; a malformed URL, being an IOException, becomes the
				// connection error.
				throw wrapCommonExceptions(e);
			}
		}
		return object;
	}

	/**
	 * Multipart POST to BASEURL that carries methodName as the "method" part and each pair with a
	 * non-null key and value as a UTF-8 part; parameters must have even length. The thread is
	 * renamed to "Vellevia - description" while the request runs and restored in finally, even on
	 * failure. The reply is checked like every other call, with no cache fallback.
	 */
	private static JSONObject post(final String methodName, final String description,
			final HTTPRequestHandler httpRequestHandler, final String... parameters)
					throws BusinessException, IOException {
		final String previousThreadName = Thread.currentThread().getName();
		JSONObject reply;
		try {
			Thread.currentThread().setName(String.format("Vellevia - %s", description));
			init();
			final HttpContext localContext = new BasicHttpContext();
			final HttpPost httpPost = new HttpPost(BASEURL);
			final MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				entity.addPart(URL_PARAM_METHOD, new StringBody(methodName));
				for (int i = 0; i < parameters.length; i += 2) {
					final String parameterKey = parameters[i];
					final String parameterValue = parameters[i + 1];
					if (parameterKey != null && parameterValue != null)
						entity.addPart(parameterKey, new StringBody(parameterValue, "", Charset.forName("UTF-8")));
				}
				httpPost.setEntity(entity);
				final HttpResponse response = httpclient.execute(httpPost, localContext);
				final InputStream is = response.getEntity().getContent();
				// These labels are fixed, so CommonUtils and JsonBuilder see
				// get_addTransactionAudio for every call made through post.
				final String replyString = CommonUtils.toString("get_addTransactionAudio", is);
				reply = JsonBuilder.toJSON(replyString, "get_addTransactionAudio");
				checkBusinessExceptions(handleDialog(handleNotifications(reply)));
				if (Logger.LOG)
					Logger.Log(InternetFetcerJSON.class, "post", "Reply:", replyString);
			} catch (Exception e) {
				throw wrapCommonExceptions(e);
			}
		} finally {
			Thread.currentThread().setName(previousThreadName);
		}
		return reply;
	}

	/**
	 * Shorthand with no reader holder and no extra headers, so the reply is parsed and checked.
	 */
	private static JSONObject getNullIfNotModifiedOrConnectionFailure(final String _url,
			final String description, final HTTPRequestHandler httpRequestHandler)
					throws BusinessException, IOException {
		return getNullIfNotModifiedOrConnectionFailure(_url, description, httpRequestHandler, null);
	}

	/**
	 * Attaches a 20 MiB (20971520-byte) disk cache in the OkHttp cache folder to the shared
	 * client, through both response-cache setters. Until this runs, no cache is set on the client
	 * here, so cache-only reads have nothing to find. If the cache cannot be created, the error is
	 * reported and the client continues without one.
	 */
	public static void initialize() {
		try {
			final HttpResponseCache cache = new HttpResponseCache(FileStorageManager.getOkHttpCacheFolder(),
					20 * 1024 * 1024);
			InternetFetcerJSON.client.setResponseCache(cache);
			InternetFetcerJSON.client.setOkResponseCache(cache);
		} catch (IOException e) {
			if (Logger.LOG)
				Logger.report(InternetFetcerJSON.class, "initialize", e);
			BugHandler.sendException(e);
		}
	}

	/**
	 * Shorthand with no extra headers.
	 */
	private static JSONObject getNullIfNotModifiedOrConnectionFailure(final String _url,
			final String description, final HTTPRequestHandler httpRequestHandler,
			final JSONReaderHolder readerHolder) throws BusinessException, IOException {
		return getNullIfNotModifiedOrConnectionFailure(_url, description, httpRequestHandler, readerHolder, null);
	}

	// Returns null on 304, on a non-2xx reply and when the reply is handed over through the readerHolder.
	private static JSONObject getNullIfNotModifiedOrConnectionFailure(final String _url,
			final String description, final HTTPRequestHandler httpRequestHandler,
			final JSONReaderHolder readerHolder, final Map<String, String> additionalHeaders)
					throws BusinessException, IOException {
		// The thread name is saved and restored in finally, so nested calls from get leave the
		// caller's thread name intact.
		final String previousThreadName = Thread.currentThread().getName();
		try {
			Thread.currentThread().setName(String.format("Vellevia - %s", description));
			final String logPrefix = description;
			try {
				if (Logger.LOG)
					Logger.Log(InternetFetcerJSON.class, "getNullIfNotModified", logPrefix, "URL: ", _url);
				final URL url = new URL(_url);
				final HttpURLConnection connection = client.open(url);
				// The handler sees the connection before it is used and is handed null in finally,
				// so it never keeps a finished connection.
				if (httpRequestHandler != null)
					httpRequestHandler.setHttpURLConnection(connection);
				try {
					setHeaderParams(connection);
					// setRequestProperty replaces earlier values of the same header, so an extra
					// Cache-Control here overrides the max-stale=60 from setHeaderParams.
					if (additionalHeaders != null)
						for (Map.Entry<String, String> header : additionalHeaders.entrySet())
							connection.setRequestProperty(header.getKey(), header.getValue());
					if (Logger.LOG)
						Logger.Log(InternetFetcerJSON.class, "getNullIfNotModified", logPrefix,
								"response status code is ", connection.getResponseCode());
					// getResponseCode sends the request on its first call, and later calls return
					// the same code.
					if (connection.getResponseCode() == 304)
						return null;
					// Any status from 200 to 209 counts as success. Statuses other than 304 fall
					// through to a null result, so callers use their cache or preloaded fallback.
					if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 210) {
						InputStream is = new BufferedInputStream(connection.getInputStream());
						final String contentEncoding = connection.getHeaderField("Content-Encoding");
						final String lastModified = connection.getHeaderField(HEADER_LAST_MODIFIED);
						if (lastModified != null && Logger.LOG)
							Logger.Log(InternetFetcerJSON.class, "getNullIfNotModifiedOrConnectionFailure", logPrefix,
									"Last modified:", lastModified, " URL", _url);
						if (Logger.LOG)
							for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
								Logger.Log(InternetFetcerJSON.class, "getNullIfNotModifiedOrConnectionFailure",
										logPrefix, " Header key:", entry.getKey(), " value:",
										entry.getValue().isEmpty() ? "NOTHING" : entry.getValue().get(0));
						if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
							is = new GZIPInputStream(is);
						final String replyString;
						// The stream is closed even when reading fails; from here on the body is
						// held as a String.
						try {
							replyString = CommonUtils.toString(description, is);
						} finally {
							is.close();
						}
						// With a holder, the reply is handed over unparsed and unchecked, so
						// notifications, dialogs and error codes are not processed on this path.
						if (readerHolder != null) {
							if (Logger.LOG)
								Logger.Log(InternetFetcerJSON.class, "getNullIfNotModified", logPrefix, "Response: ",
										replyString);
							readerHolder.set(lastModified, new JsonReader(new StringReader(replyString)));
							return null;
						}
						if (Logger.LOG)
							Logger.Log(InternetFetcerJSON.class, "getNullIfNotModified", logPrefix, "Response: ",
									replyString);
						final JSONObject object = JsonBuilder.toJSON(replyString, description);
						checkBusinessExceptions(handleDialog(handleNotifications(object)));
						return object;
					}
					// A 500 triggers DebugUtils.throwIllegalStateInCaseOfDebug; otherwise it is
					// treated like any other failure status and null is returned.
					if (connection.getResponseCode() == 500)
						DebugUtils.throwIllegalStateInCaseOfDebug("Internal Server Error!");
					return null;
				} finally {
					// disconnect runs on every exit, including the early null and reader-holder
					// returns; by then the body is already in memory.
					connection.disconnect();
					if (httpRequestHandler != null)
						httpRequestHandler.setHttpURLConnection(null);
				}
			} catch (Exception e) {
				// A NullPointerException anywhere above is logged and turned into null, so it
				// looks like an unchanged reply and callers fall back to the cache.
				if (e instanceof NullPointerException) {
					if (Logger.LOG)
						Logger.report(InternetFetcerJSON.class, "getNullIfNotModifiedOrConnectionFailure", e,
								description);
					return null;
				}
				// Server errors keep their code. Every other exception is reported and rethrown as
				// an IOException wrapping it, so connection failures throw rather than fall back
				// to the cache.
				if (e instanceof BusinessException)
					throw (BusinessException) e;
				BugHandler.sendException(e);
				if (Logger.LOG)
					Logger.report(InternetFetcerJSON.class, "getNullIfNotModifiedOrConnectionFailure", e, description);
				throw new IOException(e);
			}
		} finally {
			Thread.currentThread().setName(previousThreadName);
		}
	}

	/**
	 * Same lookup as the five-argument get, without a stale allowance.
	 */
	private static JSONObject get(final String url, final String description,
			final JSONObject preloadedCachedVersion, final HTTPRequestHandler httpRequestHandler)
					throws BusinessException, IOException {
		return get(url, description, preloadedCachedVersion, httpRequestHandler, false);
	}

	/**
	 * Three-step lookup: a fresh network reply, else the caller's preloaded copy, else the HTTP
	 * cache, which is null when nothing is stored. acceptStale adds max-stale=600 to the request,
	 * or unlimited when offline. Example: a 304 with a null preloadedCachedVersion returns
	 * getCached(url).
	 */
	private static JSONObject get(final String url, final String description,
			final JSONObject preloadedCachedVersion, final HTTPRequestHandler httpRequestHandler,
			final boolean acceptStale) throws BusinessException, IOException {
		final String previousThreadName = Thread.currentThread().getName();
		try {
			Thread.currentThread().setName(String.format("Vellevia - %s", description));
			final JSONObject reply = getNullIfNotModifiedOrConnectionFailure(url, description, httpRequestHandler, null,
					acceptStale ? addCacheControlMaxStaleHeader(new HashMap<String, String>(), 60 * 10) : null);
			if (reply != null)
				return reply;
			if (preloadedCachedVersion != null)
				return preloadedCachedVersion;
			return getCached(url, description);
		} finally {
			Thread.currentThread().setName(previousThreadName);
		}
	}

	/**
	 * Network first, then the HTTP cache, with no preloaded copy and no stale allowance.
	 */
	private static JSONObject get(final String url, final String description,
			final HTTPRequestHandler httpRequestHandler) throws BusinessException, IOException {
		final String previousThreadName = Thread.currentThread().getName();
		try {
			Thread.currentThread().setName(String.format("Vellevia - %s", description));
			final JSONObject reply = getNullIfNotModifiedOrConnectionFailure(url, description, httpRequestHandler);
			if (reply != null)
				return reply;
			return getCached(url, description);
		} finally {
			Thread.currentThread().setName(previousThreadName);
		}
	}

	/**
	 * Streams User.friends with view noContactList through a JsonReader. It keeps only the "data"
	 * rows whose provider is not "contactList" and returns {"data": [...]}. On a 304, a non-2xx
	 * status or a parse error, the result is an empty object, or whatever was filled before the
	 * error. Parse errors are reported, not thrown, while request failures still throw.
	 */
	public static JSONObject userFriendsAsJSONObjectWithoutContactList(final String uId,
			final String accessToken) throws BusinessException, IOException {
		final JSONObject toReturn = new JSONObject();
		final String url = initRequest("User.friends", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken,
				"view", "noContactList");
		if (Logger.LOG)
			Logger.Log(InternetFetcerJSON.class, "userFriendsAsJSONObjectWithoutContactList", url);
		final JSONReaderHolder readerHolder = new JSONReaderHolder();
		getNullIfNotModifiedOrConnectionFailure(url, "userFriendsAsJSONObjectWithoutContactList", null, readerHolder);
		try {
			if (readerHolder.getReader() != null) {
				final JsonReader reader = readerHolder.getReader();
				// Lenient mode lets the reader step over stray values that come before the root
				// object.
				reader.setLenient(true);
				// skip anything before the root object, at most 100 values
				int iteration = 0;
				// Skips at most 100 values before the root object. If none is found, beginObject
				// below throws and the caught error leaves the empty result.
				while (reader.hasNext() && reader.peek() != JsonToken.BEGIN_OBJECT) {
					reader.skipValue();
					if (++iteration >= 100)
						break;
				}
				reader.beginObject();
				// Each field of the root object is either "data", parsed row by row, or skipped
				// whole with skipValue.
				while (reader.peek() != JsonToken.END_OBJECT) {
					if (reader.nextName().equals("data")) {
						final JSONArray data = new JSONArray();
						reader.beginArray();
						while (reader.peek() != JsonToken.END_ARRAY) {
							// LightContact.toJSONObject must consume exactly one array element
							// each time, or this loop would not move toward END_ARRAY.
							final JSONObject row = LightContact.toJSONObject(reader);
							if (!"contactList".equals(row.optString("provider")))
								data.put(row);
						}
						reader.endArray();
						try {
							toReturn.putOpt("data", data);
						} catch (JSONException e) {
							if (Logger.LOG)
								DebugUtils.throwIllegalStateInCaseOfDebug(e);
							else
								BugHandler.sendException(e);
						}
						continue;
					}
					reader.skipValue();
				}
				reader.endObject();
				return toReturn;
			}
		} catch (Exception e) {
			BugHandler.sendException(e);
		}
		return toReturn;
	}

	/**
	 * Sends debug data for a thread; the thread id travels under the trId parameter.
	 */
	public static JSONObject debugFeedBackAsJSONObject(final String uId, final String accessToken,
			final String threadId, final String debugData) throws IOException, BusinessException {
		final String url = initRequest("Debug.feedback", URL_PARAM_UID, uId, URL_PARAM_ACCESS_TOKEN, accessToken,
				URL_PARAM_TR_ID, threadId, "debugData", debugData);
		if (Logger.LOG)
			Logger.Log(InternetFetcerJSON.class, "debugFeedBack", url);
		return get(url, "debugFeedBack", null, null);
	}

	/**
	 * Carries a streamed reply out of a request: the Last-Modified header, which may be null, and
	 * a JsonReader over the already-read body. set fills it from _getCached or
	 * getNullIfNotModifiedOrConnectionFailure. Both fields stay null when nothing was handed over,
	 * which callers test through getReader.
	 */
	public static class JSONReaderHolder {
		private String lastModified;
		private JsonReader reader;

		public void set(final String lastModified, final JsonReader reader) {
			this.lastModified = lastModified;
			this.reader = reader;
		}

		public String getLastModified() {
			return lastModified;
		}

		public JsonReader getReader() {
			return reader;
		}
	}

	/**
	 * Callback that receives the live HttpURLConnection while a GET runs and null once that
	 * connection has been disconnected.
	 */
	public interface HTTPRequestHandler {
		void setHttpURLConnection(HttpURLConnection httpURLConnection);
	}

}
