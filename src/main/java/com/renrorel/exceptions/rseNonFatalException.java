package com.renrorel.exceptions;

/**
 * Use this exception as a flag for non-fatal errors.
 * 
 **/
public class rseNonFatalException extends Exception {
	/**
	 * Base type: catching it also catches every non-fatal subclass.
	 */
	public rseNonFatalException(String s) { super(s); }
}
