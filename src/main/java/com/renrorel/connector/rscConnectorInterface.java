package com.renrorel.connector;

import com.renrorel.RSInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.rsLog;
import com.renrorel.rscSearchCriteria;
import com.renrorel.script.scriptEngine;

import java.util.TreeMap;

/*

  All connectors should implement this interface. At minimum, this
   class should implement the following items through an abstract class:


  setname/getname - only identifies this connector uniquely within
                    the loaded class load
  setConfiguration/getConfiguration/setParam/getParam -
                    the configuration can be used to define initialization
                    of non-defined variables. for instance: user/password
  initialize - this should setup connection variables
  terminate - called when the connector is being set into non-active mode
  selectEntries - causes the rscConnector to initialize selection
  getNextEntry - this should follow the current pattern
  pushback - this will implement "re-try" - we assume ONE entry
                    only can be pushed back
  putEntry - place an item in the repository
  modEntry - modify an existing entry
  deleteEntry - delete the entry from the repository
  findEntry - verify if an entry exists, use a filter to make a
              "hole" into which the object can fall
*/
//---------------------------------------------------------

abstract public interface rscConnectorInterface {

	// bits that can be set, default = none. (obviously)
	public static final int RCS_NONE				= 0x000;

	/**
	 * Bit indicator that this Connector supports a hierarchial search.
	 */
	public static final int RCS_HIERARCHICALSEARCH  = 0x001;

	/**
	 * Bit indicator that this Connector supports putEntry
	 */
	public static final int RCS_ADD					= 0x002;

	/**
	 * Bit indicator that this Connector supports deleteEntry
	 */
	public static final int RCS_DELETE				= 0x004;

	/**
	 * Bit indicator that this Connector supports modifyEntry
	 */
	public static final int RCS_MODIFY				= 0x008;
	/**
	 * Bit indicator that this Connector supports search queries, this does not include the type
	 *  identified by RCS_HIERARCHICALSEARCH
	 */
	public static final int RCS_SEARCH				= 0x010;

	/**
	 * Bit indicators which include all bits.
	 */
	public static final int RCS_ALL                 = 0xffffffff;

	abstract void setName(String theName);
	abstract String getName();

	// capability functions

	// returns an integer bit bitfield identifying the supported
	// transaction types on the above implemented methods
	abstract int getCapabilities();
	abstract void setCapabilities(int theCapabilities);
	abstract boolean hasCapabability(int theCapability);

	/**
	 * Configuration access functions
	 */
	abstract void setParam(String theParam, String theValue);
	abstract String getParam(String theParam);
	abstract void setParentConfiguration(rsConfiguration theParent);
	abstract void setConfiguration(Object theConfig);
	abstract TreeMap getConfiguration();

	/**
	 * Gets a copy of the parameter help information.
	 */
	String[][] getParameters();

	abstract void setRSInterface(RSInterface theRS);
	abstract void setLog(rsLog theLog);

	// these are to implement the "# of matches" stuff
	abstract void setMaxDuplicateEntries(int theCount);
	abstract int getMaxDuplicateEntries();

	/**
	 * Called to load beans into a scriptEngine, for instance beans used by the
	 *  connector's script or its parser.
	 *
	 * @param theEngine the scriptEngine into which the beans should be registered
	 */
	abstract void registerScriptBeans(scriptEngine theEngine) throws Exception;

	/**
	 * This is a function that allows a connector to return additional information regarding
	 *  the actual object structure and relationships. This is intended to be used in the
	 *  same manner as a query into a database for meta data.
	 *
	 * @param theObject - anything needed to give the connector some indication regarding the content
	 *   you might wish to retrieve the metadata about.
	 */
	abstract Object querySchema(Object theObject) throws Exception;

	// initialize / terminate
	abstract void initialize(Object theOptional) throws Exception;

		// you can pass in an object parameter that supports your needs / the user's needs
	abstract void terminate();
		// called when the connector is being set into non-active mode
		// if your doing a database connection, terminate would disconnect
	abstract void abort(String reason);

	// exception Handling
	//   by default, connectors SHOULD optimistically say
	//   that exceptions are not fatal, such that a push operation
	//   stands a CHANCE at working on something else
	abstract boolean isExceptionFatal(Exception e);

	// entry functions
	abstract void selectEntries() throws Exception;
		// called when the connector is supposed to select specific items
		//   for instance if it's a jdbc connector, this would be a "select"


	abstract Entry getNextEntry() throws Exception;
		// getNextEntry and Pushbacks are how we pass info

	abstract Entry getNextFindEntry() throws Exception;

	abstract void putEntry(Entry theEntry) throws Exception;
	abstract void modEntry(Entry theEntry, rscSearchCriteria theCriteria) throws Exception;
	abstract void deleteEntry(Entry theEntry, rscSearchCriteria theCriteria) throws Exception;
	abstract Entry findEntry(rscSearchCriteria theCriteria) throws Exception;
	abstract int getFindEntryCount();



	abstract Entry getPushbackEntry();
	abstract void pushback(Entry theEntry);
}
