package com.renrorel.config;

import com.renrorel.fileConfig;

import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Configuration sections in XML form, for the admin server.
 * <pre>
 * &lt;MIConfiguration&gt;
 *   &lt;section name="task"&gt;
 *     &lt;map name="sync"&gt;
 *       &lt;value name="maxerr"&gt;5&lt;/value&gt;
 *       &lt;list name="componentlist"&gt;&lt;value&gt;src&lt;/value&gt;&lt;/list&gt;
 *     &lt;/map&gt;
 *   &lt;/section&gt;
 * &lt;/MIConfiguration&gt;
 * </pre>
 * <code>map</code> is a TreeMap, <code>list</code> a Vector and <code>value</code>
 * a String; elements of a list have no name. Other values (the status stamps)
 * are not written.
 */
public class rsXmlConfig
{
	/** Root element, as in adminServer.sendList. */
	public static final String	XML_ROOT = "MIConfiguration";

	/** Section name -> TreeMap of item name -> item (sorted for output). */
	private TreeMap		sections = new TreeMap();

	/**
	 * Empty document; fill it with parseData.
	 */
	public rsXmlConfig()
	{
	}

	/**
	 * Select from a configuration.
	 *
	 * @param cfg	the configuration
	 * @param name	"" for all sections, "/SECTION" or "/SECTION/ITEM"
	 */
	public rsXmlConfig(fileConfig cfg, String name)
	{
		if (cfg == null)
			return;
		String n = (name == null) ? "" : name;
		while (n.startsWith("/"))
			n = n.substring(1);

		// All sections
		if (n.length() == 0)
		{
			Hashtable t = cfg.getTables();
			if (t == null)
				return;
			Iterator i = t.keySet().iterator();
			while (i.hasNext())
			{
				Object k = i.next();
				Object v = t.get(k);
				if (v instanceof TreeMap)
					sections.put(String.valueOf(k), v);
			}
			return;
		}

		String section = n;
		String item = "";
		int x = n.indexOf("/");
		if (x >= 0)
		{
			section = n.substring(0, x);
			item = n.substring(x + 1);
			while (item.endsWith("/"))
				item = item.substring(0, item.length() - 1);
		}

		TreeMap sect = cfg.getConfig(section);
		if (sect == null)
			return; // unknown section: empty root
		if (item.length() == 0)
		{
			sections.put(section, sect);
			return;
		}
		Object v = sect.get(item);
		if (v == null)
			return; // unknown item: empty root
		TreeMap one = new TreeMap();
		one.put(item, v);
		sections.put(section, one);
	}

	/**
	 * Write the document (UTF-8) and flush the writer.
	 */
	public void saveData(Writer w) throws Exception
	{
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = db.newDocument();
		Element root = doc.createElement(XML_ROOT);
		doc.appendChild(root);

		Iterator i = sections.keySet().iterator();
		while (i.hasNext())
		{
			String name = (String)i.next();
			Element sect = doc.createElement("section");
			sect.setAttribute("name", name);
			addMap(doc, sect, (TreeMap)sections.get(name));
			root.appendChild(sect);
		}

		OutputFormat format = new OutputFormat(doc, "UTF-8", false);
		XMLSerializer serial = new XMLSerializer(w, format);
		serial.asDOMSerializer();
		serial.serialize(doc);
		w.flush();
	}

	/**
	 * Read a document written by saveData.
	 */
	public void parseData(String xml) throws Exception
	{
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		if (!root.getTagName().equals(XML_ROOT))
			throw new Exception("rsXmlConfig: root element is not " + XML_ROOT + ": " + root.getTagName());

		sections = new TreeMap();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element)n;
			if (!e.getTagName().equals("section"))
				throw new Exception("rsXmlConfig: unexpected element <" + e.getTagName() + "> in <" + XML_ROOT + ">");
			String name = getName(e);
			TreeMap sect = (TreeMap)sections.get(name);
			if (sect == null)
			{
				sect = new TreeMap();
				sections.put(name, sect);
			}
			sect.putAll(readMap(e));
		}
	}

	/**
	 * Merge the sections into the configuration tables (section name -> TreeMap).
	 * Missing sections are created, items replace items of the same name.
	 */
	public void addToConfiguration(Hashtable tables)
	{
		Iterator i = sections.keySet().iterator();
		while (i.hasNext())
		{
			String name = (String)i.next();
			TreeMap dst = (TreeMap)tables.get(name);
			if (dst == null)
			{
				dst = new TreeMap();
				tables.put(name, dst);
			}
			dst.putAll((TreeMap)sections.get(name));
		}
	}

	/** Append one element per String, Vector or TreeMap value of map. */
	private void addMap(Document doc, Element parent, TreeMap map)
	{
		Iterator i = map.keySet().iterator();
		while (i.hasNext())
		{
			Object k = i.next();
			Element e = toElement(doc, map.get(k));
			if (e == null)
				continue; // stamps and other values
			e.setAttribute("name", String.valueOf(k));
			parent.appendChild(e);
		}
	}

	/** The element for a value, null if it is not written. */
	private Element toElement(Document doc, Object v)
	{
		Element e = null;
		if (v instanceof String)
		{
			e = doc.createElement("value");
			e.appendChild(doc.createTextNode((String)v));
		}
		else if (v instanceof TreeMap)
		{
			e = doc.createElement("map");
			addMap(doc, e, (TreeMap)v);
		}
		else if (v instanceof Vector)
		{
			e = doc.createElement("list");
			Vector l = (Vector)v;
			for (int i = 0; i < l.size(); i++)
			{
				Element c = toElement(doc, l.elementAt(i));
				if (c != null)
					e.appendChild(c);
			}
		}
		return e;
	}

	/** Named child elements of e as a TreeMap. */
	private TreeMap readMap(Element e) throws Exception
	{
		TreeMap map = new TreeMap();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				map.put(getName((Element)n), readValue((Element)n));
		}
		return map;
	}

	/** String, Vector or TreeMap for a value, list or map element. */
	private Object readValue(Element e) throws Exception
	{
		String tag = e.getTagName();
		if (tag.equals("value"))
		{
			StringBuffer sb = new StringBuffer();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
					sb.append(n.getNodeValue());
			}
			return sb.toString();
		}
		if (tag.equals("map"))
			return readMap(e);
		if (tag.equals("list"))
		{
			Vector l = new Vector();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() == Node.ELEMENT_NODE)
					l.addElement(readValue((Element)n));
			}
			return l;
		}
		throw new Exception("rsXmlConfig: unexpected element <" + tag + ">");
	}

	/** The name attribute, which must be present. */
	private String getName(Element e) throws Exception
	{
		if (!e.hasAttribute("name"))
			throw new Exception("rsXmlConfig: <" + e.getTagName() + "> without name");
		return e.getAttribute("name");
	}
}
