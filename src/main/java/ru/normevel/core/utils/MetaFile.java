package ru.normevel.core.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A text file read or written line by line (UTF-8). The reader and the writer open on first use; the writer starts
 * the file anew. While one of them is open the file is in use: getMetaFileFor gives the same instance, and
 * getNotUsingMetaFiles leaves it out.
 */
public class MetaFile {
	// files in use, by absolute path
	private static final Map<String, MetaFile> USING = new HashMap<String, MetaFile>();

	private final File m_file;
	private BufferedReader m_reader;
	private BufferedWriter m_writer;

	private MetaFile(File file) {
		m_file = file.getAbsoluteFile();
	}

	public static boolean exists(File file) {
		return file.isFile();
	}

	/** The instance in use for the file, or a new one. */
	public static MetaFile getMetaFileFor(File file) {
		synchronized(USING) {
			MetaFile using = USING.get(file.getAbsolutePath());
			return using != null ? using : new MetaFile(file);
		}
	}

	/** The files of the folder that are not in use; none when the folder is missing. */
	public static List<MetaFile> getNotUsingMetaFiles(File dir) {
		List<MetaFile> result = new ArrayList<MetaFile>();
		File[] files = dir.listFiles();
		if(files == null) {
			return result;
		}
		synchronized(USING) {
			for(File file : files) {
				if(file.isFile() && !USING.containsKey(file.getAbsolutePath())) {
					result.add(new MetaFile(file));
				}
			}
		}
		return result;
	}

	/** @return the next line, or null at the end */
	public synchronized String readLine() throws IOException {
		if(m_reader == null) {
			m_reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_file), Utils.UTF_8_CHARSET));
			setUsing(true);
		}
		return m_reader.readLine();
	}

	public synchronized void writeLine(String line) throws IOException {
		if(m_writer == null) {
			m_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_file), Utils.UTF_8_CHARSET));
			setUsing(true);
		}
		m_writer.write(line);
		m_writer.newLine();
	}

	/** Closes the reader and the writer; the file is no longer in use. */
	public synchronized void close() throws IOException {
		try {
			if(m_reader != null) {
				m_reader.close();
			}
			if(m_writer != null) {
				m_writer.close();
			}
		} finally {
			m_reader = null;
			m_writer = null;
			setUsing(false);
		}
	}

	/** Deletes the file; a reader or writer still open keeps its handle. */
	public boolean delete() {
		return m_file.delete();
	}

	private void setUsing(boolean using) {
		synchronized(USING) {
			if(using) {
				USING.put(m_file.getPath(), this);
			} else if(USING.get(m_file.getPath()) == this) {
				USING.remove(m_file.getPath());
			}
		}
	}

	@Override
	public String toString() {
		return m_file.getPath();
	}
}
