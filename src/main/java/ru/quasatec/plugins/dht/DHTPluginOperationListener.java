package ru.quasatec.plugins.dht;

/**
 * Per-operation callbacks keyed by the raw key bytes; complete reports whether a timeout occurred.
 */
public interface 
DHTPluginOperationListener
{
	public void
	starts(byte[] key);
	
	/**
	 * Encrypted DHT values will be scattered pseudo-randomly to make intercetion
	 * difficult. If not enabled then encrypted values use the normal placement
	 * strategy and this is useless
	 */
	
	public void
	diversified();
	
	public void
	valueRead(
		DHTPluginContact	originator,
		DHTPluginValue		value);
	
	public void
	valueWritten(
		DHTPluginContact	target,
		DHTPluginValue		value);
	
	public void
	complete(
		byte[]				key,
		boolean				timeout_occurred);
}
