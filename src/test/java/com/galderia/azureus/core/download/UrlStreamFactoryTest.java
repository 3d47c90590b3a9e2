package com.galderia.azureus.core.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UrlStreamFactoryTest {

	/** Job 2: a stream whose connection breaks off is opened again at the byte where it broke, and the copy is whole. */
	@Test
	void aBrokenStreamIsReopenedWhereItBroke() throws Exception {
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		List<String> requests = new CopyOnWriteArrayList<>();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread serving = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
						String request = in.readLine();
						int from = 0;
						for (String line; !(line = in.readLine()).isEmpty();) {
							if (line.startsWith("Range: bytes=")) {
								from = Integer.parseInt(line.replaceAll("\\D", ""));
							}
						}
						requests.add(request.split(" ")[0] + " " + from);
						OutputStream out = socket.getOutputStream();
						out.write(((from == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content") + "\r\nAccept-Ranges: bytes\r\nContent-Length: "
								+ (data.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						if (request.startsWith("GET")) {
							// the first reply breaks off after a third
							out.write(data, from, from == 0 ? data.length / 3 : data.length - from);
						}
					} catch (Exception e) {
						// closed
					}
				}
			});
			serving.setDaemon(true);
			serving.start();
			File saveTo = Files.createTempFile("copy", ".avi").toFile();
			UrlStreamFactory factory = new UrlStreamFactory(new URL("http://127.0.0.1:" + server.getLocalPort() + "/clip.avi"));
			CompletableFuture<File> done = new CompletableFuture<>();
			DiskManagerFileInfoStreamDirect file = new DiskManagerFileInfoStreamDirect(factory, saveTo, factory.getLength(), "clip", done::complete);
			file.createChannel();
			assertSame(saveTo, done.get(30, TimeUnit.SECONDS));
			assertArrayEquals(data, Files.readAllBytes(saveTo.toPath()));
			assertEquals(Arrays.asList("HEAD 0", "GET 0", "GET 100000"), requests);
		}
	}
}
