package com.vellevia.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Local replacement for the app's backend API ({@code <base>/api/?method=...}): accounts, sessions,
 * profiles, settings, phone and e-mail verification, friends and contact matching, the catalogue,
 * transactions, threads, messages, read state, emoticons, subscriptions, tickets and feedback, all in
 * memory. Every reply is the app's envelope: {@code "error":{"errorCode","description"}}, then
 * {@code "data"}, an optional {@code "dialog"} and the caller's pending {@code "notifications"}.
 * <p>
 * Error codes: "200" OK, "1" bad request, "2" not found, "3" session invalid (the app logs out),
 * "4" wrong password, "5" already in use, "6" wrong SMS code, "7" premium subscription needed,
 * "15" invalid receipt. Times are seconds, except subscription start/end (ms). Mails and SMS the
 * backend would send (codes, links) go to the server's outbox and log instead.
 */
final class Backend {

	private static final int THREAD_PAGE = 20;
	private static final int ROW_PAGE = 30;
	/** The "Thank You" category of the catalogue. */
	private static final long THANK_YOU_CATEGORY = 22;
	/** The "Just for Fun" category of the catalogue. */
	private static final long JUST_FOR_FUN_CATEGORY = 24;
	private static final int VELLEVIA_PAGE = 10;
	private static final String ZIP_EXTENSION = "768x1280.zip";
	private static final String COLLECT_URL = "https://gifts.example/tt/collect/";

	private final LocalServer server;
	private final SecureRandom random = new SecureRandom();
	private final String secret;

	// catalogue
	private final List<Map<String, Object>> categories;
	final List<Map<String, Object>> vellevias;
	final List<Map<String, Object>> emoticons;
	private final List<Map<String, Object>> settingDefinitions;
	private final List<Map<String, Object>> plans;

	// state
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Set<String> signUpSessions = new HashSet<>();
	private final Map<String, Conv> convs = new LinkedHashMap<>();
	private final Map<String, Row> rows = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<Map<String, Object>> tickets = new ArrayList<>();
	private final List<Map<String, Object>> feedback = new ArrayList<>();
	private long counter = 1000;
	private long lastTick;

	Backend(final LocalServer server, final Map<String, Object> catalogue) {
		this.server = server;
		this.secret = hex(bytes(16));
		categories = maps(catalogue.get("categories"));
		vellevias = maps(catalogue.get("vellevias"));
		emoticons = maps(catalogue.get("emoticons"));
		settingDefinitions = maps(catalogue.get("settings"));
		plans = maps(catalogue.get("subscriptionPlans"));
	}

	// ------------------------------------------------------------------ model

	private static final class Account {
		String uid, email, password, firstName = "", lastName = "", gender = "male", dob = "";
		String contactEmail, phone, pendingPhone, smsCode, facebookId, device;
		boolean emailVerified;
		byte[] photo;
		long joined;
		final Map<String, Boolean> settings = new HashMap<>();
		final Map<Long, Map<String, Object>> contacts = new LinkedHashMap<>();
		final Map<String, Map<String, Object>> attrs = new HashMap<>();
		final Map<String, String> callbacks = new HashMap<>();
		final Set<String> dialogsSent = new HashSet<>();
		final List<Object> notifications = new ArrayList<>();
		final List<Map<String, Object>> invitations = new ArrayList<>();
		final List<String> receipts = new ArrayList<>();
		final List<Map<String, Object>> subscriptions = new ArrayList<>();

		String fullName() {
			return (firstName + " " + lastName).trim();
		}
	}

	/** A thread between a user (a) and another party (b): a user id, or "email:", "phone:", "facebook:" and an id. */
	private static final class Conv {
		String id, a, b;
		long lastUpdate;
		final List<Row> rows = new ArrayList<>();
		final Set<String> hiddenFor = new HashSet<>();

		String other(final String uid) {
			return uid.equals(a) ? b : a;
		}

		boolean has(final String uid) {
			return uid.equals(a) || uid.equals(b);
		}
	}

	private static final class Row {
		String mId, trId = "", sender, text = "", em = "", customData, colCode;
		/** A feedback row (MSG_FEEDBACK) is seen by its sender only: a tap does its action; card is the vellevia it shows. */
		boolean feedback;
		String action;
		long card;
		Conv conv;
		long ts;
		Integer vellevia;
		final List<Object> resources = new ArrayList<>();
		final Set<String> readBy = new HashSet<>();
		final Set<String> deliveredTo = new HashSet<>();
		final Set<String> deletedFor = new HashSet<>();
	}

