/*
 * Keeps the first positive total length reported through progress updates, optionally printing it
 * with the address.
 */
package ru.normevel.core.hash;

public class LengthListener implements ProgressListener {

  private String address;
  private Long length = null;
  private boolean bPrint;

  public LengthListener(final String address) {
    this(address, true);
  }

  public LengthListener(final String address, final boolean bPrint) {
    this.address = address;
    this.bPrint = bPrint;
  }

  @Override
  public void update(final long nBytesRead, final long length, final int step) {
    // Later updates and non-positive lengths are ignored, so getLength stays null until a positive
    // total arrives.
    if (this.length == null && length > 0) {
      this.length = length;
      if (bPrint)
        System.out.println(address + " length is " + this.length);
    }
  }

  public Long getLength() {
    return length;
  }
}
