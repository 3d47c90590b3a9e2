package org.lanlelin.azureus2.core3.download;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;

import ru.quasatec.i18n.MessageText;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * 
 * Разбираюсь со свободным местом на диске
 *
 */
public class DiskSpace {

	/**
	 * Eager singleton built at class load. The constructor is private, so getInstance is the only
	 * way to reach it.
	 */
	private static DiskSpace instance = new DiskSpace();

	private DiskSpace() {

	}

	/**
	 * 
	 * @return список дисков и сколько на них свободно
	 */
	public Map<String, Long> getFreeSpace() {
		Map<String, Long> list = new HashMap<String, Long>();
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			// Keyed by the root's path, such as "C:\" or "/". getUsableSpace gives 0 for a root it
			// cannot read.
			list.put(roots[i].getPath(), roots[i].getUsableSpace());
		}
		return list;
	}

	/**
	 * 
	 * @param drive путь на диске
	 * @return количество свободного места на нем
	 */
	public long getFreeSpaceOnDrive(String drive) {
		// под виндой нам нужно указывать диск как C:\\ и т.п.,
		// поэтому берем только первую букву пути; без букв дисков - сам путь
		File file = File.separatorChar == '\\' ? new File(drive.substring(0, 1) + ":\\") : existing(drive);
		// On Windows it needs a non-empty path, since substring(0, 1) throws on an empty one.
		// getUsableSpace gives 0 if the built root is not a partition.
		return file.getUsableSpace();
	}

	/**
	 * 
	 * @param downloadManager текущие закачка
	 * @return количество свободного места на диске для этой закачки
	 */
	public long getFreeSpaceOnDrive(DownloadManager downloadManager) {
		return this.getFreeSpaceOnDrive(downloadManager.getSaveLocation()
				.getAbsolutePath());
	}

	/**
	 * 
	 * @param downloadManager текущие закачка
	 * @return сколько места останется на диске после текущей закачки
	 *         (отрицательное значение - места не хватает)
	 */
	public long spaceForDownload(DownloadManager downloadManager) {
		long freeSpace = this.getFreeSpaceOnDrive(downloadManager);
		long size = 0;
		for (DiskManagerFileInfo managerFileInfo : downloadManager
				.getDiskManagerFileInfoSet().getFiles()) {
			if (!managerFileInfo.isSkipped()) {
				// Skipped files are left out, so only selected files count toward the needed
				// space.
				size += managerFileInfo.getLength();
			}
		}
		// For example, 10 GiB free and 12 GiB selected gives -2 GiB. A negative result means a
		// shortfall.
		return freeSpace - size;
	}

	/**
	 * 
	 * @param downloadManager
	 * @return имя диска в виде C:
	 */
	public String getDrive(DownloadManager downloadManager) {
		// Takes the first two characters, such as "D:" from "D:\Movies", so the path must be at
		// least two characters long; without drive letters, the folder whose space is read.
		String path = downloadManager.getAbsoluteSaveLocation().getAbsolutePath();
		return File.separatorChar == '\\' ? path.substring(0, 2) : existing(path).getPath();
	}

	/** The path, or the nearest folder above it that exists (a download's files are made later). */
	private static File existing(String path) {
		File file = new File(path).getAbsoluteFile();
		while (!file.exists() && file.getParentFile() != null) {
			file = file.getParentFile();
		}
		return file;
	}

	/**
	 * 
	 * Происходит проверка - хватает ли на диске места для закачки
	 * 
	 * Если места не хватает, то сработает 
	 * 
	 * {@link ru.quasatec.download.DownloadManager#checkAndRemoveOldDownloads(boolean, DownloadManager)}
	 * 
	 * Если места не хватает и произошло не удаление старых закачек, то покажет окно
	 * c ошибкой
	 * 
	 * @param downloadManager текущая закачка
	 */
	public void isEnoughSpaceForDownload(DownloadManager downloadManager) {
		long space = this.spaceForDownload(downloadManager);
		// Zero left counts as enough; only a negative result acts.
		if (space < 0) {
			boolean result = ru.quasatec.download.DownloadManager.instance()
					.checkAndRemoveOldDownloads(true, downloadManager);
			// Retries after each successful removal and stops when space suffices or nothing more
			// can be removed.
			if (result) {
				// мы кого-то удалили, пробуем еще раз
				this.isEnoughSpaceForDownload(downloadManager);
			} else {
				// мы никого не смогли удалить, пишем что на диске нет места
				String drive = this.getDrive(downloadManager);
				// Integer division turns the shortfall into whole MiB, so 5,500,000 bytes shows as
				// 5.
				BrowserFunctionInvoker
						.showWarning(MessageText
								.getString(
										"DiskSpace.warning",
										new String[] { String.valueOf(-space / 1024 / 1024),
												drive }));
			}
		}
	}

	/**
	 * 
	 * Если места для закачки не хватает, в отдельном потоке дожидается,
	 * пока оно освободится, и только потом запускает рестарт закачки
	 * 
	 * @param downloadManager какую закачку рестартим
	 */
	public void restartDownload(final DownloadManager downloadManager) {
		final String path = downloadManager.getSaveLocation().getAbsolutePath();
		final long freeSpace = this.getFreeSpaceOnDrive(path);
		final long size = downloadManager.getSize();
		// Checks the full getSize, not just the unskipped files as spaceForDownload does.
		if (size > freeSpace) {
			// нужно заново стартовать
			Thread t = new Thread(new Runnable() {
				public void run() {
					// ждем появления достаточного места
					long freeSpace = DiskSpace.this.getFreeSpaceOnDrive(path);
					while (size > freeSpace) {
						try {
							// Polls every 5 s. An interrupt is only printed and the wait keeps
							// going.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						freeSpace = DiskSpace.this.getFreeSpaceOnDrive(path);
					}
					// когда места стало хватать - рестартим через recheck
					downloadManager
							.forceRecheck(new ForceRecheckListener() {
								public void forceRecheckComplete(
										DownloadManager checkedManager) {
									// по завершению чекинга заново нажимаем кнопку старт
									checkedManager.setStateQueued();
								}
							});
				}

			});
			t.start();
		}

	}

	public static DiskSpace getInstance() {
		return instance;
	}

}
