package cartserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the cart server that the product form posts to, which cannot be had here. It
 * takes the POST of /app1/dona_insert.php (form fields codbar, name, description, price, market)
 * and appends each product as a tab-separated row to a file.
 *
 * Start: java -cp target/classes cartserver.CartServer [port] [file] (defaults 80 and
 * cart-server-products.tsv); the app's host name has to point at this machine.
 */
public class CartServer {

	public static final String PATH = "/app1/dona_insert.php";
	static final String[] FIELDS = { "codbar", "name", "description", "price", "market" };

	public static HttpServer start(int port, final Path rows) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(PATH, exchange -> {
			int status = 405;
			if ("POST".equals(exchange.getRequestMethod())) {
				Charset charset = charsetOf(exchange.getRequestHeaders().getFirst("Content-Type"));
				try (InputStream in = exchange.getRequestBody()) {
					saveRow(new String(in.readAllBytes(), charset), charset, rows);
				}
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** The charset that a Content-Type names, ISO-8859-1 when it names none. */
	static Charset charsetOf(String contentType) {
		int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		if (at < 0) {
			return StandardCharsets.ISO_8859_1;
		}
		return Charset.forName(contentType.substring(at + 8).split(";")[0].replace("\"", "").trim());
	}

	static synchronized void saveRow(String form, Charset charset, Path rows) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			values.put(URLDecoder.decode(kv[0], charset),
					kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
		}
		String[] row = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			row[i] = values.getOrDefault(FIELDS[i], "");
		}
		try (Writer out = Files.newBufferedWriter(rows, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			out.write(String.join("\t", row) + "\n");
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path rows = Paths.get(args.length > 1 ? args[1] : "cart-server-products.tsv");
		start(port, rows);
		System.out.println("cart server on port " + port + ", rows in " + rows.toAbsolutePath());
	}
}
