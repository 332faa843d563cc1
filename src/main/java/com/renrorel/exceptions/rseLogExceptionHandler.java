/*
 * Logs each failure through the parent component and returns EH_SKIP_ENTRY for every non-null
 * exception, even fatal ones; a null exception logs success and returns EH_CONTINUE. setParent
 * must run first.
 */
package com.renrorel.exceptions;

public class rseLogExceptionHandler extends rseDefaultExceptionHandler {
    
    private int counter = 0;
    
    public rseLogExceptionHandler() {
        
    }
    
    public int handleException(String operation, Exception e) {

        if (e == null) {
            component.logmsg("logEH: operation "+operation+" succeeded in component "+component.getName());
            return rseExceptionHandlerInterface.EH_CONTINUE;
        }

        component.logmsg("rseLogExceptionHandler: "+e.toString());
        counter++;
        
        // Prints a running total on the 10th, 20th, 30th error.
        if (counter % 10 == 0)
        	System.out.println(operation+" errors now at "+counter);        
        
        return rseExceptionHandlerInterface.EH_SKIP_ENTRY;
    }
    
}
