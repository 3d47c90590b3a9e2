/*
 * Stand-in for the torrent engine's update manager: installers stage their resources in a folder
 * under the user folder and carry out their file actions in order when installed. This engine runs no
 * update checks: there is no check instance, and none is ever created for a listener to hear of.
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

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstance;
import org.lanlelin.azureus2.plugins.update.UpdateException;
import org.lanlelin.azureus2.plugins.update.UpdateInstaller;
import org.lanlelin.azureus2.plugins.update.UpdateInstallerListener;
import org.lanlelin.azureus2.plugins.update.UpdateManager;
import org.lanlelin.azureus2.plugins.update.UpdateManagerListener;

public class UpdateManagerImpl implements UpdateManager {

	private static final UpdateManagerImpl INSTANCE = new UpdateManagerImpl();

	private final List<UpdateInstaller> installers = new CopyOnWriteArrayList<>();

	public static UpdateManagerImpl getSingleton() {
		return INSTANCE;
	}

	@Override
	public void addListener(UpdateManagerListener listener) {
	}

	@Override
	public UpdateCheckInstance[] getCheckInstances() {
		return new UpdateCheckInstance[0];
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
		}

		@Override
		public void addRemoveAction(String path) {
			actions.add(new String[] {path, null});
		}

		@Override
		public void installNow(UpdateInstallerListener listener) {
			try {
				for (String[] action : actions) {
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
