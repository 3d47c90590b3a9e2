/*
 * Stand-in for the hosts the TV channels' and broadcasts' http links point at (stream.tv.site.example):
 * /live/<name>.<ext> is a live stream with no length (chunked), of MPEG-TS packets (video/mp2t) for .ts and
 * of MPEG audio frames (audio/mpeg) otherwise, 64 KB of them; /player/<name>.html a player page whose flash
 * variables name the stream rtmp://<host>/live with file <name>. Other paths are not found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StreamService implements StandInServer.Service {
	static final String HOST = "stream.tv.site.example";
	private static final Pattern LIVE = Pattern.compile("/live/([^/]+)\\.(\\w+)");
	private static final Pattern PLAYER = Pattern.compile("/player/([^/]+)\\.html");
	private static final int STREAM_BYTES = 64 * 1024;

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Matcher live = LIVE.matcher(path);
		Matcher player = PLAYER.matcher(path);
		if (live.matches()) {
			boolean ts = live.group(2).equals("ts");
			// a packet: the sync byte (0x47 for TS, 0xFF 0xFB for an MPEG audio frame) and the name as payload
			byte[] packet = new byte[ts ? 188 : 417];
			byte[] name = live.group(1).getBytes(StandardCharsets.UTF_8);
			packet[0] = (byte) (ts ? 0x47 : 0xFF);
			packet[1] = (byte) (ts ? 0x00 : 0xFB);
			System.arraycopy(name, 0, packet, 4, Math.min(name.length, packet.length - 4));
			exchange.getResponseHeaders().set("Content-Type", ts ? "video/mp2t" : "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int sent = 0; sent < STREAM_BYTES; sent += packet.length) {
					out.write(packet);
				}
			} catch (IOException e) {
				// the client has read enough and gone, as players do
			}
		} else if (player.matches()) {
			String page = "<html><body><embed src=\"/player.swf\" flashvars=\"streamer=rtmp://" + HOST + "/live&file="
					+ player.group(1) + "&autostart=true\"></body></html>";
			StandInServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}
}
