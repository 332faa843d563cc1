package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.script.scriptEngine;

import java.util.TreeMap;

/**
 * An AssemblyLine component of type Script: no connector, it runs the component's
 * <code>script</code> key (a String, or a Vector of lines joined with CRLF) once for each work
 * entry, with the bean <code>work</code>. rscTask runs it through add().
 */
public class rscScriptComponent extends rscTaskComponent
{
	public rscScriptComponent(rscTask parent, String name, TreeMap cfg, rscConnectorInterface io)
			throws Exception
	{
		super(parent, name, cfg, io, false);
	}

	/** Nothing to initialize: there is no connector. */
	public void initialize() throws Exception
	{
	}

	/** Nothing to close: there is no connector. */
	public void close()
	{
	}

	/** Runs the script with <code>work</code> declared; no script does nothing. */
	public void add(Entry work) throws Exception
	{
		String script = scriptText(getConfig("script"));
		if (script == null)
		{
			debug("No script");
			return;
		}
		scriptEngine se = getScriptEngine();
		if (se == null)
			throw new Exception("No script engine for script component " + getName());
		if (work != null)
			se.declareBean("work", work);
		debug("Execute script");
		se.exec(script);
	}
}
