/*
 * Hooks for running a process: command, environment, folder, process, destroyer, output lines and
 * exit code.
 */
package ru.normevel.core.tools;

import java.io.File;

public interface IProcessListener {
	void exec(String command);

	String[] getEnvironment();

	File getWorkingDirectory();

	void setProcess(Process process);

	void setDestroyer(Runnable destroyer);

	void exitCode(int exitCode);

	void handleLine(String line) throws InterruptedException;
}
