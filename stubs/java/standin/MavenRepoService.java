/*
 * Stand-in for a public Maven repository (maven.alfresco.com's Nexus, SourceGrabber.URLS): a request
 * for <path>/<name>-sources.jar is answered with a jar made on the fly from the data folder
 * standin/maven.alfresco.com/<path>/<name>-sources/ (its files become the jar's entries); any other
 * path, or a sources jar with no such folder, is served as a data file or 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class MavenRepoService implements StandInServer.Service {
	static final String HOST = "maven.alfresco.com";

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		URL folder = path.endsWith(".jar")
				? getClass().getClassLoader().getResource("standin/" + HOST + path.substring(0, path.length() - 4) + "/")
				: null;
		if (folder == null || !"file".equals(folder.getProtocol())) {
			StandInServer.serveFile(exchange, HOST, path);
			return;
		}
		Path root;
		try {
			root = Path.of(folder.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(jar)) {
			for (Path file : files) {
				out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
		StandInServer.send(exchange, 200, "application/java-archive", jar.toByteArray());
	}
}
