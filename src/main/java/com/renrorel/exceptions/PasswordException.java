/*
 * Checked exception wrapping a message string and nothing else.
 */
package com.renrorel.exceptions;

/**
 * PasswordException.
 */
public class PasswordException extends Exception {
  public PasswordException(String s) {
    super(s);
  }

}
