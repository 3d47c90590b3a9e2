/*
 * Shared server-side helpers for TV parsers, used to write JSON output files and build broadcast
 * links.
 */
package ru.normevel.tv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.broadcast.base.ServerMapHelper;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;

public class ServerTVParserBase extends ServerMapHelper {
	/**
	 * Writes the value as JSON text in UTF-8 to the named file in parserDir, replacing any
	 * existing content, and returns that file.
	 */
	public static File writeFile(File parserDir, String name, Object json) throws IOException {
		File result = new File(parserDir, name);

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result), UTF8));

		writer.write(JSON.toString(json));
		writer.close();

		return result;
	}

	public static BroadcastLink getBroadcastLink(String mediaType, String url, long date) {
		// Returns null when BroadcastLink.getLink derives no link from the media type and url.
		String link = BroadcastLink.getLink(mediaType, url);
		return !StringHelper.isEmpty(link) ? new BroadcastLink(link, date, "ru", null) : null;
	}
}
