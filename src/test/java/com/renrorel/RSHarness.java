/*
 * Sets the static fields and system state that the tests need before a run: RS.gRS, the parsed -c
 * argument, file and system configurations, [property:java] entries as system properties, user
 * resources, scripting engines from [property:scriptengines], and the monitor listener.
 * writeConfig gives each test its own directory, so logs and stores land beside rs.cfg.
 */
package com.renrorel;

import com.renrorel.config.rsConfiguration;
import com.ibm.bsf.BSFManager;
import com.metamerge.loader.miloader;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Sets up what RS.run() sets up before its licence check, so tests run the jobs behind it.
 */
public class RSHarness
{
	public static RS start(String cfgPath) throws Exception
	{
		return start(new RS(), cfgPath);
	}

	public static RS start(RS rs, String cfgPath) throws Exception
	{
		RS.gRS = rs;
		rs.parseCommandline(new String[] { "-c" + cfgPath });
		RS.configPath = new File(cfgPath).getAbsolutePath();
		RS.gFileConfig = new fileConfig(RS.configPath);
		RS.gConfig = RS.gFileConfig.loadConfig();
		// The system configuration has no path and is loaded from bytes.
		RS.gSysConfig = new fileConfig(null);
		RS.gSysConfig.loadConfig(miloader.getSysConfig().getBytes());
		// Java properties are set before initializeUserResource, so a user.properties value from
		// the configuration takes effect.
		TreeMap java = RS.gFileConfig.getProperty("java");
		if (java != null)
			for (Iterator i = java.keySet().iterator(); i.hasNext();)
			{
				String k = (String) i.next();
				System.setProperty(k, (String) java.get(k));
			}
		rsConfiguration.initializeUserResource();
		TreeMap engines = RS.gFileConfig.getProperty("scriptengines");
		if (engines != null)
			for (Iterator i = engines.keySet().iterator(); i.hasNext();)
			{
				String k = (String) i.next();
				BSFManager.registerScriptingEngine(k, (String) engines.get(k), null);
			}
		// Clearing first drops the previous test's listener.
		rsMonitor.actionListener = null;
		rsMonitor.addActionListener(rs);
		return rs;
	}

	/** Writes text to a new config file rs.cfg in a new temporary directory. */
	public static String writeConfig(String text) throws Exception
	{
		File dir = File.createTempFile("rstest", "");
		dir.delete();
		dir.mkdirs();
		File f = new File(dir, "rs.cfg");
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getAbsolutePath();
	}
}
