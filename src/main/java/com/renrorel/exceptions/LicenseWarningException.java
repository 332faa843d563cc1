/*
 * Checked exception holding just a message; it adds no state.
 */
package com.renrorel.exceptions;

/**
 * LicenseWarningException
*/
public class LicenseWarningException extends Exception {
  public LicenseWarningException(String s) {
    super(s);
  }
}
