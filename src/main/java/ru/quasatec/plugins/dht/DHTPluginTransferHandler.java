package ru.quasatec.plugins.dht;

/**
 * Handler registered by name that answers remote reads and receives remote writes. Both calls
 * carry the originating contact and the raw key bytes.
 */
public interface 
DHTPluginTransferHandler
{
	public String
	getName();
	
	public byte[]
	handleRead(
		DHTPluginContact	originator,
		byte[]				key);
	
		/**
		 * 
		 * @param originator
		 * @param key
		 * @param value - note that flags will be added onto this value by the caller to represent data source.
		 * If these flags are already set they will be ignored on the assumption they originated from this
		 * DHT 9the put might be being announced by the transport in some way).
		 */
	
	public void
	handleWrite(
		DHTPluginContact	originator,
		byte[]				key,
		byte[]				value);
}
