package com.renrorel.exceptions;

/**
 * Use this exception as a flag for operations which may be retried.
 * The exception is non-fatal.
 *
 **/
public class rseRetryException extends rseNonFatalException {

  static final int RETRY_LATER = 1;
  
  /**
   * Starts as RETRY_LATER (1); setRetry replaces it with any int.
   */
  private int retry = RETRY_LATER;
    
  public rseRetryException(String s) { super(s); }

public int getRetry() {
	return retry;
}

public void setRetry(int i) {
	retry = i;
}

}
