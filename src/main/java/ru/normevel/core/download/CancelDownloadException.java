/*
 * Thrown by FileDownload when a cancelable listener reports CANCEL, ending the download.
 */
package ru.normevel.core.download;

import java.io.IOException;

public class CancelDownloadException extends IOException {

	private static final long serialVersionUID = 7642145322053426939L;

}
