package com.renrorel.config;

import com.renrorel.RSInterface;
import com.renrorel.security.rssEncryptedReader;
import com.renrorel.security.rssEncryptedWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class represents the configuration object that is used by most 
 * components to access their configuration.  This object
 * can provide inheritance and path based access to nested
 * <code>TreeMap</code>/<code>Hashtable</code> configurations.
 *
 * <h2>Inheritance</h2>
 * This object sets up a parent configuration object when the configuration
 * names an object to inherit from.
 */
public class rsConfiguration 
{
	/** All configuration elements in this section. */
	public static final int		RC_ALL = 0;
	/** Interface connector element. */
	public static final int		RC_CONNECTOR = 1;
	/** Interface parser element. */
	public static final int		RC_PARSER = 2;
	/** Attribute Mapping element. */
	public static final int		RC_ATTRIBUTEMAP = 3;
	/** Interface event handler element. */
	public static final int		RC_EVENTHANDLER = 4;
	/** Attribute Linkspec element. */
	public static final int		RC_LINKSPEC = 5;
	/** Proxy element. */
	public static final int		RC_PROXY = 6;
	/** Attribute List element. */
	public static final int		RC_ATTRIBUTELIST = 7;
	/** Global connector element. */
	public static final int		RC_GLOBALCONNECTOR = 8;
	/** Assembly line element. */
	public static final int		RC_ASSEMBLYLINE= 9;
	/** Port listener element. */
	public static final int		RC_PORTLISTENER = 10;
	/** Global script handler element. */
	public static final int		RC_GLOBALSCRIPT = 11;
	/** System property element. */
	public static final int		RC_SYSPROPERTIES = 12;
	/** System java/jvm property element. */
	public static final int		RC_JAVAPROPERTIES = 13;
	
	//External config
	/** String pointing to section of the resource file containing connector settings. */
	public static final String RS_CONNECTION = "connectorConfig";
	/** String pointing to section of the resource file containing parser settings. */
	public static final String RS_PARSER = "parserConfig";
	/** String pointing to section of the resource file containing attribute mapping settings. */
	public static final String RS_ATTRIBUTEMAP = "updateAttributes";
	/** String pointing to section of the resource file containing attribute list settings. */
	public static final String RS_ATTRIBUTELIST = "attributeList";
	/** String pointing to section of the resource file containing event handler settings. */
	public static final String RS_EVENTHANDLER = "ALEvent";
	/** String pointing to section of the resource file containing link specifications. */
	public static final String RS_LINKSPEC = "link";
	/** String pointing to section of the resource file containing proxy settings. */
	public static final String RS_PROXY = "proxyConfig";
	/** String pointing to section of the resource file containing global connector settings. */
	public static final String RS_GLOBALCONNECTOR = "globalConnector";
	/** String pointing to section of the resource file containing assembly line settings. */
	public static final String RS_ASSEMBLYLINE = "assemblyLine";
	/** String pointing to section of the resource file containing port listener settings. */
	public static final String RS_PORTLISTENER = "triggerConfig";
	/** String pointing to section of the resource file containing global script settings. */
	public static final String RS_GLOBALSCRIPT = "globalScript";
	/** String pointing to section of the resource file containing system property settings. */
	public static final String RS_SYSPROPERTIES = "systemProperties";
	/** String pointing to section of the resource file containing system java/jvm properties. */
	public static final String RS_JAVAPROPERTIES = "javaProperties";
	
	
	public static final String RS_INHERITAM = "inheritAM";
	public static final String RS_INHERITEH = "inheritEH";
	
	/**
	 * Entries are indexed by the RC_* constants, so RS_MAP[RC_PARSER] is "parserConfig"; the order
	 * must stay aligned with those constants.
	 */
	public static final String[] RS_MAP = {
		"ALL",
		rsConfiguration.RS_CONNECTION,
		rsConfiguration.RS_PARSER,
		rsConfiguration.RS_ATTRIBUTEMAP,
		rsConfiguration.RS_EVENTHANDLER,
		rsConfiguration.RS_LINKSPEC,
		rsConfiguration.RS_PROXY,
		rsConfiguration.RS_ATTRIBUTELIST,
		rsConfiguration.RS_GLOBALCONNECTOR,
		rsConfiguration.RS_ASSEMBLYLINE,
		rsConfiguration.RS_PORTLISTENER,
		rsConfiguration.RS_GLOBALSCRIPT,
		rsConfiguration.RS_SYSPROPERTIES,
		rsConfiguration.RS_JAVAPROPERTIES };
	
