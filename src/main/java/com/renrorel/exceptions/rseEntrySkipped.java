package com.renrorel.exceptions;

/**
 * Non-fatal exception signalling that an entry was skipped.
 * 
 **/
public class rseEntrySkipped extends rseNonFatalException {
	    
    /**
     * An rseNonFatalException, so a catch of that type also catches this.
     */
    public rseEntrySkipped(String s) { super(s); }

}
