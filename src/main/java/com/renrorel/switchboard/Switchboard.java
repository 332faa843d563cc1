package com.renrorel.switchboard;

import com.renrorel.RSInterface;
import com.renrorel.VersionInfoInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.rsLog;
import com.renrorel.script.scriptEngine;
import com.renrorel.util.DebugServer;

import java.util.Vector;

/**
 * Base of the EventHandlers started as switchboards. Call setParent before setConfiguration:
 * the script engine gets the parent as bean "main". Each event goes to dispatchEvent, which
 * runs the "script" key with the event as bean "event".
 */
public abstract class Switchboard extends Thread implements VersionInfoInterface
{
	private RSInterface parent;
	private rsConfiguration config;
	private scriptEngine se;
	private rsLog log;
	private boolean closeLog = false;
	private DebugServer debugger;
	private boolean closeDebugger = false;

	public Switchboard()
	{
		// A switchboard made by another one (a listener's per-connection child) shares its
		// debugger.
		Thread t = Thread.currentThread();
		if (t instanceof Switchboard)
			debugger = ((Switchboard) t).getDebugger();
	}

	abstract public String getVersion();

	public void setParent(RSInterface parent)
	{
		this.parent = parent;
	}

	public RSInterface getParent()
	{
		return parent;
	}

	public void setConfiguration(rsConfiguration config) throws Exception
	{
		this.config = config;
		se = new scriptEngine((String) getParam("scriptEngine"));
		se.declareStaticBean("config", config);
		se.declareStaticBean("task", this);
		if (parent != null)
			se.declareStaticBean("main", parent, RSInterface.class);
	}

	public rsConfiguration getConfiguration()
	{
		return config;
	}

	public Object getParam(String name)
	{
		if (config == null) return null;
		return config.getParam(name);
	}

	public void setLog(rsLog log)
	{
		this.log = log;
		closeLog = false;
	}

	/**
	 * Without a log set, opens logs/EH/<name>.log through the parent and owns it.
	 */
	public rsLog getLog()
	{
		if (log == null)
		{
			if (parent != null)
			{
				log = parent.openlog(this, getName());
				closeLog = true;
			}
			else
			{
				log = new rsLog();
			}
		}
		return log;
	}

	public void logmsg(Object m)
	{
		getLog().logmsg(getName()+" "+m);
	}

	public boolean getDebug()
	{
		Object d = getParam("debug");
		return d != null && d.toString().equalsIgnoreCase("true");
	}

	/**
	 * Waits for a debugger client (see DebugServer.debugConnect). The level is not used.
	 */
	public boolean enableDebug(int dbgMode)
	{
		boolean success = false;

		if (debugger == null)
		{
			debugger = new DebugServer(getName());
			closeDebugger = true;
		}

		if (debugger.isConnected())
			return true;

		success = debugger.debugConnect();
		if (success)
		{
			debugger.setScriptEngine(getScriptEngine());
			debugger.setLog(getLog());
			debugger.setTask(this);
		}

		return success;
	}

	public void setDebugger(DebugServer debugger)
	{
		this.debugger = debugger;
	}

	public DebugServer getDebugger()
	{
		return debugger;
	}

	public scriptEngine getScriptEngine()
	{
		return se;
	}

	/**
	 * Runs key "script" (String, or Vector of lines) with bean "event"; changes to the event are
	 * seen by the caller. With a debugger connected, breaks first (the event already declared).
	 */
	public void dispatchEvent(Entry event) throws Exception
	{
		Object script = getParam("script");

		se.declareBean("event", event);

		if (debugger != null && debugger.isConnected())
		{
			// Children share one debugger, so its engine is set and used under one lock.
			synchronized (debugger)
			{
				debugger.setScriptEngine(se);
				debugger.debugBreak("dispatchEvent");
			}
		}

		if (script instanceof Vector)
		{
			Vector lines = (Vector) script;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < lines.size(); i++)
				sb.append(lines.get(i)).append("\r\n");
			script = sb.toString();
		}

		if (script == null)
		{
			se.undeclareBean("event");
			return;
		}

		se.exec(script);
	}

	/**
	 * Terminates the script engine, closes a debugger opened by enableDebug and the log if owned.
	 */
	public void close()
	{
		if (se != null) se.terminate();
		se = null;

		if (closeDebugger && debugger != null)
		{
			try
			{
				debugger.debugClose(getName());
			}
			catch (Exception e)
			{
			}
			closeDebugger = false;
		}

		if (closeLog && log != null)
		{
			// Later messages go to System.out.
			log.close();
			log = new rsLog();
			closeLog = false;
		}
	}

	public void exitProcess(Exception e)
	{
		logmsg("Terminated: "+e);
		if (parent != null)
			parent.logmsg(getName()+" Terminated: "+e);
		close();
	}
}
