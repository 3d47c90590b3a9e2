package ru.quasatec.plugins.dht;

/**
 * Per-key statistics: the counts and rates are ints, and the diversification is a single byte.
 */
public interface 
DHTPluginKeyStats
{
		/**
		 * get number of entries found for key
		 * @return
		 */
	
	public int
	getEntryCount();
	
		/**
		 * Get the size of the found for the key use during encoding
		 * @return
		 */
	
	public int
	getSize();
	
		/**
		 * gets the recent reads per minute
		 * @return
		 */
	
	public int
	getReadsPerMinute();
	
	public byte
	getDiversification();
}
