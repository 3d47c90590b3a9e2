/*
 * Stand-in for the torrent engine's page message: the listener id, the operation id and the
 * parameters the page sent, decoded (see ClientMessageContext).
 */
package com.galderia.azureus.core.messenger.browser;

import java.util.Map;

public class BrowserMessage {

	private final String listenerId;
	private final String operationId;
	private final Map<String, Object> decodedMap;

	public BrowserMessage(String listenerId, String operationId, Map<String, Object> decodedMap) {
		this.listenerId = listenerId;
		this.operationId = operationId;
		this.decodedMap = decodedMap;
	}

	public String getListenerId() {
		return listenerId;
	}

	public String getOperationId() {
		return operationId;
	}

	public Map getDecodedMap() {
		return decodedMap;
	}

	@Override
	public String toString() {
		return listenerId + "." + operationId + " " + decodedMap;
	}
}
