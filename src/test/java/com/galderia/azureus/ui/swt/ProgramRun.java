package com.galderia.azureus.ui.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;

import com.galderia.azureus.ui.swt.shells.main.MainWindow;

import standin.StandInServer;

/**
 * The program started once in this JVM as its main starts it, in a new user folder, with the stand-in
 * server as its HTTP proxy; what it prints is kept; code runs on its UI thread.
 */
public class ProgramRun {

	public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private static StandInServer server;

	public static void start() throws Exception {
		start(() -> {});
	}

	/** @param settings run in the new user folder before the start, to set what the start reads */
	public static synchronized void start(Runnable settings, String... args) throws Exception {
		if (server != null) {
			return;
		}
		System.setProperty("app.user.path", Files.createTempDirectory("user").toString());
		settings.run();
		server = new StandInServer(0).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
		Initializer.startTime = System.currentTimeMillis();
		Thread ui = new Thread(() -> SWTThread.createInstance(new Initializer(args)), "program");
		ui.setDaemon(true);
		ui.start();
		waitFor("the main window", () -> SWTThread.getInstance() != null && mainWindow() != null && mainWindow().isReady());
	}

	public static String printed() {
		return printed.toString(StandardCharsets.UTF_8);
	}

	public static <T> T ui(Callable<T> code) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SWTThread.getInstance().getDisplay().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return result.get();
	}

	/** The first open shell that matches, or null. */
	public static Shell shell(Predicate<Shell> match) {
		return ui(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (!shell.isDisposed() && match.test(shell)) {
					return shell;
				}
			}
			return null;
		});
	}

	public static MainWindow mainWindow() {
		Shell shell = shell(s -> s.getData("class") instanceof MainWindow);
		return shell == null ? null : (MainWindow) ui(() -> shell.getData("class"));
	}

	public static Shell mainShell() {
		return shell(s -> s.getData("class") instanceof MainWindow);
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "waited in vain for " + what);
			Thread.sleep(50);
		}
	}
}
