package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.script.scriptEngine;

import java.util.TreeMap;

/**
 * An AssemblyLine component of type Script: no connector; rscTask runs its script through add().
 */
public class rscScriptComponent extends rscTaskComponent
{
	public rscScriptComponent(rscTask parent, String name, TreeMap cfg, rscConnectorInterface io)
			throws Exception
	{
		super(parent, name, cfg, io);
	}

	public void initialize() throws Exception
	{
	}

	public void close()
	{
	}

	public void add(Entry work) throws Exception
	{
		scriptEngine se = parent.getScriptEngine();
		se.declareBean("work", work);
		se.exec(scriptText(getConfig("script")));
	}
}
