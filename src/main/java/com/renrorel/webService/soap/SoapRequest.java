/*
 * Parses a SOAP request string once, in the constructor, into an operation name and an Entry with
 * one single-valued attribute per parameter, in document order. When parsing fails the name is
 * null and the Entry holds whatever parameters were read before the failure.
 */
package com.renrorel.webService.soap;

import com.renrorel.entry.Entry;
import com.renrorel.webService.RequestObjectProtocol;

import java.util.Vector;

public class SoapRequest implements RequestObjectProtocol {
	private String mSoap = null;
	private Entry mInputEntry = null;
	private String mOperationName = null;

	public SoapRequest(String soap) {
		mSoap = soap;
		Vector operationArgs = new Vector();

		mOperationName = SOAPUtils.parseSOAP(mSoap, operationArgs);
		
		mInputEntry = new Entry(); 

		for ( SOAPParam originSoapParam : (Vector<SOAPParam>) operationArgs) { 
			mInputEntry.newAttribute(originSoapParam.getName()).addValue(originSoapParam.getValue());
		}
	}

	public String getOperationName() throws Exception {
		return mOperationName;
	}

	public Entry getOperationInput() throws Exception {
		return mInputEntry;
	}

}
