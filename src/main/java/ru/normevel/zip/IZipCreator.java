package ru.normevel.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

public interface IZipCreator {
	int getDeflaterLevel();

	void handleEntry(ZipEntry entry, File file, int entriesTotal, int entryNum) throws IOException;

	/** extra entries by name, or null for none */
	Map<String, InputStream> getAdditionalEntries();
}
