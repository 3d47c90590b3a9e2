package ru.quasatec.sync.manager.support;

import ru.normevel.core.utils.PairValue;

/**
 * An entity id with the id of its torrent (null when there is none).
 */
public class EntityAndTorrentPair extends PairValue<String, String> {

	public static EntityAndTorrentPair create(String entityId, String torrentId) {
		return new EntityAndTorrentPair(entityId, torrentId);
	}

	private EntityAndTorrentPair(String entityId, String torrentId) {
		super(entityId, torrentId);
	}
}
