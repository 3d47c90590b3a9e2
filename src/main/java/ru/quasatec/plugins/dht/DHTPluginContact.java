package ru.quasatec.plugins.dht;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Remote DHT node. The two isAlive forms are a blocking check with a timeout and a background
 * check reported to a listener.
 */
public interface 
DHTPluginContact
{
	public String
	getName();
	
	public InetSocketAddress
	getAddress();
	
	public byte
	getProtocolVersion();
	
		/**
		 * Returns whether the other side is alive at the current time
		 * @param timeout
		 * @return
		 */
	
	public boolean     
	isAlive(
		long		timeout);
	
		// in the background. When the call completes isAlive is updated
	
	public void
	isAlive(
		long							timeout,
		DHTPluginOperationListener		listener);
	
	public boolean
	isOrHasBeenLocal();
	
	public Map
	openTunnel();
	
	public byte[]
	read(
		DHTPluginProgressListener		progress_listener,
		byte[]							key,
		byte[]							secondary_key,
		long							timeout);
}