	/** Configuration */
	private Object 			config;
	
	/** Parent configuration (to support inheritance). */
	private rsConfiguration parent;
	
	/** This configuration type (connector, etc.). */
	private int				type = rsConfiguration.RC_CONNECTOR;
	
	/** Reference to interface used to obtain external configuration. */
	private RSInterface		rsinterface;
	
	/** Cached version of external resource file */
	private static TreeMap externalProperties;
	
	/**
	 * Create a new empty treemap-based configuration
	 */
	public	rsConfiguration()
	{
		config = new TreeMap();
	}
	
	/**
	 * Create a new configuration object.
	 * <br>@param cfg                      the <code>TreeMap</code> or <code>Hashtable</code> where we store our configuration
	 * <br>@param rsi                      the parent <code>RSInterface</code> that contains us
	 * <br>@param t                        this context type
	 * <br>@param inherits                 name of object to in inherited from
	 */
	public	rsConfiguration(Object cfg, RSInterface rsi, int t, Object inherits)
	{
		config = cfg;
		parent = null;
		rsinterface = rsi;
		type = t;
		
		setupInheritanceChain(inherits);
	}
	
	/** 
	 * Construct a new configuration context from a source TreeMap. The object to inherit
	 * from is taken from the "inheritFrom" parameter.
	 * <br>@param cfg                      the <code>TreeMap</code> or <code>Hashtable</code> where we store our configuration
	 * <br>@param rsi                      the parent <code>RSInterface</code> that contains us
	 * <br>@param t                        this context type
	 */
	public	rsConfiguration(Object cfg, RSInterface rsi, int t)
	{
		config = cfg;
		parent = null;
		rsinterface = rsi;
		type = t;
		
		// The fields are set first because setupInheritanceChain reads type and rsinterface;
		// parent is still null here, so "inheritFrom" is read only from the local config.
		setupInheritanceChain(getParam("inheritFrom"));
	}
	
	/**
	 * Setup the inheritance chain of the configurations.  Only connector, parser,
	 * attribute map, event handler, proxy, attribute list and port listener
	 * configurations have inheritance.
	 * <br>@param inherits                 object to inherit from
	 */
	public void	setupInheritanceChain(Object inherits)
	{
		// A null name, or a type with no case below (RC_ALL, link spec, global connector, assembly
		// line, system and Java properties), leaves parent null.
		if( inherits == null ) return;
		
		switch(type)
		{
			case rsConfiguration.RC_CONNECTOR:
				TreeMap	cfg = rsinterface.getConnector((String)inherits);
				// The parent is built with the three-argument constructor, which reads its own
				// "inheritFrom", so the chain continues upward one level per constructor.
				if( cfg != null ) parent = new rsConfiguration(cfg.get(RS_CONNECTION), rsinterface, type);
				break;
				
			case rsConfiguration.RC_EVENTHANDLER:
				TreeMap	ehConnector = rsinterface.getConnector((String)inherits);
				if( ehConnector != null ) parent = new rsConfiguration(ehConnector.get(RS_EVENTHANDLER), rsinterface, type);
				break;
				
			case rsConfiguration.RC_PARSER:
				TreeMap	parser = rsinterface.getParser((String)inherits);
				if( parser != null ) parent = new rsConfiguration(parser.get(RS_PARSER), rsinterface, type);
				break;
				
			case rsConfiguration.RC_ATTRIBUTELIST:
				TreeMap	listConnector = rsinterface.getConnector((String)inherits);
				if( listConnector != null ) parent = new rsConfiguration(listConnector.get(RS_ATTRIBUTELIST), rsinterface, type);
				break;
				
			case rsConfiguration.RC_ATTRIBUTEMAP:
				TreeMap	mapConnector = rsinterface.getConnector((String)inherits);
				if( mapConnector != null ) parent = new rsConfiguration(mapConnector.get(RS_ATTRIBUTEMAP), rsinterface, type);
				break;
				
			case rsConfiguration.RC_PROXY:
				TreeMap	proxyConnector = rsinterface.getConnector((String)inherits);
				if( proxyConnector != null ) parent = new rsConfiguration(proxyConnector.get(RS_PROXY), rsinterface, type);
				break;
				
			case rsConfiguration.RC_PORTLISTENER:
				// Port listeners inherit the whole trigger map, not a named subsection of it.
				TreeMap	trigger = rsinterface.getTrigger((String)inherits);
				if( trigger != null ) parent = new rsConfiguration(trigger, rsinterface, type);
				break;
		}
	}
	
