/*
 * Stand-in for a doorbell reached over P2P: its settings (PIR and its sensitivity, anti-theft,
 * sound), battery, firmware version and SD card of dated pictures (small JPEGs made here), answering
 * the device commands of cmdFromP2P and PTZ from that state.
 */
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class Doorbell {
	public final String id, key, did, type;
	public volatile String name, firmware, latest, pir = "1", theft = "0";
	public volatile int battery = 80;
	public volatile boolean online, sound, sdCard = true;
	public volatile long talkBytes;
	/* how long the device takes to answer a command (tests of waits and pauseCmd) */
	public volatile long delayMs;
	/* learnt in the soft-AP set-up */
	public volatile String tms, ssid, wifiPassword;
	volatile Backend.User owner;
	final List<Backend.User> sharers = new CopyOnWriteArrayList<>();
	final List<StubServer.Link> links = new CopyOnWriteArrayList<>();
	/* SD card: folder (yyyyMMdd, IRyyyyMMdd, THEFTyyyyMMdd) -> file (HHmmssNN.jpg) -> JPEG */
	private final Map<String, TreeMap<String, byte[]>> sd = new TreeMap<>();
	private final Backend backend;
	private byte[] snapshot;

	Doorbell(Backend backend, String id, String key, String did, String type, String firmware, String latest, boolean online) {
		this.backend = backend;
		this.id = id;
		this.key = key;
		this.did = did;
		this.type = type;
		this.firmware = firmware;
		this.latest = latest;
		this.online = online;
		this.name = Backend.encodeName("Doorbell " + id.substring(id.length() - 4));
		/* the card holds pictures of today and yesterday: a burst of three, a single, an IR pair, a theft */
		long day = 24 * 3600 * 1000L;
		for (long t : new long[] { System.currentTimeMillis() - day, System.currentTimeMillis() }) {
			String date = new SimpleDateFormat("yyyyMMdd").format(new Date(t));
			for (String fn : new String[] { "08301500.jpg", "08301501.jpg", "08301502.jpg", "12000700.jpg" })
				file(date, fn, null);
			file("IR" + date, "02154000.jpg", null);
			file("IR" + date, "02154001.jpg", null);
			file("THEFT" + date, "03100000.jpg", null);
		}
	}

	public Backend.User owner() {
		return owner;
	}

	public List<Backend.User> sharers() {
		return new ArrayList<>(sharers);
	}

	@Override
	public String toString() {
		List<String> s = new ArrayList<>();
		for (Backend.User u : sharers)
			s.add(u.account);
		return id + " key " + key + " DID " + did + " type " + type + (online ? " online" : " offline")
				+ " owner " + (owner == null ? "-" : owner.account) + " sharers " + s + " firmware " + firmware
				+ " latest " + latest + " battery " + battery;
	}

	/** The picture of an event at time (yyyyMMddHHmmss): on the SD card, and n of them in the cloud store. */
	synchronized void picture(String folder, String time, int n) {
		byte[] jpeg = jpeg(time.substring(8), folder.hashCode());
		snapshot = jpeg;
		file(folder, time.substring(8) + "00.jpg", jpeg);
		for (int i = 1; i <= n; i++)
			backend.put(id + "/" + folder + "/" + time.substring(8) + "0" + i + ".jpg", i == 1 ? jpeg : jpeg(time.substring(8), folder.hashCode() + i * 60));
	}

	private synchronized void file(String folder, String fn, byte[] jpeg) {
		sd.computeIfAbsent(folder, k -> new TreeMap<>()).put(fn, jpeg);
	}

	int dropLinks() {
		int n = links.size();
		for (StubServer.Link l : links)
			l.close();
		return n;
	}

	void lag() {
		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException ignored) {
		}
	}

	void talk(int bytes) {
		talkBytes += bytes;
	}

	/** cmdFromP2P on this device; null = no answer. */
	synchronized String command(int cmd, String data, StubServer.Link link) {
		switch (cmd) {
		case 0x30:
		case 0x29:
			return "0";
		case 0x31:
		case 0x32:
			sound = cmd == 0x31;
			return "0";
		case 0x35:
			return "<?xml version=\"1.0\"?><REQ><VERSION>" + firmware + "</VERSION></REQ>";
		case 0x36:
			return String.valueOf(battery);
		case 0x37:
			if (!data.matches("[013]"))
				return "1";
			pir = data;
			return "0";
		case 0x38:
			return "<?xml version=\"1.0\"?><REQ><result>0</result><f>" + (sdCard ? free() : "1") + "</f><t>"
					+ (sdCard ? "14.8" : "1") + "</t><PIR>" + pir + "</PIR><VERSION>" + firmware
					+ "</VERSION><THEFT>" + theft + "</THEFT></REQ>";
		case 0x39:
			link.picture = snapshot != null ? snapshot : jpeg(new SimpleDateFormat("HHmmss").format(new Date()), 0);
			return "0";
		case 0x3A:
			if (!data.matches("[01]"))
				return "1";
			theft = data;
			return "0";
		case 0x40: {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><REQ>");
			if (sdCard && sd.containsKey(data))
				for (String fn : sd.get(data).keySet())
					sb.append("<fn>").append(fn).append("</fn>");
			return sb.append("</REQ>").toString();
		}
		case 0x41: {
			String[] p = data.split("/");
			TreeMap<String, byte[]> folder = p.length == 2 && sdCard ? sd.get(p[0]) : null;
			if (folder == null || !folder.containsKey(p[1]))
				return "1";
			if (folder.get(p[1]) == null)
				folder.put(p[1], jpeg(p[1].substring(0, 6), p[0].hashCode()));
			link.picture = folder.get(p[1]);
			return "0";
		}
		case 0x45:
			if (!sdCard)
				return "1";
			sd.clear();
			return "0";
		case 0x77:
			return "<?xml version=\"1.0\"?><REQ><THEFT>" + theft + "</THEFT></REQ>";
		default:
			return null;
		}
	}

	/** PTZ: 0x34 starts the firmware upgrade, which brings the latest version. */
	synchronized String ptz(int cmd, String data) {
		if (cmd == 0x34)
			firmware = latest;
		return "0";
	}

	private String free() {
		long used = 0;
		for (TreeMap<String, byte[]> m : sd.values())
			used += m.size() * 200_000L;	/* as if each picture were a full-size one */
		return String.format(java.util.Locale.ROOT, "%.1f", 14.8 - used / 1e9);
	}

	/** A small real JPEG: a coloured scene with the time (HHmmss) in seven-segment digits. */
	static byte[] jpeg(String hhmmss, int seed) {
		int w = 320, h = 240;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((seed & 0xFF) / 255f, 0.4f, 0.6f)));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(120, 80, 40));
		g.fillRect(120, 60, 80, 180);		/* a door */
		g.setColor(Color.WHITE);
		int[][] seg = { {0,0,1,0}, {1,0,1,1}, {1,1,1,2}, {0,2,1,2}, {0,1,0,2}, {0,0,0,1}, {0,1,1,1} };
		String on = "1111110 0110000 1101101 1111001 0110011 1011011 1011111 1110000 1111111 1111011";
		for (int i = 0; i < hhmmss.length() && i < 6; i++) {
			int digit = Character.digit(hhmmss.charAt(i), 10), x0 = 20 + i * 48 + i / 2 * 8, y0 = 10;
			if (digit < 0)
				continue;
			for (int s = 0; s < 7; s++)
				if (on.charAt(digit * 8 + s) == '1')
					g.fillRect(x0 + seg[s][0] * 24, y0 + seg[s][1] * 20, seg[s][2] == seg[s][0] ? 4 : 28,
							seg[s][3] == seg[s][1] ? 4 : 24);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
