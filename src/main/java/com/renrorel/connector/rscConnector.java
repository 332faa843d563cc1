/*
 * Abstract base for connectors: it keeps the name, capability bits, configuration, log, parser, a
 * one-entry pushback slot, a list of find results with a cursor, and a property table, while
 * subclasses supply selectEntries, getNextEntry and getVersion. The write and search operations
 * throw rseUnsupportedOperation unless overridden. Parsers are resolved by initParser: it finds a
 * parser configuration in the parent configuration or in the global parser table, loads the class
 * through loadParser, then binds the given input and output objects and starts the parser.
 * setRSInterface should come before setParam, setConfiguration and initParser, since myRS is
 * handed to every configuration built here and is used for the global parser lookup.
 */
package com.renrorel.connector;

import com.renrorel.RSInterface;
import com.renrorel.VersionInfoInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.exceptions.rseUnsupportedOperation;
import com.renrorel.parser.rspParserInterface;
import com.renrorel.rsLog;
import com.renrorel.rscSearchCriteria;
import com.renrorel.script.scriptEngine;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public abstract class rscConnector implements rscConnectorInterface, VersionInfoInterface {

   public static final String PROPERTY_MESSAGE="$MESSAGE";
   public static final String PROPERTY_READER="$READER";
   public static final String PROPERTY_WRITER="$WRITER";

   private int 	   myCapabilities=RCS_NONE;
   private String    myName;
   private String	   myErrMsg;
   private rsConfiguration myConfiguration;
   private rsLog			   myLog;
   private rspParserInterface	   myParser;
   private boolean	   myDebug=false;
   private RSInterface myRS;
   /**
    * Holds at most one entry; a second pushback before it is read replaces the first.
    */
   private Entry		myPushbackEntry=null;
   private rsConfiguration myParentConfig=null;	// usually the RIMPSpider... configuration
   private rsConfiguration myParserConfig=null;	// parser configuration, needs to be updated
   /**
    * Stored and returned by the accessors only; the default is 10.
    */
   private int myMaxDuplicateEntriesReturned=10;
   /**
    * Results collected through addFindEntry; myFindIndex is the read cursor for getNextFindEntry
    * and is reset only by clearFindEntries.
    */
   private Vector myFindEntries=new Vector();
   private int myFindIndex=0;
   private Hashtable myProperties=null;

public rscConnector() {
   myProperties=new Hashtable();
}

//=========================================================
// methods that can be ovverriden
//=========================================================
/**
 * This method should return parameter documentation. Overriding classes can just
 *  call the default; on the other hand, this allows for the implementation to
 *  remove certain documentation from the files.
 */
public String[][] getParameters() { return null; }

public void setLog(rsLog theLog) {
		myLog=theLog;
}
public rsLog getLog() {
		return myLog;
}

/**
 * Matches case-insensitively, so "TRUE" gives true; a missing parameter or any other text, such as
 * "yes", gives null rather than false.
 */
public Boolean getBoolean(Object theParam) {
   String x=getParam(theParam.toString());
   if(x!=null) {
      if(x.equalsIgnoreCase("true")) return new Boolean(true);
      if(x.equalsIgnoreCase("false")) return new Boolean(false);
      return null;   // unknown boolean value
   }
   return null;   // no such parameter

}
/**
 * An empty string counts as not configured, the same as a missing parameter.
 */
public boolean hasConfigValue(Object theParam) {
   String x=getParam(theParam.toString());
   if(x!=null) {
      if(x.length()>0) return true;
      return false;
   }
   return false;
}
//---------------------------------------------------------
public void setMaxDuplicateEntries(int theCount) {
  myMaxDuplicateEntriesReturned=theCount;
}
//---------------------------------------------------------
public int getMaxDuplicateEntries() {
  return myMaxDuplicateEntriesReturned;
}

//---------------------------------------------------------

public Entry getPushbackEntry() {
	// A one-shot read: the slot is cleared, so a second call returns null until pushback is called
	// again.
	Entry rc=myPushbackEntry;
	myPushbackEntry=null; // remove it
	return rc;
}

//---------------------------------------------------------
public void pushback(Entry theEntry) {
	myPushbackEntry=theEntry;
}

//=========================================================
// special methods
//
//=========================================================
public void logmsg(String msg){
  // Without a log, messages go to standard output, still prefixed with the connector name.
  if(myLog!=null) {
  	myLog.logmsg("["+getName()+"] "+msg);
  } else {
   System.out.println("["+getName()+"] "+msg);
  }
}
//---------------------------------------------------------
public void debug(String theMessage) {
	if(myDebug) {
		logmsg(theMessage);
	}
}
//=========================================================
// accessors / modifiers
//
//=========================================================

public void setName(String name) {
		myName=name;
}

public String getName(){
  return myName;
}

public int getCapabilities() { return myCapabilities; }
public void setCapabilities(int theCaps) { myCapabilities=theCaps; }
/**
 * True if any of the requested bits is set; with capabilities 0x002 (RCS_ADD), asking for
 * RCS_ADD|RCS_DELETE (0x006) gives true.
 */
public boolean hasCapabability(int theCap) { return (  (myCapabilities&theCap) != 0 ); }

public void setParam(String key,String value) {
   // The configuration is created on first use with the current myRS, so setting a parameter
   // before setRSInterface builds it with a null interface.
   if(myConfiguration==null) myConfiguration=new rsConfiguration(new TreeMap(), myRS, rsConfiguration.RC_CONNECTOR);
   myConfiguration.setParam(key,value);
}

public String getParam(String key){
  if(myConfiguration==null) return null;
  Object o=myConfiguration.getParam(key);
  if(o!=null) return o.toString();
  return null;
}
public void setParentConfiguration(rsConfiguration theConfig) {
	myParentConfig=theConfig;
}
//---------------------------------------------------------
public void setConfiguration(Object theObject){
  // An rsConfiguration is used as it is and a TreeMap is wrapped; any other object leaves the
  // current configuration in place.
  if(theObject instanceof rsConfiguration) {
     myConfiguration=(rsConfiguration)theObject;
  }
  if(theObject instanceof TreeMap) {
     myConfiguration=new rsConfiguration(theObject, myRS, rsConfiguration.RC_CONNECTOR);
  }
  String s;
  // The debug flag is recomputed on every call, so anything other than "true" (in any case)
  // switches debug output off.
  if((s=getParam("debug"))!=null && s.compareToIgnoreCase("true") == 0 )
  	myDebug=true;
  else myDebug=false;
}
//---------------------------------------------------------
public rsConfiguration getMyConfiguration() {
   return myConfiguration;
}
//---------------------------------------------------------
public TreeMap getConfiguration(){
  return myConfiguration.getConfiguration();
}
//---------------------------------------------------------
public void setRSInterface(RSInterface theAPI) {
	myRS=theAPI;
}
public RSInterface getRSInterface() {
	return myRS;
}
//=========================================================
// utility methods
//
//=========================================================
public boolean debugMode() { return myDebug; }
//---------------------------------------------------------
public boolean isExceptionFatal(Exception e) { return false; }

//---------------------------------------------------------
public static Object getClassInstance(String name) throws Exception {
   String classname=name;
   // Names without a dot are taken from this package, e.g. "rscProxyConnector" becomes
   // "com.renrorel.connector.rscProxyConnector"; the class needs a public no-argument constructor.
   if(name.indexOf(".")==-1) classname="com.renrorel.connector."+name;
	return Class.forName(classname).newInstance();
}
public void abort(String reason) { }
//---------------------------------------------------------
public void loadParser(String theParser) throws Exception {
	// Three sources are tried in order: an explicit class name, then "class" or "parserType" from
	// the parser configuration, then the "parser" parameter; only the second route passes the
	// parser configuration to the parser.
	if(theParser!=null) {
		debug("[rscConnector] load parser (a): "+theParser);
		myParser=(rspParserInterface) getClassInstance(theParser);
		myParser.setContext(this);
		return;
	}
	// if we have a new parser class defined in a parser configuration (class, else parserType) - use that
	String parserClass=(myParserConfig==null) ? null : (String)myParserConfig.getParam("class");
	if(parserClass==null && myParserConfig!=null) parserClass=(String)myParserConfig.getParam("parserType");
	if(parserClass!=null) {
		debug("load parser (b): "+parserClass);
		myParser=(rspParserInterface) getClassInstance(parserClass);
		myParser.setContext(this);
		myParser.setConfiguration(myParserConfig);
		return;
	}

	// otherwise, try the old way
	if(getParam("parser")==null || getParam("parser").equals("") ) {
		throw new Exception("No parser parameter provided (nor is it in the configuration)");
	}
	debug("[rscConnector] load parser (c): "+getParam("parser"));
	myParser=(rspParserInterface) getClassInstance( getParam("parser") );
	myParser.setContext(this);
}
//---------------------------------------------------------
public void initialize(Object o) throws Exception {
}
abstract public void selectEntries() throws Exception;
//---------------------------------------------------------
public boolean hasParser() {
	// Checks only that the "parser" parameter is non-empty, not whether a parser has been loaded.
	String parser=getParam("parser");
	if(parser == null) return false;
	if(parser.length()==0) return false;
	return true;
}
//---------------------------------------------------------
public void initParser(Object i, Object o) throws Exception {
	// The parser is resolved and loaded only once; later calls skip to binding the new streams and
	// calling initParser again.
	if(myParser==null) {
		String parser=getParam("parser");
		// The "parser" parameter is required even when the parent configuration supplies a
		// parserConfig, because it is the key for the global lookup.
		if(parser == null) throw new Exception("No 'parser' parameter defined for connector");
		if(myParserConfig==null) {

			// before (re)initializing, see if we have a parserConfig
			debug("Try parent parserConfig");

			// to simplify parser/connector configuration, we look in the
			//  parent / RIMPSpider:ConnectorConfigItem or Source:parserConfig entries
			//  if we find one - force that into the parser

			// search withing configuration for some parserConfig

			// rspSpider:connectorConfig0 {
				// parserConfig {  ^^^^^^^^^^^

			if( (myParentConfig!=null) && (myParentConfig.getParam("parserConfig")!=null) ) {
				debug("parentConfig:parserConfig present");

				// A parserConfig in the parent configuration takes priority over the global parser
				// table.
				myParserConfig=myParentConfig.getSubConfig("parserConfig", rsConfiguration.RC_PARSER);

			}

			// ok, maybe we found a parser... (rspSpider:connectorConfig0:parserConfig)
			if(myParserConfig==null) {

				// [rspSpider:quoteSource] { ^^^^^^^^^^
					// class = com.renrorel.connector.rscHttpConnector
					// inlineXMLFilter {                  ^^^^^^^^^^^^
						// class = com.renrorel.filter.rflXMLToTreeMapInline
						// replace=true
						// startTag=\z
						// endTag=\z

				debug("No Connector:parserConfig present for "+parser+", try global parser");
				// The global table is searched by the value of the "parser" parameter; an unknown
				// name throws.
				TreeMap globalConfig = myRS.getParser(parser);
				if(globalConfig==null) throw new Exception("Unknown parser '"+parser+"'");

				// the global entry is itself the parser configuration
				if(globalConfig.get("class")!=null || globalConfig.get("parserType")!=null) {
					// The global entry itself is the configuration when it names a class;
					// otherwise its parserConfig child is used, and if that is absent too,
					// myParserConfig stays null and loadParser falls back to the "parser"
					// parameter as a class name.
					myParserConfig=new rsConfiguration(globalConfig, myRS, rsConfiguration.RC_PARSER);
				} else {

					// otherwise, we're looking for a parserConfig
					// Parsers {
					// dda{ class=com.renrorel.filter.rflXMLToTreeMapInline
						// class = skjdkdkkjs
						// parserConfig {   <-----
						//
					if(globalConfig.get("parserConfig")!=null) {
						debug("Using new parser config format for: "+parser);
						myParserConfig=new rsConfiguration(globalConfig.get("parserConfig"), myRS, rsConfiguration.RC_PARSER);
					}
				}

			}
		}
		// load our parser, w/ new mechanism - if we can
		loadParser(null);
	}

	// Each input type is tested separately, so only the matching branch runs; a null input or an
	// unlisted type leaves the parser's input unset.
	if(i!=null && (i instanceof InputStream)) myParser.setInputStream( (InputStream) i );

	if(i!=null && (i instanceof Reader)) myParser.setInputStream( (Reader) i );

	if(i!=null && (i instanceof Socket) ) myParser.setInputStream( ((Socket) i).getInputStream() );

	// String and StringBuffer content is read through a StringReader over a snapshot of the text.
	if(i!=null && (i instanceof String ) ) myParser.setInputStream( new StringReader( (String)i) );
	if(i!=null && (i instanceof StringBuffer ) ) myParser.setInputStream( new StringReader( ((StringBuffer)i).toString()  ) );

	// "[C" and "[B" are the JVM class names of char[] and byte[], which are wrapped in array
	// readers and streams.
	if(i!=null && (i.getClass().getName().equals("[C"))) myParser.setInputStream( new CharArrayReader( (char[])i) );
	if(i!=null && (i.getClass().getName().equals("[B"))) myParser.setInputStream( new ByteArrayInputStream( (byte[])i) );

	// Output is bound the same way as input, with a Socket contributing its output stream.
	if(o!=null && (o instanceof OutputStream) ) myParser.setOutputStream( (OutputStream) o );

	if(o!=null && (o instanceof Writer) ) myParser.setOutputStream( (Writer) o );

	if(o!=null && (o instanceof Socket) ) myParser.setOutputStream( ((Socket) o).getOutputStream() );

	// The debug flag is passed on before initParser so the parser's startup honours it.
	myParser.setDebug(myDebug);
	myParser.initParser();
}
//---------------------------------------------------------
public void setParser(rspParserInterface theParser) throws IOException {
	myParser=theParser;
}

//---------------------------------------------------------
public rspParserInterface getParser() {
	return myParser;
}
//---------------------------------------------------------
abstract public Entry getNextEntry() throws Exception;

//---------------------------------------------------------
public void terminate() {
	// Only the parser is closed; the configuration, pushback entry and find results are kept.
	if(myParser!=null) myParser.closeParser();
}
//=========================================================
// common methods
//
//=========================================================
public void modEntry(Entry e, rscSearchCriteria rsl) throws Exception {
	// Each write or search operation throws rseUnsupportedOperation until a subclass overrides it.
	throw new rseUnsupportedOperation("Connector does not support modEntry");
}
//---------------------------------------------------------
public void deleteEntry(Entry e, rscSearchCriteria rsl) throws Exception {
	throw new rseUnsupportedOperation("Connector does not support deleteEntry");
}
//---------------------------------------------------------
public Entry findEntry(rscSearchCriteria e) throws Exception {
	throw new rseUnsupportedOperation("Connector does not support findEntry");
}
//---------------------------------------------------------
public void putEntry(Entry e) throws Exception {
	throw new rseUnsupportedOperation("Connector does not support putEntry");
}
//---------------------------------------------------------
public Entry getNextFindEntry() throws Exception {
	// Walks the find results once; after the last one it keeps returning null until
	// clearFindEntries resets the cursor.
	if(myFindIndex < getFindEntryCount() ) {
		return (Entry) myFindEntries.get(myFindIndex++);
	}
 return null;
}
//---------------------------------------------------------
// helper function to fetch an entry
public Entry findEntry(Object name, Object obj) {
	try {
		// Builds criteria from name.toString() and obj; any exception, including the default
		// unsupported findEntry, turns into a null result.
		return findEntry( new rscSearchCriteria(name.toString(),61,obj));
	} catch(Exception e) { }
	return null;
}
public int getFindEntryCount() {
	return myFindEntries.size();
}
public void clearFindEntries() {
	// Clears the list and rewinds the cursor together, so a new round of addFindEntry calls is
	// read from the start.
	myFindEntries.removeAllElements();
	myFindIndex=0;
}
public void addFindEntry(Object theEntry) {
	myFindEntries.add(theEntry);
}

/*
 * Not supported by default; connectors that support it override this.
 */
   public Object querySchema(Object theArg) throws Exception {
      throw new Exception("Connector does not support this function");
   }
   //---------------------------------------------------------
   public Vector queryTables() throws Exception {
      throw new Exception("Connector does not support this function");
   }
   //---------------------------------------------------------
   public Object getProperty(Object theName) {
    // The table is created in the constructor; the null checks here and in setProperty recreate it
    // on demand.
    if(myProperties!=null) return myProperties.get(theName);
    return null;
   }
   //---------------------------------------------------------
   public void setProperty(Object theName, Object theValue) {
    if(myProperties==null) myProperties=new Hashtable();
    myProperties.put(theName, theValue);
   }
   //---------------------------------------------------------
   public void registerScriptBeans(scriptEngine theEngine) throws Exception {
   	debug("registerScriptBeans");
   	// Registration is passed to the parser only once one is loaded; before initParser or
   	// loadParser nothing is registered.
   	if(getParser()!=null) {
   		debug("registerScriptBeans for parser");
   		getParser().registerScriptBeans(theEngine);
   	}
   }
   //---------------------------------------------------------
   abstract public String getVersion();
}
