/*
 * Checked exception that only passes a message to Exception.
 */
package com.renrorel.exceptions;

/**
 * rseSkipTo
 */

public class rseSkipTo extends Exception {

  public rseSkipTo(String s) { super(s); }

}
