package ru.quasatec.player;

/**
 * Listener for online player start success
 * 
 * 
 */
public interface StartOnlineListener {

	/**
	 * Called on initialization success
	 * @param url for streaming
	 */
	public void startSuccess(String url);
	
	/**
	 * Called on init fail
	 */
	public void startFail(String msg);
}
