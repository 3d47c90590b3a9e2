package ru.quasatec.plugins.dht;

/**
 * Callback for DHT-wide events. The contact passed in describes the local node's changed address.
 */
public interface 
DHTPluginListener
{
		/**
		 * Reports that the DHT's address has changed due to network interface (or related)
		 * changes.
		 */
	
	public void
	localAddressChanged(
		DHTPluginContact		new_address);
}
