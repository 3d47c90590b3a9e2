/*
 * Stand-in for the host of the program's files (Variable.DL_ZONA): serves the data files under
 * standin/dl.site.example (dll/zreg.dll, Zona.exe, uninstall.exe) with Content-MD5 (base64 of the
 * MD5 of the body), by which the update check verifies them; each request is printed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class UpdateFileService implements StandInServer.Service {

	static final String HOST = "dl.site.example";

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		InputStream in = getClass().getClassLoader().getResourceAsStream("standin/" + HOST + path);
		System.out.println("stand-in " + HOST + ": " + path + (in == null ? " not found" : ""));
		if (in == null || path.endsWith("/")) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = StandInServer.readAll(in);
		exchange.getResponseHeaders().set("Content-MD5", StandInServer.md5(body));
		StandInServer.send(exchange, 200, "application/octet-stream", body);
	}
}
