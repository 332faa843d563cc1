/*
 * Builds the SOAP text of a response in the constructor, either an operation result from an Entry
 * or a fault carrying a message, and returns that text from getOperationOutput. Any failure while
 * building leaves the text null.
 */
package com.renrorel.webService.soap;

import com.renrorel.entry.Entry;
import com.renrorel.webService.ResponseObjectProtocol;

import java.util.List;

public class SoapResponse implements ResponseObjectProtocol {
	private Entry mOutputEntry = null;
	private String mOperationName = null;
	private boolean mFaultCondition = false;
	private String mFaultMsg = null;
	private String soapResponse = null;
	
	public SoapResponse(String serviceNameSpace, List encodingStyleList, String operationName, Entry out) {
		mOutputEntry = out;
		mOperationName = operationName;
		mFaultCondition = false;

		try {
			soapResponse = SOAPUtils.createSOAPString(serviceNameSpace, encodingStyleList, operationName, out);
		}
		catch (Exception ex) {
			System.out.println("SOAP error: " + ex.toString()	);
			ex.printStackTrace();
		}
	}

	public SoapResponse(String faultMsg) {
		mFaultCondition = true;
		mFaultMsg = faultMsg;

		// The fault code is always Client, which in SOAP 1.1 marks the request as the cause of the
		// fault.
		soapResponse = SOAPUtils.createSOAPFaultString("Client", mFaultMsg, null);
	}

	public Object getOperationOutput() throws Exception {
		return soapResponse;
	}

}
