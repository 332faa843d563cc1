/*
 * Declares lookup of a web service's operation names and, for each operation name, its input and
 * output attributes.
 */
package com.renrorel.webService;

import java.util.Vector;

public interface WebServiceDefinition {
	
	public Vector getOperationNames() throws Exception;

	public Vector getOperationInputAttributes (String operationName) throws Exception;

	public Vector getOperationOutputAttributes (String operationName) throws Exception;
}
