package com.renrorel.function;

import com.renrorel.RSInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.rscConnector;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.parser.rspParserInterface;
import com.renrorel.rscSearchCriteria;
import com.renrorel.script.scriptEngine;
import com.ibm.bsf.BSFManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * systemFunctions.java is a helper class for RedSnake
 * contains static methods to load parsers, connectors and scripts, and to declare user functions for scripts.
 */

public class systemFunctions {

	//store publisher - subscriber connections
	static Hashtable psList = new Hashtable();
	static Hashtable sharedConnectors = new Hashtable(); //connectors shared by multiple publishers
	/**
	 * Must be set before any load, declare or getLibrary call is made; the methods here
	 * dereference it without a check, except the scriptEngine overload of declareUserFunctions.
	 */
	public static RSInterface main;

	systemFunctions() {

	}

	/**
	 * StringTokenizer treats every character of delim as a separator and skips empty tokens, so
	 * split("a,,b", ",") returns [a, b].
	 */
	public static ArrayList split(String source, String delim) {
		StringTokenizer st = new StringTokenizer(source, delim);
		ArrayList ret = new ArrayList();
		while (st.hasMoreTokens()) ret.add(st.nextToken());
		return ret;
	}

	public static TreeMap loadScript(String fileName) {
		return main.getScript(fileName);
	}

	/**
	 * loadParser() - loads the parser with the given name from the main configuration
	 * @return rspParserInterface  configured parser
	 */

	public static rspParserInterface loadParser(String parser) throws Exception {
		rspParserInterface ret = null;
		//get parser - specific configuration in the RS main configuration
		//tag parserConfig is required here
		TreeMap raw = main.getParser(parser);
		if (raw == null) {
			throw new Exception("Cannot get configuration for parser: " + parser);
		}
		TreeMap parserConfig = (TreeMap) raw.get("parserConfig");
		if (parserConfig == null) {
			throw new Exception("Cannot get parserConfig section for parser: " + parser);
		}
		rsConfiguration config = new rsConfiguration(parserConfig, main, rsConfiguration.RC_PARSER);
		ret = loadParser(config);
		return ret;
	}


	public static rspParserInterface loadParser(rsConfiguration config) throws Exception {
		rspParserInterface ret = null;
		//get parser class from config
		String pclass = (String) config.getParam("class");
		if (pclass == null) {
			throw new Exception("loadParser cannot find 'class' parameter in configuration");
		}
		// The class must have a public no-argument constructor and implement rspParserInterface,
		// or this line throws.
		ret = (rspParserInterface) Class.forName(pclass).newInstance();
		//set configuration
		ret.setConfiguration(config);
		return ret;
	}
	/**
	 * loadConnector() - loads the connector with the given name from the main configuration
	 * @return rscConnectorInterface  configured connector
	 */

	public static rscConnectorInterface loadConnector(String connectorName) throws Exception {
		//get connector configuration
		rscConnectorInterface ret = null;
		TreeMap ctree = main.getConnector(connectorName);
		if (ctree == null) {
			throw new Exception("Cannot get configuration for connector: " + connectorName);
		}
		TreeMap connConfig = (TreeMap) ctree.get("connectorConfig");
		if (connConfig == null) {
			throw new Exception("Cannot get connectorConfig section for connector: " + connectorName);
		}
		rsConfiguration config = new rsConfiguration(connConfig, main, rsConfiguration.RC_CONNECTOR);
		ret = loadConnector(config);
		// setName is skipped when no connector was created, as happens for SharedConnector.
		if (ret != null) ret.setName(connectorName);
		return ret;
	}

	public static rscConnectorInterface loadConnector(rsConfiguration config) throws Exception {
		return loadConnector(config, null);
	}
	public static rscConnectorInterface loadConnector(rsConfiguration config, rsConfiguration plevel) throws Exception {
		rscConnectorInterface ret = null;
		String cname = null;
		String pname = (String) config.getParam("connectorType");
		if (pname == null) pname = (String) config.getParam("class");

		if (pname == null) {
			System.err.println("loadConnector cannot find 'connectorType' or 'class' parameter in configuration");
			System.err.println("Config params: " + config.getParamList().toString());
			throw new Exception("loadConnector cannot find 'connectorType' or 'class' parameter in configuration");
		}
		//check for proxy configuration

		TreeMap proxyConfig = (TreeMap) config.getParam("proxyConfig");
		// A non-empty proxyHost replaces whatever connectorType or class was configured with the
		// proxy client class, and proxyConfig becomes its configuration.
		if (proxyConfig != null) {
			//do we have proxyHost?
			String pHost = (String) proxyConfig.get("proxyHost");
			if (pHost != null && pHost.length() > 0) {
				pname = "com.renrorel.connector.rscProxyConnector"; //overwrite connectorType
				config = new rsConfiguration(proxyConfig, main, rsConfiguration.RC_PROXY);
			}
		}

		cname = pname;
		// A name with no dot is taken as a class in com.renrorel.connector, so "fooConnector"
		// becomes com.renrorel.connector.fooConnector.
		if (cname.indexOf(".") == -1) { //no reference to package
			cname = "com.renrorel.connector." + pname;
		}

		//Now check connector type.
		//do not create new consumer - producer connector for every "producer"
		//keep one singleton per producer.
		//compareToIgnoreCase - to avoid different case name entries
		if (cname.compareToIgnoreCase("com.renrorel.connector.rscConsumerProducerConnector") == 0) {
			// One consumer-producer connector is kept per publisher name. Later configurations for
			// the same publisher get the first instance back, and their settings are ignored.
			return getPublisherSubscriber(config.getConfiguration(), cname);
		}

		//check for sharedConection
		if (cname.compareToIgnoreCase("com.renrorel.connector.SharedConnector") == 0) {
			return getSharedConnector(config);
		}

		ret = (rscConnector) Class.forName(cname).newInstance();
		ret.setRSInterface(main);
		ret.setConfiguration(config);
		//set parent level config
		ret.setParentConfiguration(plevel);
		return ret;
	}

