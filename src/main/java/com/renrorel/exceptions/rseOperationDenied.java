/*
 * Non-fatal exception subtype carrying only a message through rseNonFatalException.
 */
package com.renrorel.exceptions;

public class rseOperationDenied extends rseNonFatalException {
  public rseOperationDenied(String s) { super(s); }
}
