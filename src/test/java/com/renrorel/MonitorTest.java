/*
 * Runs tasks and an event handler from one generated configuration and checks what they leave
 * behind. It checks the events and errors routed to an overridden postEvent and postError, the
 * %%-prefixed status stamps kept in task and trigger maps, the configuration saved and reloaded,
 * and user properties read and saved encrypted. cfg writes the shared configuration and alLog
 * reads a task log beside it. The tests share static state set by RSHarness.start, such as
 * RS.configPath and RS.gFileConfig, as well as MemoryConnector's counters and the release flag.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.btree.DBFile;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;

/** Monitoring events and status stamps, reload and save of the configuration, old names, rsTaskRunner, user properties. */
public class MonitorTest
{
	/**
	 * Polled by the prolog of task slow, which loops until it is true; volatile so the test
	 * thread's write is seen by the task that polls it.
	 */
	public static volatile boolean release;

	/**
	 * Writes a configuration whose connector x, parser p and listener l are declared under one
	 * name prefix, while task ok inherits x under the other prefix. It adds listener lis on the
	 * given port and three tasks: ok iterates x and logs its stats in the epilog, bad throws
	 * "boom" in its prolog, and slow spins in its prolog until release is true. Returns the config
	 * file's absolute path.
	 */
	static String cfg(int port) throws Exception
	{
		return RSHarness.writeConfig(
			"[connector:metamerge.x] {\n  connectorConfig {\n    connectorType=com.renrorel.MemoryConnector\n  }\n}\n"
			+ "[parser:metamerge.p] {\n  parserConfig {\n    class=com.renrorel.parser.rspCSVParser\n  }\n}\n"
			+ "[listener:metamerge.l] {\n  class=com.renrorel.trigger.rstTrigger\n}\n"
			+ TriggerTest.listener("lis", port, "simpleTrigger", "com.renrorel.MemoryConnector", "")
			+ "[task:ok] {\n  epilog=task.logmsg(\"stats \" + task.getStats());\n  componentlist [\n    src\n  ]\n"
			+ "  components {\n    src {\n      type=Iterator\n      connectorConfig {\n        inheritFrom=renrorel.x\n      }\n    }\n  }\n}\n"
			+ "[task:bad] {\n  prolog=throw \"boom\";\n  componentlist []\n}\n"
			+ "[task:slow] {\n  prolog=while (!Packages.com.renrorel.MonitorTest.release) java.lang.Thread.sleep(10);\n  componentlist []\n}\n");
	}

	/**
	 * Resolves logs/AL/<al>.log against the directory of RS.configPath, so it reads the current
	 * test's log only after RSHarness.start has set that path.
	 */
	static String alLog(String al) throws Exception
	{
		return new String(Files.readAllBytes(new File(new File(RS.configPath).getParentFile(), "logs/AL/" + al + ".log").toPath()));
	}

