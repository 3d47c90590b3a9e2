/*
 * Stand-in for the torrent engine's look-up among an alert's related objects.
 */
package org.lanlelin.azureus2.core3.logging;

public class LogRelationUtils {

	/** The first related object that is an instance of cla, or null. */
	public static Object queryForClass(Object[] relatedObjects, Class<?> cla) {
		if (relatedObjects != null) {
			for (Object object : relatedObjects) {
				if (cla.isInstance(object)) {
					return object;
				}
			}
		}
		return null;
	}
}
