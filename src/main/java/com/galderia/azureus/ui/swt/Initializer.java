/*
 * Starts the program and drives its start-up. main records the start time and hands a new
 * Initializer to SWTThread. runInSWTThread shows the splash, and the splash's hide listener
 * reveals the main window if run() has already built it. run() sets up the settings defaults,
 * starts the core and its platform, time sync, init.xml and update checks, then builds the main
 * window. Any failure ends in stopIt. Task and progress reports go out to the registered
 * listeners.
 */
package com.galderia.azureus.ui.swt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.update.UpdateManager;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.IUIIntializer;
import com.galderia.azureus.ui.InitializerListener;
import com.galderia.azureus.ui.html.zona.CurrentTimeSync;
import com.galderia.azureus.ui.html.zona.InitXMLLoader;
import com.galderia.azureus.ui.html.zona.Splash;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;

import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.update.UpdateReporter;
import ru.quasatec.update.binfiles.BinUpdateChecker;

/**
 * The program's start: the settings, the engine core with its plugins, the UI thread, the splash and
 * the main window, which shows when the splash hides.
 */
public class Initializer implements IUIIntializer {

	private static final Logger LOGGER = LoggerFactory.getLogger(Initializer.class);

	/** When the program started, in SystemTime milliseconds. */
	public static long startTime;

	private final boolean minimized;

	private final List<InitializerListener> listeners = new CopyOnWriteArrayList<InitializerListener>();

	/**
	 * Volatile, since stopIt and the splash listener may read it from a thread other than the one
	 * that runs run().
	 */
	private volatile AzureusCore core;

	private volatile MainWindow mainWindow;

	private int progress;

	/**
	 * @param args "/MINIMIZED" (as the run-at-login entry starts it) opens the window minimised
	 */
	public Initializer(String[] args) {
		boolean min = false;
		for (String arg : args) {
			// Because of |=, any matching argument in any case (e.g. "/minimized") sets the flag,
			// and a later argument never clears it.
			min |= "/MINIMIZED".equalsIgnoreCase(arg);
		}
		minimized = min;
	}

	public static void main(String[] args) {
		startTime = SystemTime.getCurrentTime();
		SWTThread.createInstance(new Initializer(args));
		System.exit(0);
	}

	/**
	 * On the UI thread, before run(): the splash; the main window shows when it hides.
	 */
	@Override
	public void runInSWTThread() {
		Splash.show(Display.getCurrent(), new Splash.IHideListener() {
			@Override
			public void onHide() {
				// If the splash hides before run() has created the window, the null check skips it
				// and nothing is shown here.
				if (mainWindow != null) {
					mainWindow.setVisible(true);
				}
			}
		});
	}

	@Override
	public void run() {
		try {
			PlatformManager platformManager = PlatformManagerFactory.getPlatformManager();
			ConfigurationDefaults.getInstance().addValueCustomizators(platformManager.getValueCustomizators());

			reportCurrentTask("splash.initializeGui");
			core = AzureusCoreFactory.create();
			core.start();
			platformManager.startup(core);
			CurrentTimeSync.init();
			InitXMLLoader.INSTANCE.init();
			PluginInterface pi = core.getPluginManager().getDefaultPluginInterface();
			UpdateManager updateManager = pi.getUpdateManager();
			updateManager.registerUpdatableComponent(new BinUpdateChecker(pi));
			updateManager.createUpdateCheckInstance().start();
			new UpdateReporter().start();
			// One step of 10 once the core and update checks are running, so progress goes from 0
			// to 10.
			increaseProgress();

			mainWindow = new MainWindow(SWTThread.getInstance().getDisplay(), this);
			mainWindow.init(core);
		} catch (Throwable e) {
			LOGGER.error("start failed", e);
			// Catches any Throwable, Errors included, so a failed start still stops the core and
			// terminates the UI thread.
			stopIt(false, false);
		}
	}

	@Override
	public void stopIt(boolean for_restart, boolean close) {
		try {
			// core is null if create() threw, and isStarted() keeps stop() from running on a core
			// whose start failed.
			if (core != null && core.isStarted()) {
				core.stop();
			}
		} finally {
			// In finally, so the UI thread is terminated even when core.stop() throws.
			SWTThread.getInstance().terminate();
		}
	}

	@Override
	public void addListener(InitializerListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(InitializerListener l) {
		listeners.remove(l);
	}

	@Override
	public void increaseProgress() {
		// The field grows before the cap is applied: after 11 calls it holds 110, but 100 is
		// reported.
		reportPercent(Math.min(100, progress += 10));
	}

	@Override
	public void abortProgress() {
		// Reports 100 and leaves the progress field unchanged.
		reportPercent(100);
	}

	@Override
	public void reportCurrentTask(String string) {
		LOGGER.debug("start: {}", string);
		// The copy-on-write list lets listeners be added or removed during this loop, and the loop
		// sees a snapshot.
		for (InitializerListener l : listeners) {
			l.reportCurrentTask(string);
		}
	}

	@Override
	public void reportPercent(int percent) {
		for (InitializerListener l : listeners) {
			l.reportPercent(percent);
		}
	}

	/** The page is in the main window: init.xml's settings apply (its filters need the page's classes). */
	@Override
	public void initializationComplete() {
		InitXMLLoader.INSTANCE.applyConfigParameters();
		LOGGER.debug("start complete in {} ms", SystemTime.getCurrentTime() - startTime);
	}

	@Override
	public boolean isMinimized() {
		return minimized;
	}
}
