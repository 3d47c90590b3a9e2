/*
 * Stand-in for the install and upgrade report page, /update.html on the site (Variable.ZONA_URL's
 * host, which PartnerService answers): each report's parameters (guid, version_old, version_new, java,
 * os, installDate) are printed; the reply is a plain page.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class UpdateReportService implements StandInServer.Service {

	static final String PATH = "/update.html";

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		System.out.println("stand-in update report: " + params);
		StandInServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
	}
}
