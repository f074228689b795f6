/*
 * Stand-in for the S3 cloud store the message list reads, JDK only: HTTPS with the key in
 * stubs/server/stub.p12, path-style requests for the Backend's bucket, served from the Backend's picture store.
 *   GET  /<bucket>/?prefix=P        ListObjects: the keys under P (one page, never truncated)
 *   POST /<bucket>/?delete          DeleteObjects: removes the keys of the <Delete> body
 *   GET  /<bucket>/<key>            the picture (JPEG)
 * The request signatures are not checked. StubServer starts it on a free port and tells the Backend (storagePort).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StorageServer {
	private final HttpsServer server;
	private final Backend backend;

	StorageServer(Backend backend) throws IOException {
		this.backend = backend;
		try {
			server = https(0, "stubs/server/stub.p12");
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext("/", this::serve);
		server.start();
		backend.storagePort = server.getAddress().getPort();
	}

	/** An HTTPS server on the loopback port (0 = a free one) with the key of the key file (PKCS12, password stubpass). */
	static HttpsServer https(int port, String keyFile) throws Exception {
		char[] pass = "stubpass".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
			String bucket = "/" + backend.awsBucketName;
			if (!path.startsWith(bucket)) {
				answer(ex, 404, "application/xml", error("NoSuchBucket").getBytes(StandardCharsets.UTF_8));
			} else if (path.length() > bucket.length() + 1) {
				byte[] jpeg = backend.object(path.substring(bucket.length() + 1));
				if (jpeg == null)
					answer(ex, 404, "application/xml", error("NoSuchKey").getBytes(StandardCharsets.UTF_8));
				else
					answer(ex, 200, "image/jpeg", jpeg);
			} else if ("POST".equals(ex.getRequestMethod()) && query != null && query.startsWith("delete")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeleteResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
				int n = 0;
				for (Matcher m = Pattern.compile("<Key>(.*?)</Key>").matcher(body); m.find(); ) {
					String key = m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
					n += backend.delete(key) ? 1 : 0;
					sb.append("<Deleted>").append(Backend.tag("Key", key)).append("</Deleted>");
				}
				backend.log.println("storage: deleted " + n + " key(s)");
				answer(ex, 200, "application/xml", sb.append("</DeleteResult>").toString().getBytes(StandardCharsets.UTF_8));
			} else {
				String prefix = "";
				for (String p : query == null ? new String[0] : query.split("&"))
					if (p.startsWith("prefix="))
						prefix = URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8);
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
				sb.append(Backend.tags("Name", backend.awsBucketName, "Prefix", prefix, "Marker", "", "MaxKeys", "1000",
						"IsTruncated", "false"));
				for (String key : backend.keys(prefix)) {
					byte[] jpeg = backend.object(key);
					if (jpeg != null)
						sb.append("<Contents>").append(Backend.tags("Key", key, "LastModified", "2024-01-01T00:00:00.000Z",
								"ETag", "\"" + Integer.toHexString(key.hashCode()) + "\"", "Size",
								String.valueOf(jpeg.length), "StorageClass", "STANDARD")).append("</Contents>");
				}
				answer(ex, 200, "application/xml", sb.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer(ex, 500, "application/xml", error("InternalError").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static String error(String code) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error>" + Backend.tag("Code", code) + "</Error>";
	}

	private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