	/**
	 * Return a new configuration context from a the current context of the type 
	 * specified(ie AttributeList value of the RS_ATTRIBUTELIST key).
	 * <br>@param key                      the key to search for
	 * <br>@param t                        context of the object configuration value 
	 * <br>@return <code>rsConfiguration</code> found, null if not found
	 */
	public rsConfiguration	getSubConfig(Object key, int t)
	{
		Object	cfg = getConfigValue(key);
		
		if(cfg == null) return null;
		
		return new rsConfiguration(cfg, rsinterface, t);
	}
	
	/**
	 * Sends the query off to <code>getConfigValue(Object, boolean)</code>
	 * <br>@param key                      the search key
	 * <br>@return <code>Object</code> found
	 */
	private Object 	getConfigValue(Object key)
	{
		return getConfigValue(key, true);
	}
	
	/**
	 * Return the configuration value of the specified key.
	 * <br>@param key                      the search key (parent path elements are delimited by a "/")
	 * <br>@param dereference              perform property dereference? 
	 * <br>@return <code>Object</code> found
	 */
	private Object 	getConfigValue(Object key, boolean dereference)
	{
		Object		cfg;
		Object		obj = null;
		
		String		k = key.toString();
		StringTokenizer	st;
		String			el;
		
		cfg = config;
		
		// goto the specified section in the configuration
		if( k.indexOf("/") != -1 )
		{
			st = new StringTokenizer(k, "/");
			
			while( st.hasMoreTokens() )
			{
				el = st.nextToken();
			
				if(cfg instanceof TreeMap)
				{
					cfg = ((TreeMap)cfg).get(el);
					continue;
				}
			
				if(cfg instanceof Hashtable)
					cfg = ((Hashtable)cfg).get(el);
			}
			
			obj = cfg;
		}
		else
		{
			// A key without "/" is looked up as the object itself, not its string form.
			if(config instanceof TreeMap)
				obj = ((TreeMap)config).get(key);
		
			if(config instanceof Hashtable)
				obj = ((Hashtable)config).get(key);
		}
		
		// if we've loaded a user property, for this config substitute their
		// value from the resource file:
		// obj = @PROPERTY{....}
		if( obj instanceof String )
		{
			String objs = (String)obj;
			
			if( dereference )
			{
				// Only a value that is wholly "@PROPERTY{name}" is replaced; "@PROPERTY{host}"
				// becomes the user property "host". Any other string is returned unchanged.
				if( objs.startsWith("@PROPERTY{") && objs.endsWith("}") )
				{
					obj = getPropertyValueFromFile(objs);
				}
			}
		}
		
		return obj;
	}
	
	/**
	 * Remove the specified key from the configuration.
	 * <br>@param key                      the key
	 */
	private void 	removeConfigValue(Object key)
	{
		if(config instanceof TreeMap)
			((TreeMap)config).remove(key);
		
		if(config instanceof Hashtable)
			((Hashtable)config).remove(key);
	}
	
	/**
	 * Return the internal TreeMap used to implement this configuration.
	 * <br>@return <code>TreeMap</code>
	 */
	public TreeMap	getConfiguration()
	{
		// Throws ClassCastException when this context wraps a Hashtable.
		return (TreeMap)config;
	}
	
