/*
 * Reads a text file line by line in the given charset and passes each line to a handler, stopping
 * early when the handler returns false.
 */
package ru.normevel.core.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class FileLineReader {

  public static boolean readLines(final File file, final Charset charset, final ILineHandler handler) throws IOException {
    final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
    try {
      for (;;) {
        final String sLine = in.readLine();
        // Null marks end of file, so every line was accepted.
        if (sLine == null)
          return true;
        if (!handler.handleLine(sLine))
          return false;
      }
    } finally {
      in.close();
    }
  }

}
