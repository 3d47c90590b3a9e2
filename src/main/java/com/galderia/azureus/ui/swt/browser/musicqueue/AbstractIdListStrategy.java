/*
 * Holds ids in play order and in a shuffled copy, plus a pending list that setIdList fills and
 * useNextList promotes. The shuffling flag picks which list next and previous walk, and repeating
 * makes an automatic advance replay the same id.
 */
package com.galderia.azureus.ui.swt.browser.musicqueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AbstractIdListStrategy implements IQueueStrategy {
	
	private List<String> currIdList = new ArrayList<String>();
	private List<String> nextIdList = new ArrayList<String>();
	private List<String> shuffledList = new ArrayList<String>();
	
	private boolean shuffling;
	private boolean repeating;

	protected AbstractIdListStrategy() {
		super();
	}

	/**
	 * An ident not in the list gives the first id. For [a,b,c] and ident c, auto returns null to
	 * stop at the end, while a manual step wraps to a.
	 */
	@Override
	public synchronized String getNextMusicId(String ident, boolean auto) {
		if (repeating && auto) {
			return ident;
		}
		List<String> list = shuffling ? shuffledList : currIdList; 
		int idx = list.indexOf(ident);
		if (idx == list.size() - 1) {
			if (auto) {
				return null;
			} else {
				idx = -1;
			}
		}
		return list.size() > 0
				? list.get(idx + 1)
				: null;
	}

	/**
	 * Wraps backwards: for [a,b,c], ident a gives c, and an ident not in the list gives a.
	 */
	@Override
	public synchronized String getPreviousMusicId(String ident) {
		List<String> list = shuffling ? shuffledList : currIdList; 
		int idx = list.indexOf(ident);
		if (idx == -1) {
			idx = 1;
		} else if (idx == 0) {
			idx = list.size();
		}
		return list.size() > 0
				? list.get(idx - 1)
				: null;
	}
	
	public synchronized void removeId(String id) {
		currIdList.remove(id);
		shuffledList.remove(id);
	}
	
	public synchronized void setIdList(List<String> ids) {
		nextIdList.clear();
		if (ids != null) {
			nextIdList.addAll(ids);
		}
	}
	
	/**
	 * An empty pending list leaves both current lists as they are. Otherwise the pending list is
	 * copied once in order and once shuffled, then emptied, so each staged list is promoted only
	 * once.
	 */
	public synchronized void useNextList() {
		if (nextIdList == null || nextIdList.isEmpty()) {
			return;
		}
		currIdList.clear();
		currIdList.addAll(nextIdList);
		Collections.shuffle(nextIdList);
		shuffledList.clear();
		shuffledList.addAll(nextIdList);
		nextIdList.clear();
	}
	
	public List<String> getCurrIdList() {
		return currIdList;
	}

	@Override
	public void setShuffling(boolean value) {
		this.shuffling = value;
	}

	@Override
	public boolean isShuffling() {
		return shuffling;
	}

	@Override
	public void setRepeating(boolean value) {
		this.repeating = value;
	}

	@Override
	public boolean isReapeating() {
		return repeating;
	}

}
