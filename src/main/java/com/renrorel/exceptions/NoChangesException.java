/*
 * Checked exception that only carries a message, with no extra fields.
 */
package com.renrorel.exceptions;

/**
* NoChangesException
*/
public class NoChangesException extends Exception {
  public NoChangesException(String s) {
    super(s);
  }
}
