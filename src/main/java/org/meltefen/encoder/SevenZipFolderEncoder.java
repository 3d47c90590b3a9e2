/*
 * Compresses a file or folder into an LZMA stream through LzmaAloneEncoder. A folder is first
 * packed into a zip with stored entries, placed in the output's directory. While it is packed,
 * each .jar in the folder is rewritten in place without compression, and crc32sum.txt lines are
 * optionally collected. The zip then replaces the input for the LZMA step. A single .jar input is
 * repacked the same way before encoding. Progress is printed whenever the whole percentage
 * changes.
 */
package org.meltefen.encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import org.meltefen.encoder.compression.lzma.Encoder;

import ru.normevel.core.tools.FileHelperBase;
import ru.normevel.core.utils.ChecksumHelperBase;
import ru.normevel.zip.IZipCreator;
import ru.normevel.zip.ZipHelper;

public class SevenZipFolderEncoder
{
	public static final String CRC32SUM_TXT = "crc32sum.txt"; //NON-NLS

	public static void main(final String[] args) throws IOException
	{
		// Arguments are the input path, the output path and an optional third value; a missing
		// third value means no checksum file.
		encode(new File(args[0]), new File(args[1]), args.length > 2 ? Boolean.parseBoolean(args[2]) : false);
	}

	public static void encode(
			final File inFile,
			final File outFile
	) throws IOException
	{
		encode(inFile, outFile, false);
	}

	public static void encode(
			File inFile,
			final File outFile,
			final boolean addCrc32Sum
	) throws IOException
	{
		// Filled by handleEntry and read by getAdditionalEntries of the anonymous creator below.
		final StringBuilder crc32SumData = new StringBuilder();
		if (inFile.isDirectory())
		{
			// For example, folder "app" gives "app.zip" beside the output file.
			final File zipFile = new File(outFile.getParentFile(), inFile.getName() + ".zip");

			final String baseFolder = inFile.getAbsolutePath();

			ZipHelper.zipFolder(zipFile, inFile, new IZipCreator()
			{
				@Override
				public int getDeflaterLevel()
				{
					// Entries are stored, so the later LZMA pass compresses the raw bytes of the
					// whole archive.
					return Deflater.NO_COMPRESSION;
				}

				@Override
				public void handleEntry(
						final ZipEntry zipEntry,
						final File compressedFile,
						final int entriesTotal,
						final int entryNum
				) throws IOException
				{
					repackJar(compressedFile, outFile);
					if (addCrc32Sum)
					{
						calcCrc32(crc32SumData, compressedFile, baseFolder);
					}
				}

				@Override
				public Map<String, InputStream> getAdditionalEntries()
				{
					if (addCrc32Sum)
					{
						// getBytes() uses the platform default charset.
						return Collections.singletonMap(CRC32SUM_TXT, new ByteArrayInputStream(crc32SumData.toString().getBytes()));
					}
					return null;
				}
			});

			// The zip is removed only when the JVM exits. Reassigning inFile makes the LZMA step
			// below read the zip instead of the folder.
			zipFile.deleteOnExit();
			inFile = zipFile;
		}
		else
		{
			repackJar(inFile, outFile);
		}

		final InputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
		try
		{
			final OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
			try
			{
				final Encoder encoder = new Encoder();
				// Effectively final copy for the anonymous class, since inFile may have been
				// reassigned.
				final File progressFile = inFile;
				final long size = inFile.length();

				LzmaAloneEncoder.encode(inFile, inStream, outStream, encoder, false, new ICodeProgress()
				{
					// Starts at -1 so the first callback prints, even at 0%.
					private int currPerc = -1;


					@Override
					public void SetProgress(
							final long uncompressedSize,
							final long compressedSize
					)
					{
						// For example, 512 of 2048 bytes gives 25; with an empty input, 0/0 is
						// NaN, which casts to 0.
						final int p = (int) ((double) uncompressedSize / size * 100);
						if (p != currPerc)
						{
							currPerc = p;

							System.out.println(currPerc + "% 7-zipping " + progressFile);
						}
					}
				});
			}
			finally
			{
				outStream.close();
			}
		}
		finally
		{
			inStream.close();
		}
	}

	/**
	 * Appends one "crc size ./relative/path" line per file, separated by CRLF with no trailing
	 * separator; exceptions are printed, not thrown.
	 */
	protected static void calcCrc32(
			final StringBuilder crc32SumData,
			final File compressedFile,
			final String baseFolder
	)
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(compressedFile));
			final long crc32 = ChecksumHelperBase.getCRC32ChecksumValue(is, null, false);


			if (crc32SumData.length() > 0)
			{
				crc32SumData.append("\r\n"); //NON-NLS
			}
			crc32SumData.append(crc32).append(" ").append(compressedFile.length()).append(" "); //NON-NLS
			// For example, base "C:\data" and file "C:\data\lib\a.jar" give "\lib\a.jar", written
			// as "./lib/a.jar".
			final String path = compressedFile.getAbsolutePath().substring(baseFolder.length());
			crc32SumData.append("." + path.replace('\\', '/')); //NON-NLS
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
	}

	/**
	 * Acts only on names ending in ".jar": it unzips into a timestamped directory under
	 * "<name>.tmp" in the output's directory, zips that back over the original without
	 * compression, then deletes the ".tmp" directory.
	 */
	private static void repackJar(
			final File compressedFile,
			final File outFile
	) throws IOException
	{
		if (compressedFile.getName().endsWith(".jar"))
		{
			final long lenBefore = compressedFile.length();
			final File tmp = new File(new File(outFile.getParentFile(), compressedFile.getName() + ".tmp"), Long.toString(System.currentTimeMillis()));
			ZipHelper.unzipFile(compressedFile, tmp, null);
			ZipHelper.zipFolder(compressedFile, tmp, ZipHelper.NO_COMPRESSION);
			FileHelperBase.delete(tmp.getParentFile(), null, true);
			System.out.println("repack " + compressedFile + " done [before=" + lenBefore + ", after=" + compressedFile.length() + "]"); //NON-NLS
		}
	}
}
