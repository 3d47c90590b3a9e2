package com.galderia.azureus.core.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.plugins.disk.DiskManagerChannel;
import org.lanlelin.azureus2.plugins.disk.DiskManagerRequest;

class UrlStreamFactoryTest {

	static final byte[] data = new byte[300000];

	static {
		new Random(1).nextBytes(data);
	}

	/** Job 2: a stream whose connection breaks off is opened again at the byte where it broke, and the copy is whole. */
	@Test
	void aBrokenStreamIsReopenedWhereItBroke() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		try (ServerSocket server = serve(true, data.length / 3, null, requests)) {
			File saveTo = Files.createTempFile("copy", ".avi").toFile();
			UrlStreamFactory factory = new UrlStreamFactory(url(server));
			CompletableFuture<File> done = new CompletableFuture<>();
			DiskManagerFileInfoStreamDirect file = new DiskManagerFileInfoStreamDirect(factory, saveTo, factory.getLength(), "clip", done::complete);
			file.createChannel();
			assertSame(saveTo, done.get(30, TimeUnit.SECONDS));
			assertArrayEquals(data, Files.readAllBytes(saveTo.toPath()));
			assertEquals(Arrays.asList("HEAD 0", "GET 0", "GET 100000"), requests);
		}
	}

	/**
	 * A read to the end of the stream, begun while the copy runs, ends with the copy (it held the file
	 * while it waited, and the copy couldn't end); read again on a later channel, it ends there too.
	 */
	@Test
	void aReadToTheEndEndsWithTheStream() throws Exception {
		CountDownLatch resume = new CountDownLatch(1);
		try (ServerSocket server = serve(true, 250000, resume, new CopyOnWriteArrayList<>())) {
			DiskManagerFileInfoStreamDirect file = file(server);
			DiskManagerChannel channel = file.createChannel();
			while (file.getDownloaded() < 250000) {
				Thread.sleep(50);
			}
			CompletableFuture<Read> tail = CompletableFuture.supplyAsync(() -> read(channel, 200000, -1));
			Thread.sleep(500);
			resume.countDown();
			Read read = tail.get(10, TimeUnit.SECONDS);
			assertNull(read.failure);
			assertArrayEquals(Arrays.copyOfRange(data, 200000, data.length), read.data.toByteArray());
			assertTrue(file.isComplete());

			channel.destroy();
			read = read(file.createChannel(), 0, -1);
			assertNull(read.failure, "a wait past the end of a complete stream");
			assertArrayEquals(data, read.data.toByteArray());
		}
	}

	/** Once a copy without ranges has failed, a read gets the bytes that came and then fails, not the file's empty rest. */
	@Test
	void aFailedCopyGivesNoBytesPastWhereItBroke() throws Exception {
		try (ServerSocket server = serve(false, 100000, null, new CopyOnWriteArrayList<>())) {
			DiskManagerFileInfoStreamDirect file = file(server);
			file.createChannel();
			while (file.getState() != DiskManagerFileInfoStreamDirect.STATE_ERROR) {
				Thread.sleep(50);
			}
			Read read = read(file.createChannel(), 0, data.length);
			assertArrayEquals(Arrays.copyOf(data, 100000), read.data.toByteArray());
			assertNotNull(read.failure);
		}
	}

	static class Read {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		volatile Throwable failure;
	}

	/** Runs a request of the channel (length -1: to the end); a wait event cancels it. */
	static Read read(DiskManagerChannel channel, long offset, long length) {
		Read read = new Read();
		DiskManagerRequest request = channel.createRequest(() -> false);
		request.setType(1);
		request.setOffset(offset);
		request.setLength(length);
		request.addListener(event -> {
			if (event.getType() == 1) {
				ByteBuffer bytes = event.getBuffer().toByteBuffer();
				read.data.write(bytes.array(), bytes.position(), bytes.remaining());
			} else if (event.getType() == 2) {
				read.failure = event.getFailure();
			} else {
				request.cancel();
			}
		});
		request.run();
		return read;
	}

	static DiskManagerFileInfoStreamDirect file(ServerSocket server) throws Exception {
		UrlStreamFactory factory = new UrlStreamFactory(url(server));
		return new DiskManagerFileInfoStreamDirect(factory, Files.createTempFile("copy", ".avi").toFile(), factory.getLength(), "clip", null);
	}

	static URL url(ServerSocket server) throws Exception {
		return new URL("http://127.0.0.1:" + server.getLocalPort() + "/clip.avi");
	}

	/**
	 * Serves data, from the Range's byte on; the first GET stops after cut bytes: it closes, or with resume
	 * it goes on once that is released.
	 */
	static ServerSocket serve(boolean ranges, int cut, CountDownLatch resume, List<String> requests) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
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
					out.write(((from == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content") + (ranges ? "\r\nAccept-Ranges: bytes" : "")
							+ "\r\nContent-Length: " + (data.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					if (request.startsWith("GET")) {
						boolean first = requests.size() == 2;
						out.write(data, from, first ? cut : data.length - from);
						if (first && resume != null) {
							out.flush();
							resume.await();
							out.write(data, cut, data.length - cut);
						}
					}
				} catch (Exception e) {
					// closed
				}
			}
		});
		serving.setDaemon(true);
		serving.start();
		return server;
	}
}
