/*
 * Non-fatal exception subtype with only a message, via rseNonFatalException.
 */
package com.renrorel.exceptions;

/**
 * rseUpdateNoChanges
 */

public class rseUpdateNoChanges extends rseNonFatalException {

  public rseUpdateNoChanges(String s) { super(s); }

}
