package com.renrorel;

import com.renrorel.entry.Entry;

import java.util.Vector;

/**
 * Search criteria handed to a connector's find, modify and delete calls: a list of
 * name / operator / value triples (operator '=' is 61), the work entry they were built
 * from, and the templates of systemFunctions.loadCriteria.
 */
public class rscSearchCriteria implements java.io.Serializable
{
	private Vector names = new Vector();
	private Vector opers = new Vector();
	private Vector values = new Vector();
	private Vector templates = new Vector();
	private Entry currentEntry;

	public rscSearchCriteria()
	{
	}

	public rscSearchCriteria(String name, int oper, Object value)
	{
		add(name, oper, value);
	}

	public void add(String name, int oper, Object value)
	{
		names.addElement(name);
		opers.addElement(new Integer(oper));
		values.addElement(value);
	}

	public int size() { return names.size(); }
	public String getName(int i) { return (String) names.elementAt(i); }
	public int getOper(int i) { return ((Integer) opers.elementAt(i)).intValue(); }
	public Object getValue(int i) { return values.elementAt(i); }

	/** "name=value" of criterion k, null past the end. */
	public String getSearchString(int k)
	{
		if (k < 0 || k >= size())
			return null;
		return getName(k) + (char) getOper(k) + getValue(k);
	}

	/** A template is name, type character and description. */
	public void addTemplate(String name, char type, String description)
	{
		templates.addElement(new Object[] { name, new Character(type), description });
	}

	public void setCurrentEntry(Entry e) { currentEntry = e; }
	public Object getCurrentEntry() { return currentEntry; }
}
