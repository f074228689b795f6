/*
 * Stand-in for the app store's web page (https://play.google.com/store/apps/details?id=<package>), JDK only,
 * read by component.CheckVersionAsyncTask. GET /store/apps/details?id=<package> answers a page naming the package
 * and giving the published version as itemprop="softwareVersion">X<; no id, or no version set, is 404.
 * Listens with TLS on 127.0.0.1:443 with the key in stubs/server/stub.p12 (password stubpass); the host name
 * play.google.com is mapped by -Djdk.net.hosts.file, the certificate is trusted by -Djavax.net.ssl.trustStore.
 * Run: java stub.StoreServer <version> [stub.p12]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StoreServer {

	private final HttpsServer server;
	/** the version the page gives; null = the store has no such app */
	public volatile String version;

	private StoreServer(String keyFile, String version) throws Exception {
		this.version = version;
		server = StorageServer.https(443, keyFile);
		server.createContext("/store/apps/details", this::details);
		server.start();
	}

	/** Starts the store on 127.0.0.1:443 with the key file stubs/server/stub.p12 (relative to the working folder). */
	public static StoreServer start(String version) throws Exception {
		return new StoreServer("stubs/server/stub.p12", version);
	}

	public void stop() {
		server.stop(0);
	}

	private void details(HttpExchange ex) throws IOException {
		try {
			String id = null, query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&"))
				if (pair.startsWith("id="))
					id = URLDecoder.decode(pair.substring(3), "UTF-8");
			String v = version;
			if (id == null || id.isEmpty() || v == null || !"GET".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String page = "<!DOCTYPE html><html><head><title>" + id + "</title></head><body><h1>" + id + "</h1>"
					+ "<div>Current Version</div><span><div itemprop=\"softwareVersion\"> " + v + " </div></span></body></html>";
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		new StoreServer(args.length > 1 ? args[1] : "stubs/server/stub.p12", args.length > 0 ? args[0] : "1.0.0");
		System.out.println("store page on https://127.0.0.1:443/store/apps/details?id=<package>");
	}
}