	@Test
	public void eventsAndStamps() throws Exception
	{
		// Vectors, because postEvent and postError are called from the listener's and tasks' own
		// threads and Vector's methods are synchronized.
		final Vector events = new Vector(), errors = new Vector();
		int port = TriggerTest.freePort();
		RS rs = RSHarness.start(new RS()
		{
			public void postEvent(Entry e)
			{
				// Padding with spaces makes contains match whole thread names only: "ok" matches "
				// ok ", while a thread named "o" or "lis2" finds no " o " or " lis2 " in the list.
				// Status "message" entries are dropped so only start and stop events are recorded.
				if (!"message".equals(e.getString("status")) && " lis ok bad ".contains(" " + e.getString("thread") + " "))
					events.add(e.getString("thread") + " " + e.getString("status"));
			}

			public void postError(Entry e)
			{
				// Records thread name and error text; the test expects exactly one such entry,
				// from task bad.
				errors.add(e.getString("thread") + " " + e.getAttribute("error").getValue());
			}
		}, cfg(port));
		// The log check below expects "get: 2", matching the 2 passed here.
		MemoryConnector.reset(2);
		Thread lis = (Thread) rs.startEventTrigger("lis", false);
		// Waiting for the listening line puts "lis EventHandler started" ahead of the tasks'
		// events in the expected order.
		TriggerTest.waitFor(TriggerTest.ehLog(RS.configPath, "lis"), "listening on port");
		// Each join finishes a task before the next starts, so ok's start and stop events come
		// before bad's.
		rs.startAL("ok").join();
		rs.startAL("bad").join();
		TriggerTest.stop(lis);

		assertEquals("[lis EventHandler started, ok AssemblyLine started, ok AssemblyLine stopped, "
			+ "bad AssemblyLine started, bad AssemblyLine stopped, lis EventHandler stopped]", events.toString());
		assertEquals(1, errors.size());
		assertTrue(errors.toString(), errors.get(0).toString().startsWith("bad ") && errors.get(0).toString().contains("boom"));

		assertTrue(rs.getTask("ok").get("%%LASTSTARTED%%") instanceof java.util.Date);
		assertTrue(rs.getTask("ok").get("%%LASTEXIT%%") instanceof java.util.Date);
		// LASTSTATUS stays null after a run that succeeded, while bad's holds the thrown
		// Exception.
		assertNull(rs.getTask("ok").get("%%LASTSTATUS%%"));
		assertTrue(rs.getTask("bad").get("%%LASTSTATUS%%") instanceof Exception);
		assertTrue(rs.getTrigger("lis").get("%%LASTSTARTED%%") instanceof java.util.Date);
		assertTrue(rs.getTrigger("lis").get("%%LASTEXIT%%") instanceof java.util.Date);

		// the AssemblyLine read its connector through the old name; rsStats.toString
		assertTrue(alLog("ok"), alLog("ok").contains("stats get: 2, add: 0, mod: 0"));
	}

	@Test
	public void reloadPersistAndOldNames() throws Exception
	{
		// The listener in this configuration is never started here, but cfg still needs a port.
		String path = cfg(TriggerTest.freePort());
		RS rs = RSHarness.start(path);
		MemoryConnector.reset(1);
		rs.startAL("ok").join();
		rs.startAL("bad").join();
		// Snapshot taken after both runs, so it includes the %% stamps the runs added.
		TreeMap tables = new TreeMap(RS.gFileConfig.getTables());

		rs.persistConfiguration();
		// Saving leaves every %% stamp out of the file.
		assertFalse(new String(Files.readAllBytes(new File(path).toPath())).contains("%%"));

		// Reset first so slow's prolog blocks and a task is still running when reload is called.
		release = false;
		rscTask slow = rs.startAL("slow");
		try
		{
			rs.reload();
			fail("reloaded while an AssemblyLine runs");
		}
		catch (Exception e)
		{
			assertEquals("There are running tasks", e.getMessage());
		}
		// Letting slow finish before the second reload, which otherwise would be refused again.
		release = true;
		slow.join(10000);
		fileConfig before = RS.gFileConfig;
		rs.reload();
		assertNotSame(before, RS.gFileConfig);
		// Walks section kind, then section name, then the keys of each section, removing %% stamps
		// from the snapshot so it matches the reloaded tables, which were read from the file saved
		// without them.
		for (Iterator i = tables.values().iterator(); i.hasNext();)
			for (Iterator j = ((TreeMap) i.next()).values().iterator(); j.hasNext();)
				for (Iterator k = ((TreeMap) j.next()).keySet().iterator(); k.hasNext();)
					if (k.next().toString().startsWith("%%"))
						k.remove();
		assertEquals(tables, new TreeMap(RS.gFileConfig.getTables()));

		// Each name uses the prefix other than the one the sections were declared under; btree and
		// tcp are not among the sections cfg writes itself.
		assertNotNull(rs.getConnector("renrorel.btree"));
		assertNotNull(rs.getConnector("renrorel.x"));
		assertNotNull(rs.getParser("renrorel.p"));
		assertNotNull(rs.getTrigger("renrorel.l"));
		assertNotNull(rs.getTrigger("renrorel.tcp"));
	}

