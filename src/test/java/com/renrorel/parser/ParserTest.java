/*
 * Covers rspRegExpParser and rspCSVParser, reading entries from a Reader and writing them to a
 * Writer. It also covers the ways a parser is obtained: systemFunctions.loadParser from an
 * rsConfiguration or by section name, and MemoryConnector.initParser resolving the connector's
 * parser parameter against [parser:...] sections or a parent parserConfig. The regExp helper
 * builds a configuration from a class name, an expression and attribute names, loads it and calls
 * initParser before returning it.
 */
package com.renrorel.parser;

import static org.junit.Assert.*;

import com.renrorel.MemoryConnector;
import com.renrorel.RS;
import com.renrorel.RSHarness;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.function.systemFunctions;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.TreeMap;

import org.junit.Test;

/** The regular-expression and CSV parsers, and the ways connectors and scripts load them. */
public class ParserTest
{
	/**
	 * Keys shared by both [parser:...] sections, indented to sit inside a section body.
	 */
	static final String RE = "regularExpression=(\\w+)=(\\d+)\n    attributeNames=k\n";

	private static rspParserInterface regExp(String re, String names) throws Exception
	{
		TreeMap m = new TreeMap();
		m.put("class", "com.renrorel.parser.rspRegExpParser");
		m.put("regularExpression", re);
		m.put("attributeNames", names);
		rspParserInterface p = systemFunctions.loadParser(new rsConfiguration(m, null, rsConfiguration.RC_PARSER));
		p.initParser();
		return p;
	}

	@Test
	public void regExpParserReadsAndWrites() throws Exception
	{
		// Groups take the attributeNames in order; the second group has no name and becomes
		// ATTR_NAME_0. A line that doesn't match gives an empty Entry, and end of input gives
		// null.
		rspParserInterface p = regExp("(\\w+)=(\\d+)", "k");
		p.setInputStream(new StringReader("a=1\nzz\n"));
		Entry e = p.readEntry();
		assertEquals("a", e.getString("k"));
		assertEquals("1", e.getString("ATTR_NAME_0"));
		assertEquals(0, p.readEntry().size());
		assertNull(p.readEntry());

		// For writing, the values of the semicolon-separated names are joined and written only if
		// the result matches the expression: a1 matches, ax does not, so just one line comes out.
		p = regExp("\\w+\\d+", "k;v");
		StringWriter out = new StringWriter();
		p.setOutputStream(out);
		e = new Entry();
		e.setAttribute("k", "a");
		e.setAttribute("v", "1");
		p.writeEntry(e);
		e.setAttribute("v", "x");
		p.writeEntry(e);
		p.closeParser();
		assertEquals("a1" + System.lineSeparator(), out.toString());
	}

	@Test
	public void csvParserReadsAndWritesHeader() throws Exception
	{
		rspCSVParser p = new rspCSVParser();
		p.initParser();
		// The first line is the header; values are trimmed, the blank line is skipped, the extra
		// column is dropped, and a short row leaves its missing attribute absent.
		p.setInputStream(new StringReader("cn, sn\n\nA, B ,extra\nC\n"));
		Entry e = p.readEntry();
		assertEquals("A", e.getString("cn"));
		assertEquals("B", e.getString("sn"));
		assertEquals(2, e.size());
		e = p.readEntry();
		assertEquals("C", e.getString("cn"));
		assertNull(e.getAttribute("sn"));
		assertNull(p.readEntry());

		StringWriter out = new StringWriter();
		// Calling initParser again starts a fresh write, so the header is taken from the first
		// entry written and printed once before it.
		p.initParser();
		p.setOutputStream(out);
		Entry f = new Entry();
		f.setAttribute("cn", "X");
		p.writeEntry(f);
		p.writeEntry(e);
		e.setAttribute("cn", null);
		// A null cn is written as an empty line.
		p.writeEntry(e);
		assertEquals("cn\nX\nC\n\n".replace("\n", System.lineSeparator()), out.toString());
	}

	@Test
	public void connectorsLoadParsers() throws Exception
	{
		// Two section forms: a parserConfig block with class, or parserType with the keys directly
		// in the section.
		RS rs = RSHarness.start(RSHarness.writeConfig("[parser:re] {\n  parserConfig {\n    class=com.renrorel.parser.rspRegExpParser\n    "
			+ RE + "  }\n}\n[parser:typed] {\n  parserType=com.renrorel.parser.rspRegExpParser\n  " + RE + "}\n"));
		String[] names = { "re", "typed" };
		for (int i = 0; i < names.length; i++)
		{
			MemoryConnector c = new MemoryConnector();
			c.setRSInterface(rs);
			c.setParam("parser", names[i]);
			c.initParser("b=2\n", null);
			assertEquals(names[i], "b", c.getParser().readEntry().getString("k"));
		}
		rspParserInterface p = systemFunctions.loadParser("re");
		p.setInputStream(new StringReader("c=3\n"));
		p.initParser();
		assertEquals("c", p.readEntry().getString("k"));

		// a parserConfig of the parent level goes first
		TreeMap parent = new TreeMap(), pc = new TreeMap();
		pc.put("class", "com.renrorel.parser.rspCSVParser");
		parent.put("parserConfig", pc);
		MemoryConnector c = new MemoryConnector();
		c.setRSInterface(rs);
		c.setParam("parser", "re");
		// The parent's parserConfig names the CSV parser, and it wins over the parser parameter
		// re.
		c.setParentConfiguration(new rsConfiguration(parent, rs, rsConfiguration.RC_CONNECTOR));
		c.initParser("x\n1\n", null);
		assertTrue(c.getParser() instanceof rspCSVParser);
		assertEquals("1", c.getParser().readEntry().getString("x"));
	}
}
