/*
 * Exception carrying an integer code; SevenZipFolderDecoder.main passes that code to System.exit
 * as the process status, and unpack uses codes 2 and 3 for a missing input file or output folder.
 */
package org.meltefen.decoder;

public class LzmaException extends Exception {
	
	public static final int INPUT_FILE_NOT_FOUND = 2;
	public static final int OUTPUT_FOLDER_NOT_FOUND = 3;
	public static final int UNKNOWN_EXCEPTION = 100;
	public static final int INPUT_FILE_IS_TOO_SHORT = 100 + 1;
	public static final int INCORRECT_STREAM_PROPERTIES = 100 + 2;
	public static final int CAN_NOT_READ_STREAM_SIZE = 100 + 3;
	public static final int ERROR_IN_DATA_STREAM = 100 + 4;

	private int code = 0;

	public LzmaException (int code) {
		// The code-only form leaves the message empty, so only the code identifies the error.
		super("");
		this.code = code;
	}
	
	public LzmaException (String message, int code) {
		super(message);
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
	
}