	/** Thrown by a method to answer with an error envelope. */
	private static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Failure(final String code, final String description) {
			super(description);
			this.code = code;
		}
	}

	// ------------------------------------------------------------------ dispatch

	/** Answers one API call with the envelope. */
	synchronized Map<String, Object> call(final Http.Request r) {
		final String method = r.get("method");
		final Map<String, Object> reply = new LinkedHashMap<>();
		Account me = null;
		try {
			if (method == null)
				throw new Failure("1", "No method given.");
			if (!isPublic(method))
				me = authenticate(r);
			final Object data = dispatch(method, r, me, reply);
			reply.put("error", Json.obj("errorCode", "200", "description", "OK"));
			if (data != null)
				reply.put("data", data);
		} catch (Failure f) {
			reply.clear();
			reply.put("error", Json.obj("errorCode", f.code, "description", f.getMessage()));
		} catch (RuntimeException e) {
			server.log(method + " failed: " + e);
			reply.clear();
			reply.put("error", Json.obj("errorCode", "1", "description", "The request could not be handled."));
		}
		// the streamed friends list is read for "data" only, so notifications wait for the next call
		if (me != null && !me.notifications.isEmpty() && !"noContactList".equals(r.get("view"))) {
			reply.put("notifications", new ArrayList<>(me.notifications));
			me.notifications.clear();
		}
		final Map<String, Object> ordered = new LinkedHashMap<>();
		ordered.put("error", reply.remove("error"));
		ordered.putAll(reply);
		return ordered;
	}

	private static boolean isPublic(final String method) {
		return method.startsWith("Session.") || method.equals("User.emailExists") || method.equals("User.login")
				|| method.equals("Platform.getInfo");
	}

	private Account authenticate(final Http.Request r) {
		final String uid = tokens.get(r.get("accessToken") == null ? "" : r.get("accessToken"));
		if (uid == null || !uid.equals(r.get("uId")) || !accounts.containsKey(uid))
			throw new Failure("3", "Your session has expired. Please log in again.");
		return accounts.get(uid);
	}

	private Object dispatch(final String method, final Http.Request r, final Account me, final Map<String, Object> reply) {
		switch (method) {
			// session / login
			case "Session.signUp":
			case "Session.init": return sessionSignUp();
			case "Session.passwordRFC": return sessionPasswordRFC(r);
			case "Session.auth": return sessionAuth(r);
			case "Session.userRegisterOneStep": return register(r);
			case "User.emailExists": return Json.obj("exists", findByEmail(r.get("email")) != null);
			case "User.login": return login(r);
			case "User.logout": tokens.remove(r.get("accessToken")); return null;
			// profile
			case "User.getProfile": return profile(me, null);
			case "User.updateProfileEx": return updateProfile(r, me);
			case "User.emailRequestVerification": sendVerification(me); return null;
			case "User.changePassword": return changePassword(r, me);
			case "User.getSettings": return settings(me);
			case "User.setSetting": return setSetting(r, me);
			case "User.phoneRequestRegistration": return phoneRequest(r, me);
			case "User.phoneConfirmRegistration": return phoneConfirm(r, me);
			case "User.phoneResendRegistrationCode": return phoneResend(me);
			case "User.phoneDeregister": me.phone = null; return null;
			case "User.addSocialContact": return addSocialContact(r, me);
			case "User.disconnectFb": return disconnectFacebook(me);
			case "User.callback": return callback(r, me);
			// friends / contacts
			case "User.contactList": return contactList(r, me);
			case "User.friends": return friends(r, me);
			case "FriendsResource": return friendsResource(r, me);
			case "User.invite": return invite(r, me);
			// conversations
			case "User.conversations": return conversations(r, me);
			case "Thread.conversation": return threadConversation(r, me);
			case "Thread.localHide": conv(r.get("tId"), me).hiddenFor.add(me.uid); return null;
			case "Transaction.add": return addTransaction(r, me, reply);
			case "Transaction.get": return getTransaction(r, me);
			case "Transaction.setRead": markRead(transaction(r.get("trId"), me), me); return null;
			case "Transaction.collect": return collect(r, me);
			case "Conversation.addMessage": return addMessage(r, me);
			case "Message.delete": return deleteMessage(r, me);
			// catalogue
			case "Vellevia.getCategories": return categoriesJson();
			case "Vellevia.get": return velleviaList(r);
			case "Transaction.getEmoticons": return emoticonsJson();
			case "User.buyGipht": return buyGipht(r, me);
			case "User.getSubscriptionPlans": return plans;
			case "User.addSubscription": return addSubscription(r);
			// home / misc
			case "User.suggestions": return suggestions(me);
			case "User.homeIncoming": return homeIncoming(me);
			case "User.openTicket": return openTicket(r, me);
			case "Platform.getInfo": return Json.obj("baseContentUrl", server.contentBaseUrl(), "baseProfileUrl",
					server.profileBaseUrl());
			case "Debug.feedback": return debugFeedback(r, me);
			default: throw new Failure("1", "Unknown method " + method + ".");
		}
	}

	// ------------------------------------------------------------------ session / login

	private Object sessionSignUp() {
		final String session = hex(bytes(12));
		signUpSessions.add(session);
		return Json.obj("session", session);
	}

	private Object sessionPasswordRFC(final Http.Request r) {
		if (!signUpSessions.contains(r.get("sessionId")))
			throw new Failure("1", "Please try again.");
		final Account a = findByEmail(r.get("email"));
		if (a == null)
			throw new Failure("2", "No account uses this e-mail address.");
		server.send("E-mail to " + a.email + ": reset your Vellevia password");
		return null;
	}

	private Object sessionAuth(final Http.Request r) {
		final Map<String, Object> auth = Json.parseObject(r.get("authData"));
		final String provider = Json.str(auth, "provider");
		final String fbId = Json.str(auth, "userId");
		if (!"facebook".equals(provider) || empty(fbId) || empty(Json.str(auth, "accessToken")))
			throw new Failure("1", "Sign-in failed.");
		Account a = findBy("facebook", fbId);
		if (a == null) {
			a = newAccount();
			a.facebookId = fbId;
			a.firstName = "Facebook";
			a.lastName = "User";
			claim("facebook", fbId, a);
		}
		return login(a);
	}

	private Object register(final Http.Request r) {
		if (!signUpSessions.remove(r.get("sessionId")))
			throw new Failure("1", "Your sign-up session has expired. Please try again.");
		final String email = lower(r.get("email"));
		if (empty(email) || !email.contains("@"))
			throw new Failure("1", "Please give a valid e-mail address.");
		if (empty(r.get("password")))
			throw new Failure("1", "Please give a password.");
		if (findByEmail(email) != null)
			throw new Failure("5", "This e-mail address is already registered.");
		final Account a = newAccount();
		a.email = email;
		a.contactEmail = email;
		a.password = r.get("password");
		a.firstName = nn(r.get("firstName"));
		a.lastName = nn(r.get("lastName"));
		a.gender = "female".equals(r.get("gender")) ? "female" : "male";
		a.dob = nn(r.get("dateOfBirth"));
		a.device = r.get("device");
		a.photo = r.files.get("profileImage");
		claim("email", email, a);
		// a new account is shown the welcome tutorial after signing up
		final Map<String, Object> profile = login(a);
		profile.put("tutorialPlaybackRequired", true);
		return profile;
	}

	private Object login(final Http.Request r) {
		final Account a = findByEmail(r.get("email"));
		if (a == null || a.password == null || !a.password.equals(r.get("password")))
			throw new Failure("4", "Wrong e-mail or password.");
		if (r.get("device") != null)
			a.device = r.get("device");
		return login(a);
	}

	private Map<String, Object> login(final Account a) {
		final String token = hex(bytes(20));
		tokens.put(token, a.uid);
		return profile(a, token);
	}

	private Account newAccount() {
		final Account a = new Account();
		a.uid = "u" + (++counter);
		a.joined = now();
		for (final Map<String, Object> s : settingDefinitions)
			a.settings.put(Json.str(s, "key"), Json.bool(s, "value", false));
		accounts.put(a.uid, a);
		return a;
	}

	// ------------------------------------------------------------------ profile

	private Map<String, Object> profile(final Account a, final String token) {
		final List<Object> socials = new ArrayList<>();
		if (a.contactEmail != null)
			socials.add(Json.obj("network", "email", "networkId", a.contactEmail, "verified", a.emailVerified));
		if (a.phone != null)
			socials.add(Json.obj("network", "phone", "networkId", a.phone, "verified", true));
		if (a.facebookId != null)
			socials.add(Json.obj("network", "facebook", "networkId", a.facebookId, "verified", true));
		return Json.obj("uId", a.uid, "accessToken", token, "firstName", a.firstName, "lastName", a.lastName,
				"gender", a.gender, "dOB", empty(a.dob) ? null : a.dob, "email", a.email, "contactEmail", a.contactEmail,
				"phone", a.phone, "profileImage", a.photo == null ? null : server.profileBaseUrl() + a.uid + ".jpg",
				"socials", socials, "subscriptions", new ArrayList<>(a.subscriptions), "zipExtension", ZIP_EXTENSION,
				"tutorialPlaybackRequired", false);
	}

	private Object updateProfile(final Http.Request r, final Account me) {
		if (r.get("device") != null)
			me.device = r.get("device");
		if (r.get("firstName") != null)
			me.firstName = r.get("firstName");
		if (r.get("lastName") != null)
			me.lastName = r.get("lastName");
		if (r.get("gender") != null)
			me.gender = "female".equals(r.get("gender")) ? "female" : "male";
		if (r.get("dateOfBirth") != null)
			me.dob = r.get("dateOfBirth");
		if (r.files.containsKey("profileImage"))
			me.photo = r.files.get("profileImage");
		return profile(me, null);
	}

	private void sendVerification(final Account me) {
		if (me.contactEmail == null)
			throw new Failure("1", "There is no e-mail address to verify.");
		server.send("E-mail to " + me.contactEmail + ": confirm your address");
	}

	private Object changePassword(final Http.Request r, final Account me) {
		if (me.password == null || !me.password.equals(r.get("oldPassword")))
			throw new Failure("4", "Wrong current password.");
		if (empty(r.get("newPassword")))
			throw new Failure("1", "Please give a new password.");
		me.password = r.get("newPassword");
		return null;
	}

	private Object settings(final Account me) {
		final List<Object> list = new ArrayList<>();
		for (final Map<String, Object> s : settingDefinitions) {
			final String key = Json.str(s, "key");
			list.add(Json.obj("key", key, "title", Json.str(s, "title"), "value", me.settings.get(key)));
		}
		return Json.obj("settings", list);
	}

	private Object setSetting(final Http.Request r, final Account me) {
		final String key = r.get("settingKey");
		if (key == null || !me.settings.containsKey(key))
			throw new Failure("2", "Unknown setting.");
		me.settings.put(key, Boolean.parseBoolean(r.get("settingValue")));
		return null;
	}

	private Object phoneRequest(final Http.Request r, final Account me) {
		final String phone = r.get("phone") == null ? "" : r.get("phone").replaceAll("[\\s()]", "");
		if (digits(phone).length() < 6)
			throw new Failure("1", "Please give a valid phone number.");
		me.pendingPhone = phone;
		me.smsCode = String.format("%04d", random.nextInt(10000));
		server.send("SMS to " + phone + ": your Vellevia code is " + me.smsCode);
		return null;
	}

	private Object phoneConfirm(final Http.Request r, final Account me) {
		if (me.pendingPhone == null)
			throw new Failure("1", "Please ask for a code first.");
		if (!me.smsCode.equals(r.get("smsCode")))
			throw new Failure("6", "The code is not correct.");
		// a confirmed number belongs to this account only
		for (final Account other : accounts.values())
			if (other != me && other.phone != null && samePhone(other.phone, me.pendingPhone))
				other.phone = null;
		me.phone = me.pendingPhone;
		me.pendingPhone = null;
		me.smsCode = null;
		claim("phone", me.phone, me);
		return null;
	}

	private Object phoneResend(final Account me) {
		if (me.pendingPhone == null)
			throw new Failure("1", "Please ask for a code first.");
		server.send("SMS to " + me.pendingPhone + ": your Vellevia code is " + me.smsCode);
		return null;
	}

	private Object addSocialContact(final Http.Request r, final Account me) {
		final Map<String, Object> auth = Json.parseObject(r.get("authData"));
		final String fbId = Json.str(auth, "userId");
		if (!"facebook".equals(Json.str(auth, "provider")) || empty(fbId))
			throw new Failure("1", "Unknown account.");
		final Account owner = findBy("facebook", fbId);
		if (owner != null && owner != me)
			throw new Failure("5", "This Facebook account is linked to another user.");
		me.facebookId = fbId;
		claim("facebook", fbId, me);
		return null;
	}

	private Object disconnectFacebook(final Account me) {
		if (me.email == null)
			throw new Failure("1", "Facebook is your only way to sign in.");
		me.facebookId = null;
		return null;
	}

	private Object callback(final Http.Request r, final Account me) {
		final String code = r.get("callbackCode");
		final Map<String, Object> data = Json.parseObject(r.get("callbackData"));
		if (!"verifyEmail".equals(code) && !"connectPhone".equals(code))
			throw new Failure("2", "Unknown question.");
		final boolean answer = Json.bool(data, "answer", false);
		me.callbacks.put(code, Boolean.toString(answer));
		if ("verifyEmail".equals(code) && answer)
			sendVerification(me);
		return null;
	}

	// ------------------------------------------------------------------ friends / contacts

	private Object contactList(final Http.Request r, final Account me) {
		final List<Object> list = Json.parseArray(r.get("contactList"));
		if (list == null)
			throw new Failure("1", "The contact list could not be read.");
		me.contacts.clear();
		for (final Object o : list) {
			final Map<String, Object> c = Json.map(o);
			if (c != null)
				me.contacts.put(Json.num(c, "localId", -1), c);
		}
		final List<Object> matched = new ArrayList<>();
		for (final Account u : accounts.values())
			if (u != me && !localIds(me, u).isEmpty())
				matched.add(friend(me, u));
		return matched;
	}

	private Object friends(final Http.Request r, final Account me) {
		final List<Object> result = new ArrayList<>();
		if (r.get("fUIds") != null) {
			for (final Object id : Json.list(Json.parseArray(r.get("fUIds")))) {
				final Account u = accounts.get(String.valueOf(id));
				if (u != null)
					result.add(friend(me, u));
			}
		} else {
			for (final Account u : friendsOf(me))
				result.add(friend(me, u));
		}
		return result;
	}

	private Object friendsResource(final Http.Request r, final Account me) {
		if (!"POST".equals(r.get("verb")) || !"myAttrs".equals(r.get("fields")))
			throw new Failure("1", "Unsupported request.");
		if (!accounts.containsKey(r.get("rId")))
			throw new Failure("2", "Unknown user.");
		final Map<String, Object> body = Json.parseObject(r.get("body"));
		final Map<String, Object> attr = Json.obj("blocked", Json.bool(body, "blocked", false), "muted",
				Json.bool(body, "muted", false));
		me.attrs.put(r.get("rId"), attr);
		return attr;
	}

	private Object invite(final Http.Request r, final Account me) {
		final List<Object> receivers = Json.parseArray(r.get("receivers"));
		if (receivers == null || receivers.isEmpty())
			throw new Failure("1", "Nobody to invite.");
		final Map<String, Object> meta = Json.parseObject(r.get("metadata"));
		for (final Object o : receivers) {
			final Map<String, Object> rec = Json.map(o);
			final String network = Json.str(rec, "network"), id = Json.str(rec, "id");
			if (empty(network) || empty(id))
				continue;
			me.invitations.add(Json.obj("network", network, "id", id, "ts", now()));
			server.send(channel(network) + " to " + id + ": " + me.fullName() + " invites you to Vellevia. "
					+ (meta == null || Json.str(meta, "meta") == null ? "" : Json.str(meta, "meta") + " ")
					+ "Get the app: https://play.google.com/store/apps/details?id=com.vellevia.android");
		}
		return null;
	}

	/** Registered users in the address book that the user uploaded, and everyone the user has a thread with. */
	private List<Account> friendsOf(final Account me) {
		final Set<Account> set = new LinkedHashSet<>();
		for (final Account u : accounts.values())
			if (u != me && !localIds(me, u).isEmpty())
				set.add(u);
		for (final Conv c : convs.values())
			if (c.has(me.uid) && accounts.containsKey(c.other(me.uid)) && !c.other(me.uid).equals(me.uid))
				set.add(accounts.get(c.other(me.uid)));
		return new ArrayList<>(set);
	}

	/** The local ids of the viewer's contacts that are this user (by e-mail or registered phone). */
	private List<Object> localIds(final Account viewer, final Account u) {
		final List<Object> ids = new ArrayList<>();
		for (final Map.Entry<Long, Map<String, Object>> e : viewer.contacts.entrySet()) {
			boolean match = false;
			for (final Object mail : Json.list(e.getValue().get("emails")))
				match |= mail != null && (lower(mail.toString()).equals(u.email) || lower(mail.toString()).equals(lower(u.contactEmail)));
			for (final Object phone : Json.list(e.getValue().get("phones")))
				match |= phone != null && u.phone != null && samePhone(phone.toString(), u.phone);
			if (match)
				ids.add(e.getKey());
		}
		return ids;
	}

	/** A user as the viewer's friend (friend object). */
	private Map<String, Object> friend(final Account viewer, final Account u) {
		final Map<String, Object> attr = viewer.attrs.get(u.uid);
		final Conv c = findConv(viewer.uid, u.uid);
		int exchanged = 0;
		if (c != null)
			for (final Row row : c.rows)
				if (row.vellevia != null)
					exchanged++;
		final List<Object> localIds = localIds(viewer, u);
		return Json.obj("id", u.uid, "provider", "vellevia", "registered", true, "velleviaId", u.uid,
				"firstName", u.firstName, "lastName", u.lastName, "gender", u.gender,
				"dOB", empty(u.dob) ? null : u.dob, "defaultImage", u.photo == null,
				"velleviaName", u.fullName(), "velleviaJoin", dayMonthYear(u.joined), "top", exchanged,
				"attr", attr == null ? Json.obj("blocked", false, "muted", false) : attr,
				"threadId", c == null ? null : c.id, "localId", localIds.isEmpty() ? null : localIds.get(0),
				"localIds", localIds.isEmpty() ? null : localIds);
	}

	/** The other party of a thread, as the app reads it in a thread object or a thread's reply. */
	private Map<String, Object> party(final Account viewer, final String party, final boolean full) {
		final Account u = accounts.get(party);
		if (u != null)
			return full ? friend(viewer, u)
					: Json.obj("registered", true, "id", u.uid, "firstName", u.firstName, "lastName", u.lastName);
		final int colon = party.indexOf(':');
		final String network = party.substring(0, colon), id = party.substring(colon + 1);
		return Json.obj("registered", false, "id", id, "provider", full ? network : null, "sn", Json.obj(network, id));
	}

	// ------------------------------------------------------------------ conversations

	private Object conversations(final Http.Request r, final Account me) {
		final List<Conv> list = visibleConvs(me);
		final List<Conv> selected = new ArrayList<>();
		if (r.get("sinceTs") != null) {
			final double since = parseDouble(r.get("sinceTs"));
			for (final Conv c : list)
				if (c.lastUpdate > since)
					selected.add(c);
		} else {
			final long max = r.get("maxTs") == null ? Long.MAX_VALUE : (long) parseDouble(r.get("maxTs"));
			for (final Conv c : list)
				if (c.lastUpdate < max && selected.size() < THREAD_PAGE)
					selected.add(c);
		}
		return threadsReply(me, selected, list);
	}

	private Map<String, Object> threadsReply(final Account me, final List<Conv> selected, final List<Conv> all) {
		final List<Object> threads = new ArrayList<>();
		if (selected.isEmpty())
			return Json.obj("threads", threads, "previousThreadBlock", 0L);
		long oldest = Long.MAX_VALUE;
		for (final Conv c : selected) {
			threads.add(thread(me, c));
			oldest = Math.min(oldest, c.lastUpdate);
		}
		boolean older = false;
		for (final Conv c : all)
			older |= c.lastUpdate < oldest && !selected.contains(c);
		return Json.obj("threads", threads, "previousThreadBlock", older ? oldest : 0L);
	}

	/** The user's threads that hold a row the user may see, newest first. */
	private List<Conv> visibleConvs(final Account me) {
		final List<Conv> list = new ArrayList<>();
		for (final Conv c : convs.values())
			if (c.has(me.uid) && !visibleRows(c, me).isEmpty())
				list.add(c);
		list.sort(Comparator.comparingLong((Conv c) -> c.lastUpdate).reversed());
		return list;
	}

	private List<Row> visibleRows(final Conv c, final Account me) {
		final List<Row> list = new ArrayList<>();
		for (final Row row : c.rows)
			if (!row.deletedFor.contains(me.uid) && !blocked(me, row.sender) && (!row.feedback || row.sender.equals(me.uid)))
				list.add(row);
		return list;
	}

	private static boolean blocked(final Account viewer, final String sender) {
		final Map<String, Object> attr = viewer.attrs.get(sender);
		return attr != null && Json.bool(attr, "blocked", false);
	}

	private Map<String, Object> thread(final Account me, final Conv c) {
		int fresh = 0, unread = 0;
		final List<Row> visible = visibleRows(c, me);
		Row last = null;
		for (final Row row : visible) {
			if (!row.sender.equals(me.uid)) {
				if (!row.deliveredTo.contains(me.uid))
					fresh++;
				if (!row.readBy.contains(me.uid))
					unread++;
			}
			// the thread's text is its last message, not a feedback row
			if (!row.feedback)
				last = row;
		}
		return Json.obj("threadId", c.id, "otherUser", party(me, c.other(me.uid), false), "lastUpdate", c.lastUpdate,
				"localHide", c.hiddenFor.contains(me.uid), "new", fresh, "unread", unread,
				"text", last == null ? "" : summary(last));
	}

	private String summary(final Row row) {
		if (row.vellevia != null) {
			final Map<String, Object> v = vellevia(row.vellevia);
			return v == null ? "" : Json.str(v, "title");
		}
		return empty(row.text) ? row.em : row.text;
	}

	private Object threadConversation(final Http.Request r, final Account me) {
		final Conv c = conv(r.get("tId"), me);
		final List<Row> all = visibleRows(c, me);
		final List<Row> candidates = new ArrayList<>();
		long previous;
		if (r.get("sinceTs") != null) {
			final long since = (long) parseDouble(r.get("sinceTs"));
			boolean older = false;
			for (final Row row : all)
				if (row.ts >= since)
					candidates.add(row);
				else
					older = true;
			// a gap (more new rows than a page) tells the app to drop what it holds before the page
			previous = candidates.size() > ROW_PAGE ? -1 : older ? since : 0;
		} else {
			final long max = r.get("maxTs") == null ? Long.MAX_VALUE : (long) parseDouble(r.get("maxTs"));
			for (final Row row : all)
				if (row.ts < max)
					candidates.add(row);
			previous = -1;
		}
		final List<Row> page = candidates.subList(Math.max(0, candidates.size() - ROW_PAGE), candidates.size());
		if (previous < 0)
			previous = page.size() < candidates.size() ? page.get(0).ts : 0;
		final List<Object> list = new ArrayList<>();
		for (final Row row : page)
			list.add(row(me, row));
		for (final Row row : page)
			if (row.vellevia == null)
				markRead(row, me);
			else
				markDelivered(row, me);
		return Json.obj("previous", previous, "otherUser", party(me, c.other(me.uid), true), "conversation", list);
	}

	private Map<String, Object> row(final Account me, final Row row) {
		final boolean incoming = !row.sender.equals(me.uid);
		final String other = row.conv.other(row.sender);
		final int status = incoming ? 2 : row.deliveredTo.contains(other) ? 2 : 1;
		final Map<String, Object> v = row.vellevia == null ? null : velleviaJson(vellevia(row.vellevia), false);
		return Json.obj("mId", row.mId, "trId", row.trId, "timestamp", row.ts,
				"type", row.vellevia != null ? null : row.feedback ? "MSG_FEEDBACK" : empty(row.em) ? "MSG_TEXT" : "MSG_QR", "text", row.text, "em", row.em,
				"action", row.action, "pId", row.feedback ? row.card : null,
				"isIncoming", incoming, "read", !incoming || row.readBy.contains(me.uid),
				"new", incoming && !row.deliveredTo.contains(me.uid), "status", status, "vellevia", v,
				"customData", row.customData, "resources", row.vellevia == null ? null : row.resources,
				"hasDialog", false, "localHide", false);
	}

	private void markDelivered(final Row row, final Account me) {
		if (row.sender.equals(me.uid) || !row.deliveredTo.add(me.uid))
			return;
		final Account sender = accounts.get(row.sender);
		if (sender != null)
			sender.notifications.add(row.vellevia != null
					? Json.obj("msg", "TRANSACTION_STATUS_DELIVERED", "data", Json.obj("threadId", row.conv.id, "transactionId", row.trId))
					: Json.obj("msg", "MESSAGE_STATUS_DELIVERED", "data", Json.obj("threadId", row.conv.id, "mId", row.mId)));
	}

	private void markRead(final Row row, final Account me) {
		markDelivered(row, me);
		if (row.readBy.add(me.uid) && row.vellevia != null && !row.sender.equals(me.uid))
			thankYouFeedback(row, me);
	}

	/** The first free vellevia of the "Thank You" category, or null. */
	private Map<String, Object> thankYouVellevia() {
		for (final Map<String, Object> v : vellevias)
			if (Json.list(v.get("category")).contains(THANK_YOU_CATEGORY) && !premium(v))
				return v;
		return null;
	}

	/** After a received vellevia is first opened, the reader's thread offers a one-tap thank-you to its sender. */
	private void thankYouFeedback(final Row read, final Account me) {
		final Account sender = accounts.get(read.sender);
		final Map<String, Object> thanks = thankYouVellevia();
		if (sender == null || thanks == null)
			return;
		final Row row = newRow(read.conv, me.uid, "f" + (++counter));
		row.feedback = true;
		row.text = "Say thank you to **" + sender.firstName + "** with one tap: " + Json.str(thanks, "title");
		row.card = Json.num(thanks, "id", 0);
		row.action = "tt://sendVellevia?velleviaId=" + row.card + "&selectFriends=[{\"vellevia\":\"" + sender.uid + "\"}]";
	}

	private Object addTransaction(final Http.Request r, final Account me, final Map<String, Object> reply) {
		final Map<String, Object> v = vellevia((int) number(r.get("giphtId"), -1));
		if (v == null)
			throw new Failure("2", "This vellevia is not available.");
		if (premium(v))
			throw empty(r.get("receipt")) ? new Failure("7", "This vellevia needs a Premium subscription.")
					: new Failure("15", "The purchase could not be verified.");
		final List<Object> receivers = Json.parseArray(r.get("receivers"));
		if (receivers == null || receivers.isEmpty())
			throw new Failure("1", "Please choose who gets it.");
		// uploaded audio and photo, kept once for every recipient
		final String upload = "u" + (++counter);
		final Map<String, Object> customData = Json.parseObject(r.get("customData"));
		final List<Object> resources = new ArrayList<>();
		for (final Map.Entry<String, byte[]> file : r.files.entrySet()) {
			final String var = file.getKey();
			final boolean photo = "photo".equals(varType(v, var)) || (!"audio".equals(varType(v, var)) && var.startsWith("photo"));
			uploads.put(upload + "/" + var, file.getValue());
			resources.add(Json.obj("var", var, "type", photo ? "photo" : "audio", "url",
					server.baseUrl() + "/uploads/" + upload + "/" + var));
			// the recipient's device keeps the file under this name
			if (customData != null)
				customData.put(var, photo ? "TRANSFORMED_" + var + ".p4j" : var + ".p4m");
		}
		final List<Conv> touched = new ArrayList<>();
		final Map<String, String> parties = new LinkedHashMap<>();
		for (final Object o : receivers) {
			final Map<String, Object> rec = Json.map(o);
			final String party = resolve(Json.str(rec, "network"), Json.str(rec, "id"));
			if (party.equals(me.uid))
				throw new Failure("1", "You cannot send a vellevia to yourself.");
			parties.putIfAbsent(party, Json.str(rec, "id"));
		}
		for (final String party : parties.keySet()) {
			final Conv c = findOrCreateConv(me.uid, party);
			final Row row = newRow(c, me.uid, "tr" + (++counter));
			row.trId = row.mId;
			row.vellevia = (int) Json.num(v, "id", 0);
			row.customData = customData == null ? nn(r.get("customData")) : Json.write(customData);
			// a vellevia row's text is its card: the app keeps it as the row's card and shows it once read
			row.text = customData == null ? "" : nn(Json.str(customData, "card"));
			row.resources.addAll(resources);
			if (!accounts.containsKey(party)) {
				row.colCode = hex(bytes(4));
				server.send(channel(party.substring(0, party.indexOf(':'))) + " to " + parties.get(party)
						+ ": " + me.fullName() + " sent you the vellevia \"" + Json.str(v, "title") + "\". Open it: "
						+ COLLECT_URL + row.trId + "/" + row.colCode + "/" + sign(row.trId, row.colCode));
			}
			touched.add(c);
		}
		touched.sort(Comparator.comparingLong((Conv c) -> c.lastUpdate).reversed());
		if (me.contactEmail != null && !me.emailVerified && !me.callbacks.containsKey("verifyEmail")
				&& me.dialogsSent.add("verifyEmail"))
			reply.put("dialog", Json.obj("id", "verifyEmail-" + me.uid, "title", "Verify your e-mail",
					"text", "Your e-mail address " + me.contactEmail + " is not verified yet. Send the e-mail again?",
					"callbackCode", "verifyEmail", "buttons", Json.arr(
							Json.obj("caption", "Send", "action", "", "value", "true"),
							Json.obj("caption", "Later", "action", "", "value", "false"))));
		return threadsReply(me, touched, visibleConvs(me));
	}

	private Object getTransaction(final Http.Request r, final Account me) {
		final Row row = transaction(r.get("trId"), me);
		final Map<String, Object> json = row(me, row);
		json.put("otherUser", party(me, row.conv.other(me.uid), true));
		if (!row.sender.equals(me.uid) && me.phone == null && !me.callbacks.containsKey("connectPhone")) {
			json.put("hasDialog", true);
			json.put("dialog", Json.obj("id", "connectPhone-" + me.uid, "type", "connectPhone",
					"title", "Let your friends find you",
					"text", "Register your phone number so that friends who have it can send you vellevias.",
					"callbackCode", "connectPhone", "answers", Json.arr("Register", "Not now")));
		}
		if ("true".equals(r.get("markAsRead")))
			markRead(row, me);
		else
			markDelivered(row, me);
		return json;
	}

	private Object collect(final Http.Request r, final Account me) {
		final Row row = rows.get(nn(r.get("trId")));
		if (row == null || row.colCode == null || !row.colCode.equals(r.get("colCode"))
				|| !sign(row.trId, row.colCode).equals(r.get("s")))
			throw new Failure("2", "This link is not valid.");
		final Conv c = row.conv;
		if (!c.has(me.uid)) {
			if (accounts.containsKey(c.b) || c.a.equals(me.uid))
				throw new Failure("2", "This vellevia was sent to somebody else.");
			claim(c.b.substring(0, c.b.indexOf(':')), c.b.substring(c.b.indexOf(':') + 1), me);
		}
		return Json.obj("action", "tt://threads/" + row.conv.id, "ts", row.ts);
	}

	private Object addMessage(final Http.Request r, final Account me) {
		Conv c = r.get("tId") == null ? null : conv(r.get("tId"), me);
		String trId = "";
		if (!empty(r.get("trId"))) {
			final Row tr = transaction(r.get("trId"), me);
			if (c == null)
				c = tr.conv;
			else if (c != tr.conv)
				throw new Failure("1", "The vellevia is not in this thread.");
			trId = tr.trId;
		}
		if (c == null)
			throw new Failure("1", "No thread given.");
		final Map<String, Object> comment = Json.parseObject(r.get("comment"));
		final String txt = Json.str(comment, "txt"), em = Json.str(comment, "em");
		if (empty(txt) && empty(em))
			throw new Failure("1", "The message is empty.");
		if (!empty(em) && emoticon(em) == null)
			throw new Failure("2", "Unknown emoticon.");
		final Row row = newRow(c, me.uid, "m" + (++counter));
		row.trId = trId;
		row.text = nn(txt);
		row.em = nn(em);
		return row(me, row);
	}

	private Object deleteMessage(final Http.Request r, final Account me) {
		final Row row = rows.get(nn(r.get("mId")));
		if (row == null || !row.conv.has(me.uid))
			throw new Failure("2", "Message not found.");
		row.deletedFor.add(me.uid);
		return null;
	}

	private Row newRow(final Conv c, final String sender, final String id) {
		final Row row = new Row();
		row.mId = id;
		rows.put(id, row);
		row.conv = c;
		row.sender = sender;
		row.ts = tick();
		c.rows.add(row);
		c.lastUpdate = row.ts;
		c.hiddenFor.clear();
		return row;
	}

	/** A unique, increasing second: each event gets its own, so "since" and "before" queries never split a second. */
	private long tick() {
		lastTick = Math.max(now(), lastTick + 1);
		return lastTick;
	}

	private Conv conv(final String id, final Account me) {
		final Conv c = convs.get(nn(id));
		if (c == null || !c.has(me.uid))
			throw new Failure("2", "Conversation not found.");
		return c;
	}

	private Row transaction(final String trId, final Account me) {
		final Row row = rows.get(nn(trId));
		if (row == null || row.vellevia == null || !row.conv.has(me.uid) || row.deletedFor.contains(me.uid))
			throw new Failure("2", "Vellevia not found.");
		return row;
	}

	private Conv findConv(final String x, final String y) {
		for (final Conv c : convs.values())
			if (c.has(x) && c.has(y))
				return c;
		return null;
	}

	private Conv findOrCreateConv(final String a, final String b) {
		Conv c = findConv(a, b);
		if (c == null) {
			c = new Conv();
			c.id = "t" + (++counter);
			c.a = a;
			c.b = b;
			convs.put(c.id, c);
		}
		return c;
	}

	/** A receiver to a party: the user it names, or the outside address. */
	private String resolve(final String network, final String id) {
		if (empty(network) || empty(id))
			throw new Failure("1", "A receiver has no address.");
		switch (network) {
			case "vellevia":
				if (!accounts.containsKey(id))
					throw new Failure("2", "Unknown user.");
				return id;
			case "email":
			case "phone":
			case "facebook": {
				final Account a = findBy(network, id);
				return a != null ? a.uid : network + ":" + ("email".equals(network) ? lower(id) : "phone".equals(network) ? digits(id) : id);
			}
			default: throw new Failure("1", "Unknown network " + network + ".");
		}
	}

	/** Gives a user the threads sent to an outside address (network, id) that is now theirs. */
	private void claim(final String network, final String id, final Account a) {
		for (final Conv c : new ArrayList<>(convs.values())) {
			if (!c.b.startsWith(network + ":") || c.a.equals(a.uid))
				continue;
			final String address = c.b.substring(network.length() + 1);
			if ("phone".equals(network) ? !samePhone(address, id) : "email".equals(network) ? !address.equals(lower(id))
					: !address.equals(id))
				continue;
			final Conv existing = findConv(c.a, a.uid);
			if (existing == null) {
				c.b = a.uid;
			} else {
				for (final Row row : c.rows)
					row.conv = existing;
				existing.rows.addAll(c.rows);
				existing.rows.sort(Comparator.comparingLong(row -> row.ts));
				existing.lastUpdate = Math.max(existing.lastUpdate, c.lastUpdate);
				convs.remove(c.id);
			}
		}
	}

	private String sign(final String trId, final String colCode) {
		return sha256(trId + "/" + colCode + "/" + secret).substring(0, 16);
	}

	// ------------------------------------------------------------------ catalogue

	Map<String, Object> vellevia(final int id) {
		for (final Map<String, Object> v : vellevias)
			if (Json.num(v, "id", 0) == id)
				return v;
		return null;
	}

	Map<String, Object> category(final int id) {
		for (final Map<String, Object> c : categories)
			if (Json.num(c, "id", 0) == id)
				return c;
		return null;
	}

	Map<String, Object> emoticon(final String em) {
		for (final Map<String, Object> e : emoticons)
			if (em.equals(Json.str(e, "em")))
				return e;
		return null;
	}

	/** Premium, unless on sale (the app shows on-sale over premium). */
	private static boolean premium(final Map<String, Object> v) {
		boolean premium = false, onSale = false;
		for (final Object b : Json.list(v.get("badges"))) {
			final String badge = b instanceof Map ? Json.str(Json.map(b), "type") : String.valueOf(b);
			premium |= "premium".equals(badge);
			onSale |= "onSale".equals(badge);
		}
		return premium && !onSale;
	}

	private static String varType(final Map<String, Object> v, final String var) {
		for (final Object o : Json.list(v.get("customizeData")))
			if (var.equals(Json.str(Json.map(o), "var")))
				return Json.str(Json.map(o), "type");
		return null;
	}

	private Object categoriesJson() {
		final List<Object> list = new ArrayList<>();
		for (final Map<String, Object> c : categories)
			list.add(Json.obj("id", c.get("id"), "title", c.get("title"),
					"thumbUrl2", server.contentBaseUrl() + "categories/" + c.get("id") + ".png",
					"meta", Json.arr(Json.obj("bgColor", c.get("bgColor")), Json.obj("dynamic", Json.bool(c, "dynamic", false)))));
		return list;
	}

	/** A vellevia object; the light model leaves out the customization. */
	Map<String, Object> velleviaJson(final Map<String, Object> v, final boolean light) {
		final List<Object> ids = Json.list(v.get("category"));
		final Map<String, Object> primary = ids.isEmpty() ? null : category((int) ((Number) ids.get(0)).longValue());
		return Json.obj("id", v.get("id"), "title", v.get("title"), "description", v.get("description"),
				"titleCategory", primary == null ? null : primary.get("title"), "category", ids, "badges", v.get("badges"),
				"orientation", v.get("orientation"), "customizeData", light ? null : Json.write(Json.list(v.get("customizeData"))));
	}

	private Object velleviaList(final Http.Request r) {
		final long single = number(r.get("giphtId"), 0);
		final boolean light = "true".equals(r.get("lightModel"));
		final List<Object> result = new ArrayList<>();
		if (single > 0) {
			final Map<String, Object> v = vellevia((int) single);
			if (v != null)
				result.add(velleviaJson(v, light));
			return result;
		}
		final long categoryId = number(r.get("categoryId"), 0);
		final String search = r.get("search") == null ? null : lower(r.get("search")).trim();
		final List<Map<String, Object>> matches = new ArrayList<>();
		for (final Map<String, Object> v : vellevias) {
			if (categoryId > 0 && !Json.list(v.get("category")).contains(categoryId))
				continue;
			if (!empty(search) && !matchesSearch(v, search))
				continue;
			matches.add(v);
		}
		if ("categorySort".equals(r.get("view")))
			matches.sort(Comparator.comparingLong(v -> ((Number) Json.list(v.get("category")).get(0)).longValue()));
		final int offset = (int) Math.max(0, number(r.get("offset"), 0));
		for (int i = offset; i < matches.size() && i < offset + VELLEVIA_PAGE; i++)
			result.add(velleviaJson(matches.get(i), light));
		return result;
	}

	private boolean matchesSearch(final Map<String, Object> v, final String search) {
		final StringBuilder text = new StringBuilder(lower(Json.str(v, "title")) + " " + lower(Json.str(v, "description")));
		for (final Object id : Json.list(v.get("category"))) {
			final Map<String, Object> c = category((int) ((Number) id).longValue());
			if (c != null)
				text.append(' ').append(lower(Json.str(c, "title")));
		}
		for (final String word : search.split("\\s+"))
			if (!text.toString().contains(word))
				return false;
		return true;
	}

	private Object emoticonsJson() {
		final List<Object> list = new ArrayList<>();
		for (final Map<String, Object> e : emoticons)
			list.add(Json.obj("em", e.get("em"), "file", e.get("file")));
		return Json.obj("emoticonBaseUrl", server.contentBaseUrl() + "emoticons/", "emoticons", list);
	}

	private Object buyGipht(final Http.Request r, final Account me) {
		final Map<String, Object> v = vellevia((int) number(r.get("giphtId"), -1));
		if (v == null)
			throw new Failure("2", "This vellevia is not available.");
		if (premium(v))
			throw new Failure("7", "This vellevia needs a Premium subscription.");
		final String receipt = "R-" + me.uid + "-" + v.get("id") + "-" + (++counter);
		me.receipts.add(receipt);
		return Json.obj("receipt", receipt);
	}

	/**
	 * The admin's grant (no store receipt): an active subscription to the plan from now for its period, in the
	 * user's profile from the next profile the server sends. False for an unknown e-mail or plan.
	 */
	synchronized boolean grantSubscription(final String email, final String planId) {
		final Account a = findByEmail(email);
		Map<String, Object> plan = null;
		for (final Map<String, Object> p : plans)
			if (Json.str(p, "planId").equals(planId))
				plan = p;
		if (a == null || plan == null)
			return false;
		final long start = System.currentTimeMillis();
		final long days = "year".equals(Json.str(plan, "period")) ? 365 : 30;
		a.subscriptions.add(Json.obj("planId", planId, "title", Json.str(plan, "title"), "start", start,
				"end", start + days * 24 * 3600 * 1000L, "active", true));
		return true;
	}

	/** No store can be asked here, so no receipt is ever valid and no subscription is granted. */
	private Object addSubscription(final Http.Request r) {
		boolean known = false;
		for (final Map<String, Object> p : plans)
			known |= Json.str(p, "planId").equals(r.get("planId"));
		if (!known)
			throw new Failure("2", "Unknown plan.");
		if (empty(r.get("receipt")))
			throw new Failure("1", "The purchase receipt is missing.");
		throw new Failure("15", "The purchase could not be verified.");
	}

	// ------------------------------------------------------------------ home / misc

	private Object suggestions(final Account me) {
		final List<Object> templates = new ArrayList<>();
		final List<Account> friends = friendsOf(me);
		final LocalDate today = LocalDate.now(ZoneOffset.UTC);
		final List<Object> birthdays = new ArrayList<>();
		for (final Account f : friends) {
			final LocalDate dob = parseDob(f.dob);
			if (dob == null)
				continue;
			for (int d = 0; d < 7; d++) {
				final LocalDate day = today.plusDays(d);
				if (day.getMonthValue() == dob.getMonthValue() && day.getDayOfMonth() == dob.getDayOfMonth())
					birthdays.add(friend(me, f));
			}
		}
		if (!birthdays.isEmpty())
			templates.add(Json.obj("template", friendsTemplate(birthdays.size()),
					"id", "birthdays-" + today, "title", "Birthdays this week", "titleTextColor", "#ff8800",
					"footer", "Send a birthday vellevia", "action", "tt://store/19", "actionOnSelectSingleFriend", "tt://store/19",
					"overlay", server.contentBaseUrl() + "home/birthday.png", "friends", birthdays));
		final List<Map<String, Object>> fresh = new ArrayList<>();
		for (final Map<String, Object> v : vellevias)
			if (Json.list(v.get("badges")).contains("new"))
				fresh.add(v);
		for (final Map<String, Object> v : vellevias)
			if (!fresh.contains(v))
				fresh.add(v);
		final List<Object> four = new ArrayList<>();
		for (int i = 0; i < 4 && i < fresh.size(); i++)
			four.add(velleviaJson(fresh.get(i), false));
		templates.add(Json.obj("template", "pinnattas4", "id", "new-vellevias", "title", "New vellevias",
				"titleTextColor", "#333333", "footer", "See all", "action", "tt://store", "pinnattas", four,
				"more", Math.max(0, fresh.size() - 4)));
		if (!friends.isEmpty()) {
			final List<Object> list = new ArrayList<>();
			for (int i = 0; i < 8 && i < friends.size(); i++)
				list.add(friend(me, friends.get(i)));
			templates.add(Json.obj("template", friendsTemplate(list.size()), "id", "friends",
					"title", "Your friends on Vellevia", "titleTextColor", "#17cabe", "footer", "See all your friends",
					"action", "tt://viewFriends", "actionOnSelectSingleFriend", "tt://store",
					"overlay", server.contentBaseUrl() + "home/friend.png", "friends", list));
		}
		// the newest thread with a vellevia: when the last one came from the friend, a thank-you to them
		final Map<String, Object> thanks = thankYouVellevia();
		for (final Conv c : visibleConvs(me)) {
			Row last = null;
			for (final Row row : visibleRows(c, me))
				if (row.vellevia != null)
					last = row;
			if (last == null)
				continue;
			final Account sender = accounts.get(last.sender);
			if (sender != null && sender != me && thanks != null)
				templates.add(Json.obj("template", "specificVelleviaToFriend", "id", "thank-" + last.trId, "title", "Say thank you",
						"titleTextColor", "#17cabe", "footer", "Send " + sender.firstName + " a " + Json.str(thanks, "title"),
						"action", "tt://viewGipht/" + Json.num(thanks, "id", 0), "velleviaDesignId", Json.num(thanks, "id", 0),
						"overlay", server.contentBaseUrl() + "home/thanks.png", "friends", Json.arr(friend(me, sender))));
			break;
		}
		final List<Object> fun = new ArrayList<>();
		for (final Map<String, Object> v : vellevias)
			if (Json.list(v.get("category")).contains(JUST_FOR_FUN_CATEGORY))
				fun.add(velleviaJson(v, false));
		templates.add(Json.obj("template", "pinnattas2", "id", "fun", "title", "Just for fun", "titleTextColor", "#2a8ae0",
				"footer", "More fun vellevias", "action", "tt://store/" + JUST_FOR_FUN_CATEGORY,
				"pinnattas", fun.subList(0, Math.min(2, fun.size())), "more", Math.max(0, fun.size() - 2)));
		if (visibleConvs(me).isEmpty())
			templates.add(Json.obj("template", "general", "id", "welcome", "title", "Welcome to Vellevia",
					"titleTextColor", "#333333", "footer", "Send your first vellevia", "action", "tt://store",
					"image", server.contentBaseUrl() + "home/welcome.png"));
		return Json.obj("templates", templates);
	}

	/** The friends template that fits the number of friends shown. */
	private static String friendsTemplate(final int n) {
		return n <= 1 ? "singleFriendWithOverlay" : n == 2 ? "friends2" : n <= 4 ? "friends4" : n <= 6 ? "friends5"
				: n == 7 ? "friends7" : "friends8";
	}

	private Object homeIncoming(final Account me) {
		int unread = 0;
		for (final Conv c : visibleConvs(me))
			for (final Row row : visibleRows(c, me))
				if (row.vellevia != null && !row.sender.equals(me.uid) && !row.readBy.contains(me.uid))
					unread++;
		if (unread > 0)
			return Json.obj("text", unread == 1 ? "You have a new vellevia" : "You have " + unread + " new vellevias",
					"action", "tt://threads", "image", server.contentBaseUrl() + "home/incoming.png", "mtype", "messages");
		if (me.phone == null)
			return Json.obj("text", "Register your phone so that your friends can find you", "action", "tt://registerPhone",
					"mtype", "registerPhone");
		return null;
	}

	private Object openTicket(final Http.Request r, final Account me) {
		final Map<String, Object> ticket = Json.parseObject(r.get("ticket"));
		final Map<String, Object> requester = ticket == null ? null : Json.map(ticket.get("requester"));
		if (ticket == null || empty(Json.str(ticket, "comment")))
			throw new Failure("1", "Please write your message.");
		final String id = "T" + (++counter);
		tickets.add(Json.obj("id", id, "uId", me.uid, "name", Json.str(requester, "name"), "email",
				Json.str(requester, "email"), "subject", Json.str(ticket, "subject"), "comment", Json.str(ticket, "comment"),
				"ts", now()));
		server.log("support ticket " + id + " from " + Json.str(requester, "email") + ": " + Json.str(ticket, "subject"));
		return Json.obj("ticketId", id);
	}

	private Object debugFeedback(final Http.Request r, final Account me) {
		feedback.add(Json.obj("uId", me.uid, "trId", r.get("trId"), "debugData", r.get("debugData"), "ts", now()));
		server.log("debug feedback from " + me.uid + " about " + r.get("trId"));
		return null;
	}

	// ------------------------------------------------------------------ content served from the state

	/** A copy of what the server holds for the account with this e-mail (LocalServer.account), or null. */
	synchronized Map<String, Object> account(final String email) {
		final Account a = findByEmail(email);
		if (a == null)
			return null;
		final List<Object> own = new ArrayList<>();
		for (final Map<String, Object> t : tickets)
			if (a.uid.equals(t.get("uId")))
				own.add(new LinkedHashMap<>(t));
		return Json.obj("uId", a.uid, "password", a.password, "firstName", a.firstName, "lastName", a.lastName,
				"gender", a.gender, "dob", a.dob, "contactEmail", a.contactEmail, "emailVerified", a.emailVerified,
				"phone", a.phone, "facebookId", a.facebookId, "photo", a.photo != null, "device", a.device,
				"contacts", new ArrayList<>(a.contacts.values()), "settings", new LinkedHashMap<>(a.settings), "invitations", new ArrayList<>(a.invitations),
				"attrs", new LinkedHashMap<>(a.attrs), "tickets", own);
	}

	/** The profile photo a user uploaded, or null. */
	synchronized byte[] photo(final String uid) {
		final Account a = accounts.get(uid);
		return a == null ? null : a.photo;
	}

	synchronized boolean isUser(final String uid) {
		return accounts.containsKey(uid);
	}

	synchronized byte[] upload(final String key) {
		return uploads.get(key);
	}

	// ------------------------------------------------------------------ helpers

	private Account findByEmail(final String email) {
		return empty(email) ? null : findBy("email", email);
	}

	private Account findBy(final String network, final String id) {
		for (final Account a : accounts.values()) {
			if ("email".equals(network) && lower(id).equals(a.email))
				return a;
			if ("phone".equals(network) && a.phone != null && samePhone(a.phone, id))
				return a;
			if ("facebook".equals(network) && id.equals(a.facebookId))
				return a;
		}
		return null;
	}

	private static String channel(final String network) {
		return "email".equals(network) ? "E-mail" : "phone".equals(network) ? "SMS" : "Facebook message";
	}

	private static boolean samePhone(final String x, final String y) {
		final String a = digits(x), b = digits(y);
		if (a.length() < 6 || b.length() < 6)
			return false;
		return a.equals(b) || (a.length() > b.length() ? a.endsWith(b) && b.length() >= 8 : b.endsWith(a) && a.length() >= 8);
	}

	private static String digits(final String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static LocalDate parseDob(final String dob) {
		try {
			final String[] p = dob.split("[/-]");
			return LocalDate.of(p.length > 2 ? Integer.parseInt(p[2]) : 2000, Integer.parseInt(p[1]), Integer.parseInt(p[0]));
		} catch (Exception e) {
			return null;
		}
	}

	private static String dayMonthYear(final long seconds) {
		return DateTimeFormatter.ofPattern("d/M/yyyy", Locale.US).format(Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC));
	}

	/** Wall-clock seconds, read so that Robolectric's paused clock does not replace the server's. */
	static long now() {
		return Instant.now().getEpochSecond();
	}

	private static long number(final String s, final long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double parseDouble(final String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			throw new Failure("1", "Bad time value.");
		}
	}

	private byte[] bytes(final int n) {
		final byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static String sha256(final String text) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(final byte[] b) {
		final StringBuilder sb = new StringBuilder();
		for (final byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static List<Map<String, Object>> maps(final Object o) {
		final List<Map<String, Object>> list = new ArrayList<>();
		for (final Object x : Json.list(o))
			if (Json.map(x) != null)
				list.add(Json.map(x));
		return Collections.unmodifiableList(list);
	}

	private static boolean empty(final String s) {
		return s == null || s.isEmpty();
	}

	private static String nn(final String s) {
		return s == null ? "" : s;
	}

	private static String lower(final String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}
}