	/**
	 * Return true if the specified parameter is defined in this context (inherited 
	 * parameters will return false).
	 * <br>@param param_name              parameter name
	 * <br>@return  <code>true</code> parameter is local
	 */
	public boolean	isParamLocal(Object param_name)
	{
		// This checks only this context, but because it dereferences, a local @PROPERTY{} whose
		// name is missing from the loaded properties counts as not local.
		if( getConfigValue(param_name) != null ) return true;
		return false;
	}
	
	/**
	 * Return true if the specified parameter refers to a user var property (ie one that
	 * is stored in the property file).
	 * <br>@param param_name              parameter name
	 * <br>@return  <code>true</code> parameter is a property
	 */
	public boolean	isParamUserProp(Object param_name)
	{
		// find the parameter
		Object	v = getConfigValue(param_name, false);
		
		if( v == null ) return false;
		
		if( !v.toString().startsWith("@PROPERTY{") || !v.toString().endsWith("}") ) return false;
		
		return true;
	}
	
	/**
	 * Return property name for proeprty param.
	 * <br>@param param_name              name of the parameter
	 * <br>@return <code>String</code> found
	 */
	public String	getPropName(java.lang.String param_name)
	{
		String v = (String)getConfigValue(param_name, false);
		
		// Precondition: the raw value is a String holding "{" and "}", as isParamUserProp
		// confirms; "@PROPERTY{db.host}" gives "db.host".
		return v.substring(v.indexOf("{") + 1, v.indexOf("}"));
	}
	
	/**
	 * Set the specified configuration attribute.
	 * <br>@param attrib_name             attribute name
	 * <br>@param attrib_value            attribute value
	 */
	public void  	setConfigValue(Object attrib_name, Object attrib_value)
	{
		String	an = attrib_name.toString();
		Object	cfg = config;
		String	tk;
		
		// go to the right element in the map
		StringTokenizer	st = new StringTokenizer(an, "/");
		// Intermediate sections are never created; if one is missing, cfg becomes null and the
		// final put is skipped without notice.
		while( st.hasMoreTokens() )
		{
			tk = st.nextToken();
			
			if( st.hasMoreTokens() == true )
			{
				// path so far
				if(cfg instanceof TreeMap)
				{
					cfg = ((TreeMap)cfg).get(tk);
					continue;
				}
				
				if(cfg instanceof Hashtable)
					cfg = ((Hashtable)cfg).get(tk);
			}
			else
			{
				// final element
				if(cfg instanceof TreeMap)
					((TreeMap)cfg).put(tk, attrib_value);
				if(cfg instanceof Hashtable)
					((Hashtable)cfg).put(tk, attrib_value);	
			}
		}
	}
	
	/**
	 * Set a parameter in this rsconfiguration (overrides parent value locally).
	 * <br>@param name                    parameter name
	 * <br>@param value                   parameter value
	 */
	public void		setParam(Object name, Object value)
	{
		// Writes only to this context, shadowing any inherited value with the same name.
		setConfigValue(name,value);
	}
	
	/**
	 * Get a parameter for this rsconfiguration.  If the parameter doesn't exist
	 * in this context the parent context is accessed, if still not found 
	 * parent->parent is accessed, etc.. until null is reached, this is the last
	 * parent searched.
	 * <br>@param name                    parameter name
	 * <br>@return <code>Object</code> found, null if all parents do not have the key
	 */
	public Object	getParam(Object name)
	{
		Object v = getConfigValue(name);
		
		// The parent is consulted only when the local lookup gives null, including an unresolved
		// @PROPERTY{} reference.
		if( v == null && parent != null )
			return parent.getParam(name);
		
		return v;
	}
	
	/**
	 * Return a parameter as a <code>Boolean</code> object
	 * <br>@param name                    parameter name
	 * <br>@return <code>Boolean</code> found
	 */
	public Boolean getBooleanParam(Object name)
	{
		Object v = getParam(name);
		// Only String values are converted: "true" in any case gives TRUE, any other string gives
		// FALSE, and a non-String value gives null.
		if( v != null && v instanceof String ) return new Boolean((String)v);
		return null;
	}
	
	/**
	 * Return a parameter as a <code>Boolean</code> object,use default if not found
	 * <br>@param name                    parameter name
	 * <br>@param default_v               default boolean value
	 * <br>@return <code>Boolean</code> found 
	 */
	public Boolean getBooleanParam(Object name, boolean default_v)
	{
		Object v = getParam(name);
		if( v != null && v instanceof String ) return new Boolean((String)v);
		return new Boolean(default_v);
	}
	
