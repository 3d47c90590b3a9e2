package ru.normevel.core.tools;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

public class ClassHelper {

	/** The simple name; for an anonymous class the binary name after the last dot, e.g. "Outer$1". */
	public static String getClassName(Class<?> clazz) {
		String name = clazz.getSimpleName();
		if(name.length() == 0) {
			name = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1);
		}
		return name;
	}

	public static String getThreadName(Class<?> clazz) {
		return getClassName(clazz);
	}

	/**
	 * The developer's Eclipse workspace: the nearest folder holding .metadata above the location this
	 * class was loaded from; null when there is none (a production install).
	 */
	public static File getWorkspaceFolder() {
		try {
			CodeSource source = ClassHelper.class.getProtectionDomain().getCodeSource();
			File f = source == null ? null : new File(source.getLocation().toURI());
			while(f != null && !new File(f, ".metadata").isDirectory()) {
				f = f.getParentFile();
			}
			return f;
		} catch(URISyntaxException | SecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
