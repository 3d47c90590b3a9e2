/*
 * A read-only view of a stored DHT value with its creation time, version and flags.
 */
package ru.quasatec.plugins.dht;

public interface 
DHTPluginValue
{
	public byte[]
	getValue();
	
	public long
	getCreationTime();
	
	public long
	getVersion();
	
	public int
	getFlags();
}
