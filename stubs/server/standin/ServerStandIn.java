// Stands in for the app's server, which can't be had: one HTTP POST per packet, written from the
// client's own requests and replies, keeping accounts, sessions, messages, groups, phone-book copies
// and invitations in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class ServerStandIn {
	static final String[] LEVELS = { "Normal", "Hot", "VIP", "VIP-2", "Golden", "Golden-2", "Official User" };

	/** Newest client version; an older client gets code 2 (optional update). */
	public volatile String newestVersion = "1.4.6.1";
	/** Least accepted client version; an older client gets code 3 (update required). */
	public volatile String leastVersion = "1.4.6.1";
	/** Hours sent as the time-zone shift in 115. */
	public volatile int timeZoneHours = 0;
	/** Cents saved per message, for 111. */
	public volatile int centsPerMessage = 10;
	/** Update url for codes 2/3, without "http://" (the client adds it); null: host:port/update. */
	public volatile String updateUrl = null;
	public volatile String tagLine = "Server stand-in";
	public volatile String note = "All data lives in memory and is lost when the server stops.";

	private final int requestedPort;
	private HttpServer server;
	private final Random random = new Random();

	// state, guarded by synchronized (this)
	private final List<String> outbox = new ArrayList<String>();
	private final Map<String, User> users = new LinkedHashMap<String, User>(); // by norm(phone)
	private final Map<String, User> sessions = new HashMap<String, User>(); // token -> user
	private final Set<String> verified = new HashSet<String>();
	private final Map<String, Long> pairTopics = new HashMap<String, Long>();
	private final Map<Long, Pm> messages = new HashMap<Long, Pm>();
	private final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	private final Map<Long, Topic> topics = new LinkedHashMap<Long, Topic>();
	private final List<String> feedback = new ArrayList<String>();
	private final List<String> reports = new ArrayList<String>();
	private long nextId = 1;

	static final class User {
		long id;
		String phone, name, password, lang = "en", token;
		int level, sent;
		byte ring, font, reminder, report;
		User inviter;
		final Set<Long> pending = new TreeSet<Long>(); // private message ids to deliver
		final Set<Long> seenTopics = new HashSet<Long>();
		final Map<String, String[]> book = new LinkedHashMap<String, String[]>(); // norm phone -> name, phone, group
		final Map<String, long[]> invites = new LinkedHashMap<String, long[]>(); // norm phone -> times, last
		final Map<String, String> invitePhones = new HashMap<String, String>(); // norm phone -> phone as sent
	}

	static final class Pm {
		long topic, id, time;
		User from, to;
		String text;
	}

	static final class Group {
		long id;
		String name;
		final Set<User> members = new LinkedHashSet<User>();
	}

	static final class Topic {
		long id, time;
		Group group;
		User author;
		String title, text;
		final List<Object[]> replies = new ArrayList<Object[]>(); // id, author, text, time
	}

	public ServerStandIn(int port) {
		this.requestedPort = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Throwable t) {
				System.out.println("[standin] error: " + t);
				try {
					ex.sendResponseHeaders(500, -1);
				} catch (IOException ignored) {
				}
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<String> outbox() {
		synchronized (this) {
			return new ArrayList<String>(outbox);
		}
	}

	public static void main(String[] args) throws Exception {
		ServerStandIn s = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		s.newestVersion = System.getProperty("standin.newest", s.newestVersion);
		s.leastVersion = System.getProperty("standin.least", s.leastVersion);
		s.timeZoneHours = Integer.parseInt(System.getProperty("standin.tz", "" + s.timeZoneHours));
		s.centsPerMessage = Integer.parseInt(System.getProperty("standin.rate", "" + s.centsPerMessage));
		s.updateUrl = System.getProperty("standin.update", s.updateUrl);
		s.start();
		System.out.println("[standin] listening on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		byte[] reply;
		if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
			String path = ex.getRequestURI().getPath();
			if (path != null && path.endsWith("/verify")) {
				String phone = queryParam(ex.getRequestURI().getRawQuery(), "phone");
				synchronized (this) {
					if (phone != null) verified.add(norm(phone));
				}
				System.out.println("[standin] GET verify " + phone);
				reply = ("verified " + phone).getBytes("UTF-8");
			} else {
				reply = "server stand-in".getBytes("UTF-8");
			}
			ex.getResponseHeaders().set("Content-Type", "text/plain");
		} else {
			String[] token = { ex.getRequestHeaders().getFirst("X-Session") };
			reply = packet(body, token);
			if (token[0] != null && !token[0].equals(ex.getRequestHeaders().getFirst("X-Session"))) {
				ex.getResponseHeaders().set("X-Session", token[0]);
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		}
		ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		if (reply.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(reply);
			os.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	private static String queryParam(String rawQuery, String name) throws UnsupportedEncodingException {
		if (rawQuery == null) return null;
		for (String kv : rawQuery.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	// ---- packets ----

	/** Answers one request packet; token[0] holds the session in and, after a login, the new one. */
	byte[] packet(byte[] body, String[] token) {
		if (body.length == 0) return new byte[] { 0, 0 };
		byte type = body[0];
		boolean echo = type == -67 || type == -68 || type == -112;
		byte flags = echo && body.length > 1 ? body[1] : 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, echo ? 2 : 1, body.length));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		String who = "-";
		int code;
		try {
			synchronized (this) {
				out.writeByte(type);
				if (echo) out.writeByte(flags);
				if (!known(type)) {
					code = -1;
					out.writeByte(code);
				} else if (type == 0 || type == 1 || type == 3 || type == 4) {
					code = anonymous(type, in, out, token);
				} else {
					User u = token[0] == null ? null : sessions.get(token[0]);
					if (u == null) {
						code = -4;
						out.writeByte(code);
					} else if (!token[0].equals(u.token)) {
						code = -3;
						out.writeByte(code);
					} else {
						who = u.phone;
						code = withUser(type, flags, u, in, out, token);
					}
				}
			}
		} catch (IOException e) { // truncated request
			bo.reset();
			bo.write(type);
			if (echo) bo.write(flags);
			bo.write(-1);
			code = -1;
		}
		System.out.println("[standin] " + type + (echo ? "/" + flags : "") + " " + who + " -> " + code);
		return bo.toByteArray();
	}

	private static boolean known(byte t) {
		switch (t) {
		case 0: case 1: case 3: case 4: case 5: case 100: case 101: case 103: case 105: case 106: case 107: case 108:
		case 109: case 110: case 111: case 114: case 115: case 116: case -54: case -55: case -56: case -67: case -68:
		case -112:
			return true;
		default:
			return false;
		}
	}

	private int anonymous(byte type, DataInputStream in, DataOutputStream out, String[] token) throws IOException {
		switch (type) {
		case 0:
			return code(out, 0);
		case 1: {
			String phone = in.readUTF(), password = in.readUTF();
			in.readUTF(); // pim version
			in.readUTF(); // file version
			in.readLong(); // free memory
			in.readLong(); // free space
			in.readUTF(); // phone-book count
			String version = in.readUTF();
			User u = users.get(norm(phone));
			if (u == null || !u.password.equals(password)) return code(out, 1);
			if (olderThan(version, leastVersion)) {
				out.writeByte(3);
				out.writeUTF(updateUrl());
				return 3;
			}
			int code = olderThan(version, newestVersion) ? 2 : 0;
			out.writeByte(code);
			if (code == 2) out.writeUTF(updateUrl());
			out.writeUTF(u.lang);
			out.writeLong(u.id);
			out.writeUTF(u.name);
			u.token = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
			sessions.put(u.token, u); // an older token stays known, so it is answered -3
			token[0] = u.token;
			return code;
		}
		case 3: {
			String phone = in.readUTF(), name = in.readUTF();
			in.readUTF(); // support url
			int code;
			if (name.length() == 0 || name.length() > 17) code = 2;
			else if (!validPhone(phone)) code = 4;
			else if (users.containsKey(norm(phone))) code = 3;
			else if (!verified.contains(norm(phone))) code = -2;
			else code = 0;
			out.writeByte(code);
			if (code == -2) {
				out.writeUTF("http://127.0.0.1:" + getPort() + "/verify?phone=" + URLEncoder.encode(phone, "UTF-8"));
			} else if (code == 0) {
				User u = new User();
				u.id = nextId++;
				u.phone = phone;
				u.name = name;
				StringBuffer pw = new StringBuffer();
				for (int i = 0; i < 6; i++) pw.append(random.nextInt(10));
				u.password = pw.toString();
				users.put(norm(phone), u);
				sms(phone, "Welcome " + name + ", your initial password is " + u.password);
			}
			return code;
		}
		default: { // 4
			String phone = in.readUTF();
			User u = users.get(norm(phone));
			if (u == null) return code(out, 1);
			out.writeByte(0);
			sms(u.phone, "Your password is " + u.password);
			return 0;
		}
		}
	}

	private int withUser(byte type, byte flags, User me, DataInputStream in, DataOutputStream out, String[] token)
			throws IOException {
		long now = System.currentTimeMillis();
		switch (type) {
		case 5:
			sessions.remove(me.token);
			me.token = null;
			token[0] = null;
			return code(out, 0);
		case 100:
			return privateMessage(me, in, out, now);
		case 101:
			return sync(me, in, out);
		case 103: {
			int n = in.readUnsignedByte();
			String[] phones = new String[n];
			for (int i = 0; i < n; i++) phones[i] = in.readUTF();
			out.writeByte(0);
			out.writeByte(n);
			for (int i = 0; i < n; i++) {
				out.writeUTF(phones[i]);
				if (users.containsKey(norm(phones[i]))) {
					out.writeByte(2);
					continue;
				}
				long[] rec = me.invites.get(norm(phones[i]));
				if (rec == null) me.invites.put(norm(phones[i]), rec = new long[2]);
				me.invitePhones.put(norm(phones[i]), phones[i]);
				rec[0]++;
				rec[1] = now;
				sms(phones[i], me.name + " (" + me.phone + ") invites you to join: register from your phone's client.");
				out.writeByte(0);
			}
			return 0;
		}
		case 105:
			me.name = in.readUTF();
			me.password = in.readUTF();
			me.lang = in.readUTF();
			return code(out, 0);
		case 106: {
			long topicId = in.readLong();
			if (topicId == 0) {
				long groupId = in.readLong();
				String title = in.readUTF(), text = in.readUTF();
				Group g = groups.get(groupId);
				if (g == null) return code(out, 1);
				Topic t = new Topic();
				t.id = nextId++;
				t.group = g;
				t.author = me;
				t.title = title;
				t.text = text;
				t.time = now;
				topics.put(t.id, t);
				me.seenTopics.add(t.id);
				me.sent++;
				out.writeByte(0);
				out.writeLong(t.time);
				out.writeLong(t.id);
				return 0;
			}
			String text = in.readUTF();
			Topic t = topics.get(topicId);
			if (t == null) return code(out, 1);
			t.replies.add(new Object[] { nextId++, me, text, now });
			me.sent++;
			out.writeByte(0);
			out.writeLong(now);
			out.writeInt(t.replies.size());
			return 0;
		}
		case 107: {
			Topic t = topics.get(in.readLong());
			int from = Math.max(in.readInt(), 0);
			int to = in.readInt();
			if (t == null) return code(out, 1);
			to = Math.min(Math.min(to, t.replies.size()), from + 255);
			out.writeByte(0);
			out.writeInt(t.replies.size());
			out.writeByte(Math.max(to - from, 0));
			for (int i = from; i < to; i++) {
				Object[] r = t.replies.get(i);
				out.writeLong((Long) r[0]);
				out.writeUTF(((User) r[1]).name);
				out.writeUTF((String) r[2]);
				out.writeLong((Long) r[3]);
			}
			return 0;
		}
		case 108: {
			List<Group> mine = new ArrayList<Group>();
			for (Group g : groups.values()) if (g.members.contains(me) && mine.size() < 255) mine.add(g);
			out.writeByte(0);
			out.writeByte(mine.size());
			for (Group g : mine) {
				out.writeLong(g.id);
				out.writeUTF(g.name);
			}
			return 0;
		}
		case 109: {
			String name = in.readUTF();
			Group found = null;
			for (Group g : groups.values()) if (g.name.equals(name)) found = g;
			if (found == null) {
				found = new Group();
				found.id = nextId++;
				found.name = name;
				groups.put(found.id, found);
			}
			found.members.add(me);
			out.writeByte(0);
			out.writeLong(found.id);
			return 0;
		}
		case 110: {
			Group g = groups.get(in.readLong());
			int code = g != null && g.members.remove(me) ? 0 : 1;
			return code(out, code);
		}
		case 111:
			out.writeByte(0);
			out.writeInt(me.sent);
			out.writeInt(me.sent * centsPerMessage);
			return 0;
		case 114: {
			int c = Math.min(me.book.size(), 255);
			out.writeByte(0);
			out.writeByte(c);
			Iterator<String[]> it = me.book.values().iterator();
			for (int i = 0; i < c; i++) {
				String[] e = it.next();
				out.writeUTF(e[0]);
				out.writeUTF(e[1]);
				out.writeUTF(e[2]);
			}
			return 0;
		}
		case 115:
			out.writeByte(0);
			out.writeUTF(me.name);
			out.writeLong(0); // limit
			out.writeUTF(LEVELS[Math.min(me.level, LEVELS.length - 1)]);
			out.writeShort(me.level);
			out.writeByte(timeZoneHours);
			out.writeByte(me.ring);
			out.writeByte(me.font);
			out.writeByte(me.reminder);
			out.writeByte(me.report);
			out.writeUTF(tagLine);
			out.writeUTF(note);
			return 0;
		case 116:
			me.ring = in.readByte();
			me.font = in.readByte();
			me.reminder = in.readByte();
			me.report = in.readByte();
			return code(out, 0);
		case -54:
			in.readByte();
			in.readUTF();
			me.book.remove(norm(in.readUTF()));
			in.readUTF();
			return code(out, 0);
		case -55: {
			in.readByte();
			in.readUTF();
			String oldPhone = in.readUTF();
			in.readUTF();
			String name = in.readUTF(), phone = in.readUTF(), group = in.readUTF();
			me.book.remove(norm(oldPhone));
			me.book.put(norm(phone), new String[] { name, phone, group });
			return code(out, 0);
		}
		case -56: {
			in.readByte();
			String name = in.readUTF(), phone = in.readUTF(), group = in.readUTF();
			me.book.put(norm(phone), new String[] { name, phone, group });
			return code(out, 0);
		}
		case -67:
			return levels(flags, me, out);
		case -68:
			return network(flags, me, in, out);
		default: // -112
			if (flags != 0) return code(out, -1);
			reports.add(me.phone + ": " + in.readUTF());
			return code(out, 0);
		}
	}

	private int privateMessage(User me, DataInputStream in, DataOutputStream out, long now) throws IOException {
		in.readLong(); // topic id as the client knows it; the server keeps one per pair of numbers
		in.readLong(); // client message id
		in.readByte(); // 1
		in.readUTF(); // contact name
		String phone = in.readUTF();
		in.readLong(); // record id
		String text = in.readUTF();
		me.sent++;
		String key = norm(me.phone).compareTo(norm(phone)) < 0 ? norm(me.phone) + "|" + norm(phone)
				: norm(phone) + "|" + norm(me.phone);
		Long topic = pairTopics.get(key);
		if (topic == null) pairTopics.put(key, topic = nextId++);
		long id = nextId++;
		User to = users.get(norm(phone));
		String said;
		if ("1000".equals(norm(phone))) {
			feedback.add(me.phone + ": " + text);
			said = "Thank you, your message has been passed on.";
		} else if ("8003".equals(norm(phone))) {
			User target = users.get(norm(text.trim()));
			if (target == null) {
				said = text + " is not a user yet.";
			} else if (target.inviter != me) {
				said = target.name + " did not submit you as inviter, so cannot be promoted by you.";
			} else {
				target.level = Math.max(target.level, 2);
				said = target.name + " is now " + LEVELS[target.level] + ".";
			}
		} else if (to != null) {
			Pm m = new Pm();
			m.topic = topic;
			m.id = id;
			m.time = now;
			m.from = me;
			m.to = to;
			m.text = text;
			messages.put(id, m);
			to.pending.add(id);
			said = "Delivered to " + to.name + ".";
		} else {
			sms(phone, me.name + " (" + me.phone + "): " + text);
			out.writeByte(2);
			out.writeLong(topic);
			out.writeLong(id);
			out.writeLong(now);
			return 2;
		}
		out.writeByte(0);
		out.writeUTF(said);
		out.writeLong(topic);
		out.writeLong(id);
		out.writeLong(now);
		return 0;
	}

	private int sync(User me, DataInputStream in, DataOutputStream out) throws IOException {
		in.readUTF(); // free space
		TreeSet<Long> deliver = new TreeSet<Long>(me.pending);
		int n = in.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			Pm m = messages.get(in.readLong());
			if (m != null && m.to == me) deliver.add(m.id);
		}
		int held = in.readUnsignedByte();
		List<Long> heldIds = new ArrayList<Long>();
		for (int i = 0; i < held; i++) {
			long id = in.readLong();
			heldIds.add(id);
			me.seenTopics.add(id);
		}
		out.writeByte(0);
		List<Pm> pms = new ArrayList<Pm>();
		for (Long id : deliver) {
			if (pms.size() == 255) break;
			pms.add(messages.get(id));
			me.pending.remove(id);
		}
		out.writeByte(pms.size());
		for (Pm m : pms) {
			out.writeLong(m.topic);
			out.writeLong(m.id);
			out.writeUTF(m.from.name);
			out.writeUTF(m.from.phone);
			out.writeLong(m.from.id);
			out.writeLong(m.time);
			out.writeUTF(m.text);
		}
		List<Topic> fresh = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			if (fresh.size() < 255 && t.group.members.contains(me) && me.seenTopics.add(t.id)) fresh.add(t);
		}
		out.writeByte(fresh.size());
		for (Topic t : fresh) {
			out.writeLong(t.id);
			out.writeLong(t.group.id);
			out.writeUTF(t.author.name);
			out.writeLong(t.author.id);
			out.writeUTF(t.author.phone);
			out.writeUTF(t.title);
			out.writeUTF(t.text);
			out.writeInt(t.replies.size());
			out.writeLong(t.time);
		}
		List<Topic> focus = new ArrayList<Topic>();
		for (Long id : heldIds) if (topics.containsKey(id)) focus.add(topics.get(id));
		out.writeByte(focus.size());
		for (Topic t : focus) {
			out.writeLong(t.id);
			out.writeInt(t.replies.size());
		}
		return 0;
	}

	private int levels(byte flags, User me, DataOutputStream out) throws IOException {
		if (flags != 0) return code(out, -1);
		Map<User, String[]> known = new LinkedHashMap<User, String[]>(); // user -> name, phone as listed
		for (String[] e : me.book.values()) {
			User u = users.get(norm(e[1]));
			if (u != null) known.put(u, new String[] { e[0], e[1] });
		}
		if (me.inviter != null && !known.containsKey(me.inviter)) {
			known.put(me.inviter, new String[] { me.inviter.name, me.inviter.phone });
		}
		for (User u : users.values()) {
			if (u.inviter == me && !known.containsKey(u)) known.put(u, new String[] { u.name, u.phone });
		}
		out.writeByte(0);
		out.writeInt(known.size());
		for (Map.Entry<User, String[]> e : known.entrySet()) {
			out.writeUTF(e.getValue()[0]);
			out.writeUTF(e.getValue()[1]);
			out.writeByte(e.getKey().level);
		}
		return 0;
	}

	private int network(byte flags, User me, DataInputStream in, DataOutputStream out) throws IOException {
		switch (flags) {
		case 0:
			if (me.inviter == null) return code(out, 0);
			out.writeByte(1);
			out.writeUTF(me.inviter.name);
			out.writeUTF(me.inviter.phone);
			return 1;
		case 1: {
			List<User> ranked = new ArrayList<User>(users.values());
			final Map<User, Integer> score = new HashMap<User, Integer>();
			for (User u : ranked) score.put(u, 0);
			for (User u : ranked) if (u.inviter != null) score.put(u.inviter, score.get(u.inviter) + 1);
			ranked.sort((a, b) -> score.get(b) - score.get(a));
			StringBuffer sb = new StringBuffer("Network Competition\n");
			for (int i = 0; i < ranked.size() && i < 10; i++) {
				User u = ranked.get(i);
				sb.append(i + 1).append(". ").append(u.name).append(": ").append(score.get(u)).append('\n');
			}
			int place = ranked.indexOf(me) + 1;
			sb.append("You are number ").append(place).append(" of ").append(ranked.size()).append(" with ")
					.append(score.get(me)).append(" successful invitation(s).");
			out.writeByte(0);
			out.writeUTF(sb.toString());
			return 0;
		}
		case 2:
			out.writeByte(0);
			out.writeInt(me.invites.size());
			for (Map.Entry<String, long[]> e : me.invites.entrySet()) {
				User u = users.get(e.getKey());
				String phone = me.invitePhones.get(e.getKey());
				String[] entry = me.book.get(e.getKey());
				out.writeUTF(entry != null ? entry[0] : u != null ? u.name : phone);
				out.writeUTF(phone);
				out.writeInt((int) e.getValue()[0]);
				out.writeLong(e.getValue()[1]);
				out.writeByte(u == null ? 0 : u.inviter == null ? 1 : u.inviter == me ? 2 : 3);
			}
			return 0;
		case 3: {
			String phone = in.readUTF();
			if (me.inviter != null) {
				out.writeByte(2);
				out.writeUTF(me.inviter.name);
				out.writeUTF(me.inviter.phone);
				return 2;
			}
			User u = users.get(norm(phone));
			if (u == null) return code(out, 1);
			me.inviter = u;
			out.writeByte(0);
			out.writeUTF(u.name);
			return 0;
		}
		case 4: {
			List<User> who = new ArrayList<User>();
			for (User u : users.values()) if (u.invites.containsKey(norm(me.phone))) who.add(u);
			out.writeByte(0);
			out.writeInt(who.size());
			for (User u : who) {
				out.writeUTF(u.name);
				out.writeUTF(u.phone);
			}
			return 0;
		}
		default:
			return code(out, -1);
		}
	}

	// ---- helpers ----

	private static int code(DataOutputStream out, int code) throws IOException {
		out.writeByte(code);
		return code;
	}

	private void sms(String phone, String text) {
		String line = "to " + phone + ": " + text;
		outbox.add(line);
		System.out.println("[standin] SMS " + line);
	}

	private String updateUrl() {
		return updateUrl != null ? updateUrl : "127.0.0.1:" + getPort() + "/update";
	}

	/** The same number with or without a leading '+'. */
	static String norm(String phone) {
		String p = phone == null ? "" : phone.trim();
		return p.startsWith("+") ? p.substring(1) : p;
	}

	static boolean validPhone(String phone) {
		if (phone.length() == 0 || phone.length() > 17 + 4) return false;
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if ((c < '0' || c > '9') && !(c == '+' && i == 0)) return false;
		}
		return !phone.equals("+");
	}

	/** Compares dotted numbers part by part: "1.4.6.1" is older than "1.4.10". */
	static boolean olderThan(String version, String other) {
		String[] a = version.split("\\."), b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	private static int number(String s) {
		int n = 0;
		for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)) && i < 9; i++) n = n * 10 + (s.charAt(i) - '0');
		return n;
	}
}
