/*
 * Walks the local Maven-style folder tree named by the first argument and downloads missing source
 * jars. Only leaf folders, those with no subfolders, are examined. When a leaf holds fewer source
 * jars than binary jars, each jar whose sibling -sources.jar is missing or empty is fetched from
 * URLS, using its path relative to the root as the URL suffix. The first URL that downloads
 * without an IOException ends the attempts for that jar.
 */
package ru.normevel.core.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import ru.normevel.core.download.FileDownload;

public class SourceGrabber {
	private final static String SOURCES_JAR = "-sources.jar", JAR = ".jar";
	public final static String[] URLS = {"http://maven.alfresco.com/nexus/content/repositories/public/"};

	public static void main(String[] args) throws IOException {
		// The walk starts from the canonical folder, so each file's absolute path begins with rootDir.
		File dir = new File(args[0]).getCanonicalFile();
		String rootDir = dir.getCanonicalPath();
		
		searchJars(dir, rootDir);
	}

	private static void searchJars(File dir, final String rootDir) {
		if(dir.isDirectory()) {
			File[] dirs = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});

			if(dirs.length == 0) {
				File[] jars = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						String n = pathname.getName();
						return pathname.isFile() && n.endsWith(JAR) && !n.endsWith(SOURCES_JAR);
					}
				});

				if(jars.length > 0) {
					File[] sourceJars = dir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isFile() && pathname.getName().endsWith(SOURCES_JAR);
						}
					});

					// The counts are only a pre-check; the per-jar test below decides what is
					// downloaded, and a folder with equal counts is not examined further.
					if(sourceJars.length < jars.length) {
						for(File jar: jars) {
							String fn = jar.getName();
							File sourceJar = new File(dir, fn.substring(0, fn.lastIndexOf(JAR)) + SOURCES_JAR);
							
							if(!sourceJar.exists() || sourceJar.length() <= 0) {
								// Example: root /repo and /repo/org/x/1.0/x-1.0-sources.jar give
								// org/x/1.0/x-1.0-sources.jar; the +1 drops the separator, and
								// backslashes become slashes for the URL.
								String shortPath = sourceJar.getAbsolutePath().substring(rootDir.length() + 1).replace('\\', '/');

								System.out.println("download " + shortPath);

								for(String url: URLS) {
									try {
										FileDownload.download(url + shortPath, sourceJar, null, null, -1);
										break;
									}
									catch (IOException e) {
										System.err.println(e);
									}
								}
							}
						}
					}
				}
			}
			else {
				for(File sub: dirs) {
					searchJars(sub, rootDir);
				}
			}
		}
	}
}
