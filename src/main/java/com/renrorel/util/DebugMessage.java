/*
 * Serializable named bag of properties. The two-argument constructor stores its value under its
 * own name, so getDefault returns it. The Hashtable is created on the first setProp call.
 */
package com.renrorel.util;

import java.io.Serializable;
import java.util.Hashtable;

public class DebugMessage implements Serializable {
	private String name;
	private Hashtable props;
	public DebugMessage()
	{
	}
	public DebugMessage(String name,Object o)
	{
		this.name=name;
		setProp(name,o);
	}
	public String getName()
	{
		return name;
	}
	public Object getDefault()
	{
		return getProp(name);
	}
	public Object getProp(Object name)
	{
		if (props == null) return null;
		return props.get(name);
	}
	public void setProp(Object name,Object value)
	{
		if (props == null) props=new Hashtable();
		// Hashtable rejects null keys and values, so these calls are dropped silently.
		if (value == null || name == null) return;
		props.put(name,value);
	}
}
