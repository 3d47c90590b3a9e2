/*
 * Stand-in for the engine's UPnP media server plugin ("upnpmediaserver"): its IPC call getContentURL(file)
 * gives the URL at which a local HTTP server (127.0.0.1, a free port) serves the file's data, read through
 * the file's channel as it arrives, whole (200) or from a "Range: bytes=N-" on (206); HEAD answers the
 * length alone. The server stops when the engine closes down.
 */
package standin.plugins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.PluginListener;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.disk.DiskManagerRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UPnPPlugin implements Plugin {

	private final List<DiskManagerFileInfo> files = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@Override
	public void initialize(PluginInterface pluginInterface) {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/content/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "upnp");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		pluginInterface.addListener(new PluginListener() {
			@Override
			public void initializationComplete() {
			}

			@Override
			public void closedownInitiated() {
			}

			@Override
			public void closedownComplete() {
				server.stop(0);
			}
		});
	}

	public synchronized String getContentURL(DiskManagerFileInfo file) {
		if (!files.contains(file)) {
			files.add(file);
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/content/" + files.indexOf(file) + "/" + file.getFile(true).getName();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			DiskManagerFileInfo file = files.get(Integer.parseInt(exchange.getRequestURI().getPath().split("/")[2]));
			String range = exchange.getRequestHeaders().getFirst("Range");
			long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
			long length = file.getLength() - from;
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
			if (from > 0) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.getLength() - 1) + "/" + file.getLength());
			}
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : length);
			if (!head) {
				send(file, from, length, exchange.getResponseBody());
			}
		} catch (Exception e) {
			// the player went away, or the file's channel failed
		} finally {
			exchange.close();
		}
	}

	private void send(DiskManagerFileInfo file, long from, long length, OutputStream out) throws Exception {
		DiskManagerRequest request = file.createChannel().createRequest(() -> false);
		request.setType(1);
		request.setOffset(from);
		request.setLength(length);
		IOException[] failure = {null};
		request.addListener(event -> {
			if (event.getType() == 1 && failure[0] == null) {
				ByteBuffer data = event.getBuffer().toByteBuffer();
				byte[] bytes = new byte[data.remaining()];
				data.get(bytes);
				try {
					out.write(bytes);
				} catch (IOException e) {
					failure[0] = e;
					request.cancel();
				}
			}
		});
		request.run();
	}
}
