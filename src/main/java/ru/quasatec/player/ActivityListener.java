package ru.quasatec.player;

/**
 * Mouse and keyboard activity listener for the media player
 * 
 */
public interface ActivityListener {
	
	public void mouseScrolled(int amount);

	public void mouseMoved(int x, int y);

	public void mouseClick(int x, int y, int button);

	public void mouseDoubleClick(int x, int y);
	
	public void keyPressed(int keyCode, char character, int stateMask);
	
	/**
	 * Unlike the other mouse events, this carries no position or button.
	 */
	public void mouseExited();
}
