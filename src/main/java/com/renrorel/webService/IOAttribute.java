/*
 * Pairs an attribute name with a class, resolved either from a fully qualified class name through
 * Class.forName, which throws ClassNotFoundException when the name cannot be loaded, or from a
 * given Class whose getName supplies the stored name.
 */
package com.renrorel.webService;

public class IOAttribute {
	private String mAttrName = null;
	private String mAttrClassName = null;
	private Class mAttrClass = null;
	
	public IOAttribute(String attrName, String className) throws ClassNotFoundException {
		mAttrName = attrName;
		mAttrClassName = className;
		mAttrClass = Class.forName(mAttrClassName);
	}

	public IOAttribute(String attrName, Class attrClass) throws ClassNotFoundException {
		mAttrName = attrName;
		mAttrClass = attrClass;
		mAttrClassName = mAttrClass.getName();
	}

	public String getAttrName() {
		return mAttrName;
	}

	public String getAttrClassName() {
		return mAttrClassName;
	}
	
	public Class getAttrClass() {
		return mAttrClass;
	}
}
