/*
 * Runs an external command, can read its stdout and stderr line by line on two named threads, and
 * reports to the listener. The String overloads retry once after a garbage collection if process
 * creation fails with the "Cannot allocate memory" error and free memory grew. The first
 * execCommandInternal then rebuilds single-quoted arguments into an argument array. The second
 * attaches the process, a destroyer and the reader threads to the listener, then waits for the
 * exit code. The listener supplies environment and working directory; the String path needs a
 * non-null listener, the array overloads accept null.
 */
package ru.normevel.core.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.normevel.core.utils.ExceptionHelper;

public class ProcessRunner {
	public static int execCommand(final String command, final IProcessListener processListener) throws IOException, InterruptedException {
		return execCommand(command, processListener, true);
	}
	public static int execCommand(final String command, final IProcessListener processListener, final boolean readOutput) throws IOException, InterruptedException {
		return execCommand(command, processListener, readOutput, null);
	}
	public static int execCommand(final String command, final IProcessListener processListener, final boolean readOutput, Charset charset) throws IOException, InterruptedException {
		try {
			return execCommandInternal(command, processListener, readOutput, charset);
		}
		catch (IOException e) {
			final String message = e.getMessage();
			// Only this error message leads to a retry. Any other IOException, or a gc that frees
			// nothing, rethrows the original exception, and a failure of the single retry
			// propagates from the retry call.
			if (message != null && message.contains("error=12, Cannot allocate memory")) {
				System.out.println(message);
				final Runtime runtime = Runtime.getRuntime();
				final long mem1 = runtime.freeMemory();
				runtime.gc();
				final long mem2 = runtime.freeMemory();
				System.out.println("mem1=" + mem1 + " mem2=" + mem2);
				if (mem2 > mem1) {
					return execCommandInternal(command, processListener, readOutput, charset);
				}
			}
			throw e;
		}
	}
	
	private static int execCommandInternal(final String command, final IProcessListener processListener, final boolean readOutput, Charset charset) throws IOException, InterruptedException {
		// The listener hears the command before the process is started, so it is told even when
		// exec then fails.
		processListener.exec(command);

		Process process = null;
		
		// Runtime.exec(String) splits on whitespace itself and would break a quoted group apart,
		// so only commands holding a quote are rebuilt here.
		if(command.indexOf('\'') >= 0) {
			// Runs of whitespace collapse, so a quoted group is rejoined with single spaces: 'a
			// b' becomes "a b".
			String[] commandArray = command.split("[\\s]+");
			List<String> commandList = new ArrayList<>();
			for(int i = 0; i < commandArray.length; i++) {
				String chunk;
				
				// Example: "grep 'a b' f" splits into grep, 'a, b', f and is rejoined as grep, "a
				// b", f. A word quoted on its own, as 'a', is one argument without its quotes.
				if(commandArray[i].length() > 1 && commandArray[i].startsWith("'") && commandArray[i].endsWith("'")) {
					commandList.add(commandArray[i].substring(1, commandArray[i].length() - 1));
				}
				else if(commandArray[i].startsWith("'")) {
					StringBuffer sb = new StringBuffer();
					// The i++ steps past the opening word. If no later word ends with a quote,
					// every remaining word goes into this one argument.
					chunk = commandArray[i++].substring(1).trim();
					sb.append(chunk);
					
					while(i < commandArray.length) {
						sb.append(' ');
						if(commandArray[i].endsWith("'")) {
							chunk = commandArray[i].substring(0, commandArray[i].length() - 1).trim();
							sb.append(chunk);
							
							// Breaking leaves i on the closing word, and the outer loop's i++
							// steps past it.
							break;
						}
						
						sb.append(commandArray[i]);
						i++;
					}

					commandList.add(sb.toString());
				}
				else {
					commandList.add(commandArray[i]);
				}
			}
			process = Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]), processListener.getEnvironment(), processListener.getWorkingDirectory());
		}
		else {
			process = Runtime.getRuntime().exec(command, processListener.getEnvironment(), processListener.getWorkingDirectory());
		}

		// Only the first space-separated word names the reader threads, so "ls -l" gives
		// ls-errorThread and ls-inputThread.
		return execCommandInternal(command.split(" ")[0], processListener, readOutput, process, charset);
	}

	public static int execCommand(final String[] command, final IProcessListener processListener) throws IOException, InterruptedException {
		return execCommand(command, processListener, true);
	}
	public static int execCommand(final String[] command, final IProcessListener processListener, final boolean readOutput) throws IOException, InterruptedException {
		// With a null listener, null environment and directory make the child inherit those of the
		// current process.
		final Process process = Runtime.getRuntime().exec(command, processListener != null ? processListener.getEnvironment() : null, processListener != null ? processListener.getWorkingDirectory() : null);
		return execCommandInternal(command[0], processListener, readOutput, process, null);
	}

	private static int execCommandInternal(final String command, final IProcessListener processListener, final boolean readOutput, final Process process, Charset charset) throws InterruptedException {
		if (processListener != null) {
			processListener.setProcess(process);
		}
		if (readOutput) {
			// Both streams are drained at once, so neither pipe fills and stalls the child while
			// the other is being read.
			final Thread errorThread = handleLines(process.getErrorStream(), process, processListener, command+ "-errorThread", charset);
			final Thread inputThread = handleLines(process.getInputStream(), process, processListener, command+ "-inputThread", charset);
			if (processListener != null) {
				// The destroyer lets the listener cancel the run: it kills the process and
				// interrupts both readers, which stop at their next interrupt check.
				processListener.setDestroyer(new Runnable() {
					@Override
					public void run() {
						process.destroy();
						errorThread.interrupt();
						inputThread.interrupt();
					}
				});
			}
			// Joining before waitFor means every line has reached the listener before exitCode is
			// reported.
			errorThread.join();
			inputThread.join();
		}

		final int exitCode = process.waitFor();
		if (processListener != null) {
			processListener.exitCode(exitCode);
		}
		return exitCode;
	}

	private static Thread handleLines(final InputStream inputStream, final Process process, final IProcessListener processListener, String threadName, final Charset charset) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				handleLinesInternal(inputStream, process, processListener, charset);
			}
		}, threadName);
		thread.start();
		return thread;
	}
	private static void handleLinesInternal(final InputStream inputStream, final Process process, final IProcessListener processListener, final Charset charset) {
		final BufferedReader bfr = new BufferedReader(
				charset == null ?
						new InputStreamReader(inputStream) 
						:
						new InputStreamReader(inputStream, charset)
		);
		String line;
		try {
			// readLine runs before the interrupt test, so after an interrupt one more line is read
			// and dropped; Thread.interrupted also clears the flag.
			while ((line = bfr.readLine()) != null && !Thread.interrupted()) {
				try {
					if (processListener != null) processListener.handleLine(line);
				}
				catch (InterruptedException e) {
					process.destroy();
					return;
				}
			}
		}
		catch (IOException e) {
			// A read failure reaches the listener as an ordinary line of text, and then this
			// reader ends.
			try {
				if (processListener != null) processListener.handleLine(ExceptionHelper.getErrorMessage(e, null));
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		finally {
			try {
				bfr.close();
			}
			catch (IOException e) {
			}
		}
	}
}
