/*
 * Stand-in for the engine UI's download URL of a selected content item.
 */
package com.galderia.azureus.ui.selectedcontent;

public class DownloadUrlInfo {

	public DownloadUrlInfo(String downloadURL) {
		throw new UnsupportedOperationException("issue 13");
	}

	public String getDownloadURL() {
		throw new UnsupportedOperationException("issue 13");
	}
}
