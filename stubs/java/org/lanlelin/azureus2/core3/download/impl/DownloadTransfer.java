/*
 * Stand-in for the torrent engine's transfer of one download's data. There are no peers: the pieces
 * come from the torrent's web seed ("url-list": an http URL, read with Range, or a file: URL; for a
 * torrent of several files the URL of its folder). Each piece is checked against its SHA-1 and
 * written to its files under the save path. Pieces are fetched in order, none that only skipped files
 * share; in progressive mode from the position where
 * the primary file is read on first. All transfers together keep to the global download limit
 * ("Max Download Speed KBs"). The data already on disk is checked when it is made and on a recheck.
 */
package org.lanlelin.azureus2.core3.download.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.lanlelin.azureus2.core3.config.impl.TransferSpeedValidator;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.Debug;

public class DownloadTransfer {

	private static final int CHUNK = 16 * 1024;
	private static final int RATE_SECONDS = 5;

	private final String savePath;
	private final String[] paths;
	private final long[] lengths;
	/** where each file starts in the torrent's data */
	private final long[] starts;
	private final long size;
	private final long pieceLength;
	private final byte[][] hashes;
	private final String webSeed;
	private final boolean[] done;
	/** pieces whose fetch or check failed, not there since */
	private final boolean[] stalled;
	/** per file, the position its channels read last */
	private final long[] readPositions;
	private final boolean[] skipped;
	private final long[] rateBuckets = new long[RATE_SECONDS];
	private final long[] rateBucketSeconds = new long[RATE_SECONDS];
	private volatile boolean running;
	/** counts the starts: a fetching thread goes on while it is the last one started */
	private volatile int generation;
	private volatile int primaryFile = -1;
	private volatile boolean progressive;
	/** when the bytes all transfers received so far are due at the global limit */
	private static long limitedUntil;

	DownloadTransfer(TOTorrent torrent, String savePath) {
		this.savePath = savePath;
		paths = torrent.getFilePaths();
		lengths = torrent.getFileLengths();
		starts = new long[lengths.length];
		for (int i = 1; i < lengths.length; i++) {
			starts[i] = starts[i - 1] + lengths[i - 1];
		}
		size = torrent.getSize();
		pieceLength = torrent.getPieceLength();
		hashes = torrent.getPieces();
		webSeed = torrent.getURLList().isEmpty() ? null : torrent.getURLList().get(0);
		done = new boolean[hashes.length];
		stalled = new boolean[hashes.length];
		readPositions = new long[paths.length];
		skipped = new boolean[paths.length];
		if (webSeed != null) {
			recheck();
		}
	}

	/** Checks each piece on disk against its hash. */
	void recheck() {
		for (int p = 0; p < done.length; p++) {
			boolean there = Arrays.equals(hashes[p], sha1(readPiece(p)));
			synchronized (this) {
				done[p] = there;
			}
		}
	}

	/** Whether it has a source to fetch from. */
	boolean hasSource() {
		return webSeed != null;
	}

	/**
	 * Fetches on a thread of its own until stopped or complete; whenDone runs once all wanted pieces
	 * are there, whenOutOfRoom when a piece can't be written for lack of room (it stops then).
	 */
	synchronized void start(Runnable whenRunning, Runnable whenDone, Runnable whenOutOfRoom) {
		if (running || webSeed == null) {
			return;
		}
		running = true;
		int started = ++generation;
		new AEThread2("transfer:" + paths[0]) {
			@Override
			public void run() {
				whenRunning.run();
				for (int p; alive(started) && (p = nextPiece()) >= 0;) {
					if (!fetch(p, started)) {
						running = false;
						whenOutOfRoom.run();
					}
				}
				if (alive(started)) {
					running = false;
					whenDone.run();
				}
			}
		}.start();
	}

	void stop() {
		running = false;
	}

	private boolean alive(int started) {
		return running && generation == started;
	}

