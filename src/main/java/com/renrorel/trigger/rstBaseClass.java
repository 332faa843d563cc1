/*
 * Abstract base for triggers that holds the parent, configuration, script engine and log, and
 * links them together. setConfig stores or builds the configuration, creates the script engine
 * named by its "scriptEngine" parameter and declares the "config" bean. setParent then adds the
 * "task" and "main" beans, but only if the engine already exists, and opens the log. logmsg and
 * dumpEntry need that log. Listeners are chained with AWTEventMulticaster and called through
 * fireEvent.
 */
package com.renrorel.trigger;

import com.renrorel.RS;
import com.renrorel.RSInterface;
import com.renrorel.VersionInfoInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.parser.rspParserInterface;
import com.renrorel.rsLog;
import com.renrorel.rsMonitor;
import com.renrorel.script.scriptEngine;
import com.ibm.bsf.BSFException;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeMap;

public abstract class rstBaseClass extends rsMonitor implements rstTriggerInterface,VersionInfoInterface{
	RSInterface parent;
	rsConfiguration config;
	scriptEngine bsf;
	rsLog log;
	public ActionListener eventListener = null;
	/**
	 * @return java.lang.String[][]
	 */
	public String[][] getParameters()
	{
		return null;
	}
	/**
	 * @param params java.lang.String[]
	 */
	public void setParameters(String[] params)
	{
	}
	abstract public String getVersion();
	
	public void setParent(RSInterface parent)
	{
		this.parent=parent;
		if (bsf != null){
			try{
				bsf.declareStaticBean("task",this);
				bsf.declareStaticBean("main",parent);
			}catch (BSFException e){
				this.parent.logmsg(getName()+": "+e);
			};
		}
		// openLogfile uses getName(), so the trigger's name should be set before setParent.
		openLogfile();
	}
	public RSInterface getParent()
	{
		return parent;
	}
	public void setConfig(Object configuration)
	{
		if (configuration instanceof rsConfiguration) config= (rsConfiguration)configuration;
		// A TreeMap is wrapped in a new rsConfiguration of kind RC_PORTLISTENER. Any other
		// non-rsConfiguration type leaves config as it was.
		if (configuration instanceof TreeMap) config= new rsConfiguration(configuration,parent,rsConfiguration.RC_PORTLISTENER);
		if (configuration != null){
			try{
				// getParam reads the config field assigned just above.
				bsf=new scriptEngine(getParam("scriptEngine"));
				bsf.declareStaticBean("config",configuration);
			}catch (BSFException e){
				// setParent has not run yet when called in the documented order
				if (parent != null) parent.logmsg(getName()+": "+e);
				else System.out.println(getName()+": "+e);
			}
		}
		if (config == null) System.out.println("rstBaseClass: config is null");
	}
	public void openLogfile()
	{
		// A name starting with "Thread-" gets a standalone rsLog, and if its constructor throws,
		// log stays null. Any other name gets a log opened through RS.gRS under that name.
		if (getName().startsWith("Thread-")){
			try{
				log=new rsLog();
			}catch (Exception e){}
		}else{
			log=RS.gRS.openlog(this,getName());
		}
	}
	public void dumpEntry(Entry entry)
	{
		// log is null until openLogfile has run, which setParent does.
		log.dump(entry);
	}
	public Object getConfig()
	{
		return config;
	}
	public String getParam(String name)
	{
		// The cast fails with ClassCastException if the stored value is not a String.
		return (String)config.getParam(name);
	}
	
	public void setParam(String name,String value)
	{
		config.setParam(name,value);
	}
	
	public rspParserInterface loadParser(String className) throws Exception
	{
		String classNameWithPackage=className;
		// A name without a dot resolves in com.renrorel.parser, so "X" loads
		// "com.renrorel.parser.X".
		if (className.indexOf(".") == -1) classNameWithPackage="com.renrorel.parser."+className;
		// The class must implement rspParserInterface and have an accessible no-argument
		// constructor, or this throws.
		return (rspParserInterface)Class.forName(classNameWithPackage).newInstance();
	}
	public void execScript() throws Exception
	{
		// With no "script" parameter, nothing runs.
		if (config.getParam("script") != null)	bsf.exec(config.getParam("script"));
	}
	/**
	 * @param name java.lang.String
	 * @param args java.lang.Object[]
	 */
	public void callFunction(String name, Object[] args) throws Exception
	{
		// Script functions are only called when a "script" parameter is configured.
		if (config.getParam("script") != null)	bsf.call(name,args);
	}
	public void declareBean(String name,Object bean) throws BSFException
	{
		bsf.declareStaticBean(name,bean);
	}
	public void undeclareBean(String name)
	{
		bsf.undeclareBean(name);
	}
	public void logmsg(String message)
	{
		log.logmsg(getName()+" "+message);
	}
	public void logmonitor(String message)
	{
		setMonitorMessage(this,message);
	}
	/**
	 * @param e java.awt.event.ActionListener
	 */
	public void addEventListener(ActionListener e)
	{
		eventListener=AWTEventMulticaster.add(eventListener,e);
	}
	/**
	 * Don't call eventListener.actionPerformed(...) directly. Use always fireEvent(...)
	 * @param e java.awt.event.ActionEvent
	 * @return boolean
	 */
	public boolean fireEvent(java.awt.event.ActionEvent e)
	{
		// Listeners run synchronously on the caller's thread. The result says whether any listener
		// was registered.
		if (eventListener != null)
		{
			eventListener.actionPerformed(e);
			return true;
		}
		return false;
	}
	/**
	 * @param e java.awt.event.ActionListener
	 */
	public void removeEventListener(ActionListener e)
	{
		// Removing the last listener leaves null, after which fireEvent returns false.
		eventListener=AWTEventMulticaster.remove(eventListener,e);
	}
}
