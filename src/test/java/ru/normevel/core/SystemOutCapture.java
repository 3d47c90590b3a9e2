/*
 * Replaces System.out with a UTF-8 buffer while the given code runs, and restores the old stream
 * even if the code throws. The text is returned with CRLF turned into LF, so checks behave the
 * same on every platform.
 */
package ru.normevel.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs a main and returns what it printed to System.out. */
public class SystemOutCapture {
	public interface Main {
		void run() throws Exception;
	}

	public static String capture(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
	}
}