	@Test
	public void taskRunnerStopsAtUnknownName() throws Exception
	{
		RS rs = RSHarness.start(cfg(TriggerTest.freePort()));
		MemoryConnector.reset(1);
		// Runner log written beside the config file.
		File log = new File(new File(RS.configPath).getParentFile(), "tr.log");
		TreeMap tt = new TreeMap();
		// x has no task section, so the runner stops there: ok has completed, bad never starts,
		// and the runner's exception field holds the message.
		tt.put("tasklist", new Vector(java.util.Arrays.asList(new String[] { "ok", "x", "bad" })));
		tt.put("logfile", log.getPath());
		rsTaskRunner r = new rsTaskRunner(rs, tt, null);
		r.start();
		r.join(10000);
		assertEquals("No configuration for task: x", r.exception.getMessage());
		String s = new String(Files.readAllBytes(log.toPath()));
		assertTrue(s, s.contains("Task completed: ok") && !s.contains("Task started: bad"));
	}

	@Test
	public void userProperties() throws Exception
	{
		// Written empty only to get a fresh temporary directory.
		File dir = new File(RSHarness.writeConfig("")).getParentFile();
		String in = new File(dir, "in.dbx").getPath();
		// One entry under key "1"; the task's script later logs its cn attribute, expected to be
		// "A".
		DBFile db = new DBFile(in);
		db.insert("1", DeltaTest.entry("1", "A"));
		db.close();
		File props = new File(dir, "u.props");
		FileWriter w = new FileWriter(props);
		// Holds key indb with the store's path, which the connector's filePath reads through
		// @PROPERTY{indb}.
		w.write("; user properties\nindb:" + in + "\n");
		w.close();
		// The [property:java] section sets user.properties, which RSHarness.start copies into a
		// system property before it calls initializeUserResource.
		String path = RSHarness.writeConfig("[property:java] {\n  user.properties=" + props + "\n}\n"
			+ "[task:read] {\n  componentlist [\n    src\n    show\n  ]\n  components {\n"
			+ "    src {\n      type=Iterator\n      connectorConfig {\n        connectorType=com.renrorel.connector.BTree\n"
			+ "        keyAttribute=uid\n        filePath=@PROPERTY{indb}\n      }\n    }\n"
			+ "    show {\n      type=Script\n      script=task.logmsg(\"read \" + work.getString(\"cn\"));\n    }\n  }\n}\n");
		// The finally block clears both system properties and re-initializes, so later tests see
		// neither this file nor encryption.
		try
		{
			RS rs = RSHarness.start(path);
			rs.startAL("read").join();
			assertTrue(alLog("read"), alLog("read").contains("read A"));

			TreeMap p = new TreeMap(rsConfiguration.getUserResource());
			// With this flag set, saving writes the file with the {AS ENCRYPTED} header and indb
			// no longer appears as plain text, yet reading it back gives the same map.
			System.setProperty("user.properties.encrypted", "true");
			rsConfiguration.saveUserResource();
			assertTrue(new String(Files.readAllBytes(props.toPath())).startsWith("{AS ENCRYPTED}"));
			assertFalse(new String(Files.readAllBytes(props.toPath())).contains("indb"));
			rsConfiguration.initializeUserResource();
			assertEquals(p, rsConfiguration.getUserResource());
			assertEquals(rsConfiguration.RS_JAVAPROPERTIES, rsConfiguration.RS_MAP[rsConfiguration.RC_JAVAPROPERTIES]);
		}
		finally
		{
			System.clearProperty("user.properties");
			System.clearProperty("user.properties.encrypted");
			rsConfiguration.initializeUserResource();
		}
	}
}
