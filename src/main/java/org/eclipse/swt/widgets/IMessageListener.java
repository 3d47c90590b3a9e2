/*
 * Callback that receives the two parameters of a window message.
 */
package org.eclipse.swt.widgets;

public interface IMessageListener {

	void handle(int wParam, int lParam);

}
