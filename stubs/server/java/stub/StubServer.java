/*
 * Stand-in for the app's backend servers (the TMS/login server, the push server), for the doorbells
 * reached over P2P and for a doorbell's soft-AP set-up. The app reaches it through the native
 * stand-in (stubs/native) over TCP on one port: JVM property stub.port, default 7400.
 *
 * Framing (the same in stubs/native/stub.h): every message is a 13-byte header
 *   kind u8 | code i32 | seq u32 | len u32   (big-endian)   followed by len payload bytes.
 * The first frame of a connection tells what it is:
 *   'Q' a server request (code = command, payload = request XML): one 'R' reply, then closed
 *   'S' a soft-AP set-up call (code = command, payload = data): one 'R' reply, then closed
 *   'H' a heartbeat (code '.', payload XML with userId): the link becomes the user's push link;
 *       pushes are 'P' frames (code = push code, payload = XML); each heartbeat is answered by push 46
 *   'C' a P2P connect (payload = DID), answered 'R'; then 'D' device command (code = command,
 *       payload = data), 'G' fetch the selected picture, 'T' PTZ, each answered by an 'R' with the
 *       request's seq, and 'V' talk-back audio (no reply)
 * 'R' code 0 = answer in the payload, -1 = no answer (the native side returns null). Text is UTF-8.
 *
 * It also starts the cloud store (StorageServer, HTTPS on a free port).
 * Run: java -cp <test classes> stub.StubServer   (stdin commands: help). Tests: StubServer.start(0).
 */
package stub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
	private final ServerSocket server;
	private final Backend backend;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final Thread acceptor;
	private final StorageServer storage;

	private StubServer(int port, Backend backend) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.backend = backend;
		storage = new StorageServer(backend);
		acceptor = new Thread(this::acceptLoop, "stub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts a server on the port (0 = a free one) with the devices of the device file. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port, new Backend());
	}

	public int port() {
		return server.getLocalPort();
	}

	public Backend backend() {
		return backend;
	}

	public void stop() {
		try {
			server.close();
			acceptor.join(2000);
		} catch (IOException | InterruptedException ignored) {
		}
		for (Socket s : open)
			close(s);
		storage.stop();
		backend.shutdown();
	}

	/** A stdin command, for tests as well; returns what it prints. */
	public String command(String line) {
		return backend.command(line);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(Integer.getInteger("stub.port", 7400));
		System.out.println("stand-in server on port " + s.port() + "; type help");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().equals("quit"))
				System.exit(0);
			if (!line.isBlank())
				System.out.println(s.command(line));
		}
		Thread.currentThread().join();	/* without stdin it keeps serving */
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				open.add(s);
				Thread t = new Thread(() -> serve(s), "stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void serve(Socket s) {
		Link link = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			link = new Link(s);
			Frame f = Frame.read(in);
			if (f == null)
				return;
			switch (f.kind) {
			case 'Q':
				link.reply(f.seq, backend.request(f.code, f.text(), s.getLocalAddress().getHostAddress()));
				break;
			case 'S':
				link.reply(f.seq, backend.setupCall(f.code, f.payload));
				break;
			case 'H':
				for (; f != null; f = Frame.read(in))
					if (f.kind == 'H')
						backend.heartbeat(link, f.text());
				break;
			case 'C':
				Doorbell d = backend.p2pConnect(f.text(), link);
				link.reply(f.seq, d == null ? null : "0");
				if (d != null)
					session(d, link, in);
				break;
			}
		} catch (IOException ignored) {
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (link != null)
				backend.gone(link);
			open.remove(s);
			close(s);
		}
	}

	private void session(Doorbell d, Link link, DataInputStream in) throws IOException {
		for (Frame f; (f = Frame.read(in)) != null; ) {
			switch (f.kind) {
			case 'D':
				d.lag();
				link.reply(f.seq, d.command(f.code, f.text(), link));
				break;
			case 'G':
				byte[] pic = link.picture;
				link.send('R', pic == null ? -1 : 0, f.seq, pic == null ? new byte[0] : pic);
				break;
			case 'T':
				link.reply(f.seq, d.ptz(f.code, f.text()));
				break;
			case 'V':
				d.talk(f.payload.length);
				break;
			}
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	/** One frame of the framing above. */
	static final class Frame {
		final char kind;
		final int code, seq;
		final byte[] payload;

		Frame(char kind, int code, int seq, byte[] payload) {
			this.kind = kind;
			this.code = code;
			this.seq = seq;
			this.payload = payload;
		}

		String text() {
			return new String(payload, StandardCharsets.UTF_8);
		}

		static Frame read(DataInputStream in) throws IOException {
			int kind = in.read();
			if (kind < 0)
				return null;
			int code = in.readInt(), seq = in.readInt(), len = in.readInt();
			if (len < 0 || len > (64 << 20))
				throw new IOException("bad frame");
			byte[] p = new byte[len];
			in.readFully(p);
			return new Frame((char) kind, code, seq, p);
		}
	}

	/** A connection the server writes to: replies, pushes; a P2P link also keeps its picture. */
	public static final class Link {
		final Socket socket;
		private final OutputStream out;
		volatile byte[] picture;	/* selected by 0x39 or 'A', fetched by 'G' */

		Link(Socket s) throws IOException {
			socket = s;
			out = s.getOutputStream();
		}

		synchronized void send(char kind, int code, int seq, byte[] p) throws IOException {
			DataOutputStream d = new DataOutputStream(out);
			d.writeByte(kind);
			d.writeInt(code);
			d.writeInt(seq);
			d.writeInt(p.length);
			d.write(p);
			d.flush();
		}

		void reply(int seq, String answer) throws IOException {
			send('R', answer == null ? -1 : 0, seq, answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
		}

		/** A push; false when the link is gone. */
		boolean push(int code, String xml) {
			try {
				send('P', code, 0, xml.getBytes(StandardCharsets.UTF_8));
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			StubServer.close(socket);
		}
	}
}
