package com.renrorel.exceptions;

/**
 * Use this exception as a flag for a function that does not work. The exception
 * is non-fatal.
 *
 **/
public class rseFunctionError extends rseNonFatalException {

  /**
   * An rseNonFatalException, so a catch of that type also catches this.
   */
  public rseFunctionError(String s) { super(s); }

}
