/*
 * Stand-in for VK's sign-in (Variable.VK_OAUTH, oauth.vk.com), a plain one: GET /authorize?response_type=token
 * &redirect_uri=<uri>&... signs in the first user of VkApiService's data, with no page to fill in, and redirects
 * (302) to <uri>#access_token=<a new token VkApiService takes>&expires_in=86400&user_id=<uid>; a request without
 * redirect_uri or for another response type gets 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class VkSignInService implements StandInServer.Service {

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		if (!path.equals("/authorize") || redirect == null || !"token".equals(params.get("response_type"))) {
			StandInServer.send(exchange, 400, "text/plain", ("bad sign-in request " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] tokenAndUser = VkApiService.signIn();
		exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + tokenAndUser[0] + "&expires_in=86400&user_id=" + tokenAndUser[1]);
		StandInServer.send(exchange, 302, "text/plain", new byte[0]);
	}
}