	/**
	 * Return a parameter as an <code>Integer</code> object
	 * <br>@param name                    parameter name
	 * <br>@return <code>Integer</code> found
	 */
	public Integer	getIntParam(Object name)
	{
		Object v = getParam(name);
		// Only String values are parsed; a non-numeric string throws NumberFormatException.
		if( v != null && v instanceof String ) return new Integer((String)v);
		return null;
	}
	
	/**
	 * Return a parameter as an <code>Integer</code> object, use default if not found
	 * <br>@param name                    parameter name
	 * <br>@param default_v               default int value
	 * <br>@return <code>Integer</code> found
	 */
	public Integer	getIntParam(Object name, int default_v)
	{
		Object v = getParam(name);
		if( v != null && v instanceof String ) return new Integer((String)v);
		return new Integer(default_v);
	}
	
	/**
	 * Remove a local rsconfiguration parameter.
	 * <br>@param name                    parameter name
	 */
	public void		removeParam(Object name)
	{
		// Only the local entry is removed, so an inherited value becomes visible again; the name
		// is used as a direct key, not a path.
		if( isParamLocal(name) )
			removeConfigValue(name);
	}
	
	/**
	 * Get a parameter value from the PARENT rsconfiguration object 
	 * (nearest parentage).
	 * <br>@param name                    parameter name
	 * <br>@return <code>Object</code> found, null if not found
	 */
	public Object	getParentParam(Object name)
	{
		if( parent != null )
			return parent.getParam(name);
		else
			return null;
	}
	
	/**
	 * Removes all key's from the local configuration.
	 */
	public void 	removeAll()
	{
		if(config instanceof TreeMap)
			((TreeMap)config).clear();
		
		if(config instanceof Hashtable)
			((Hashtable)config).clear();
	}
	
	/**
	 * Return a sorted vector of all key elements in this context and parent
	 * <br>@return <code>Vector</code> of keys
	 */
	public Vector	getParamList()
	{
		Hashtable	ht = new Hashtable();
		Vector		v = new Vector();
		Enumeration e;
		
		getParamList(ht);
		
		e = ht.keys();
		while( e.hasMoreElements() ) v.add(e.nextElement());
		
		// The keys of this context and all its ancestors are merged in a Hashtable, so duplicates
		// appear once; sorting needs mutually comparable keys.
		Collections.sort(v);
		
		return v;
	}
	
	/**
	 * Used to recurse through key elements in this configuration.
	 * <br>@param v                        table to add keys to
	 */
	private void	getParamList(Hashtable v)
	{
		if(config == null) return;
		
		// Assumes a TreeMap config; a Hashtable config throws ClassCastException here.
		Set	s = ((TreeMap)config).keySet();

		Iterator i = s.iterator();
		while(i.hasNext())
			v.put(i.next(), "1");
		
		if( parent != null )
			parent.getParamList(v);
	}
	
	/**
	 * Recursively copy a tree structured map.
	 * <br>@param src                      source map
	 * <br>@return <code>TreeMap</code> copy
	 */
	public static TreeMap	cloneMap(TreeMap src)
	{
		// Keys must be Strings. Vectors are cloned shallowly and TreeMaps recursively, and any
		// value that is not a Vector, TreeMap or String is dropped from the copy.
		TreeMap		t = new TreeMap();
		
		Set	s = src.keySet();

		Iterator i = s.iterator();
		while(i.hasNext())
		{
			String		k = (String)i.next();
			Object		src_obj = src.get(k);
			
			if( src_obj instanceof Vector )
			{
				Vector		v = (Vector)((Vector)src_obj).clone();
				t.put(new String(k), v);
			}
			
			if( src_obj instanceof TreeMap )
				t.put(new String(k), cloneMap((TreeMap)src_obj));
			
			if( src_obj instanceof String )
				t.put(new String(k), new String((String)src_obj));
		}
		
		return t;
	}
	
