/*
 * Holds one named SOAP parameter, keeping its value in a JavaXSDMap built either from a Java
 * object when writing or from an XSD type name plus serialized text when parsing. A null map
 * stands for a null parameter: getSOAPType then returns an empty string, and getValue and toSOAP
 * return null, which SOAPUtils writes as xsi:null.
 */
package com.renrorel.webService.soap;

import com.renrorel.webService.xsd.JavaXSDMap;
import com.renrorel.webService.xsd.XSDException;

public class SOAPParam { 
	private String mParamName = null;
	private JavaXSDMap mXSDMap = null;

	/**
	 * A JavaXSDMap failure here is only printed, so the map stays null and the parameter is later
	 * written as null.
	 */
	public SOAPParam(String paramName, Object obj) {
		mParamName = paramName;
		
		if (obj != null) {
			try {
				mXSDMap = new JavaXSDMap(obj);
			}
			catch (XSDException xsdEx) {
				xsdEx.printStackTrace();
			}
		}
	}

	/**
	 * A null serialized value leaves mXSDMap null, which is how an xsi:null parameter is
	 * represented. A value that does not parse as its type throws SOAPParamException.
	 */
	public SOAPParam(String paramName, String paramSOAPType, String serialized) throws SOAPParamException  {
		mParamName = paramName;
		
		if (serialized != null) {
			try {
				mXSDMap = new JavaXSDMap(paramSOAPType, serialized);
			}
			catch (XSDException xsdEx) {
				throw new SOAPParamException(xsdEx.getMessage());
			}
			catch (NumberFormatException nfEx) {
				// A NumberFormatException escaping JavaXSDMap is turned into the same checked
				// SOAPParamException, so callers handle one exception type.
				throw new SOAPParamException(nfEx.toString());
			}
		}
	}
	
	public String getName() {
		return mParamName;
	}

	public String getSOAPType() {
		String xsdType = null;

		if (mXSDMap == null) {
			xsdType = "";
		}
		else {
			xsdType = mXSDMap.getXSDType();
		}

		return xsdType;
	}
	
	public Object getValue() {
		Object obj = null;

		if (mXSDMap == null) {
			obj = null;
		}
		else {
			obj = mXSDMap.getObject();
		}

		return obj;
	}
	
	public String toSOAP() throws SOAPParamException  {
		String ret = null;
		
		if (mXSDMap == null) {
			ret = null;
		}
		else {
			ret = mXSDMap.getSerialized();
		}
	
		return ret;
	}


}
