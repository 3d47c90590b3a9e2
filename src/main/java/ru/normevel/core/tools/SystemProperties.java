/*
 * Prints the JVM system properties, or the process environment when the first argument is "env" in
 * any case and with surrounding spaces ignored, one "key - value" pair per line. It also offers
 * checks for a Windows system and for boolean environment flags.
 */
package ru.normevel.core.tools;

import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.StringHelper;

public class SystemProperties {
	public static void main(String[] args) {
		if(args.length > 0 && args[0].trim().toLowerCase().equals("env")) {
			printEnvironment();
		}
		else {
			printProperties();
		}
	}
	
	public static void printProperties() {
		printEntrySet(System.getProperties().entrySet());
	}
	
	public static void printEnvironment() {
		printEntrySet(System.getenv().entrySet());
	}

	private static void printEntrySet(Set<? extends Map.Entry<?, ?>> entrySet) {
		for(Map.Entry<?, ?> entry: entrySet) {
			System.out.println(entry.getKey() + " - " + entry.getValue());
		}
	}
	
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}
	
	/**
	 * When StringHelper.isEmpty accepts the value, def is returned; otherwise only "true" in any
	 * case gives true, so "yes" or "1" gives false.
	 */
	public static boolean getBoolEnv(String key, boolean def) {
		String str = System.getenv(key);
		
		if(StringHelper.isEmpty(str)) {
			return def;
		}
		
		return Boolean.parseBoolean(str);
	}
}
