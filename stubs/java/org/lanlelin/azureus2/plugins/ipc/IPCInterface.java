/*
 * Stand-in for the torrent engine's calls between plugins: invoke(name, args) calls the plugin's
 * public method of that name and number of parameters.
 */
package org.lanlelin.azureus2.plugins.ipc;

public interface IPCInterface {

	Object invoke(String methodName, Object[] params) throws IPCException;
}
