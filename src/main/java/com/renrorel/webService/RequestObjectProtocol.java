/*
 * Declares how a request exposes its operation name and its input Entry.
 */
package com.renrorel.webService;

import com.renrorel.entry.Entry;

public interface RequestObjectProtocol {
	public String getOperationName() throws Exception;

	public Entry getOperationInput() throws Exception;

}
