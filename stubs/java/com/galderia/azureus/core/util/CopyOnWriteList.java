/*
 * Stand-in for the torrent engine's list that is copied on each change, so that it may be iterated
 * while listeners are added or removed.
 */
package com.galderia.azureus.core.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyOnWriteList<T> implements Iterable<T> {

	private final CopyOnWriteArrayList<T> list = new CopyOnWriteArrayList<>();

	public void add(T item) {
		list.add(item);
	}

	public boolean remove(T item) {
		return list.remove(item);
	}

	@Override
	public Iterator<T> iterator() {
		return list.iterator();
	}
}
