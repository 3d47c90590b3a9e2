/*
 * Stand-in for the engine UI's download URL of a selected content item.
 */
package com.galderia.azureus.ui.selectedcontent;

public class DownloadUrlInfo {

	private final String downloadURL;

	public DownloadUrlInfo(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
