// Stand-in for the POS server that receives the scans: the app sends each row as
// GET <url>/?id=<code>&qty=<n>. This adds qty to the id's running count and answers 200;
// no id, or a qty that is not a whole number, gets 400.
// Run: java stubs/ScanServer.java <port>
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScanServer {

	public static void main(String[] args) throws Exception {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String id = params.get("id");
			int status = 400;
			if (id == null || id.isEmpty()) {
				System.out.println("400: no id in " + query);
			} else {
				try {
					int qty = Integer.parseInt(params.get("qty"));
					int count = counts.merge(id, qty, Integer::sum);
					System.out.println("id=" + id + " qty=" + qty + " count=" + count);
					status = 200;
				} catch (NumberFormatException e) {
					System.out.println("400: qty " + params.get("qty") + " of id " + id + " is not a whole number");
				}
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("POS stand-in listening on port " + args[0]);
	}
}
