/*
 * Unpacks an LZMA-compressed ZIP archive into a folder by running two stages at once. A background
 * thread decodes the input file into an in-memory pipe, while the calling thread hands the pipe's
 * input stream to ZipHelper.unzipFile with the output folder. unpack joins the decoder thread
 * before returning and rethrows any error that thread recorded. main wraps unpack for command-line
 * use, turning failures into an exit status and an optional log file.
 */
package org.meltefen.decoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;

import ru.normevel.zip.ZipHelper;

public class SevenZipFolderDecoder {
	
	private static final String UTF_8 = "UTF-8";

	/**
	 * @param args [0] - path to input file
	 * @param args [1] - path to output (created) folder
	 * @param args [2] - path to log
	 * @throws Throwable
	 */
	public static void main(String[] args) throws Throwable {

		try {

			unpack(new File(args[0]), new File(args[1]), new IDecodeListener() {
				
				private long prev = -1;

				@Override
				public void onDecoded(long totalUncompressedBytes, long uncompressedBytesRead) {
					// Example: 512 of 2048 bytes gives round(0.25 * 100) = 25; a zero total yields
					// NaN or infinity before rounding.
					final long percent = Math.round((((double) uncompressedBytesRead) / ((double) totalUncompressedBytes)) * 100);
					if (this.prev != percent) {
						this.prev = percent;
					}
				}

			}, false);
					
		} catch (Throwable e) {
			e.printStackTrace();
			// The log path is optional; without a third argument only the stack trace on standard
			// error remains.
			if (args.length >= 3) {
				Log.log(args[2], e);
			}
			// The exit status is the exception's code, or 100 for anything that is not an
			// LzmaException.
			if (e instanceof LzmaException) {
				System.exit(((LzmaException)e).getCode());
			} else {
				System.exit(LzmaException.UNKNOWN_EXCEPTION);
			}
		}
	}
	
	/**
	 * @param inFile input file
	 * @param outputDir existing output folder
	 * @param sevenZipListener decoding progress listener
	 * @param removeInputFile delete the input file after unpacking
	 */
	public static void unpack(final File inFile, final File outputDir, IDecodeListener sevenZipListener, boolean removeInputFile) throws Exception {
		
		if (!inFile.exists()) {
			throw new LzmaException(LzmaException.INPUT_FILE_NOT_FOUND);
		}

		if (!outputDir.exists()) {
			throw new LzmaException(LzmaException.OUTPUT_FOLDER_NOT_FOUND);
		}

		final BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
		final SevenZipToZipStreamLayer layer = new SevenZipToZipStreamLayer();
		final SevenZipToZipStreamLayer.OS zipOutputStream = layer.getOtputStream();
		// A one-element array lets the thread hand its exception back; the join below makes that
		// write visible to this thread.
		final Exception[] decodeError = new Exception[1];

		final Thread sevenZipThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					try {
						// A decoding error is kept and rethrown by unpack after the join; the reader
						// sees the stream end early through the close below.
						LzmaAloneDecoder.decode(inStream, zipOutputStream, sevenZipListener);
					} catch (final Exception e) {
						decodeError[0] = e;
					}
				
				} finally {
					try {
						inStream.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
					// Closing the pipe's output sets its end flag, so the reader gets -1 instead
					// of waiting forever, whether decoding succeeded or failed.
					try {
						zipOutputStream.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}, "sevenZipThread");
		
		
		sevenZipThread.start();

		try {
			ZipHelper.unzipFile(layer.getInputStream(), outputDir, null);
		} finally {
			// Joined even when extraction throws; a decode error thrown here replaces any
			// exception from extraction.
			sevenZipThread.join();
			if (decodeError[0] != null) throw decodeError[0];
		}
		
		if (removeInputFile) {
			// Reached only when both stages succeeded; the result of delete is ignored.
			inFile.delete();
		}
		
	}
	
	private static class Log {
	
		public static void log(String path, Throwable ex) {
			
			// Null, empty or blank paths skip logging.
			if (path == null || path.length() <= 0 || path.trim().length() <= 0) {
				return;
			}
			
			try {
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(path)));
				
				ByteArrayOutputStream boas = new ByteArrayOutputStream();
				PrintWriter writer = new PrintWriter(boas);
				
				if (ex instanceof LzmaException) {
					writer.write("LzmaException code = " + ((LzmaException) ex).getCode() + (char) 0x0A);
				}
				
				ex.printStackTrace(writer);
				writer.flush();
				
				String s = boas.toString();
				// The whole report is URL-encoded, so newlines and spaces appear as escape
				// sequences in the log file.
				s = URLEncoder.encode(s, UTF_8);
				outputStreamWriter.write(s);
				outputStreamWriter.flush();
				outputStreamWriter.close();
				
				
				
			} catch (IOException e) {}
		}

	}
}
