package com.renrorel.webService.xsd;

/**
 * Exception which thrown in case of any XSD mapping error in the project.
 * 
 */
public class XSDException extends Exception
{
    /**
     * This is a checked exception, so every caller of parse or the constructors must catch or
     * declare it.
     */
    public XSDException(String message) 
    { 
    	super(message); 
    }
}
