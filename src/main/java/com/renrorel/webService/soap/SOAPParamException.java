/*
 * Checked exception with only a message, thrown when a SOAP parameter value cannot be converted
 * from its serialized text.
 */
package com.renrorel.webService.soap;

public class SOAPParamException extends Exception {
	public SOAPParamException(String exceptionMsg) {
		super (exceptionMsg);
	}
}
