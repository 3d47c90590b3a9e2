/*
 * Receives lines one at a time; returning false stops reading.
 */
package ru.normevel.core.file;

public interface ILineHandler {

  boolean handleLine(String sLine);

}
