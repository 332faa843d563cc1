/*
 * Checked exception carrying a message and adding nothing else.
 */
package com.renrorel.exceptions;

public class rseUnsupportedOperation extends Exception {
  public rseUnsupportedOperation(String s) { super(s); }
}
