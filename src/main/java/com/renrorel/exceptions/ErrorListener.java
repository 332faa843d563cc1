package com.renrorel.exceptions;

/**
 * A listener for exceptions.
 * 
 * @see java.lang.Exception
 */
public interface ErrorListener {

  /**
   * Handle the error condition.
   * @param source Source of exception.
   * @param e The exception.
   */
  public boolean handleError(Object source,Exception e);

}
