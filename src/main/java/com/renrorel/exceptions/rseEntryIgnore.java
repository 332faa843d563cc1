package com.renrorel.exceptions;

/**
 * Non-fatal exception signalling that an entry is to be ignored.
 * 
 **/
public class rseEntryIgnore extends rseNonFatalException {
	    
    /**
     * An rseNonFatalException, so a catch of that type also catches this.
     */
    public rseEntryIgnore(String s) { super(s); }

}
