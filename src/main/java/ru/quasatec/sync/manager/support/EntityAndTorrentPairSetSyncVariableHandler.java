package ru.quasatec.sync.manager.support;

/**
 * A set of (entity id, torrent id) pairs, each kept as a JSON array of the two.
 */
public abstract class EntityAndTorrentPairSetSyncVariableHandler extends SetSyncVariableHandler<EntityAndTorrentPair> {

	@Override
	protected Object itemToJSON(EntityAndTorrentPair item) {
		return new Object[] { item.getFirstValue(), item.getSecondValue() };
	}

	@Override
	protected EntityAndTorrentPair itemFromJSON(Object json) {
		Object[] pair = (Object[]) json;
		return EntityAndTorrentPair.create((String) pair[0], (String) pair[1]);
	}
}
