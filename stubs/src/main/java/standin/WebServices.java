// Stand-in for the outside web services that the plug-in calls by URL: the avatar service (a
// player's face, from the skin <name>.png in a skins folder, as an avatar or as a head render,
// which here is the same plain face, since a renderer is not rebuilt) and the update API (the
// version kept for a resource id in a properties file). It is reached as an HTTP proxy on a
// loopback port: plain http arrives with the absolute URL in the request line; https arrives as
// CONNECT, is answered with 200 and goes on in TLS with the certificate of the keystore.
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebServices {
	public static final String PASSWORD = "standin";

	private final File skins;
	private final File versions;
	private final SSLSocketFactory tls;

	public WebServices(File skins, File versions, File keystore) throws Exception {
		this.skins = skins;
		this.versions = versions;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
	}

	// Arguments: <port> <skins folder> <versions file> <keystore>
	public static void main(String[] args) throws Exception {
		int port = new WebServices(new File(args[1]), new File(args[2]), new File(args[3])).start(Integer.parseInt(args[0]));
		System.out.println("Web services stand-in listening on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}

	// Listens on that loopback port, or on a free one for 0, and returns the port.
	public int start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			if (request.length < 2) {
				return;
			}
			int length = readHeaders(in);
			if (!request[0].equals("CONNECT")) {
				answer(request, length, in, socket.getOutputStream());
				return;
			}
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, request[1].split(":")[0], 443, false)) {
				secure.setUseClientMode(false);
				InputStream secureIn = secure.getInputStream();
				String[] inner = readLine(secureIn).split(" ");
				answer(inner, readHeaders(secureIn), secureIn, secure.getOutputStream());
			}
		} catch (Exception e) {
			System.err.println("Web services stand-in: " + e);
		}
	}

	private void answer(String[] request, int length, InputStream in, OutputStream out) throws IOException {
		URI uri = URI.create(request[1]);
		Map<String, String> query = parameters(uri.getRawQuery());
		if (uri.getPath().startsWith("/avatars/")) {
			face(uri.getPath().substring("/avatars/".length()), Integer.parseInt(query.getOrDefault("size", "64")), out);
		} else if (uri.getPath().startsWith("/renders/head/")) {
			face(uri.getPath().substring("/renders/head/".length()), 8 * Integer.parseInt(query.getOrDefault("scale", "10")), out);
		} else if (uri.getPath().equals("/api/general.php") && request[0].equals("POST")) {
			String resource = parameters(new String(in.readNBytes(length), StandardCharsets.UTF_8)).get("resource");
			Properties known = new Properties();
			try (Reader reader = Files.newBufferedReader(versions.toPath(), StandardCharsets.UTF_8)) {
				known.load(reader);
			}
			String version = resource == null ? null : known.getProperty(resource);
			if (version == null) {
				respond(out, "400 Bad Request", "text/plain", ("Invalid resource " + resource).getBytes(StandardCharsets.UTF_8));
			} else {
				respond(out, "200 OK", "text/plain", version.getBytes(StandardCharsets.UTF_8));
			}
		} else {
			respond(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	// The 8x8 face of the skin with the hat layer laid over it, size pixels wide and high.
	private void face(String name, int size, OutputStream out) throws IOException {
		File file = new File(skins, name + ".png");
		BufferedImage skin = file.isFile() ? ImageIO.read(file) : null;
		if (skin == null) {
			respond(out, "404 Not Found", "text/plain", ("No skin for " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage face = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = face.createGraphics();
		g.drawImage(skin, 0, 0, size, size, 8, 8, 16, 16, null);
		g.drawImage(skin, 0, 0, size, size, 40, 8, 48, 16, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(face, "png", png);
		respond(out, "200 OK", "image/png", png.toByteArray());
	}

	private static Map<String, String> parameters(String text) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] parts = pair.split("=", 2);
			parameters.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		return parameters;
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// Reads byte by byte, so that nothing past the line is taken from the stream.
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	// Skips the headers and returns the Content-Length, or 0.
	private static int readHeaders(InputStream in) throws IOException {
		int length = 0;
		for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
			if (header.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		return length;
	}
}
