/*
 * Stand-in for the torrent engine's update manager: installers stage their resources in a folder
 * under the user folder and carry out their file actions in order when installed. A check run asks
 * each registered component in turn for its updates (waiting for it at most its maximum check time),
 * then downloads each offered update, whose component installs or stages it; what happens is logged.
 */
package org.lanlelin.azureus2.pluginsimpl.local.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.SystemProperties;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.update.UpdatableComponent;
import org.lanlelin.azureus2.plugins.update.Update;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstance;
import org.lanlelin.azureus2.plugins.update.UpdateChecker;
import org.lanlelin.azureus2.plugins.update.UpdateException;
import org.lanlelin.azureus2.plugins.update.UpdateInstaller;
import org.lanlelin.azureus2.plugins.update.UpdateInstallerListener;
import org.lanlelin.azureus2.plugins.update.UpdateManager;
import org.lanlelin.azureus2.plugins.update.UpdateManagerListener;
import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton whose components, listeners, check instances and installers live in copy-on-write
 * lists, so each can be iterated while other threads add to it. A check instance copies the
 * component list when it is created, so a component registered afterwards is not asked by that
 * check. Its completed flag is set in a finally block, so it turns true even when the check thread
 * throws. Installers stay listed until installNow ends, whether the install succeeds or fails.
 */
public class UpdateManagerImpl implements UpdateManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateManagerImpl.class);

	private static final UpdateManagerImpl INSTANCE = new UpdateManagerImpl();

	private final List<UpdatableComponent> components = new CopyOnWriteArrayList<>();
	private final List<UpdateManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final List<UpdateCheckInstance> checkInstances = new CopyOnWriteArrayList<>();
	private final List<UpdateInstaller> installers = new CopyOnWriteArrayList<>();

	public static UpdateManagerImpl getSingleton() {
		return INSTANCE;
	}

	@Override
	public void registerUpdatableComponent(UpdatableComponent component) {
		components.add(component);
	}

	@Override
	public UpdateCheckInstance createUpdateCheckInstance() {
		UpdateCheckInstance instance = new CheckInstance();
		checkInstances.add(instance);
		for (UpdateManagerListener l : listeners) {
			l.checkInstanceCreated(instance);
		}
		return instance;
	}

	@Override
	public void addListener(UpdateManagerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(UpdateManagerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public UpdateCheckInstance[] getCheckInstances() {
		return checkInstances.toArray(new UpdateCheckInstance[0]);
	}

	@Override
	public UpdateInstaller[] getInstallers() {
		return installers.toArray(new UpdateInstaller[0]);
	}

	@Override
	public UpdateInstaller createInstaller() throws UpdateException {
		File dir = FileUtil.getUserFile("updates" + File.separator + SystemTime.getCurrentTime());
		if (!FileUtil.mkdirs(dir)) {
			throw new UpdateException("can't create " + dir);
		}
		Installer installer = new Installer(dir);
		installers.add(installer);
		return installer;
	}

	private class CheckInstance implements UpdateCheckInstance {

		private final List<UpdatableComponent> checked = new ArrayList<>(components);
		private volatile boolean complete;

		@Override
		public void start() {
			new AEThread2("update check", true) {
				@Override
				public void run() {
					try {
						List<UpdateImpl> updates = new ArrayList<>();
						for (UpdatableComponent component : checked) {
							check(component, updates);
						}
						for (UpdateImpl update : updates) {
							LOGGER.info("update offered: {} (new version {}), downloading", update.getName(), update.getNewVersion());
							if (!update.getDownloader().download()) {
								LOGGER.info("update {}: its component did not take the download", update.getName());
							}
						}
					} finally {
						complete = true;
					}
				}
			}.start();
		}

		private void check(final UpdatableComponent component, final List<UpdateImpl> updates) {
			final CountDownLatch done = new CountDownLatch(1);
			component.checkForUpdate(new UpdateChecker() {
				@Override
				public Update addUpdate(String name, String[] description, String newVersion, ResourceDownloader downloader, int restartRequired) {
					UpdateImpl update = new UpdateImpl(name, newVersion, downloader);
					updates.add(update);
					return update;
				}

				@Override
				public UpdateInstaller createInstaller() throws UpdateException {
					return UpdateManagerImpl.this.createInstaller();
				}

				@Override
				public void reportProgress(String text) {
					LOGGER.info("{}: {}", component.getName(), text);
				}

				@Override
				public void completed() {
					done.countDown();
				}

				@Override
				public void failed() {
					LOGGER.warn("{}: update check failed", component.getName());
				}
			});
			try {
				if (!done.await(component.getMaximumCheckTime(), TimeUnit.SECONDS)) {
					LOGGER.warn("{}: update check not completed in {} s", component.getName(), component.getMaximumCheckTime());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public boolean isCompleteOrCancelled() {
			return complete;
		}
	}

	private class Installer implements UpdateInstaller {

		private final File dir;
		private final Map<String, File> resources = new HashMap<>();
		private final List<String[]> actions = new ArrayList<>();

		Installer(File dir) {
			this.dir = dir;
		}

		@Override
		public void addResource(String name, InputStream data) throws UpdateException {
			File file = new File(dir, name);
			try {
				Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UpdateException("can't stage " + name, e);
			}
			resources.put(name, file);
		}

		@Override
		public void addMoveAction(String from, String to) {
			actions.add(new String[] {from, to});
			LOGGER.info("staged in {}: move {} to {}", dir, from, to);
		}

		@Override
		public void addRemoveAction(String path) {
			actions.add(new String[] {path, null});
		}

		@Override
		public String getInstallDir() {
			return new File(SystemProperties.getApplicationPath()).getPath();
		}

		@Override
		public void installNow(UpdateInstallerListener listener) {
			try {
				for (String[] action : actions) {
					// An action path that matches a name staged with addResource resolves to the
					// staged file; any other path is taken as a file path as given. A null target
					// marks a remove, and the first IOException stops the remaining actions.
					File from = resources.containsKey(action[0]) ? resources.get(action[0]) : new File(action[0]);
					listener.reportProgress((action[1] == null ? "remove " : "move ") + from);
					if (action[1] == null) {
						Files.deleteIfExists(from.toPath());
					} else {
						Files.move(from.toPath(), new File(action[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				listener.complete();
			} catch (IOException e) {
				listener.failed(new UpdateException("install failed", e));
			} finally {
				installers.remove(this);
			}
		}
	}
}
