/*
 * Checks Entry and EntryFilter. Entry attribute and property names are matched without regard to
 * case, merge replaces attributes of the same name and overwrites properties, and Java
 * serialization keeps operation, attributes and properties. EntryFilter takes a Vector of TreeMap
 * conditions, built here by filter and run by match, joins them with any or all, and honours
 * optional negate and casesensitive keys as well as a script condition evaluated through a
 * scriptEngine.
 */
package com.renrorel.entry;

import static org.junit.Assert.*;

import com.renrorel.script.scriptEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;

/** Entry (names, merge, serialization) and EntryFilter (operators, negate, any/all, script). */
public class EntryTest
{
	@Test
	public void entryAttributesMergeAndSerialization() throws Exception
	{
		Entry e = new Entry();
		e.setAttribute("CN", "Ann");
		// cn finds the attribute created as CN, so Anna is appended as value index 1 instead of
		// starting a new attribute.
		e.addAttributeValue("cn", "Anna");
		e.setProperty("Src", "x");
		e.setOp(Entry.OP_MOD);
		assertEquals("Anna", e.getAttribute("Cn").getValue(1));
		assertEquals("x", e.getProperty("SRC"));

		Entry f = new Entry();
		f.setAttribute("cn", "Bob");
		f.setAttribute("sn", "B");
		f.setProperty("src", "y");
		f.mergeAttributeValue("mail", new Attribute("mail", "b@c"));
		// Merging replaces cn's two values with Bob alone, adds sn and mail, and overwrites
		// property src.
		e.merge(f);
		assertEquals("Bob", e.getString("cn"));
		assertEquals(1, e.getAttribute("cn").size());
		assertEquals("b@c", e.getString("MAIL"));
		assertEquals("y", e.getProperty("src"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(e);
		out.close();
		Entry back = (Entry) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// OP_MOD reads back as the operation name modify after deserializing.
		assertEquals("modify", back.getOperation());
		assertEquals("B", back.getString("SN"));
		assertEquals("y", back.getProperty("SRC"));
		assertEquals(e.size(), back.size());
	}

	/** A name that differs only in case sets and removes the one attribute. */
	@Test
	public void namesDifferingInCase() throws Exception
	{
		Entry e = new Entry();
		e.setAttribute("CN", "Ann");
		e.setAttribute("cn", "Bob");
		e.setAttribute(new Attribute("Cn", "Cy"));
		// All three spellings address one attribute, which keeps the last value set.
		assertEquals(1, e.size());
		assertEquals("Cy", e.getString("CN"));
		e.removeAttribute("cN");
		assertEquals(0, e.size());
		assertNull(e.getAttribute("cn"));
	}

	/**
	 * The value key is left out when null, for operators such as hasValue that take no operand.
	 */
	private static TreeMap filter(String name, String oper, String value)
	{
		TreeMap m = new TreeMap();
		m.put("name", name);
		m.put("oper", oper);
		if (value != null)
			m.put("value", value);
		return m;
	}

	private static boolean match(Entry e, boolean any, TreeMap[] filters) throws Exception
	{
		Vector v = new Vector();
		for (int i = 0; i < filters.length; i++)
			v.add(filters[i]);
		// any=true matches when one condition holds; false needs every condition.
		return new EntryFilter(v, any).match(e);
	}

	@Test
	public void entryFilter() throws Exception
	{
		Entry e = new Entry();
		e.setAttribute("cn", "Smith");
		e.setAttribute("alias", "smith");
		e.setProperty("dept", "Sales");
		e.setProperty("want", "SALES");

		// A quoted value is a literal; an unquoted value is looked up like a name, so want gives
		// the property SALES and entry.alias gives the attribute smith.
		TreeMap starts = filter("entry.cn", "startsWith", "\"sm\"");
		TreeMap wrong = filter("dept", "equals", "\"hr\"");
		assertTrue(match(e, true, new TreeMap[] { starts, wrong }));
		assertFalse(match(e, false, new TreeMap[] { starts, wrong }));
		// With no conditions, all-mode matches.
		assertTrue(match(e, false, new TreeMap[0]));

		wrong.put("negate", "true");
		assertTrue(match(e, false, new TreeMap[] { starts, wrong }));
		// Case-sensitive, "sm" no longer starts "Smith".
		starts.put("casesensitive", "true");
		assertFalse(match(e, false, new TreeMap[] { starts }));

		// Default comparisons ignore case: Sales equals SALES and Smith ends with "TH".
		assertTrue(match(e, false, new TreeMap[] { filter("dept", "equals", "want"), filter("entry.cn", "equals", "entry.alias"),
			filter("entry.cn", "endsWith", "\"TH\""), filter("entry.cn", "contains", "\"mit\""), filter("entry.cn", "hasValue", null) }));
		// sn is absent, so hasValue fails and even contains "" fails, and any-mode finds no match.
		assertFalse(match(e, true, new TreeMap[] { filter("entry.sn", "hasValue", null), filter("entry.sn", "contains", "\"\"") }));
		try
		{
			// An unknown operator name surfaces as NoSuchMethodException.
			match(e, true, new TreeMap[] { filter("dept", "like", "\"x\"") });
			fail("unknown operator accepted");
		}
		catch (NoSuchMethodException x)
		{
		}

		TreeMap script = new TreeMap();
		// The script defines fmatch(entry) returning a boolean; the engine must be set before
		// match is called.
		script.put("script", "function fmatch(entry) { return entry.getString('cn') == 'Smith'; }");
		Vector v = new Vector();
		v.add(script);
		EntryFilter f = new EntryFilter(v, false);
		f.setScriptEngine(new scriptEngine(null));
		assertTrue(f.match(e));
		e.setAttribute("cn", "Jones");
		assertFalse(f.match(e));
	}
}
