/*
 * Handlers map an operation's exception to one of the EH_ codes; setParent supplies their owner.
 */
package com.renrorel.exceptions;

public interface rseExceptionHandlerInterface {

	public static int EH_CONTINUE = 1;
	public static int EH_SKIP_ENTRY = 2;
	public static int EH_TERMINATE = 3;
	
	public int handleException(String operation, Exception e);
	public void setParent(Object parent);
}
