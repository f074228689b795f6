/*
 * Stand-in for the app's backend: the state of the stand-in server (StubServer) and its answers.
 * It keeps accounts, the doorbells of the device file (stubs/server/devices.txt, or -Dstub.devices),
 * their owners and sharers, names, time zones and versions, verification codes (each one sent is
 * printed), pending share requests (timed out after stub.shareTimeout ms, default 60000), the push
 * links of the users and the pictures of the devices' events (the cloud store the message list
 * reads, with its credentials), and answers every server command of the app (request leaves in,
 * <RES> replies out; result 0 = ok).
 * Result codes beyond the app's: 1 = refused (wrong password or code, account taken, nothing to
 * list), 2 = error (unknown account or device, not allowed), 3 = already bound / already yours /
 * share limit, 4 = no owner.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Backend {
	public static final int MAX_SHARERS = 5;

	public static final class User {
		public final String userId, account;
		public String password, token, pushType;

		User(String userId, String account, String password) {
			this.userId = userId;
			this.account = account;
			this.password = password;
		}
	}

	final PrintStream log = System.out;
	private final Map<String, User> users = new LinkedHashMap<>();		/* by account */
	private final List<Doorbell> devices = new ArrayList<>();
	private final Map<String, String> codes = new HashMap<>();		/* account -> code */
	private final Map<String, String> timeZones = new HashMap<>();		/* first 16 chars of the id -> utc */
	private final Map<String, List<StubServer.Link>> pushLinks = new HashMap<>();	/* userId -> links */
	private final Map<String, ScheduledFuture<?>> pending = new HashMap<>();	/* devId|asker */
	private final Map<String, Map<String, byte[]>> store = new LinkedHashMap<>();	/* devId -> key -> JPEG */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stub-timer");
		t.setDaemon(true);
		return t;
	});
	private final Random random = new Random();
	private int nextUserId = 10001;
	private long lastTime;
	private Doorbell inSetup;
	public volatile long shareTimeoutMs = Long.getLong("stub.shareTimeout", 60000);
	/* the cloud store's credentials and host, answered by 0x3B; its HTTPS side (StorageServer) listens on storagePort */
	public String awsAccessKeyId = "STUBACCESSKEY", awsSecretAccessKey = "stubsecret",
			awsBucketName = "doorbell", region = "cn-north-1", storageHost = "storage.example";
	public volatile int storagePort;

	public Backend() throws IOException {
		this(System.getProperty("stub.devices", "stubs/server/devices.txt"));
	}

	public Backend(String deviceFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(deviceFile))) {
			String[] f = line.trim().split("\\s+");
			if (line.trim().startsWith("#") || f.length < 7)
				continue;
			devices.add(new Doorbell(this, f[0], f[1], f[2], f[3], f[4], f[5], f[6].equals("1")));
		}
	}

	void shutdown() {
		timer.shutdownNow();
	}

	/* ---------------- test and stdin API ---------------- */

	/** Adds an account (as 0x82 does); returns its userId, or null if the account exists. */
	public synchronized String addUser(String account, String password) {
		if (users.containsKey(account))
			return null;
		User u = new User(String.valueOf(nextUserId++), account, password);
		users.put(account, u);
		return u.userId;
	}

	public synchronized User user(String account) {
		return users.get(account);
	}

	/** The device whose id (21 chars, or its first 16) is given. */
	public synchronized Doorbell device(String id) {
		if (id == null || id.length() < 16)
			return null;
		for (Doorbell d : devices)
			if (id.length() >= 21 ? d.id.equals(id.substring(0, 21)) : d.id.startsWith(id))
				return d;
		return null;
	}

	public synchronized List<Doorbell> devices() {
		return new ArrayList<>(devices);
	}

	/** The last verification code sent to the account. */
	public synchronized String code(String account) {
		return codes.get(account);
	}

	public synchronized String timeZone(String devId) {
		return devId == null || devId.length() < 16 ? null : timeZones.get(devId.substring(0, 16));
	}

	/** Makes the device owned by the account (and shared with the others); for tests. */
	public synchronized void bind(String devId, String owner, String... sharers) {
		Doorbell d = device(devId);
		d.owner = users.get(owner);
		d.sharers.clear();
		for (String s : sharers)
			d.sharers.add(users.get(s));
	}

	/**
	 * A device event, pushed to its owner and sharers: call (50), motion (57), battery (56, with an
	 * optional new level), theft (anti-theft alarm, code 58). A call, motion or theft also stores
	 * the moment's pictures (three, two, one). Returns the number of links pushed to, -1 for an unknown device or kind.
	 */
	public int event(String devId, String kind, Integer level) {
		List<StubServer.Link> to;
		int code;
		String xml;
		synchronized (this) {
			Doorbell d = device(devId);
			if (d == null)
				return -1;
			String time = freshTime(), date = time.substring(0, 8);
			switch (kind) {
			case "call":
				code = 50;
				xml = push("devName", d.name, "devId", d.id, "devDID", d.did, "devType", d.type, "event", "call", "time", time);
				d.picture(date, time, 3);
				break;
			case "motion":
				code = 57;
				xml = push("devName", d.name, "devId", d.id, "devDID", d.did, "devType", d.type, "time", time);
				d.picture("IR" + date, time, 2);
				break;
			case "theft":
				code = 58;
				xml = push("devName", d.name, "devId", d.id, "devDID", d.did, "devType", d.type, "event", "antitheft", "time", time);
				d.picture("THEFT" + date, time, 1);
				break;
			case "battery":
				code = 56;
				if (level != null)
					d.battery = level;
				xml = push("devName", d.name, "devId", d.id, "devBattery", String.valueOf(d.battery), "time", time);
				break;
			default:
				return -1;
			}
			to = new ArrayList<>();
			if (d.owner != null)
				to.addAll(linksOf(d.owner));
			for (User u : d.sharers)
				to.addAll(linksOf(u));
			log.println("event " + kind + " " + d.id + " at " + time + " to " + to.size() + " link(s)");
		}
		int n = 0;
		for (StubServer.Link l : to)
			n += l.push(code, xml) ? 1 : 0;
		return n;
	}

	/** Puts the device into soft-AP set-up mode: it leaves its network until the set-up ends. */
	public synchronized boolean setup(String devId) {
		Doorbell d = device(devId);
		if (d == null)
			return false;
		inSetup = d;
		d.online = false;
		d.tms = d.ssid = null;
		d.dropLinks();
		log.println("device " + d.id + " in set-up mode (hotspot IBELL)");
		return true;
	}

	/** Closes the device's P2P links (a lost link); returns how many. */
	public synchronized int drop(String devId) {
		Doorbell d = device(devId);
		return d == null ? -1 : d.dropLinks();
	}

	/** Closes the user's push links (a dropped push link); returns how many. */
	public int kick(String account) {
		List<StubServer.Link> l;
		synchronized (this) {
			l = linksOf(users.get(account));
		}
		for (StubServer.Link x : l)
			x.close();
		return l.size();
	}

	/** The store's keys under the prefix, like <devId>/<folder>/<HHmmss>01.jpg. */
	public synchronized List<String> keys(String prefix) {
		List<String> r = new ArrayList<>();
		for (Map<String, byte[]> m : store.values())
			for (String k : m.keySet())
				if (k.startsWith(prefix))
					r.add(k);
		return r;
	}

	public synchronized byte[] object(String key) {
		Map<String, byte[]> m = store.get(key.split("/")[0]);
		return m == null ? null : m.get(key);
	}

	public synchronized boolean delete(String key) {
		Map<String, byte[]> m = store.get(key.split("/")[0]);
		return m != null && m.remove(key) != null;
	}

	synchronized void put(String key, byte[] jpeg) {
		store.computeIfAbsent(key.split("/")[0], k -> new LinkedHashMap<>()).put(key, jpeg);
	}

	/** A stdin command (see help). */
	public String command(String line) {
		String[] a = line.trim().split("\\s+");
		try {
			switch (a[0]) {
			case "user":
				String id = addUser(a[1], a[2]);
				return id == null ? "account " + a[1] + " exists" : "account " + a[1] + " userId " + id;
			case "event":
				int n = event(a[1], a[2], a.length > 3 ? Integer.valueOf(a[3]) : null);
				return n < 0 ? "unknown device or event" : "pushed to " + n + " link(s)";
			case "setup":
				return setup(a[1]) ? "ok" : "unknown device";
			case "drop":
				return "closed " + drop(a[1]) + " link(s)";
			case "kick":
				return "closed " + kick(a[1]) + " link(s)";
			case "delay":
				device(a[1]).delayMs = Long.parseLong(a[2]);
				return "ok";
			case "code":
				return String.valueOf(code(a[1]));
			case "battery":
				device(a[1]).battery = Integer.parseInt(a[2]);
				return "ok";
			case "latest":
				device(a[1]).latest = a[2];
				return "ok";
			case "timeout":
				shareTimeoutMs = Long.parseLong(a[1]);
				return "ok";
			case "devices":
				StringBuilder sb = new StringBuilder();
				for (Doorbell d : devices())
					sb.append(d).append('\n');
				return sb.toString().trim();
			case "users":
				synchronized (this) {
					return String.join("\n", users.keySet());
				}
			default:
				return "commands: user <account> <password> | event <devId> call|motion|battery [level]|theft"
						+ " | setup <devId> | drop <devId> | kick <account> | code <account> | battery <devId> <level>"
						+ " | delay <devId> <ms>"
						+ " | latest <devId> <version> | timeout <ms> | devices | users | quit";
			}
		} catch (RuntimeException e) {
			return "error: " + e;
		}
	}

	/* ---------------- links ---------------- */

	synchronized Doorbell p2pConnect(String did, StubServer.Link link) {
		for (Doorbell d : devices)
			if (d.did.equals(did) && d.online) {
				d.links.add(link);
				return d;
			}
		return null;
	}

	void heartbeat(StubServer.Link link, String xml) {
		Map<String, String> r = leaves(xml);
		synchronized (this) {
			User u = r == null ? null : byId(r.get("userId"));
			if (u == null)
				return;
			for (List<StubServer.Link> l : pushLinks.values())
				l.remove(link);
			pushLinks.computeIfAbsent(u.userId, k -> new ArrayList<>()).add(link);
			if (r.get("token") != null)
				u.token = r.get("token");
		}
		link.push(46, push("result", "0"));
	}

	synchronized void gone(StubServer.Link link) {
		for (List<StubServer.Link> l : pushLinks.values())
			l.remove(link);
		for (Doorbell d : devices)
			d.links.remove(link);
	}

	private List<StubServer.Link> linksOf(User u) {
		return u == null ? List.of() : new ArrayList<>(pushLinks.getOrDefault(u.userId, List.of()));
	}

	private void pushTo(User u, int code, String xml) {
		for (StubServer.Link l : linksOf(u))
			l.push(code, xml);
	}

	/* ---------------- soft-AP set-up (the device's hotspot) ---------------- */

	synchronized String setupCall(int cmd, byte[] data) {
		Doorbell d = inSetup;
		String t = new String(data, Charset.forName("UTF-8"));
		if (d == null)
			return null;	/* nobody on the hotspot */
		switch (cmd) {
		case 0xF3:
			d.tms = t;
			return "0";
		case 0xF5:
			d.ssid = t;
			return "0";
		case 0xF9:
			return "1";	/* ask for the id */
		case 0xF2:
			return d.id;
		case 0xF4:
			if (d.tms == null || d.ssid == null)
				return null;
			d.wifiPassword = t.equals("0") ? "" : t;
			d.online = true;
			inSetup = null;
			log.println("device " + d.id + " joined " + d.ssid + ", server " + d.tms);
			return "0";
		default:
			return null;
		}
	}

	/* ---------------- server commands ---------------- */

	/** Answers one request; null = no answer. host = the address it came to. */
	String request(int cmd, String xml, String host) {
		Map<String, String> q = leaves(xml);
		if (q == null)
			return null;
		List<User> pushUsers = new ArrayList<>();
		List<String> pushXml = new ArrayList<>();
		List<Integer> pushCodes = new ArrayList<>();
		String reply;
		synchronized (this) {
			User u = byId(q.get("userId"));
			Doorbell d = device(q.get("devId"));
			String account = q.getOrDefault("account", "");
			switch (cmd) {
			case 0x80: {
				User a = users.get(account);
				if (a == null)
					return res(2);
				if (!a.password.equals(q.get("password")))
					return res(1);
				StringBuilder sb = new StringBuilder(tag("userId", a.userId));
				for (Doorbell x : devices)
					if (x.owner == a || x.sharers.contains(a))
						sb.append("<dev>").append(tags("devId", x.id, "devName", x.name, "devKey", x.key,
								"devDID", x.did, "own", x.owner == a ? "1" : "0", "devType", x.type, "bind", "1",
								"gateway", "0", "devStatus", x.online ? "1" : "0")).append("</dev>");
				return res(0) .replace("</RES>", sb + "</RES>");
			}
			case 0x81:
				return res(codes.get(account) != null && codes.get(account).equals(q.get("check")) ? 0 : 1);
			case 0x82:
				if (account.isEmpty() || q.getOrDefault("password", "").isEmpty())
					return res(2);
				return res(addUser(account, q.get("password")) == null ? 1 : 0);
			case 0x83: {
				if (account.isEmpty())
					return res(2);
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(account, code);
				log.println("verification code for " + account + ": " + code);
				return res(0);
			}
			case 0x84: {
				User a = users.get(account);
				if (a == null || q.getOrDefault("key", "").isEmpty())
					return res(2);
				if (codes.get(account) == null || !codes.get(account).equals(q.get("check")))
					return res(1);
				a.password = q.get("key");
				codes.remove(account);
				return res(0);
			}
			case 0x85:
			case 0x88: {
				int r = u == null || d == null || !d.online ? 2 : d.owner != null ? 3 : 0;
				if (r == 0)
					d.owner = u;
				if (cmd == 0x88)
					return res(r);
				return res(r, "account", r == 0 ? u.account : r == 3 ? d.owner.account : "");
			}
			case 0x86:
				if (u == null || d == null)
					return res(2);
				if (d.owner == u) {
					d.owner = null;
					d.sharers.clear();
					return res(0);
				}
				return res(d.sharers.remove(u) ? 0 : 2);
			case 0x87: {
				String name = q.getOrDefault("devName", "");
				if (d == null || name.isEmpty())
					return res(2);
				d.name = name;
				return res(0);
			}
			case 0x89:
				if (u == null || d == null)
					return res(2);
				if (d.owner == u || d.sharers.contains(u))
					return res(3);
				if (d.owner == null)
					return res(4);
				return res(0, "account", d.owner.account);
			case 0x8B: {
				String owner = q.getOrDefault("ownerAccount", "");
				if (u == null || d == null || d.owner == null || d.owner == u || d.sharers.contains(u)
						|| (!owner.isEmpty() && !owner.equals(d.owner.account)))
					return res(2);
				if (d.sharers.size() >= MAX_SHARERS)
					return res(3);
				String key = d.id + "|" + u.account;
				ScheduledFuture<?> old = pending.remove(key);
				if (old != null)
					old.cancel(false);
				final User asker = u, ownerUser = d.owner;
				final Doorbell dev = d;
				pending.put(key, timer.schedule(() -> shareTimeout(key, asker, ownerUser, dev), shareTimeoutMs, TimeUnit.MILLISECONDS));
				pushUsers.add(d.owner);
				pushCodes.add(140);
				pushXml.add(push("askAccount", u.account, "devId", d.id, "devName", d.name, "time", freshTime()));
				reply = res(0);
				break;
			}
			case 0x8D: {
				User asker = users.get(q.getOrDefault("askAccount", ""));
				if (u == null || d == null || asker == null || d.owner != u)
					return res(2);
				ScheduledFuture<?> f = pending.remove(d.id + "|" + asker.account);
				if (f == null)
					return res(2);	/* answered already, or timed out */
				f.cancel(false);
				String result = "1".equals(q.get("result")) ? "1" : "0";
				if (result.equals("1") && !d.sharers.contains(asker))
					d.sharers.add(asker);
				pushUsers.add(asker);
				pushCodes.add(142);
				pushXml.add(push("account", u.account, "devId", d.id, "result", result, "time", freshTime()));
				reply = res(0);
				break;
			}
			case 0x8F: {
				User to = users.get(account);
				if (u == null || d == null || to == null || d.owner != u)
					return res(2);
				if (!u.password.equals(q.get("password")))
					return res(1);
				d.owner = to;
				d.sharers.remove(to);
				return res(0);
			}
			case 0x90:
			case 0x91:
				if (u == null)
					return res(2);
				if (q.get("token") != null)
					u.token = q.get("token");
				u.pushType = q.get("type");
				return res(0);
			case 0x93:
				if (u == null || q.getOrDefault("keyNew", "").isEmpty())
					return res(2);
				if (!u.password.equals(q.get("keyOld")))
					return res(1);
				u.password = q.get("keyNew");
				return res(0);
			case 0x97:
				if (u == null || d == null || d.owner != u)
					return res(2);
				if (d.sharers.isEmpty())
					return res(1);
				StringBuilder sb = new StringBuilder();
				for (User s : d.sharers)
					sb.append(tag("account", s.account));
				return res(0).replace("</RES>", sb + "</RES>");
			case 0x98: {
				User s = users.get(account);
				return res(d != null && s != null && d.sharers.remove(s) ? 0 : 2);
			}
			case 0x9A:
				if (u == null || d == null || (d.owner != u && !d.sharers.contains(u)))
					return res(2);
				return res(0, "own", d.owner == u ? "1" : "0");
			case 0x9B: {
				String id = q.getOrDefault("devId", ""), utc = q.getOrDefault("utc", "");
				if (id.length() < 16 || utc.isEmpty())
					return res(2);
				timeZones.put(id.substring(0, 16), utc);
				return res(0);
			}
			case 0x35:
				return d == null ? res(2) : res(0, "version", d.latest);
			case 0x3B:
				if (d == null)
					return res(2);
				return res(0, "awsAccessKeyId", awsAccessKeyId, "awsSecretAccessKey", "AWS4" + awsSecretAccessKey,
						"awsBucketName", awsBucketName, "domainName", storageHost + (storagePort > 0 ? ":" + storagePort : ""),
						"region", region);
			case 0xF1:
			case 0xF2:
				return res(0, "tmsIP", host);
			case '1':
				return d == null ? res(2) : res(0, "initString", d.did);
			default:
				return null;
			}
		}
		for (int i = 0; i < pushUsers.size(); i++)
			pushTo(pushUsers.get(i), pushCodes.get(i), pushXml.get(i));
		return reply;
	}

	private void shareTimeout(String key, User asker, User owner, Doorbell d) {
		String xml;
		synchronized (this) {
			if (pending.remove(key) == null)
				return;
			xml = push("account", owner.account, "devId", d.id, "time", freshTime());
		}
		pushTo(asker, 143, xml);
	}

	/* ---------------- helpers ---------------- */

	private User byId(String userId) {
		for (User u : users.values())
			if (u.userId.equals(userId))
				return u;
		return null;
	}

	/** A new push time (yyyyMMddHHmmss), never the same twice. */
	synchronized String freshTime() {
		lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(lastTime * 1000));
	}

	/** The request's leaves (the first of each name), null if it is not XML. */
	static Map<String, String> leaves(String xml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			Map<String, String> m = new HashMap<>();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					m.putIfAbsent(n.getNodeName(), n.getTextContent());
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String tags(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(tag(kv[i], kv[i + 1]));
		return sb.toString();
	}

	static String res(int result, String... kv) {
		return "<?xml version=\"1.0\"?><RES>" + tag("result", String.valueOf(result)) + tags(kv) + "</RES>";
	}

	static String push(String... kv) {
		return "<?xml version=\"1.0\"?><PUSH>" + tags(kv) + "</PUSH>";
	}

	/** A name as the app stores it: URL-encoded GB2312. */
	static String encodeName(String name) {
		return URLEncoder.encode(name, Charset.forName("GB2312"));
	}
}
