/*
 * Checked exception that only passes its message to Exception.
 */
package com.renrorel.exceptions;

/**
 * LicenseExpiredException
 */
public class LicenseExpiredException extends Exception {
  public LicenseExpiredException(String msg) {
    super(msg);
  }
}
