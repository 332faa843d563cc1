/*
 * Encodes chars in the range U+E000 to U+E0FF as single bytes by subtracting 0xE000; any other
 * char is skipped, not replaced.
 */
package com.renrorel.function;

import sun.io.ConversionBufferFullException;

/**
* MyCP850
*/
public class MyCP850 {

  public MyCP850() {

  }

  public boolean canConvert(char c) {
              if (c >= 0xE000 && c <= 0xE0ff) {
                return true;
              }

    return false;
  }

	/**
	 * Writes from outOff and returns the number of bytes written, so U+E041 becomes 0x41 and
	 * skipped chars use no space; ConversionBufferFullException is thrown when an in-range char
	 * finds outEnd reached, with earlier bytes already stored.
	 */
	public int convert(char[] inArray, int inOff, int inEnd, byte[] outArray, int outOff, int outEnd)
      throws ConversionBufferFullException {
    
    int outCount = outOff;
    for(int inCount=inOff; inCount<inEnd; inCount++) {
      char c = inArray[inCount];

            // Only characters in the U+E000..U+E0FF range are written, as single bytes
            if (c >= 0xE000 && c <= 0xE0ff) {
                if (outCount >= outEnd) {
                  throw new ConversionBufferFullException();
                } else {
                  outArray[outCount++] = (byte)(c - 0xE000);
                }
            }
    }

      return outCount - outOff;
  }

  public String toString() {
    return "MyCP850";
  }


}
