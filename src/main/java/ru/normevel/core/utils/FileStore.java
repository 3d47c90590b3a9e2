package ru.normevel.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The whole text of one file, in UTF-8. Failures are logged, not thrown. */
public class FileStore {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileStore.class);

	private final File m_file;

	public FileStore(File file) {
		m_file = file;
	}

	/** @return the text, or null when the file is missing or cannot be read */
	public String load() {
		if(!m_file.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(m_file.toPath()), Utils.UTF_8_CHARSET);
		} catch(IOException e) {
			LOGGER.error("Can't load " + m_file, e);
			return null;
		}
	}

	/** Replaces the text: it is written to a temporary file beside, which then takes the file's place. */
	public synchronized void save(String text) {
		File tmp = new File(m_file.getPath() + ".tmp");
		try {
			File dir = m_file.getAbsoluteFile().getParentFile();
			if(dir != null) {
				dir.mkdirs();
			}
			Files.write(tmp.toPath(), text.getBytes(Utils.UTF_8_CHARSET));
			Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(IOException e) {
			LOGGER.error("Can't save " + m_file, e);
		}
	}
}
