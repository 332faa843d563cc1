/*
 * Runs one configured AssemblyLine as a monitored thread, from setup through the entry loop to
 * cleanup. The constructor resolves the configuration and log. run() then builds the script
 * engine, restores history parameters from a file and builds component objects from the configured
 * component list. It declares them to scripts, runs prolog0, initializes the components, runs the
 * prolog and loops in runTask, then logs statistics, runs the epilog, writes history and closes
 * everything. runTask reads entries from the iterator components in order and passes each through
 * the other components, asking the failing component's exception handler whether to go on, skip
 * the entry or abort. Shared state is taskParam, the component lists, the script engine and stats.
 */
package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.exceptions.rseAbortAL;
import com.renrorel.exceptions.rseEntryIgnore;
import com.renrorel.exceptions.rseEntrySkipped;
import com.renrorel.exceptions.rseExceptionHandlerInterface;
import com.renrorel.exceptions.rseRestartEntry;
import com.renrorel.function.systemFunctions;
import com.renrorel.script.scriptEngine;
import com.renrorel.util.DebugServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class rscTask 		
	extends rsMonitor 
	implements TaskInterface
{
	// Instance members
	private DebugServer debugger;
	private String taskName;
	/**
	 * Task-wide counters: errors from reading, components and the epilog are counted here, and
	 * addStats folds each non-script component's counters in.
	 */
	private rsStats stats = new rsStats();
	/**
	 * Source connector taken from the constructor's source argument; it is passed to every
	 * component constructor and terminated in close.
	 */
	private rscConnectorInterface conn;
	/**
	 * Runtime-provided work entry; runTask consumes it as the first working entry and then sets
	 * this field to null.
	 */
	private Entry entry;
	private RSInterface parent;
	private TreeMap config;
	/**
	 * Iterator currently being read: the first iterator loaded, replaced by the next one in config
	 * order each time it yields no entry.
	 */
	private rscTaskComponent iterator=null;
	/**
	 * All iterator components in config order; nextIterator starts at 1 because index 0 is the
	 * iterator that loadConnectors makes current.
	 */
	private ArrayList iterators = new ArrayList();
	private int nextIterator=1;
	/**
	 * Parameters saved to and restored from the history file; setParam and getParam lowercase
	 * their keys, while loadParams and run store keys as written.
	 */
	private Hashtable taskParam = new Hashtable();
	private ArrayList connectors = new ArrayList();
 	private rsLog log;
	/**
	 * True only when initializeTask opened the log itself, so run and terminate close only a log
	 * this task opened.
	 */
	private boolean closeLog=false;
	private scriptEngine se;
	private PrintStream printStream;
	private String logfile;
	/**
	 * Last entry read by runTask, or the entry of a single pass; runEpilog declares it to scripts
	 * as "work".
	 */
	private Entry result=null;
	private boolean debugMode=false;
 	/**
 	 * Raw config values; the getters fall back to the parent when they are unset.
 	 */
 	private String nullBehavior;
	private String nullBehaviorValue;
	
 	
	/**
	 * Constructor for rscTask
	 */
	public rscTask(RSInterface parent, String taskname, Object source,
			rsLog log) throws Exception 
	{
		super();
		this.parent = parent;
		
		// A Vector source may hold any mix of Entry, connector and rsLog; for each kind the last
		// matching element wins. A non-Vector source may only supply an Entry or a connector.
		if (source != null)
		{
			if (source instanceof Vector)
			{
				for (int i=0; i<((Vector)source).size(); i++)
				{
					Object obj = ((Vector)source).elementAt(i);
					if (obj instanceof Entry)
					{
						this.entry = (Entry) obj;
					}
					if (obj instanceof rscConnectorInterface)
					{
						this.conn = (rscConnectorInterface) obj;
					}
					if (obj instanceof rsLog)
					{
						this.log = (rsLog) obj;
					}
				}
			}
			else
			{
			if (source instanceof Entry)
			{
				this.entry = (Entry) source;
			}	
			if (source instanceof rscConnectorInterface)
			{			
				this.conn = (rscConnectorInterface) source;
			}
			}
		}
		
		// A missing configuration fails construction before initializeTask, so no log is opened
		// for an unknown AssemblyLine.
		this.config = parent.getTask(taskname);
		if (this.config == null)
		{
			throw new Exception("Unable to find configuration for AssemblyLine '"+taskname+"'");
		}
		// An explicit log argument overrides one found in the source Vector; when both are null,
		// initializeTask opens a log through the parent.
		if (log != null) this.log = log;
		
		this.initializeTask(taskname);
		
	}
	
   /**
 	* Constructor for rscTask
 	*/
	public rscTask(RSInterface parent, String taskname, TreeMap config) 
			throws Exception  
	{
		super();
		this.parent = parent;
		// The configuration map is used as given, with no lookup through the parent.
		this.config = config;
 		this.log = log;
 		
		this.initializeTask(taskname);
 		
	}
	
  /**
 	* Constructor for rscTask
 	*/
	public rscTask() 
	{
		// Leaves parent, config and log unset.
		super();
	}
	
	public void setWork(Entry entry)
	{
		this.entry = entry;
	}
	
	/**
	 * Lowercasing the key makes setParam("Foo") and getParam("FOO") refer to the same value.
	 */
	public void setParam(String name, Object param)
	{
		this.taskParam.put(name.toLowerCase(), param);
	}
	
	public void setConfig(String name, Object param)
	{
		// Writes into the map that getConfig, runTask and run read, so a value set before run
		// starts (for example "maxerr") takes effect for that run.
		this.config.put(name, param);
	}

	public RSInterface getParent()
	{
		return this.parent;
	}
	
	public Entry getResult()
	{
		return this.result;
	}

	public Entry getWork()
	{
		return this.entry;
	}
	

	/**
	 * For a task named "Sync" this returns "logs/Sync.log".
	 */
	public String getLogFilePath()
	{
		return "logs/"+getName()+".log";
	}
	
	public Object getParam(String key)
	{
		return this.taskParam.get(key.toLowerCase());
	}
	
	public Object getConfig(String key)
	{
		return this.config.get(key);
	}
	
	public scriptEngine getScriptEngine()
	{
		return this.se;
	}
	
	public rsStats getStats()
	{
		return this.stats;
	}
	
	/**
	 * Linear, case-insensitive search in load order: the first component with a matching name
	 * wins, and null means no match.
	 */
	public rscTaskComponent getConnector(String name)
	{
		for (int i=0; i<connectors.size(); i++)
		{
			rscTaskComponent conn = (rscTaskComponent) this.connectors.get(i);
			if (conn.getName().compareToIgnoreCase(name) == 0)
			{
				return conn;
			}

		}
		return null;
	}

	public ArrayList getConnectors()
	{
		return this.connectors;
	}

	public rsLog getLog()
	{
		return this.log;
	}

	public String getNullBehavior()
	{
		// An unset value or "Default Behavior" defers to the parent's setting.
		if ((nullBehavior == null)
			|| (nullBehavior.equals("Default Behavior")))
			return this.parent.getNullBehavior();

		return nullBehavior;
	}
	
	public String getNullBehaviorValue()
	{
		// An unset or empty value defers to the parent's setting.
		if ((nullBehaviorValue == null)
			|| (nullBehaviorValue.equals("")))
			return this.parent.getNullBehaviorValue();

		return nullBehaviorValue;
	}
	
	// main thread
	public void run ()
	{
		// Keeps an epilog failure aside so run can still save history and report failure without
		// taking the outer catch path.
		Exception epilogError = null;
		threadStarted(this,  null);

		// check to see if we should be debugging
		if (getConfig("debug") != null)
		{
			// This check ignores case, while initializeTask requires exactly "true"; so "TRUE"
			// turns on debug output only from this point on.
			if (((String) getConfig("debug"))
				.compareToIgnoreCase("true") == 0)
			{
				debugMode = true;
			}
		}
		
		try
		{
			//Setup script engine
			initScriptEngine();
			
			// Start processing
			this.loadParams((String)this.config.get("get_history"));
			// Start time in epoch milliseconds as a string, written to the set_history file along
			// with the other parameters.
			this.taskParam.put("dt_begin", new String(Long.toString(System.currentTimeMillis())));
			this.taskParam.put("name", this.getName());
			
			// Set up connectors
 			this.debug("BEGIN Load connectors");
			// Must come before declareConnectorBeans and initConnectors, which both walk the
			// connectors list it fills.
			loadConnectors();
			this.debug("END Load connectors");

			// Declare connector references for scripts
			this.declareConnectorBeans();
			
			// Force script engine to load
			se.declareBean("work", new Entry());
			se.undeclareBean("work");
			
			// Set up debugging for each connector
			if (debuggerEnabled())
			{
				debugger.debugInit();
			}
			
			// Run prolog 0 - before connectors are initialized
			this.runProlog0();
			
			// Initialize connectors
			this.debug("BEGIN Initialize connectors");
			// Prolog0 runs before this step and sees components that are not yet initialized; the
			// prolog runs after it.
			this.initConnectors();
			this.debug("END Initialize connectors");
			
			// Run prolog
			this.runProlog();
				
			this.runTask();
			
			// Add in the stats
			this.addStats();
			
			// Run epilog
			try
			{
				// addStats has already merged component counters into stats, and runScript exposes
				// stats as "status", so the epilog sees the totals.
				this.runEpilog();
			}
			catch (Exception ex)
			{
				this.logmsg("Error in Epilog: "+ex);
				epilogError = ex;
				this.stats.exception(ex);
				stats.err();
			}
			
			this.taskParam.put("dt_end", new String(Long.toString(System.currentTimeMillis())));
			// Only an epilog failure marks this path "fail"; errors counted during iteration leave
			// exit_status "ok".
			this.taskParam.put("exit_status", epilogError==null?"ok":"fail");
			if (epilogError != null) 
			{
				this.taskParam.put("ex_class", epilogError.getClass());
				this.taskParam.put("ex_message", epilogError.getMessage());
			} 
			else 
			{
				// Removes exception details restored from an earlier failed run, so the history
				// file no longer carries them.
				this.taskParam.remove("ex_message");
				this.taskParam.remove("ex_class");
			}
			// Saved after the epilog, so parameters set by epilog scripts through the task bean
			// are persisted.
			this.saveParams((String)this.config.get("set_history"));
			
			//
			// Clean up connectors & script engine
			this.disableDebug();

			this.close();
 		}
 		catch (Exception ex)
 		{
 	 		// Reached by any failure in setup, the prologs or runTask, including aborts and
 	 		// handler-requested termination; cleanup still runs, epilog errors are ignored, and
 	 		// the failure is recorded in history.
 	 		ex.printStackTrace(log.getOut());
			this.stats.exception(ex);
			stats.err();
			this.addStats();
			try
			{
				runEpilog();
			}
			catch (Exception ex2)
			{
			}
			this.close();
			
			try
			{
				this.taskParam.put("exit_status", "fail");
				this.taskParam.put("ex_class", ex.getClass());
				this.taskParam.put("ex_message", ex.getMessage());
			}
			catch (Exception ex3) {}
			this.saveParams((String)this.config.get("set_history"));
 			
			this.logmsg(ex.toString());
			parent.logmsg("ERROR> AssemblyLine "+getName()+" failed because "
					+ex.getMessage());
			if (this.printStream != null) this.printStream.close();
			disableDebug(ex);
			threadStopped(this,  null, ex);
			
			return;
 		}
		
		if (epilogError != null)
		{
			parent.logmsg("ERROR> AssemblyLine "+getName()+" failed because "
				+epilogError.getMessage());
		}
		else
		{
			parent.logmsg("AssemblyLine "+getName()+" Terminated Successfully ("
				+this.stats.err+" errors)");
		}
 				
		if (this.printStream != null) 
		{
			this.printStream.close();
			this.printStream = null;
		}		
		
		if (closeLog && log != null) 
		{
			log.close();
			log = null;
		}

		// Passes the epilog failure, or null, to the monitor as the outcome of the thread.
		threadStopped(this,  null, epilogError);
			
	}
	
	/**
	 * Each component's close failure is swallowed so the remaining ones still close; fields are
	 * then nulled, so a second call, as happens when loadConnectors fails and run's catch closes
	 * again, does nothing.
	 */
	public void close()
	{
 		// Clean up connectors
		try
		{
	 		if (iterator != null) iterator.close();
		}
		catch (Exception ex)
		{
 		}
		iterator = null;
 		if (connectors != null)
 		{
 			for (int i=0; i < connectors.size();i++)
 			{
 				try
 				{
 					((rscTaskComponent) connectors.get(i)).close();
 				}
 				catch (Exception ex)
 				{
 				}
 			}
 			connectors.clear();
 		}
  		connectors = null;
 		
 		// Clean up the source connector
		if (conn != null) conn.terminate();
		conn = null;

		// Clean up script engine
		if (se != null) se.terminate();
		se = null;

	}
	
	/**
	 * After this, getStats returns null; the log is closed only when this task opened it.
	 */
	public void terminate()
	{
		this.close();
		if (closeLog && log != null) log.close();
		log = null;
		stats = null;
		config = null;
	}
	
	/**
	 * Builds one component object per enabled name in "componentlist", in list order, looking up
	 * each one's settings in "components".
	 */
	public void loadConnectors() throws Exception
	{
		rscTaskComponent cnr = null;
		String cname=null;
		
		// This determines how many duplicates are allowed when looking up one entry
		// -- The number sent here is how many duplicates are allowed before throwing an exception (abort)
		int defMaxLookups=10;
		// An empty or missing "findreturncount" keeps the default of 10; a value such as "abc"
		// aborts loading.
		String maxLookupParamStr = (String) this.getConfig("findreturncount");
		if ((maxLookupParamStr != null) && (maxLookupParamStr.length() > 0) )
		{
			try
			{
				defMaxLookups = Integer.parseInt(maxLookupParamStr);
			}
			catch (Exception ex)
			{
				throw new Exception("Bad number for Max Duplicate entries returned: "+ex.toString());
			}
		}
		
		Vector cList = (Vector) this.config.get("componentlist");
		TreeMap cItems = (TreeMap) this.config.get("components");
		
		try
		{
 			for (int i=0;i<cList.size();i++)
				{
					this.debug("\tLoad: "+cList.get(i));
					TreeMap cItem = (TreeMap) cItems.get(cList.get(i));
					// A listed name without a settings map aborts loading; the catch below then
					// closes the components already built.
					if (cItem == null)
					{
						throw new Exception("No config entry for taskcomponent: "+cList.get(i));
					}
					cname = (String) cList.get(i);
					
					// Check the "enabled" flag
					String enabledFlag = (String) cItem.get("enabled");
					// Only "false", in any case, disables a component; a disabled component gets
					// no object and appears in no list.
					if ((enabledFlag != null) &&
						(enabledFlag.equalsIgnoreCase("false")))
					{
						logmsg("AssemblyLine component '"+cList.get(i)+"' disabled by configuration");
					}
					else
					{
						// Type 0 is an iterator, type 6 a script component
						int type = rsConstants.getType((String) cItem.get("type"));
						// An iterator with delta enabled gets the delta subclass, a script type
						// gets the script subclass, and every other case gets the base component
						// class.
						if (	(type == rsConstants.TYPE_ITERATOR) &&
									(rscDeltaTaskComponent.deltaEnabled(cItem))
								)
						{
							cnr = new rscDeltaTaskComponent(this, cname, cItem, this.conn);	
						}
						else if (type == rsConstants.TYPE_SCRIPT)
						{
							cnr = new rscScriptComponent(this, cname, cItem, this.conn);	
						}
						else
						{
							cnr = new rscTaskComponent(this, cname, cItem, this.conn);
						}
											
						// Set up the max lookup
						cnr.setDuplicateEntryCount(defMaxLookups);
						
						connectors.add(cnr);
						// Iterators go in both lists; the first one loaded becomes the current
						// iterator.
						if (type == rsConstants.TYPE_ITERATOR)
						{
							this.iterators.add(cnr);
							if (iterator == null)
							{
								iterator = cnr;
							}
						}
					}
				}
		}
		catch (Exception ex)
		{
	 		// cname names the component being loaded when the failure happened, or is null if it
	 		// came before the first one.
	 		ex.printStackTrace(log.getOut());
			this.close();
			throw new Exception("rscTask initialize: "+cname+":"+ex.toString());
		}
	}
	
	/**
	 * Initializes components in load order; a failure goes to that component's handler with the
	 * "initialize" operation.
	 */
	public void initConnectors() throws Exception
	{
		for (int i=0; i < connectors.size();i++)
		{
			rscTaskComponent cnr = (rscTaskComponent) connectors.get(i);
			this.debug("\tInitialize: "+cnr.getName());
			try
			{
				cnr.initialize();
			}
			catch (Exception ex)
			{
				// Any action other than EH_TERMINATE moves on to the next component and leaves
				// this one as its initialize call left it.
				int action = cnr.handleException("initialize", ex, null);
				// 3 means abort
				if (action==rseExceptionHandlerInterface.EH_TERMINATE)
					throw ex;
			}
		}
	}
	
	public void runTask() throws Exception
	{
		boolean noPoll=false;
		boolean restartEntry = false;

		stats.start();
		
		// Without an iterator the loop makes one pass over this.entry, or over a new empty Entry,
		// and stores that entry in result.
		if (iterator == null)
		{
			noPoll = true;
			this.logmsg("No iterator in AssemblyLine: will run single pass only");
		}
		
		Entry entry =  null;
		
		this.logmsg("BEGIN Iteration");
		int i=0;
		// parseIntParam returns 0 for a missing, empty or bad value, and 0 turns off each of these
		// three limits.
		int msgFrequency = this.parseIntParam("verbose");
		int maxErrors = this.parseIntParam("maxerr");
		int maxEntries = this.parseIntParam("maxread");
		int entries=0;
		this.logmsg("Interval="+msgFrequency
			+", MaxErrors="+maxErrors
			+", MaxRead="+maxEntries);
		
		// Main polling loop
		Exception ex = new Exception("Unspecified exception");
		// Error handler result: 2 skips to the next entry, 3 aborts the AssemblyLine
		int action = 0;

		while (true)
		{
			// In single-pass mode the second trip through the loop lands here with the processed
			// entry and ends the loop.
			if ((noPoll) && (entry != null))
			{
				// This is the end of the line - single pass only is supported
				result = entry;
				entry = null;
				break;
			}
			else
			{
				// Polling task wants something to happen to an entry
				entry = null;
			}
			
			// Check if the exception handler for the iterator requested to stop processing on errors
			if ((maxErrors > 0) && (stats.err > maxErrors))
			{
				// Exceeding, not reaching, the limit stops the run: with maxerr=5 the loop returns
				// at the top of the pass after the sixth error. Iterator and component errors both
				// count, and returning skips "END of iteration" while run carries on normally.
				this.logmsg("Task specified maximum number of errors encountered: "+maxErrors);
				return;
			}
			
			// Check if the task has a read limit
			if ((maxEntries > 0) && (entries >= maxEntries))
			{
				// entries counts only entries read without an exception, so maxread=100 stops
				// before the 101st read.
				this.logmsg("END after reaching maximum number of entries to read: "+maxEntries);
				return;
			}
			
			if (!noPoll)
			{
				try	
				{
					action = 0;
					if (debuggerEnabled()) debugger.switchTo(iterator.getName());
					debugBreak("Call "+iterator.getName());
					
					// Work from the task entry if there is one
					// - otherwise, get the next entry from an iterator
					if ((entry == null) && (this.entry != null))
					{
						// The runtime entry takes the place of the first read, so the iterator is
						// not called on that pass.
						this.logmsg("Using runtime provided entry as working entry (first pass only)");
						entry = this.entry;
						this.entry = null;
					}
					else
					{
						// Check to see if a connector asked to repeat the entry
						if (restartEntry)
						{
							// Set when a component threw rseRestartEntry; the iterator hands back
							// its last read entry instead of moving on.
							restartEntry = false;
							entry = iterator.getLastReadEntry();
						}
						else
						{
							// Check if the iterator wants to actually run
							if (iterator.willExecute(null))
							{
								// An iterator that declines leaves entry null, which moves to the
								// next iterator below.
								entry = iterator.getnext();
							}
						}
					}
							
					// - Check the next iterator
					while ((entry==null) 
						&& (nextIterator < iterators.size()))
					{
						// Advances through iterators in config order while each yields nothing;
						// nextIterator is never reset, so an exhausted iterator is not read again.
						this.iterator = 
							(rscTaskComponent) iterators.get(nextIterator++);
						this.logmsg("Switching to iterator: "+this.iterator.getName());
						
						// Check if the iterator wants to actually run
						if (iterator.willExecute(null))
						{
							entry = this.iterator.getnext();
						}
					}
					if (entry==null) 
					{
						this.logmsg("END of iteration");
						break;
					}
					// Keeps the latest read entry so the epilog sees the last entry processed.
					this.result = entry;
					
					// Set historical and match variables 
					if (iterator != null)
					{
						iterator.handleException("default", null, entry);
					}
					
					action = 0;
					// Counts only entries obtained without an exception; the status notice and
					// maxread use this count.
					entries++;
				}
				catch (rseEntrySkipped e)
				{
					// A skipped or ignored read is counted on the iterator, and the loop reads
					// again.
					iterator.stats.skip();
					continue;
				}
				catch (rseEntryIgnore e)
				{
					iterator.stats.ignore();
					continue;
				}
				catch (rseAbortAL e)
				{
					// Propagates out of run into its outer catch, ending the AssemblyLine.
					this.logmsg("Abort AL requested: "+e);
					throw e;
				}
				catch (Exception e)
				{
					// The error is counted on the iterator and the task, and the handler's action
					// decides what follows. If getnext threw, entry is still null, so any action
					// other than skip or terminate ends the loop at the null check below.
					iterator.stats.err();
					this.stats.err();
					action = iterator.handleException("get", e, entry);
					ex = e;
				}
				
				// Act on the error handler's decision
				switch (action)
				{ 
					case rseExceptionHandlerInterface.EH_TERMINATE: throw ex;
					case rseExceptionHandlerInterface.EH_SKIP_ENTRY: continue;
				}
			}
			else
			{
				entry =  this.entry;
				if (entry==null) entry = new Entry();
			}
			
			// Ends the loop, for example after a read failure that the handler neither skipped nor
			// escalated.
			if (entry==null) break;
			
		
			// Status notice
			if ( (msgFrequency > 0) &&
				((entries % msgFrequency) == 0)
				&& (entries > 1))
			{
				// With verbose=100 this logs at 100, 200 and so on; the entries > 1 test means
				// verbose=1 first logs at entry 2.
				parent.logmsg(this.getName()+": "+entries+" entries processed ...");
				this.logmsg(entries+" entries processed ...");
			}
			
			// Do action on entry
			String operation = "";
			// Runs each non-iterator component on the entry in load order; i is pushed past the
			// end to stop the pass early.
			for (i=0; i<connectors.size();i++)
			{
				rscTaskComponent currCnr = (rscTaskComponent) connectors.get(i);
				
				// Only run the connectors, not the iterators
				if (currCnr.getType() == rsConstants.TYPE_ITERATOR) continue;
				
				if (debuggerEnabled()) 
				{
					debugger.switchTo(currCnr.getName());
					debugBreak("Call "+currCnr.getName());
				}
				
				try	
				{
					// Check if this connector wants to actually run
					if (currCnr.willExecute(entry))
					{
						// A component whose willExecute returns false is left out for this entry
						// only.
						switch (currCnr.getType())
						{
							case rsConstants.TYPE_ITERATOR : 
									continue;
							case rsConstants.TYPE_UPDATE : 
									operation="update";
									currCnr.update(entry);break;
							case rsConstants.TYPE_LOOKUP : 
									operation="lookup";
									currCnr.lookup(entry);break;
							case rsConstants.TYPE_DELETE : 
									operation="delete";
									currCnr.delete(entry);break;
							// The "addonly_ok" trigger fires only after add returns without
							// throwing.
							case rsConstants.TYPE_ADDONLY : 
									operation="addonly";
									currCnr.add(entry);
									currCnr.trigger("addonly_ok", entry, null);
									break;
							case rsConstants.TYPE_SCRIPT :
									operation="script";
									// Script components run their script through add.
									currCnr.add(entry);break;
						}
					
						// Set historical and match variables 
						currCnr.handleException("default", null, entry);
					}
				}
				catch (rseRestartEntry ex2)
				{
					// Stops the remaining components; restartEntry makes the next pass re-read the
					// iterator's last entry instead of advancing.
					restartEntry=true;
					i=connectors.size()+1; //Stop executing connectors
					entry=null; //Wipe out the old entry so we reload
				}
				catch (rseEntryIgnore ex3)
				{
					// The ignore is counted, and the remaining components still process the same
					// entry.
					currCnr.stats.ignore();
					continue;
				}
				catch (rseEntrySkipped ex4)
				{
					// The skip is counted, the remaining components are left out, and the loop
					// moves to the next entry.
					currCnr.stats.skip();
					i=connectors.size()+1; //Stop executing connectors
					continue;
				}
				catch (Exception ex5)
				{
					// operation names the call that failed, such as "lookup"; EH_SKIP_ENTRY stops
					// the remaining components, EH_TERMINATE rethrows to run, and any other action
					// goes on to the next component.
					currCnr.stats.err();
					stats.err();
					action = currCnr.handleException(operation, ex5, entry);
					switch (action)
					{
						case rseExceptionHandlerInterface.EH_SKIP_ENTRY: 
							i=connectors.size()+1; //Stop executing connectors
							break; 
						case rseExceptionHandlerInterface.EH_TERMINATE: 
							throw ex5;
					}
				}
			}
			
		}

	}

	/**
	 * Always writes, whereas debug writes only when debugMode is set.
	 */
	public void logmsg(Object s)
	{
 		log.logmsg(s.toString());
	}

	public void debug(Object s)
	{
		if (debugMode) log.logmsg(s.toString());
	}

	public void logmonitor(String s)
	{
		setMonitorMessage(this, s);
	}

	public void dumpEntry(Entry entry)
	{
		this.log.dump(entry);
	}

	/**
	 * Failures while closing the debug session are swallowed so cleanup in run can go on.
	 */
	public void disableDebug()
	{
		try
		{
			if (this.debugger != null)
			{
				this.debugger.debugClose(this.getName());
			}
		}
		catch (Exception ex)
		{
		}

	}

	/**
	 * Sends the cause to the debug session before closing it.
	 */
	public void disableDebug(Object cause)
	{
		try
		{
			if (this.debugger != null)
			{
				this.debugger.debugMsg(cause);
				this.debugger.debugClose(this.getName());
			}
		}
		catch (Exception ex)
		{
		}
	}

	public boolean enableDebug()
	{
		return this.enableDebug(-1);
	}
	
	
	/**
	 * @param dbgMode
	 */
	public boolean enableDebug(int dbgMode)
	{
		// Creates the DebugServer on first use and returns true at once if it is already
		// connected. Only after a successful connect does it wire in the script engine, log and
		// task.
		boolean success = false;

		if (this.debugger == null)
			this.debugger = new DebugServer(this.getName());

		if (this.debugger.isConnected())
			return true;

		success = debugger.debugConnect();
		if (success)
		{
			debugger.setScriptEngine(this.getScriptEngine());
			debugger.setLog(this.getLog());
			debugger.setTask(this);
		}

		return success;
	}

	/**
	 * True only when a DebugServer exists and reports a connection.
	 */
	public boolean debuggerEnabled()
	{
		if (this.debugger == null)
			return false;

		if (this.debugger.isConnected())
			return true;

		return false;
	}

	public void debugMsg(Object cause) throws Exception
	{
		if (this.debugger != null)
			debugger.debugMsg(cause);
	}

	/**
	 * Forwards to any existing DebugServer, connected or not; runTask's iterator break calls it
	 * without first checking debuggerEnabled.
	 */
	public void debugBreak(Object cause) throws Exception
	{
		if (this.debugger != null)
			debugger.debugBreak(cause);
	}


	/**
	 * @param scriptName
	 * @param force
	 * @throws Exception
	 */
	public void loadScript(String scriptName, boolean force) throws Exception
	{
		// Runs a library script only if its language matches the engine's, ignoring case, and,
		// unless forced, its autoInclude is "true". The includeFiles list runs before the script
		// body, and a missing body is only logged.
		TreeMap script = this.parent.getScript(scriptName);
		String language;
	
		if (script == null)
		{
			throw new Exception("No such script: "+scriptName);
		}
		
		language = (String) script.get("scriptEngine");
		if ((language != null) 
			&& (language.compareToIgnoreCase(this.se.getLanguage()) == 0))
		{
			
			// Make sure we're set to include it in this context too
			if (!force)
			{
				String inc = (String) script.get("autoInclude");
				if ( (inc == null)
					|| (inc.compareToIgnoreCase("true") != 0) )
				{
					this.debug(">> Skipping script "+scriptName+" (autoInclude != true)");
					return;
				}
			}
			
			// Execute script
			String scriptStr = (String) script.get("script");
			if (scriptStr == null)
			{
				this.debug(">> Info "+scriptName+" (no 'script' attribute defined)");
			}
			
			//
			// Include other files from URL or supplied file name
			String include = (String) script.get("includeFiles");
			if ((include != null)
				&& (include.length() > 0) )
			{
				this.includeScript(include);
			}
			
			if (scriptStr != null)
			{
				this.debug(">> Loading: "+scriptName);
				this.se.exec(scriptStr);
			}
		}
		else
		{
			this.debug(">> Skipping script "+scriptName+" (different language)");
		}
			
	}
	
	/**
	 * The engine language comes from the "scriptEngine" setting; "task" and "main" are declared
	 * before auto-included scripts run, so those scripts can use them.
	 */
	protected void initScriptEngine() throws Exception
	{
		this.se = new scriptEngine((String) this.getConfig("scriptEngine"));
		se.declareStaticBean("task", this);
		se.declareStaticBean("main", this.parent, RSInterface.class);
		systemFunctions.declareUserFunctions(this.se);
		this.autoIncludeScripts();
		
		if (this.debuggerEnabled())
		{
			this.debugger.setScriptEngine(this.getScriptEngine());
		}
			
	}

	/**
	 * Here only the exact value "true" enables debug output; a log is opened through the parent
	 * only when none was supplied, and closeLog records that.
	 */
	private void initializeTask(String taskname) throws Exception
	{
		this.setName(taskname);
		
		String dbgStr = (String) this.config.get("debug");
		if (
			(dbgStr != null)
			&& (dbgStr.equals("true"))
			)
			this.debugMode=true;
		else
			this.debugMode=false;
				
		if (log == null)
		{	
			log = parent.openlog(this, this.getName());
			closeLog = true;
		}
 
		// Grab default null value handling technique
		nullBehavior   = (String)this.config.get("nullBehavior");
		nullBehaviorValue = (String)this.config.get("nullBehaviorValue");

		
		RS.showLogHeader(log);
	}
	
	/**
	 * Script components are left out of the totals; an exception is logged, and the END line is
	 * still written.
	 */
	private void addStats()
	{
		try
		{
			this.logmsg("BEGIN Connector Statistics");
			for (int i=0; i<this.connectors.size(); i++)
			{
				String statsStr;
				rscTaskComponent connector = (rscTaskComponent) this.connectors.get(i);
				if (connector instanceof rscScriptComponent)
				{
					statsStr = " (no statistics for script component)";
				}
				else
				{
					rsStats connectorStats = connector.getStats();
					this.stats.addStats(connectorStats);
					statsStr = " get:"+connectorStats.get
						+", skip:"+connectorStats.skip
						+", ignore:"+connectorStats.ignore
						+", add:"+connectorStats.add
						+", modify:"+connectorStats.mod
						+", delete:"+connectorStats.del
						+", nochange:"+connectorStats.nochange
						+", lookup:"+connectorStats.lookup
						+", error:"+connectorStats.err;
					
				}
				
				this.logmsg(connector.getName()+statsStr);
			}	
		}
		catch (Exception ex)
		{
			this.logmsg("ERROR: "+ex);
		}
		this.logmsg("END Connector Statistics");
	
	}
	
	/**
	 * A null, empty or "(none)" name disables restoring. Each line splits at its first colon:
	 * "dt_end:123" gives key "dt_end" and value "123". Lines with no colon or a leading colon are
	 * ignored, and a missing file is only logged.
	 */
	private void loadParams(String FileName)
	{
		// Check inputs
		if (FileName == null) return;
		if (FileName.compareTo("(none)") == 0) return;
		if (FileName.length() < 1) return;
		
		// Load params from the history file
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(FileName));
			while (true)
			{
				String aline = in.readLine();
				if (aline == null) break;
				int pos = aline.indexOf(":");
				if (pos > 0)
				{
					this.taskParam.put(
						aline.substring(0,pos), aline.substring(pos+1));
					if (this.debugMode)
					this.logmsg("taskParam <- "+aline.substring(0,pos)
						+"="+aline.substring(pos+1));
				}
			}
			in.close();
		}
		catch (IOException ex)
		{
			this.logmsg("Informative: While restoring taskParam: "
				+ex.toString());
		}
	}
	
	/**
	 * Overwrites the file with one key:value line per parameter, ending in CRLF, in Hashtable
	 * order. Values are written with toString, so ex_class comes back as text such as "class
	 * java.io.IOException".
	 */
	private void saveParams(String FileName)
	{
		// Check inputs
		if (FileName == null) return;
		if (FileName.compareTo("(none)") == 0) return;
		if (FileName.length() < 1) return;
		
		// Save params to the history file
		try
		{
			
			BufferedWriter out = new BufferedWriter(
				new FileWriter(FileName));

			Enumeration e = this.taskParam.keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				Object value = this.taskParam.get(key);
				out.write(key+":"+value.toString()+"\r\n");

				if (this.debugMode)
				this.logmsg("taskParam -> "+key
					+":"+value);
			}
			out.flush();
			out.close();
		}
		catch (IOException ex)
		{
			this.logmsg("Error while saving taskParam: "
				+ex.toString());
		}
	}

	/**
	 * A missing or empty setting gives 0, and so does an unparseable one, after a logged message.
	 */
	private int parseIntParam(String key)
	{
		String str = (String) this.getConfig(key);
		if (str != null) 
		{
			if (str.length() == 0) str="0";
			try
			{
				return Integer.parseInt(str);
			}
			catch (NumberFormatException e)
			{
				this.logmsg("Bad number for "+key+" parameter: "+str);
			}
		}
		return 0;
	}
	
	/**
	 * "work" is declared only when a runtime entry was supplied.
	 */
	private void runProlog0() throws Exception
	{
		if (this.getWork() != null)
		{
			this.se.declareBean("work", this.getWork());
		}
		
		runScript(this, "prolog0");
		
	}
	
	private void runProlog() throws Exception
	{
		if (this.getWork() != null)
		{
			this.se.declareBean("work", this.getWork());
		}
		
		runScript(this, "prolog");
	}
	
	/**
	 * "work" is redeclared only when runTask produced a result.
	 */
	private void runEpilog() throws Exception
	{
		if (this.getResult() != null)
		{
			this.se.declareBean("work", this.getResult());
		}
		
		runScript(this, "epilog");
	}
	
	/**
	 * Declares each non-script component under its own name, so scripts can call a component
	 * directly.
	 */
	private void declareConnectorBeans() throws Exception
	{
			rscTaskComponent connector;
 			for (int i=0;i<connectors.size();i++)
				{
					 connector = (rscTaskComponent)connectors.get(i);
					if ((connector instanceof rscScriptComponent) == false) 
					{
						se.declareStaticBean(connector.getName(), connector);
					}
				}
	}
	
	/**
	 * The setting may be a String or a Vector of lines joined with CRLF; an empty setting is
	 * skipped. rseAbortAL passes through without logging, and other failures log the script text
	 * before rethrowing.
	 */
	private void runScript(Object context, String propertyName) throws Exception
	{
	 		if (this.debuggerEnabled()) this.debugBreak("Script: "+propertyName);
			Object script = config.get(propertyName);
			if ((script == null) || (script.toString().length() == 0))
			{
				this.debug("No script for: "+propertyName);
				return;
			}
			this.logmsg("BEGIN: "+propertyName);
			String scriptStr = "";
				
			try
			{
				se.declareBean("status", this.stats, this.stats.getClass());
	   			if (script instanceof String)
					scriptStr = (String) script;
					
				if (script instanceof Vector)
				{
					Vector s = (Vector) script;
					if ((s != null) && (s.size() > 0))
					{
			 			for (int i=0; i<s.size();i++)
						{
							String curr = (String) s.get(i);
							scriptStr += curr;
							scriptStr += "\r\n";
						}
					}
				}

				this.debug("Execute: "+propertyName
					+"\r\n"+scriptStr+"\r\n");
				se.exec(scriptStr);
			}
			catch (rseAbortAL e)
			{
				throw e;
			}
			catch (Exception ex)
			{
				this.logmsg("Script execution failed: "+ex);
				this.logmsg("\n"+scriptStr);
				throw ex;
			}
			this.logmsg("END: "+propertyName);
			return;
	}	
	
	/**
	 * An unset "includeGlobalPrologs", or exactly "true", loads the whole library unforced;
	 * "includePrologs" lists names one per line, loaded forced, so they run whatever their
	 * autoInclude.
	 */
	private void autoIncludeScripts() throws Exception
	{
		String inc = (String) getConfig("includeGlobalPrologs");
		if (	( inc == null)
			||	( inc.equals("true")  ) )
		{
			includeAllScripts();
		}
		else
		{
			this.debug("Include from Script Library disabled by configuration");
		}
		
		String prologList = (String) getConfig("includePrologs");
		if (prologList == null) return; 
		java.util.StringTokenizer st =
			new java.util.StringTokenizer(prologList, "\r\n");
		while (st.hasMoreTokens())
		{
			this.loadScript(st.nextToken(), true);
		}
	}
	
	
	/**
	 * Visits the library's script names in the map's key order, each subject to loadScript's
	 * language and autoInclude checks.
	 */
	private void includeAllScripts() throws Exception
	{
		this.debug("BEGIN Include Script Library");
		TreeMap config = (TreeMap) this.parent.getConfiguration(fileConfig.C_SCRIPTS);
		if (config != null)
		{
			Set items = config.keySet();
			Iterator itr = items.iterator();
			while (itr.hasNext())
			{
				loadScript((String) itr.next(), false);
			}
		}
		this.debug("END Include Script Library");
	}
		
	/**
	 * Each line names a URL or file; the scripts run in the order listed.
	 */
	private void includeScript(String includes) throws Exception
	{
		java.util.StringTokenizer st =
			new java.util.StringTokenizer(includes, "\r\n");
		while (st.hasMoreTokens())
		{
			String nextScript = st.nextToken();

			String scriptStr = loadFile(nextScript);
			se.exec(scriptStr);
		}
	}
	
	/**
	 * Tries the name as a URL first; if parsing or opening fails, it reads a local file, and a
	 * failure there propagates. Lines are joined with "\n".
	 */
	private String loadFile(String fileName) throws Exception
	{
		BufferedReader f = null;
		StringBuffer sb = new StringBuffer();
		
		// Check if it is a URL
		try
		{
			URL url = new URL(fileName);
			URLConnection urlConnection = url.openConnection();
			this.debug("  -- Load script from URL: "+url.toString());
			
			f = new BufferedReader(new InputStreamReader(
				urlConnection.getInputStream()));
		}
		catch (Exception ex)
		{
			this.debug("  -- Not a valid URL try normal file ("
				+ex.toString()+")");
		}

		if (f == null)
		{
			f = new BufferedReader(new FileReader(fileName));
		}
		
		String currLine;
		while ((currLine = f.readLine()) != null) 
		{
			sb.append(currLine);
			sb.append("\n");
		}
		f.close();
		
		return sb.toString();
	}
	
}
