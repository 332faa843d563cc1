package com.renrorel.exceptions;

/**
 * Non-fatal exception signalling that an entry is to be restarted.
 * 
 **/
public class rseRestartEntry extends rseNonFatalException {
	    
    /**
     * An rseNonFatalException, so a catch of that type also catches this.
     */
    public rseRestartEntry(String s) { super(s); }

}
