package com.galderia.azureus.ui.html.zona;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.utils.ValueHolder;

/**
 * The embedded page: the browser in the main shell, the page listeners and what they share.
 */
public class ZonaBrowser {

	/**
	 * Set: the provider plugin copies its page into the html folder at start; null: the folder is deleted.
	 */
	public static final ValueHolder<Boolean> NO_COVER = new ValueHolder<Boolean>(Boolean.TRUE);

	/**
	 * The relative links of a page, a style sheet or a script: src="…", href="…" and url(…).
	 */
	private static final Pattern LINK = Pattern.compile("(?:src|href)\\s*=\\s*[\"']([^\"'#?]+)|url\\(\\s*[\"']?([^\"')#?]+)");

	public static File getHtmlDir() {
		return FileUtil.getUserFile("html");
	}

	/**
	 * Copies the resource at path (relative to base) into destDir under the same path and, for a page, a
	 * style sheet or a script read in charset, every resource its relative links name, each once.
	 */
	public static void copyResource(String path, URL base, File destDir, HashSet<String> visited, String charset) throws IOException {
		if (!visited.add(path)) {
			return;
		}
		File dest = new File(destDir, path);
		FileUtil.mkdirs(dest.getParentFile());
		try (InputStream is = new URL(base, path).openStream()) {
			Files.copy(is, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (!path.matches("(?i).*\\.(html?|css|js)")) {
			return;
		}
		String folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
		Matcher m = LINK.matcher(new String(Files.readAllBytes(dest.toPath()), charset));
		while (m.find()) {
			String link = m.group(1) != null ? m.group(1) : m.group(2);
			if (!link.contains(":") && !link.startsWith("/")) {
				copyResource(new URL(new URL("file:/" + folder), link).getPath().substring(1), base, destDir, visited, charset);
			}
		}
	}
}
