/*
 * Part of the stand-in for the app's web server (started by StandInServer): the in-memory state
 * and every /api call. Replies are HTTP 200 with a JSON object whose "error_code" is -1 on
 * success; failures also carry "error_message".
 *
 * Credit rules (per user per group): 100 credits on first joining a group (the default group 1
 * at sign-up); asking a poll costs its sample size up front; a YES or NO answer earns 1 (PASS and
 * REPORT earn nothing); sharing a poll earns 10, once per user per poll; stopping a poll does not
 * refund.
 *
 * Other rules: members of the poll's group other than the poster who match its filter (sex, ages
 * inclusive, city and country ignoring case) and whose asking rate allows it get a pending asked
 * question that times out after 3600 s, and a push.
 * YES + NO reaching the sample size finishes a poll (2); the poster's PUT poll[status]=3 cancels
 * it (3); 3 reports make it ABUSED (5). Other users see a poll's counts only once they have
 * answered it or it has stopped running. Community lists hold the group's polls of other users,
 * abused ones and those the user reported left out; a group with visible_content (the default)
 * shows its lists to non-members too. Poll search covers the user's groups.
 *
 * Error codes: 1000 bad e-mail, 1001 password too short, 1002 e-mail taken, 1003 wrong e-mail or
 * password, 1004 not logged in, 1005 bad field value, 1500 no such group, 1501 not a member or not
 * allowed in the group, 1502 bad group request, 2000 no such poll, 2001 not enough credits, 2002
 * bad poll, 2003 already answered, 2004 not allowed on this poll, 2005 bad answer, 2006 poll not
 * running, 5000 unknown request, 5001 server error.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Api {
	static final int START_CREDITS = 100, ANSWER_REWARD = 1, SHARE_REWARD = 10;
	static final int ASK_TIMEOUT_SECONDS = 3600, REPORTS_TO_ABUSE = 3, DEFAULT_GROUP = 1;
	/** user[asking_rate] index to minutes between two questions (0 = unlimited). */
	static final int[] RATE_MINUTES = {0, 5, 10, 15, 30, 60, 120, 240, 480, 1440};
	static final int YES = 1, NO = 0, PASS = 2, REPORT = 3;
	static final int PROGRESS = 1, FINISHED = 2, CANCELED = 3, ABUSED = 5;

	static final class Call {
		String method, token, setCookie;
		String[] seg;
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
	}

	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		Fail(int code, String message) { super(message); this.code = code; }
	}

	static final class User {
		int id, askingRate, activeGroup = DEFAULT_GROUP;
		String email, password, country, city, deviceId;
		Boolean sex;
		Integer age;
		long lastAskedAt;
		Map<Integer, Integer> credits = new HashMap<Integer, Integer>();
		Set<String> gcmIds = new LinkedHashSet<String>();
	}

	static final class Group {
		int id, kind;
		String name, description, defaultRole, iconUrl;
		boolean visibleContent = true;
		Map<Integer, String> members = new LinkedHashMap<Integer, String>(); // user id -> role
		Set<String> invited = new LinkedHashSet<String>();
	}

	static final class Answer {
		int value;
		long at;
		boolean mailResults;
	}

	static final class Poll {
		int id, groupId, posterId, sampleSize, status = PROGRESS, ageMin, ageMax;
		String question, city, country, imageUrl;
		Boolean sex;
		boolean mailResults;
		long createdAt, endedAt;
		Map<Integer, Answer> answers = new LinkedHashMap<Integer, Answer>();
		Map<Integer, long[]> asked = new LinkedHashMap<Integer, long[]>(); // user id -> {asked_question_id, until}
		Set<Integer> favorites = new HashSet<Integer>(), shared = new HashSet<Integer>();

		int count(int answer) {
			int n = 0;
			for (Answer a : answers.values()) if (a.value == answer) n++;
			return n;
		}
	}

	private final StandInServer mServer;
	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<Integer, User> mUsers = new HashMap<Integer, User>();
	private final Map<String, User> mByEmail = new HashMap<String, User>();
	private final Map<String, Integer> mSessions = new HashMap<String, Integer>();
	private final Map<Integer, Group> mGroups = new LinkedHashMap<Integer, Group>();
	private final Map<Integer, Poll> mPolls = new LinkedHashMap<Integer, Poll>();
	private int mNextUser = 1, mNextGroup = DEFAULT_GROUP + 1, mNextPoll = 1, mNextAsked = 1;

	Api(StandInServer server) {
		mServer = server;
		Group g = new Group();
		g.id = DEFAULT_GROUP;
		g.name = "Everyone";
		g.description = "The group every user belongs to";
		g.defaultRole = "ASKER";
		mGroups.put(g.id, g);
	}

	synchronized String handle(Call c) {
		JsonObject res = new JsonObject();
		res.addProperty("error_code", -1);
		try {
			for (Map.Entry<String, JsonElement> e : route(c).entrySet()) res.add(e.getKey(), e.getValue());
		} catch (Fail f) {
			res.addProperty("error_code", f.code);
			res.addProperty("error_message", f.getMessage());
		} catch (RuntimeException e) {
			res.addProperty("error_code", 5001);
			res.addProperty("error_message", "Server error: " + e);
		}
		return mGson.toJson(res);
	}

	private JsonObject route(Call c) {
		String m = c.method, s0 = c.seg[0];
		int n = c.seg.length;
		if (n == 1 && s0.equals("signup") && m.equals("POST")) return signup(c.params);
		if (n == 1 && s0.equals("login") && m.equals("POST")) return login(c);
		if (n == 1 && s0.equals("logout") && m.equals("DELETE")) {
			if (c.token != null) mSessions.remove(c.token);
			c.setCookie = "remember_token=; Path=/; Expires=Thu, 01-Jan-1970 00:00:00 GMT";
			return new JsonObject();
		}
		Integer uid = c.token == null ? null : mSessions.get(c.token);
		if (uid == null) throw new Fail(1004, "Please log in first");
		User u = mUsers.get(uid);
		Map<String, String> p = c.params;
		if (s0.equals("groups")) {
			if (n == 1 && m.equals("GET")) return groupList(u, myGroups(u));
			if (n == 1 && m.equals("POST")) return createGroup(u, p, c.files);
			if (n == 2 && c.seg[1].equals("search") && m.equals("GET")) return searchGroups(u, p.get("q"));
			Group g = n > 1 ? mGroups.get(num(c.seg[1], -1, 1500)) : null;
			if (g == null) throw new Fail(1500, "No such group");
			if (n == 3 && c.seg[2].equals("join") && m.equals("POST")) return join(u, g);
			if (n == 4 && c.seg[2].equals("members") && m.equals("DELETE")) return removeMember(u, g, num(c.seg[3], -1, 1005));
			if (n == 3 && c.seg[2].equals("invite") && m.equals("POST")) return invite(u, g, p.get("emails"));
		} else if (s0.equals("polls")) {
			if (n == 1 && m.equals("POST")) return ask(u, p, c.files);
			if (n == 2 && c.seg[1].equals("list") && m.equals("GET")) return lists(u, p);
			if (n == 2 && c.seg[1].equals("search") && m.equals("GET")) return search(u, p);
			Poll poll = n > 1 ? mPolls.get(num(c.seg[1], -1, 2000)) : null;
			if (poll == null) throw new Fail(2000, "No such poll");
			member(u, poll.groupId);
			if (n == 2 && m.equals("GET")) return pollInfo(u, poll);
			if (n == 2 && m.equals("PUT")) return stop(u, poll, p.get("poll[status]"));
			if (n == 3 && c.seg[2].equals("statistics") && m.equals("GET")) return statistics(poll);
			if (n == 3 && c.seg[2].equals("answer") && m.equals("POST")) return answer(u, poll, p);
			if (n == 3 && c.seg[2].equals("favorite") && (m.equals("POST") || m.equals("DELETE"))) {
				if (m.equals("POST")) poll.favorites.add(u.id);
				else poll.favorites.remove(u.id);
				JsonObject o = new JsonObject();
				o.addProperty("favorite_count", poll.favorites.size());
				return o;
			}
		} else if (n == 1 && s0.equals("share") && m.equals("POST")) {
			Poll poll = mPolls.get(num(p.get("share[poll_id]"), -1, 2000));
			if (poll == null) throw new Fail(2000, "No such poll");
			member(u, poll.groupId);
			if (poll.shared.add(u.id)) addCredits(u, poll.groupId, SHARE_REWARD);
			JsonObject o = new JsonObject();
			o.addProperty("credits", credits(u, poll.groupId));
			return o;
		} else if (n == 1 && s0.equals("gcm") && (m.equals("POST") || m.equals("DELETE"))) {
			String regId = p.get("registration_id");
			if (regId == null || regId.isEmpty()) throw new Fail(1005, "registration_id is missing");
			for (User other : mUsers.values()) other.gcmIds.remove(regId);
			if (m.equals("POST")) u.gcmIds.add(regId);
			return new JsonObject();
		}
		throw new Fail(5000, "Unknown request: " + m + " /api/" + String.join("/", c.seg));
	}

	// ---- users ----

	private JsonObject signup(Map<String, String> p) {
		String email = trim(p.get("user[email]")), password = p.get("user[password]");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(1000, "Invalid e-mail address");
		if (password == null || password.length() < 4) throw new Fail(1001, "The password must have at least 4 characters");
		if (mByEmail.containsKey(email.toLowerCase())) throw new Fail(1002, "This e-mail address is already registered");
		User u = new User();
		u.email = email;
		u.password = password;
		String sex = p.get("user[sex]");
		u.sex = sex == null ? null : Boolean.valueOf(sex.equals("true"));
		u.country = trim(p.get("user[country]"));
		u.city = trim(p.get("user[city]"));
		if (p.get("user[age]") != null) u.age = num(p.get("user[age]"), 0, 1005);
		u.id = mNextUser++;
		mUsers.put(u.id, u);
		mByEmail.put(email.toLowerCase(), u);
		addMember(u, mGroups.get(DEFAULT_GROUP), "ASKER");
		JsonObject o = new JsonObject();
		o.addProperty("on_line_id", u.id);
		return o;
	}

	private JsonObject login(Call c) {
		String email = trim(c.params.get("session[email]"));
		if (email == null) throw new Fail(1000, "Invalid e-mail address");
		User u = mByEmail.get(email.toLowerCase());
		if (u == null || !u.password.equals(c.params.get("session[password]")))
			throw new Fail(1003, "Wrong e-mail address or password");
		if (c.params.get("session[device_id]") != null) u.deviceId = c.params.get("session[device_id]");
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) token.append(String.format("%02x", b));
		mSessions.put(token.toString(), u.id);
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.setCookie = "remember_token=" + token + "; Path=/; Expires="
				+ f.format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		if (!mGroups.containsKey(u.activeGroup) || !mGroups.get(u.activeGroup).members.containsKey(u.id))
			u.activeGroup = DEFAULT_GROUP;
		JsonObject o = new JsonObject();
		o.addProperty("email", u.email);
		o.addProperty("credits", credits(u, u.activeGroup));
		o.addProperty("country", u.country);
		o.addProperty("on_line_id", u.id);
		o.addProperty("active_group", u.activeGroup);
		return o;
	}

	// ---- groups ----

	private List<Group> myGroups(User u) {
		return mGroups.values().stream().filter(g -> g.members.containsKey(u.id)).collect(Collectors.toList());
	}

	private JsonObject groupList(User u, List<Group> groups) {
		JsonArray arr = new JsonArray();
		for (Group g : groups) arr.add(groupJson(u, g));
		JsonObject o = new JsonObject();
		o.add("groups", arr);
		return o;
	}

	private JsonObject groupJson(User u, Group g) {
		JsonObject o = new JsonObject();
		o.addProperty("id", g.id);
		o.addProperty("name", g.name);
		o.addProperty("description", g.description);
		o.addProperty("default_role", g.defaultRole);
		o.addProperty("credits", g.members.containsKey(u.id) ? credits(u, g.id) : 0);
		o.addProperty("kind", g.kind);
		o.addProperty("icon_url", g.iconUrl);
		o.addProperty("visible_content", g.visibleContent);
		return o;
	}

	private JsonObject createGroup(User u, Map<String, String> p, Map<String, byte[]> files) {
		String name = trim(p.get("group[name]"));
		if (name == null || name.length() < 3) throw new Fail(1502, "The group name must have at least 3 characters");
		Group g = new Group();
		g.id = mNextGroup++;
		g.name = name;
		g.description = trim(p.get("group[description]"));
		g.kind = "1".equals(p.get("group[kind]")) ? 1 : 0;
		g.visibleContent = !"false".equals(p.get("group[visible_content]"));
		String role = p.get("group[default_role]") == null ? "answerer" : p.get("group[default_role]").toLowerCase();
		if (!role.equals("admin") && !role.equals("answerer") && !role.equals("asker")) throw new Fail(1502, "Unknown role " + role);
		g.defaultRole = role.toUpperCase();
		byte[] icon = files.get("group[icon]");
		if (icon != null && icon.length > 0) g.iconUrl = mServer.storeImage(icon);
		mGroups.put(g.id, g);
		addMember(u, g, "ADMIN");
		return groupJson(u, g);
	}

	private JsonObject searchGroups(User u, String q) {
		String text = q == null ? "" : q.trim().toLowerCase();
		return groupList(u, mGroups.values().stream()
				.filter(g -> g.kind == 0 || g.members.containsKey(u.id) || g.invited.contains(u.email.toLowerCase()))
				.filter(g -> g.name.toLowerCase().contains(text)
						|| (g.description != null && g.description.toLowerCase().contains(text)))
				.collect(Collectors.toList()));
	}

	private JsonObject join(User u, Group g) {
		if (g.kind == 1 && !g.members.containsKey(u.id) && !g.invited.contains(u.email.toLowerCase()))
			throw new Fail(1501, "This group is private: only invited users can join");
		if (!g.members.containsKey(u.id)) addMember(u, g, g.defaultRole);
		return new JsonObject();
	}

	private JsonObject removeMember(User u, Group g, int memberId) {
		member(u, g.id);
		if (memberId != u.id && !"ADMIN".equals(g.members.get(u.id))) throw new Fail(1501, "Only an admin can remove other members");
		if (g.id == DEFAULT_GROUP) throw new Fail(1502, "Nobody leaves the default group");
		if (g.members.remove(memberId) == null) throw new Fail(1501, "Not a member of this group");
		return new JsonObject();
	}

	private JsonObject invite(User u, Group g, String emails) {
		member(u, g.id);
		List<String> list = new ArrayList<String>();
		for (String e : (emails == null ? "" : emails).split(",")) {
			if (e.trim().isEmpty()) continue;
			if (!e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(1000, "Invalid e-mail address: " + e.trim());
			list.add(e.trim().toLowerCase());
		}
		if (list.isEmpty()) throw new Fail(1000, "No e-mail address given");
		g.invited.addAll(list);
		JsonObject o = new JsonObject();
		o.addProperty("invited", list.size());
		return o;
	}

	private void addMember(User u, Group g, String role) {
		g.members.put(u.id, role);
		u.credits.putIfAbsent(g.id, START_CREDITS);
	}

	private void member(User u, int groupId) {
		Group g = mGroups.get(groupId);
		if (g == null) throw new Fail(1500, "No such group");
		if (!g.members.containsKey(u.id)) throw new Fail(1501, "You are not a member of this group");
	}

	private int credits(User u, int groupId) {
		return u.credits.getOrDefault(groupId, 0);
	}

	private void addCredits(User u, int groupId, int amount) {
		u.credits.put(groupId, credits(u, groupId) + amount);
	}

	// ---- polls ----

	private JsonObject ask(User u, Map<String, String> p, Map<String, byte[]> files) {
		int groupId = num(p.get("poll[group_id]"), DEFAULT_GROUP, 1500);
		member(u, groupId);
		Poll poll = new Poll();
		poll.sampleSize = num(p.get("poll[sample_size]"), 0, 2002);
		poll.question = p.get("poll[question]");
		if (poll.question == null || poll.question.trim().isEmpty()) throw new Fail(2002, "The question is empty");
		if (poll.sampleSize < 1) throw new Fail(2002, "The sample size must be at least 1");
		if (poll.sampleSize > credits(u, groupId)) throw new Fail(2001, "Not enough credits for this sample size");
		String sex = trim(p.get("poll[sex_filter]"));
		poll.sex = sex == null ? null : Boolean.valueOf(sex.equals("1"));
		poll.ageMin = num(p.get("poll[age_filter_min]"), 0, 2002);
		poll.ageMax = num(p.get("poll[age_filter_max]"), 120, 2002);
		poll.city = trim(p.get("poll[city_filter]"));
		poll.country = trim(p.get("poll[country_filter]"));
		poll.mailResults = "true".equals(p.get("poll[mail_results]"));
		byte[] photo = files.get("poll[photo]");
		if (photo != null && photo.length > 0) poll.imageUrl = mServer.storeImage(photo);
		poll.id = mNextPoll++;
		poll.groupId = groupId;
		poll.posterId = u.id;
		poll.createdAt = System.currentTimeMillis();
		addCredits(u, groupId, -poll.sampleSize);
		u.activeGroup = groupId;
		mPolls.put(poll.id, poll);
		for (int memberId : mGroups.get(groupId).members.keySet()) {
			User m = mUsers.get(memberId);
			if (m.id == u.id || !matches(poll, m)
					|| poll.createdAt - m.lastAskedAt < RATE_MINUTES[m.askingRate] * 60000L) continue;
			m.lastAskedAt = poll.createdAt;
			poll.asked.put(m.id, new long[] {mNextAsked++, poll.createdAt + ASK_TIMEOUT_SECONDS * 1000L});
			push(m, poll);
		}
		return pollJson(u, poll);
	}

	private static boolean matches(Poll p, User m) {
		return (p.sex == null || p.sex.equals(m.sex))
				&& (m.age == null ? p.ageMin <= 0 && p.ageMax >= 120 : m.age >= p.ageMin && m.age <= p.ageMax)
				&& sameText(p.city, m.city) && sameText(p.country, m.country);
	}

	/** A null filter matches anything; case is ignored. */
	private static boolean sameText(String filter, String value) {
		return filter == null || filter.equalsIgnoreCase(value);
	}

	private void push(User m, Poll p) {
		for (String regId : m.gcmIds) mServer.push(regId, "{\"poll_id\":" + p.id + "}");
	}

	/** Seconds this user has left on a pending asked question, 0 if none. */
	private static int timeout(Poll p, User u) {
		long[] asked = p.asked.get(u.id);
		if (asked == null || p.status != PROGRESS || p.answers.containsKey(u.id)) return 0;
		return (int) Math.max(0, (asked[1] - System.currentTimeMillis() + 999) / 1000);
	}

	/** Ends a running poll and pushes to the users whose asked question it closes. */
	private void end(Poll p, int status) {
		List<User> open = new ArrayList<User>();
		for (int id : p.asked.keySet()) if (timeout(p, mUsers.get(id)) > 0) open.add(mUsers.get(id));
		p.status = status;
		p.endedAt = System.currentTimeMillis();
		for (User m : open) push(m, p);
	}

	private JsonObject pollJson(User u, Poll p) {
		Answer a = p.answers.get(u.id);
		boolean own = p.posterId == u.id, reveal = own || a != null || p.status != PROGRESS;
		JsonObject o = new JsonObject();
		o.addProperty("poll_id", p.id);
		o.addProperty("question", p.question);
		o.addProperty("num_of_one", reveal ? p.count(YES) : -1);
		o.addProperty("num_of_zero", reveal ? p.count(NO) : -1);
		o.addProperty("num_of_passed", reveal ? p.count(PASS) : -1);
		o.addProperty("num_of_reported", reveal ? p.count(REPORT) : -1);
		o.addProperty("num_of_answers", p.count(YES) + p.count(NO));
		o.addProperty("status", p.status);
		o.addProperty("created_at", date(p.createdAt));
		o.addProperty("image_url", p.imageUrl);
		o.addProperty("favorite_count", p.favorites.size());
		o.addProperty("answer", a == null ? -1 : a.value);
		o.addProperty("posting_user_credits", own ? credits(u, p.groupId) : -1);
		o.addProperty("is_favorite", p.favorites.contains(u.id));
		return o;
	}

	private JsonObject pollInfo(User u, Poll p) {
		JsonObject o = pollJson(u, p);
		o.addProperty("photo_url", p.imageUrl);
		o.addProperty("timeout", timeout(p, u));
		o.addProperty("asked_question_id", p.asked.containsKey(u.id) ? p.asked.get(u.id)[0] : 0L);
		return o;
	}

	private JsonObject stop(User u, Poll p, String status) {
		if (p.posterId != u.id) throw new Fail(2004, "Only the poster can stop a poll");
		if (!String.valueOf(CANCELED).equals(status)) throw new Fail(2004, "A poll can only be stopped (status 3)");
		JsonObject o = pollJson(u, p);
		if (p.status != PROGRESS) {
			o.addProperty("error_code", 2006);
			o.addProperty("error_message", "This poll is not running");
			return o;
		}
		end(p, CANCELED);
		return pollJson(u, p);
	}

	private JsonObject answer(User u, Poll p, Map<String, String> params) {
		int value = num(params.get("poll[answer]"), -1, 2005);
		if (value < NO || value > REPORT) throw new Fail(2005, "The answer must be 0 (no), 1 (yes), 2 (pass) or 3 (report)");
		if (p.posterId == u.id) throw new Fail(2004, "You cannot answer your own poll");
		if (p.answers.containsKey(u.id)) throw new Fail(2003, "You already answered this poll");
		if (p.status != PROGRESS) throw new Fail(2006, "This poll is not running");
		int rate = num(params.get("user[asking_rate]"), u.askingRate, 1005);
		if (rate >= 0 && rate < RATE_MINUTES.length) u.askingRate = rate;
		Answer a = new Answer();
		a.value = value;
		a.at = System.currentTimeMillis();
		a.mailResults = "true".equals(params.get("asked_question[mail_results]"));
		p.answers.put(u.id, a);
		if (value == YES || value == NO) addCredits(u, p.groupId, ANSWER_REWARD);
		if (p.count(YES) + p.count(NO) >= p.sampleSize) end(p, FINISHED);
		else if (p.count(REPORT) >= REPORTS_TO_ABUSE) end(p, ABUSED);
		JsonObject o = pollJson(u, p);
		o.addProperty("posting_user_credits", credits(u, p.groupId));
		return o;
	}

	private JsonObject statistics(Poll p) {
		User poster = mUsers.get(p.posterId);
		int[] men = new int[2], women = new int[2], ageSum = new int[2], aged = new int[2];
		for (Map.Entry<Integer, Answer> e : p.answers.entrySet()) {
			int v = e.getValue().value;
			if (v != YES && v != NO) continue;
			User m = mUsers.get(e.getKey());
			if (Boolean.TRUE.equals(m.sex)) men[v]++;
			else if (Boolean.FALSE.equals(m.sex)) women[v]++;
			if (m.age != null) { ageSum[v] += m.age; aged[v]++; }
		}
		JsonObject o = new JsonObject(), posting = new JsonObject(), yes = new JsonObject(), no = new JsonObject(),
				result = new JsonObject(), filter = new JsonObject();
		o.addProperty("poll_id", p.id);
		o.addProperty("created_at", date(p.createdAt));
		o.addProperty("duration", duration((p.endedAt > 0 ? p.endedAt : System.currentTimeMillis()) - p.createdAt));
		posting.addProperty("country", poster.country);
		posting.addProperty("sex", Boolean.TRUE.equals(poster.sex));
		posting.addProperty("age", poster.age == null ? 0 : poster.age);
		yes.addProperty("men_y_count", men[YES]);
		yes.addProperty("women_y_count", women[YES]);
		yes.addProperty("average_y_age", aged[YES] == 0 ? 0 : ageSum[YES] / aged[YES]);
		no.addProperty("men_n_count", men[NO]);
		no.addProperty("women_n_count", women[NO]);
		no.addProperty("average_n_age", aged[NO] == 0 ? 0 : ageSum[NO] / aged[NO]);
		result.addProperty("num_of_one", p.count(YES));
		result.addProperty("num_of_zero", p.count(NO));
		result.addProperty("num_of_passed", p.count(PASS));
		result.addProperty("sample_size", p.sampleSize);
		filter.addProperty("city", p.city);
		filter.addProperty("country", p.country);
		filter.addProperty("sex", p.sex == null ? null : p.sex ? "Men" : "Women");
		filter.addProperty("age_min", p.ageMin);
		filter.addProperty("age_max", p.ageMax);
		o.add("posting_user", posting);
		o.add("yes_users", yes);
		o.add("no_users", no);
		o.add("result", result);
		o.add("filter", filter);
		return o;
	}

	private JsonObject lists(User u, Map<String, String> p) {
		int which = num(p.get("which"), 0, 1005), max = Math.max(0, num(p.get("num"), 25, 1005));
		int groupId = num(p.get("group_id"), DEFAULT_GROUP, 1500);
		if (!mGroups.containsKey(groupId) || !mGroups.get(groupId).visibleContent) member(u, groupId);
		u.activeGroup = groupId;
		List<Poll> all = mPolls.values().stream().filter(x -> x.groupId == groupId).collect(Collectors.toList());
		Comparator<Poll> newest = Comparator.comparingInt((Poll x) -> -x.id);
		List<Poll> community = all.stream().filter(x -> x.posterId != u.id && x.status != ABUSED && x.status != 6
				&& !(x.answers.containsKey(u.id) && x.answers.get(u.id).value == REPORT)).collect(Collectors.toList());
		JsonObject polls = new JsonObject();
		String[] keys = {"posted", "answered", "community_recent", "community_most_answered", "community_favorite",
				"asked_now", "posted_now", "favorite"};
		for (int bit = 0; bit < keys.length; bit++) {
			if ((which & (1 << bit)) == 0) continue;
			List<Poll> list;
			switch (bit) {
			case 0: list = sorted(all, x -> x.posterId == u.id,
					Comparator.comparingInt((Poll x) -> x.status == PROGRESS ? 0 : 1).thenComparing(newest)); break;
			case 1: list = sorted(all, x -> x.answers.containsKey(u.id),
					Comparator.comparingLong((Poll x) -> -x.answers.get(u.id).at).thenComparing(newest)); break;
			case 2: list = sorted(community, x -> true, newest); break;
			case 3: list = sorted(community, x -> true,
					Comparator.comparingInt((Poll x) -> -(x.count(YES) + x.count(NO))).thenComparing(newest)); break;
			case 4: list = sorted(community, x -> true,
					Comparator.comparingInt((Poll x) -> -x.favorites.size()).thenComparing(newest)); break;
			case 5: list = sorted(all, x -> timeout(x, u) > 0, newest); break;
			case 6: list = sorted(all, x -> x.posterId == u.id && x.status == PROGRESS, newest); break;
			default: list = sorted(all, x -> x.favorites.contains(u.id), newest); break;
			}
			polls.add(keys[bit], pollArray(u, list, 0, max));
		}
		JsonObject o = new JsonObject();
		o.add("polls", polls);
		return o;
	}

	private JsonObject search(User u, Map<String, String> p) {
		int type = num(p.get("type"), 4, 1005), page = Math.max(1, num(p.get("page"), 1, 1005));
		int perPage = Math.max(1, num(p.get("per_page"), 25, 1005));
		String text = p.get("query") == null ? "" : p.get("query").trim().toLowerCase();
		List<Poll> list = sorted(mPolls.values(), x -> {
			if (!text.isEmpty() && !decodedQuestion(x).toLowerCase().contains(text)) return false;
			if (type == 1) return x.posterId == u.id;
			if (type == 2) return x.answers.containsKey(u.id);
			return x.posterId != u.id && x.status != ABUSED && x.status != 6 && mGroups.get(x.groupId).members.containsKey(u.id);
		}, Comparator.comparingInt((Poll x) -> -x.id));
		JsonObject polls = new JsonObject(), o = new JsonObject();
		polls.add(type == 1 ? "posted" : type == 2 ? "answered" : "community", pollArray(u, list, (page - 1) * perPage, perPage));
		o.add("polls", polls);
		return o;
	}

	private static List<Poll> sorted(Collection<Poll> polls, Predicate<Poll> filter, Comparator<Poll> order) {
		return polls.stream().filter(filter).sorted(order).collect(Collectors.toList());
	}

	private JsonArray pollArray(User u, List<Poll> list, int from, int count) {
		JsonArray arr = new JsonArray();
		for (int i = from; i < list.size() && i < from + count; i++) arr.add(pollJson(u, list.get(i)));
		return arr;
	}

	/** The public results page at /polls/{id}; null when there is no such poll. */
	synchronized String pollPage(int id) {
		Poll p = mPolls.get(id);
		if (p == null) return null;
		String[] states = {"initial", "in progress", "finished", "stopped", "dried out", "removed for abuse", "hidden"};
		return "<html><head><meta charset=\"utf-8\"><title>Poll results</title></head><body><h1>" + html(decodedQuestion(p))
				+ "</h1>" + (p.imageUrl == null ? "" : "<img src=\"" + p.imageUrl + "\" width=\"300\">")
				+ "<p>Yes: " + p.count(YES) + " &middot; No: " + p.count(NO) + " &middot; Passed: " + p.count(PASS)
				+ " &middot; Asked of: " + p.sampleSize + "</p><p>Status: " + states[p.status] + ", asked on "
				+ date(p.createdAt) + "</p></body></html>";
	}

	// ---- helpers ----

	private static String decodedQuestion(Poll p) {
		try {
			return URLDecoder.decode(p.question, "UTF-8");
		} catch (Exception e) {
			return p.question;
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String trim(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	private static int num(String s, int def, int failCode) {
		if (s == null || s.trim().isEmpty()) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(failCode, "Not a number: " + s);
		}
	}

	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	static String duration(long millis) {
		long minutes = millis / 60000, days = minutes / 1440, hours = minutes / 60 % 24;
		if (minutes < 1) return (millis / 1000) + " seconds";
		return (days > 0 ? days + " days " : "") + (hours > 0 ? hours + " hours " : "") + (minutes % 60) + " minutes";
	}
}
