/*
 * Declares how a response exposes its operation output as an untyped Object.
 */
package com.renrorel.webService;

public interface ResponseObjectProtocol {
	public Object getOperationOutput() throws Exception;
}