	public static Object getEventHandler(rsConfiguration config) throws Exception {
		String className = (String) config.getParam("class");
		if (className == null) throw new Exception("No 'class' parameter in EventHandler configuration");
		return Class.forName(className).newInstance();
	}

	public static rscConnectorInterface getSharedConnector(rsConfiguration config) throws Exception {
		//shared connectors are not created here; always returns null
		return null;
	}

	//publisher - subscriber connector class
	public static rscConnectorInterface getPublisherSubscriber(TreeMap config, String cname) throws Exception {
		//get publisher  name from config - rquired
		String pub = (String) config.get("publisher");
		if (pub == null) {
			throw new Exception("No 'publisher' name provided");
		}
		//get existing connector
		rscConnectorInterface ret = (rscConnectorInterface) psList.get(pub);

		if (ret != null) {
			return ret;
		}
		//publisher not found - create and register a new connector
		ret = (rscConnector) Class.forName(cname).newInstance();
		ret.setConfiguration(config);
		ret.setName(pub);
		psList.put(pub, ret);

		return ret;
	}

	// load searchCriteria from the vector of definitions:

	public static rscSearchCriteria loadCriteria(Vector v) throws Exception {
		rscSearchCriteria ret = new rscSearchCriteria();
		/*
		each searchcriteria definition uses this format:
		name:type|description
		**/
		StringTokenizer st = null;
		for (int cc = 0; cc < v.size(); cc++) {
			// Each entry must be "name:type|description", for example "age:i|Age in years" gives
			// name "age", type 'i' and description "Age in years". A missing ':' or '|' throws,
			// and any text after a second '|' is dropped.
			String definition = (String) v.get(cc);
			//get token for data name
			int index = definition.indexOf(":");
			String name = definition.substring(0, index);
			String rest = definition.substring(index + 1);
			st = new StringTokenizer(rest, "|");
			String tokenType = st.nextToken();
			String description = st.nextToken();
			// Only the first character of the type token is kept.
			ret.addTemplate(name, tokenType.charAt(0), description);
		}
		return ret;
	}

	public static Object getClassInstance(String cname) throws Exception {
		//function returns class instance.
		//if class name does not contain references to packages - load this class from com.renrorel.connector.
		if (cname.indexOf(".") == -1) cname = "com.renrorel.connector." + cname;
		return Class.forName(cname).newInstance();
	}

	//declare user functions to be used in scripts
	public static void declareUserFunctions(BSFManager manager) throws Exception {
		// Each library entry maps a script variable name to a class name. Each call creates a new
		// instance per entry.
		TreeMap funcs = main.getLibrary("userFunctions");
		Iterator i = funcs.keySet().iterator();
		while (i.hasNext()) {
			String vname = (String) i.next();
			Object bean = Class.forName((String)funcs.get(vname)).newInstance();
			manager.declareBean(vname, bean, bean.getClass());
		}
	}


	public static void declareUserFunctions(scriptEngine engine) throws Exception {
		// This overload quietly declares nothing when main or the userFunctions library is absent.
		if (main == null) return;
		TreeMap funcs = main.getLibrary("userFunctions");
		if (funcs == null)return;
		Iterator i = funcs.keySet().iterator();
		while (i.hasNext()) {
			String vname = (String) i.next();
			engine.declareStaticBean(vname, Class.forName((String)funcs.get(vname)).newInstance());
		}
	}

	public static void rotatelog(RSInterface rsi, String logfileName) throws Exception {
		int counter = 0;
		String val = rsi.getSysProp("com.renrorel.rotatelogs");
		// An unset or empty property means rotation is off, and nothing is renamed. A non-numeric
		// value throws instead.
		if (val == null || val.length() < 1) return;
		try {
			counter = Integer.parseInt(val);
		} catch (Exception e) {
			throw new Exception("Bad number in com.renrorel.rotatelogs: '" + val + "'");
		}

		//first - delete last file:
		try {
			// Order matters: the oldest file is removed first and the rest shift from highest to
			// lowest, so no rename lands on a file that still exists. With counter 3: delete
			// log.3, then log.2→log.3, log.1→log.2, and finally log→log.1.
			File f = new File(logfileName + "." + counter);
			f.delete();
		} catch (Exception e) {}
		//rename all the remaining files to next
		for (int cc = counter - 1; cc > 0; cc--) {
			try {
				File f = new File(logfileName + "." + cc);
				f.renameTo(new File(logfileName + "." + (cc + 1)));
			} catch (Exception e) {}
		}
		//rename current file:
		File f = new File(logfileName);
		f.renameTo(new File(logfileName + ".1"));
	}

}
