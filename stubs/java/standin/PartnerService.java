/*
 * Stand-in for the partner-id service on the site's port 9758 (Variable.ZONA_URL's host; its
 * /update.html goes to UpdateReportService):
 * GET /<program>/newPartner?param=<CipherHelper-encrypted JSON {host, description?, vkid?}> registers a
 * partner and answers {"data": <its new id>}; GET /<program>/updatePartner?param=<the same with "id">
 * replaces the known partner's details and answers {"data": id}. A param that doesn't decrypt to a JSON
 * object, or an unknown id, is answered {"error": ...}. Partners are kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.normevel.core.utils.JSON;
import ru.normevel.security.CipherHelper;

class PartnerService implements StandInServer.Service {

	static final String HOST = "site.example";

	private final AtomicLong lastId = new AtomicLong(100000);
	private final Map<Long, Map<?, ?>> partners = new ConcurrentHashMap<>();
	private final UpdateReportService updateReports = new UpdateReportService();

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		if (path.equals(UpdateReportService.PATH)) {
			updateReports.handle(exchange, path, params);
			return;
		}
		boolean create = path.endsWith("/newPartner");
		if (!create && !path.endsWith("/updatePartner")) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Object reply;
		Map<?, ?> partner = partner(params.get("param"));
		if (partner == null) {
			reply = Collections.singletonMap("error", "bad param");
		} else if (create) {
			long id = lastId.incrementAndGet();
			partners.put(id, partner);
			reply = Collections.singletonMap("data", id);
		} else if (partner.get("id") instanceof Number && partners.containsKey(((Number) partner.get("id")).longValue())) {
			long id = ((Number) partner.get("id")).longValue();
			partners.put(id, partner);
			reply = Collections.singletonMap("data", id);
		} else {
			reply = Collections.singletonMap("error", "unknown partner");
		}
		StandInServer.send(exchange, 200, "application/json; charset=utf-8", JSON.toString(reply).getBytes(StandardCharsets.UTF_8));
	}

	/** The decrypted JSON object, or null. */
	private static Map<?, ?> partner(String param) {
		try {
			Object partner = JSON.parse(CipherHelper.decrypt(param));
			return partner instanceof Map ? (Map<?, ?>) partner : null;
		} catch (Exception e) {
			return null;
		}
	}
}
