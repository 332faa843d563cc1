/*
 * Checked exception holding only a message; no other state.
 */
package com.renrorel.exceptions;

public class rseAbortAL extends Exception {
  public rseAbortAL(String s) { super(s); }
}
