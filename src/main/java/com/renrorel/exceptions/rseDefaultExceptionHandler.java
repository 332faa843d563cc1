package com.renrorel.exceptions;

import com.renrorel.rscTaskComponent;

/**
 * A default exception handler
 * 
 * A log message is generated for each call. If the exception is fatal to the
 * component, EH_TERMINATE is returned, otherwise EH_SKIP_ENTRY.
 * 
 **/
public class rseDefaultExceptionHandler implements rseExceptionHandlerInterface {
    
    rscTaskComponent component;
    int default_action;
    
    public rseDefaultExceptionHandler() {
    
    }
    
    /**
     * Must be called before handleException; a parent that is not an rscTaskComponent throws
     * ClassCastException.
     */
    public void setParent(Object parent) {
        component = (rscTaskComponent)parent;   
    }
    
    public int handleException(String operation, Exception e) {

        // A null exception means success: it is logged and the caller continues.
        if (e == null) {
            component.logmsg("defaultEH: operation "+operation+" succeeded in component "+component.getName());
            return rseExceptionHandlerInterface.EH_CONTINUE;
        }

        component.logmsg("rseDefaultExceptionHandler: "+e.toString());
    
        // Only exceptions the component calls fatal stop processing; all others skip the entry.
        if (component.isExceptionFatal(e))
            return rseExceptionHandlerInterface.EH_TERMINATE;
        else
        	return rseExceptionHandlerInterface.EH_SKIP_ENTRY;
    }

}
