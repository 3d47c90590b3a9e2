package ru.quasatec.download;

import java.util.List;
import java.util.Set;

/**
 * One item of the program's download list: a torrent of the engine or a stream copied to a file.
 */
public interface IDownload {

	String getId();

	/** Kept only while it plays, not as a download of its own. */
	boolean isPlayOnly();

	void delete(boolean removeData);

	void deleteFiles(List<Integer> indexes);

	void pause();

	void resume();

	void pauseFiles(Set<Integer> indexes);

	void resumeFiles(Set<Integer> indexes);

	void moveUp();

	void moveDown();

	void open();

	void openFile(int index);

	boolean isFilePlayable(int index);

	List<FileInfo> getFiles();
}
