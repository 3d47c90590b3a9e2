package ru.quasatec.utils;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.httpclient.methods.PostMethod;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.http.HttpHelper;
import ru.quasatec.variables.Variable;

/**
 * Sends what the analysis of a torrent's file found (its raw media info) to the program's server,
 * ZONA_URL/fileinfo, so the search index can tell it for the torrent.
 */
public class FileInfoUploader {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileInfoUploader.class);

	private static final FileInfoUploader INSTANCE = new FileInfoUploader();

	public static FileInfoUploader instance() {
		return INSTANCE;
	}

	/** A failure is logged. */
	public void uploadPartialFileInfo(String torrentHash, URL url, DiskManagerFileInfo file, String rawInfo) {
		PostMethod method = new PostMethod(Variable.ZONA_URL + "/fileinfo");
		method.addParameter("hash", torrentHash);
		method.addParameter("url", String.valueOf(url));
		method.addParameter("index", String.valueOf(file.getIndex()));
		method.addParameter("name", file.getFile(true).getName());
		method.addParameter("size", String.valueOf(file.getLength()));
		method.addParameter("info", rawInfo == null ? "" : rawInfo);
		try {
			HttpHelper.executeMethod(method);
			LOGGER.info("file info of " + torrentHash + "/" + file.getIndex() + " sent");
		} catch (IOException e) {
			LOGGER.error("can't send the file info of " + torrentHash, e);
		}
	}
}