	/**
	 * Return the value of a user variable from the properties file. This is the value
	 * found associated with the name of the variable, not the one that is currently
	 * in our config tree.
	 * 
	 * <br>@param property_entry          the value to search on (ie @PROPERTY{name})
	 */
	public Object	getPropertyValueFromFile(String property_entry)
	{
		// get portion between {}, search for that
		String	k = property_entry.substring(property_entry.indexOf("{") + 1, property_entry.indexOf("}"));
		Object	v;
		
		// With no properties file loaded, the reference text itself is returned; with a file
		// loaded but the name absent, null is returned after a warning.
		if(externalProperties == null) return property_entry;
		
		v = externalProperties.get(k);
		if(v == null)
			System.out.println("User property not found: '" + k + "'");

		return v;
	}
	
	/**
	 * Read external user properties and store in the <code>externalProperties</code> object.
	 */
	public static void  initializeUserResource() throws Exception
	{
		// Reset first so a missing or blank "user.properties" property leaves no stale properties
		// from an earlier load.
		externalProperties = null;
		
		String resource_loc;

		// the configuration file name is given by the user.properties system property
		resource_loc = System.getProperty("user.properties");
		if(resource_loc == null || resource_loc.trim().length() == 0) 	
			return;
		
		InputStreamReader 	ir = new FileReader(System.getProperty("user.properties"));
		BufferedReader		in = new BufferedReader(new FileReader(resource_loc));
		BufferedReader		reader;
		String				ln = in.readLine();
		
		// support for encrypted file configuration
		if((ln+"\r\n").equals("{AS ENCRYPTED}\r\n"))
		{
			in.close();
			ir.close();
			
			reader = new rssEncryptedReader(new FileInputStream(resource_loc));
			((rssEncryptedReader)reader).useKey("BlowFish32");
			
			((rssEncryptedReader)reader).prefetch();
		}
		else
		{
			in.close();
			ir.close();
			
			reader = new BufferedReader(new FileReader(resource_loc));
		}

		externalProperties = new TreeMap();
		while( (ln = reader.readLine()) != null )
		{
			ln = ln.trim();
			if(ln.length() == 0) continue;
			// Blank lines and lines starting with ';' are skipped.
			if(ln.startsWith(";") == true) continue;
			
			// if no ':' to indicate tag, we can't parse this line
			if( ln.indexOf(":") == -1 )
			{
				System.out.println("Warning: resource line is unknown: " + ln);
				continue;
			}
			
			externalProperties.put(ln.substring(0, ln.indexOf(":")), ln.substring(ln.indexOf(":") + 1));
		}
		reader.close();
	}
	
	/**
	 * Save user properties to file.
	 */
	public static void  saveUserResource() throws Exception
	{
		String resource_loc;
		String use_encryption;
			
		BufferedWriter out;
		
		resource_loc = System.getProperty("user.properties");
		if(resource_loc == null || resource_loc.trim().equals("")) return;
		
		// write and encrypt config
		use_encryption = System.getProperty("user.properties.encrypted");
		// Encryption is used only when the property is exactly "true".
		if(use_encryption != null && use_encryption.equals("true"))
		{
			out = new rssEncryptedWriter(new FileOutputStream(resource_loc));
			((rssEncryptedWriter)out).useKey("BlowFish32");
		}
		else
		{
			out = new BufferedWriter(new FileWriter(resource_loc));
		}
		
		// write user properties
		if(externalProperties != null)
		{
			Set				k = externalProperties.keySet();
			Iterator 		i = k.iterator();
			String			ky;
			String			v;
			
			while( i.hasNext() )
			{
				ky = (String)i.next();
				v = (String)externalProperties.get(ky);
				
				// One "key:value" line per entry, in sorted key order, which is the format
				// initializeUserResource parses; a non-String value throws ClassCastException.
				out.write(ky + ":" + v + "\n");
			}
		}
		
		// With no properties loaded, the file is still opened, so the output is empty.
		out.flush();
		out.close();
	}
	
	/**
	 * Return the instance of the read user properties file.
	 * <br>@return <code>TreeMap</code> containing properties
	 */
	public static TreeMap	getUserResource()
	{
		// Returns the shared static map itself, so changes made through it are what
		// saveUserResource writes.
		return externalProperties;
	}

}
