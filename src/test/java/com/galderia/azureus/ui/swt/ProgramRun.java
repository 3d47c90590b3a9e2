package com.galderia.azureus.ui.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;

import ru.normevel.core.utils.JSON;
import standin.StandInServer;

/**
 * The program started once in this JVM as its main starts it, in a new user folder, with the stand-in
 * server as its HTTP proxy; what it prints is kept; code runs on its UI thread; its page's forms are sent.
 */
public class ProgramRun {

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private static StandInServer server;
	private static boolean started;

	/** The stand-in server, started once in this JVM, as the JVM's HTTP proxy. */
	public static synchronized StandInServer standIn() throws IOException {
		if (server == null) {
			server = new StandInServer(0).start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
		return server;
	}

	/** What a test sets in the new user folder before the start, for the start to read. */
	public interface Settings {
		void run() throws Exception;
	}

	public static void start() throws Exception {
		start(() -> {});
	}

	public static synchronized void start(Settings settings, String... args) throws Exception {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("app.user.path", Files.createTempDirectory("user").toString());
		settings.run();
		standIn();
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

	/** Starts it (once) with a new temporary folder as its save path, and gives that folder. */
	public static File startSaving(Settings settings) throws Exception {
		File downloads = Files.createTempDirectory("downloads").toFile();
		start(() -> {
			COConfigurationManager.setParameter("Default save path", downloads.getPath());
			settings.run();
		});
		return downloads;
	}

	/**
	 * Makes a program of the test desktop (XDG_DATA_HOME) the default one for these MIME types: it writes
	 * each thing it opens (exec's %u or %f) as a line of the file it gives.
	 */
	public static File opener(String name, String exec, String types) throws IOException {
		File apps = new File(System.getenv("XDG_DATA_HOME"), "applications");
		apps.mkdirs();
		File opened = new File(apps, name + "-opened.txt");
		opened.delete();
		Files.writeString(new File(apps, name + ".desktop").toPath(), "[Desktop Entry]\nType=Application\nName=" + name + "\n"
				+ "Exec=sh -c 'echo \"$1\" >> \"" + opened + "\"' sh " + exec + "\nMimeType=" + types.replace(' ', ';') + ";\n");
		Files.writeString(new File(apps, "mimeapps.list").toPath(), "[Default Applications]\n" + types.replace(" ", "=" + name + ".desktop\n") + "=" + name + ".desktop\n");
		return opened;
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
		Shell shell = mainShell();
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

	/** The engine's download of this name, once the running program holds it. */
	public static DownloadManager download(String name) throws InterruptedException {
		GlobalManager gm = AzureusCoreFactory.getSingleton().getGlobalManager();
		waitFor("the download " + name, () -> gm.getDownloadManagers().stream().anyMatch(dm -> dm.getDisplayName().equals(name)));
		return gm.getDownloadManagers().stream().filter(dm -> dm.getDisplayName().equals(name)).findFirst().get();
	}

	/** The page of the running program, once it holds the form with this id ("<listener>.<operation>"). */
	public static Browser page(String form) throws Exception {
		start();
		Browser browser = ZonaBrowser.getInstance().getBrowser();
		waitFor("the page", () -> ui(() -> {
			try {
				return Boolean.TRUE.equals(browser.evaluate("return document.getElementById('" + form + "') != null"));
			} catch (SWTException loading) {
				return false;
			}
		}));
		return browser;
	}

	/** Fills the page's form with name/value pairs, forgets the page calls so far and sends it. */
	public static void send(String form, String... fields) throws Exception {
		StringBuilder js = new StringBuilder("calls = {}; var f = document.getElementById('" + form + "'); f.reset();");
		for (int i = 0; i < fields.length; i += 2) {
			js.append("f.elements['").append(fields[i]).append("'].value = ").append(JSON.toString(fields[i + 1])).append(';');
		}
		String script = js.append("f.querySelector('button').click();").toString();
		Browser browser = page(form);
		ui(() -> browser.execute(script));
	}

	/** The arguments of the page function's last call as JSON, null before any. */
	public static String call(String function) {
		Browser browser = ZonaBrowser.getInstance().getBrowser();
		return ui(() -> (String) browser.evaluate("return calls['" + function + "'] ? JSON.stringify(calls['" + function + "']) : null"));
	}
}
