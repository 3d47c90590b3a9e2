package ru.normevel.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ProcessRunnerTest {

	@Test
	void passesStdoutAndStderrLinesAndReturnsExitCode() throws Exception {
		List<String> lines = new CopyOnWriteArrayList<>();
		int[] exit = {-1};
		IProcessListener listener = new IProcessListener() {
			public void exec(String command) {}
			public String[] getEnvironment() { return null; }
			public File getWorkingDirectory() { return null; }
			public void setProcess(Process process) {}
			public void setDestroyer(Runnable destroyer) {}
			public void exitCode(int exitCode) { exit[0] = exitCode; }
			public void handleLine(String line) { lines.add(line); }
		};
		// the quoted words make one argument for sh -c
		assertEquals(3, ProcessRunner.execCommand("sh -c 'echo out; echo err >&2; exit 3'", listener));
		assertEquals(3, exit[0]);
		assertTrue(lines.containsAll(List.of("out", "err")) && lines.size() == 2, lines.toString());
		// a word quoted on its own is one argument, and the words after it stay apart
		lines.clear();
		assertEquals(0, ProcessRunner.execCommand("printf '%s|' a b", listener));
		assertEquals(List.of("a|b|"), lines);
	}

	@Test
	void nullListenerStillDrainsOutput() {
		// without a listener the readers must go on reading, or the child blocks on a full pipe
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> ProcessRunner.execCommand(new String[] {"seq", "1", "200000"}, null, true)));
	}
}
