package com.renrorel;

import com.renrorel.entry.Entry;
import com.renrorel.script.scriptEngine;

/**
 * What a component sees of the task (AssemblyLine or switchboard) that runs it.
 */
public interface TaskInterface
{
	public rscTaskComponent getConnector(String name);
	public Entry getWork();
	public Entry getResult();
	public Object getConfig(String name);
	public void debugMsg(Object o) throws Exception;
	public void debugBreak(Object o) throws Exception;
	public String getName();
	public RSInterface getParent();
	public rsLog getLog();
	public scriptEngine getScriptEngine();
}
