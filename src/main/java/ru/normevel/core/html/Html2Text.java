/*
 * Converts files under an input folder into text files under an output folder at the same relative
 * paths. Each input line matching either pattern becomes an output line with tags removed and
 * entities unescaped by HtmlUtils. Numbered anchor lines keep any extra indentation relative to
 * the first such line.
 */
package ru.normevel.core.html;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.tools.FileHandler;

public class Html2Text extends FileHandler {

  public static final Pattern PATTERN1 = Pattern.compile("^.*\\d+[ ]&nbsp;[ ](.*)$");
  public static final Pattern PATTERN2 = Pattern.compile(".*<b><a name=x(\\d+)>(\\d+)</a></b>([ ]*)(.*)$");
  public static final Pattern TAG_PATTERN = Pattern.compile("<(.*?)>");
  private File outputFolder;
  private int originalFolderLength;

  public Html2Text(final File originalFolder, final File outputFolder) {
    // Each input path is later cut by this length to its part relative to the input folder.
    this.originalFolderLength = originalFolder.getAbsolutePath().length();
    this.outputFolder = outputFolder;
    outputFolder.mkdirs();
  }

  public static void main(final String[] args) {
    final File inputFolder = new File(args[0]);
    final Html2Text converter = new Html2Text(inputFolder, new File(args[1]));
    handleFile(converter, inputFolder, null);
  }

  @Override
  protected void handleFileInternal(final File file) throws IOException {
    final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

    // Both files are closed also when reading or writing fails.
    try {
      final String originalFilePath = file.getAbsolutePath();
      // Drops the last five characters of the path, so a name ending in ".html" loses that
      // extension.
      final int truncatedPathParams = 5;
      final File outputFile = new File(outputFolder, originalFilePath.substring(originalFolderLength, originalFilePath.length() -
          truncatedPathParams));
      // Creates any subfolders the relative path needs before the output is opened.
      outputFile.getParentFile().mkdirs();
      final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
      try {
        String line;
        StringBuffer sb = new StringBuffer();
        // Set from the first anchor line; -1 means none has been seen yet.
        int indent = -1;
        while ((line = in.readLine()) != null) {
          sb.append(line);
          final Matcher matcher1 = PATTERN1.matcher(line);
          if (matcher1.matches())
            writeLine(out, matcher1.group(1));
          final Matcher matcher2 = PATTERN2.matcher(line);
          if (matcher2.matches()) {
            final String anchorNumber = matcher2.group(1);
            final String shownNumber = matcher2.group(2);
            // Only anchors whose name equals the displayed number are written.
            if (anchorNumber.equals(shownNumber)) {
              // Width of the number plus the spaces after it; for example, a first "12  a" gives 4
              // and sets indent to 4, then "123   b" gives 6 and gets two leading spaces, while
              // narrower lines get none.
              final int len = anchorNumber.length() + matcher2.group(3).length();
              if (indent < 0)
                indent = len;
              final StringBuffer sb2 = new StringBuffer();
              for (int i = indent; i < len; i++)
                sb2.append(' ');
              sb2.append(matcher2.group(4));
              writeLine(out, sb2);
            }
          }
        }
        out.flush();
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  public static void writeLine(final BufferedWriter out, final CharSequence line) throws IOException {
    out.write(fixLine(line));
    out.newLine();
  }

  public static String fixLine(final CharSequence line) {
    // Tags are removed non-greedily, so "<b>x</b>" becomes "x" before unescaping.
    return HtmlUtils.htmlUnescape(TAG_PATTERN.matcher(line).replaceAll(""));
  }

}