	/** The next piece to fetch: the first missing wanted one; -1 when none is missing. */
	private synchronized int nextPiece() {
		if (progressive && primaryFile >= 0) {
			for (int p = pieceOf(starts[primaryFile] + readPositions[primaryFile]); p < done.length; p++) {
				if (!done[p] && wanted(p)) {
					return p;
				}
			}
		}
		for (int p = 0; p < done.length; p++) {
			if (!done[p] && wanted(p)) {
				return p;
			}
		}
		return -1;
	}

	/** Whether the piece holds a part of a file that is not skipped. */
	private boolean wanted(int piece) {
		long from = piece * pieceLength;
		long to = Math.min(size, from + pieceLength);
		for (int i = 0; i < paths.length; i++) {
			if (!skipped[i] && starts[i] < to && starts[i] + lengths[i] > from) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches one piece from the web seed, checks and writes it; a failure marks it stalled for a
	 * second. False when it can't be written for lack of room.
	 */
	private boolean fetch(int piece, int started) {
		long start = piece * pieceLength;
		byte[] data = new byte[(int) (Math.min(size, start + pieceLength) - start)];
		try {
			forEachPart(piece, (i, at, offset, length) -> download(i, at, data, offset, length, started));
			if (!Arrays.equals(hashes[piece], sha1(data))) {
				throw new IOException("piece " + piece + " fails its hash check");
			}
		} catch (IOException e) {
			return failed(piece, started, e);
		}
		try {
			forEachPart(piece, (i, at, offset, length) -> {
				File file = getFile(i);
				file.getParentFile().mkdirs();
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					raf.seek(at);
					raf.write(data, offset, length);
				}
			});
		} catch (IOException e) {
			if (new File(savePath).getUsableSpace() < data.length) {
				return false;
			}
			return failed(piece, started, e);
		}
		synchronized (this) {
			done[piece] = true;
			stalled[piece] = false;
		}
		return true;
	}

	private boolean failed(int piece, int started, IOException e) {
		if (alive(started)) {
			Debug.out("transfer of " + paths[0] + ": " + e);
			stalled[piece] = true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}
		return true;
	}

	/** Reads length bytes of file i from position at of the web seed into data at offset. */
	private void download(int i, long at, byte[] data, int offset, int length, int started) throws IOException {
		String url = webSeed;
		if (paths.length > 1) {
			for (String part : paths[i].split("/")) {
				url += (url.endsWith("/") ? "" : "/") + URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20");
			}
		}
		URLConnection connection = new URL(url).openConnection();
		connection.setRequestProperty("Range", "bytes=" + at + "-" + (at + length - 1));
		connection.setReadTimeout(30000);
		// a file, or a whole answer instead of the range: skip to the position
		long skip = connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() == 206 ? 0 : at;
		try (InputStream in = connection.getInputStream()) {
			in.skipNBytes(skip);
			for (int got = 0; got < length;) {
				if (!alive(started)) {
					throw new IOException("stopped");
				}
				int n = in.read(data, offset + got, Math.min(CHUNK, length - got));
				if (n < 0) {
					throw new IOException("the web seed ended early: " + url);
				}
				got += n;
				received(n);
				limit(n);
			}
		}
	}

	interface Part {
		void apply(int file, long at, int offset, int length) throws IOException;
	}

	/** The parts of the piece in each of its files: the file's index, where in it, where in the piece, how long. */
	private void forEachPart(int piece, Part part) throws IOException {
		long start = piece * pieceLength;
		long end = Math.min(size, start + pieceLength);
		for (int i = 0; i < paths.length; i++) {
			long from = Math.max(start, starts[i]);
			long to = Math.min(end, starts[i] + lengths[i]);
			if (from < to) {
				part.apply(i, from - starts[i], (int) (from - start), (int) (to - from));
			}
		}
	}

	/** The piece as it is on disk; null when a part of it isn't. */
	private byte[] readPiece(int piece) {
		byte[] data = new byte[(int) (Math.min(size, (piece + 1) * pieceLength) - piece * pieceLength)];
		try {
			forEachPart(piece, (i, at, offset, length) -> {
				try (RandomAccessFile raf = new RandomAccessFile(getFile(i), "r")) {
					raf.seek(at);
					raf.readFully(data, offset, length);
				}
			});
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] sha1(byte[] data) {
		try {
			return data == null ? null : MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized void received(int bytes) {
		long second = System.currentTimeMillis() / 1000;
		int bucket = (int) (second % RATE_SECONDS);
		if (rateBucketSeconds[bucket] != second) {
			rateBucketSeconds[bucket] = second;
			rateBuckets[bucket] = 0;
		}
		rateBuckets[bucket] += bytes;
	}

	/** Waits until bytes more received by all transfers keep within the global download limit. */
	private static void limit(int bytes) throws IOException {
		int limit = TransferSpeedValidator.getGlobalDownloadRateLimitBytesPerSecond();
		long wait;
		synchronized (DownloadTransfer.class) {
			long now = System.currentTimeMillis();
			limitedUntil = limit <= 0 ? now : Math.max(limitedUntil, now) + bytes * 1000L / limit;
			wait = limitedUntil - now;
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
		}
	}

	/** Bytes per second received over the last whole seconds. */
	public synchronized long getRate() {
		long second = System.currentTimeMillis() / 1000;
		long sum = 0;
		for (int i = 0; i < RATE_SECONDS; i++) {
			if (rateBucketSeconds[i] < second && rateBucketSeconds[i] >= second - (RATE_SECONDS - 1)) {
				sum += rateBuckets[i];
			}
		}
		return sum / (RATE_SECONDS - 1);
	}

	public File getFile(int file) {
		return new File(savePath, paths[file]);
	}

	public int getFileCount() {
		return paths.length;
	}

	public long getFileLength(int file) {
		return lengths[file];
	}

	public long getPieceLength() {
		return pieceLength;
	}

	public int pieceOf(long position) {
		return (int) Math.min(done.length - 1, position / pieceLength);
	}

	/** The bytes there of the whole download, or of one file. */
	public long getDownloaded() {
		return getDownloaded(0, size);
	}

	/** Whether each piece of a wanted file is there. */
	public synchronized boolean isComplete() {
		for (int p = 0; p < done.length; p++) {
			if (!done[p] && wanted(p)) {
				return false;
			}
		}
		return true;
	}

	public boolean isSkipped(int file) {
		return skipped[file];
	}

	public synchronized void setSkipped(int file, boolean skip) {
		skipped[file] = skip;
	}

	public long getDownloaded(int file) {
		return getDownloaded(starts[file], lengths[file]);
	}

	/** The bytes there in [from, from + length) of the download's data. */
	private synchronized long getDownloaded(long from, long length) {
		long total = 0;
		for (int p = pieceOf(from); length > 0 && p < done.length && p * pieceLength < from + length; p++) {
			if (done[p]) {
				total += Math.min(from + length, (p + 1) * pieceLength) - Math.max(from, p * pieceLength);
			}
		}
		return Math.min(total, size);
	}

	/** The bytes there in [position, position + length) of the file, and how many of its pieces there stalled. */
	public synchronized long[] getDownloadedAndStalled(int file, long position, long length) {
		long from = starts[file] + position;
		long to = Math.min(starts[file] + lengths[file], from + length);
		int stalledPieces = 0;
		for (int p = pieceOf(from); from < to && p < done.length && p * pieceLength < to; p++) {
			stalledPieces += stalled[p] ? 1 : 0;
		}
		return new long[] {from < to ? getDownloaded(from, to - from) : 0, stalledPieces};
	}

	/** The bytes there without a gap from the position of the file on, up to its end. */
	public synchronized long getContiguous(int file, long position) {
		long end = starts[file] + lengths[file];
		long at = starts[file] + position;
		while (at < end && done[pieceOf(at)]) {
			at = Math.min(end, (pieceOf(at) + 1) * pieceLength);
		}
		return Math.max(0, at - (starts[file] + position));
	}

	public long getReadPosition(int file) {
		return readPositions[file];
	}

	public void setReadPosition(int file, long position) {
		readPositions[file] = position;
	}

	public void setProgressive(boolean progressive, int primaryFile) {
		this.progressive = progressive;
		this.primaryFile = primaryFile;
	}

	public boolean isRunning() {
		return running;
	}
}
