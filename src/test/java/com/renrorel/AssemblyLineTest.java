/*
 * These tests drive the RS AssemblyLine engine from the example configuration and check its log
 * files, history files and B-tree stores. Each test starts from example, which writes the
 * configuration into a fresh temporary directory and starts RS with a logger that fills the shared
 * buffer main. The helpers read, stored and opened resolve names against the static dir that
 * example sets, so they only point at the right files after example has run. Between runs the
 * tests change tasks by editing the TreeMaps that RS.gFileConfig.getTask returns, and later runs
 * of the same AssemblyLine use the changed settings, as the assertions show.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.btree.DBFile;
import com.renrorel.entry.Entry;
import com.renrorel.script.scriptEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.junit.Test;

/** AssemblyLines behind the licence check: examples/rs.cfg's seed and sync, the component modes, hooks and limits. */
public class AssemblyLineTest
{
	/**
	 * Holds every main-log message from the RS that example started, one per line; example empties
	 * it, so assertions see only the current test's messages.
	 */
	static StringBuffer main = new StringBuffer();
	/**
	 * Temporary directory from the latest example call; all file helpers resolve their names
	 * against it.
	 */
	static File dir;

	/** examples/rs.cfg with its files in a temporary directory, plus the extra text. */
	static RS example(String extra) throws Exception
	{
		// The extra text is appended after the example tasks, so tasks such as MORE and HOOKS sit
		// next to seed and sync in one configuration.
		String cfg = new String(Files.readAllBytes(new File("examples/rs.cfg").toPath()), "UTF-8") + extra;
		// writeConfig("") is called here only to obtain a fresh temporary directory; rs.cfg is
		// then written next to its file.
		dir = new File(RSHarness.writeConfig("")).getParentFile();
		// Each filePath= and _history= value gets the directory as a prefix, so relative names
		// such as in.dbx or sync.hist land in dir and not in the working directory.
		cfg = cfg.replace("filePath=", "filePath=" + dir + "/").replace("_history=", "_history=" + dir + "/");
		Files.write(new File(dir, "rs.cfg").toPath(), cfg.getBytes("UTF-8"));
		main.setLength(0);
		// The anonymous RS overrides logmsg so that each main-log message is appended to main as
		// one line.
		return RSHarness.start(new RS() { public synchronized void logmsg(String m) { main.append(m).append('\n'); } },
			new File(dir, "rs.cfg").getPath());
	}

	/** What run() does for -r<names> -w: each AssemblyLine started, joined and terminated in turn. */
	static void runW(RS rs, String names) throws Exception
	{
		// Names are comma separated and each run ends before the next starts, so "sync,sync" runs
		// sync twice in sequence.
		for (StringTokenizer t = new StringTokenizer(names, ","); t.hasMoreTokens();)
			join(rs.startAL(t.nextToken()));
	}

	static rscTask join(rscTask t) throws Exception
	{
		// Waits at most 20 s; if the AssemblyLine is still alive the assertion fails instead of
		// the suite hanging.
		t.join(20000);
		assertFalse(t.isAlive());
		// The thread has already ended at this point; t is returned so callers can read its
		// result.
		t.terminate();
		return t;
	}

	static String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	static Entry entry(String uid, String cn)
	{
		Entry e = new Entry();
		e.setAttribute("uid", uid);
		// With a null cn the attribute is left out entirely, which is what triggers sync's null
		// behaviour later.
		if (cn != null)
			e.setAttribute("cn", cn);
		return e;
	}

	static Entry stored(String file, String key) throws Exception
	{
		// The store is opened and closed around the lookup so the test keeps no handle open; an
		// absent key yields null, as the assertions after drop rely on.
		DBFile f = new DBFile(new File(dir, file).getPath());
		Entry e = (Entry) f.search(key);
		f.close();
		return e;
	}

	/** How many files this process holds open at f's path (Linux /proc). */
	static int opened(File f) throws Exception
	{
		// Each entry under /proc/self/fd is a link to an open file, and its canonical path is the
		// target. On a system without /proc, listFiles returns null and the loop fails.
		File[] fds = new File("/proc/self/fd").listFiles();
		String path = f.getCanonicalPath();
		int n = 0;
		for (int i = 0; i < fds.length; i++)
			if (fds[i].getCanonicalPath().equals(path))
				n++;
		return n;
	}

	static void assertHas(String text, String... parts)
	{
		for (int i = 0; i < parts.length; i++)
			assertTrue("no '" + parts[i] + "' in:\n" + text, text.contains(parts[i]));
	}

	@Test
	public void exampleSeedThenSync() throws Exception
	{
		RS rs = example("");
		for (int i = 0; i < 3; i++)
			join(rs.startAL("seed", entry("" + (i + 1), "ABC".substring(i, i + 1))));
		runW(rs, "sync");
		// The first sync finds none of the three entries in the output store, so all of them are
		// counted as adds.
		assertHas(read("logs/AL/sync.log"), "sync starts", "upd get:0, skip:0, ignore:0, add:3, modify:0, delete:0, nochange:0, lookup:0, error:0", "last: [");
		assertHas(main.toString(), "AssemblyLine sync Terminated Successfully (0 errors)");
		assertEquals("hello A", stored("out.dbx", "1").getString("greeting"));
		assertHas(read("sync.hist"), "exit_status:ok");

		// uid 1 loses its cn: the null behaviour Delete removes it, Value sets nullBehaviorValue
		DBFile in = new DBFile(new File(dir, "in.dbx").getPath());
		// Replaces uid 1 with an entry that has no cn.
		in.replace("1", entry("1", null));
		in.close();
		// The first of these runs modifies uid 1, and the second then finds all three entries
		// unchanged.
		runW(rs, "sync,sync");
		assertNull(stored("out.dbx", "1").getString("cn"));
		// No process handle stays open on the history file after the runs.
		assertEquals(0, opened(new File(dir, "sync.hist")));
		TreeMap sync = RS.gFileConfig.getTask("sync");
		// The map is the live task configuration, so these settings take effect on the next
		// startAL.
		sync.put("nullBehavior", "Value");
		sync.put("nullBehaviorValue", "none");
		runW(rs, "sync");
		assertEquals("none", stored("out.dbx", "1").getString("cn"));
		// Four sync runs in all: the current log and the two before it are kept as .1 and .2,
		// oldest highest, and no .3 is kept.
		assertHas(read("logs/AL/sync.log.2"), "add:0, modify:1, delete:0, nochange:2");
		assertHas(read("logs/AL/sync.log.1"), "add:0, modify:0, delete:0, nochange:3");
		assertHas(read("logs/AL/sync.log"), "add:0, modify:1, delete:0, nochange:2");
		assertFalse(new File(dir, "logs/AL/sync.log.3").exists());
	}

	/**
	 * Three extra tasks. find looks up in.dbx by uid, drop deletes from in.dbx by uid, and rt
	 * iterates a connector passed in at run time, logging each uid.
	 */
	static final String MORE = "[task:find] {\n  componentlist [\n    l\n  ]\n  components {\n    l {\n      type=Lookup\n"
		+ "      connectorConfig {\n        inheritFrom=store\n        filePath=in.dbx\n      }\n      link {\n        uid=uid\n      }\n    }\n  }\n}\n"
		+ "[task:drop] {\n  componentlist [\n    d\n  ]\n  components {\n    d {\n      type=Delete\n"
		+ "      connectorConfig {\n        inheritFrom=store\n        filePath=in.dbx\n      }\n      link {\n        uid=uid\n      }\n    }\n  }\n}\n"
		+ "[task:rt] {\n  componentlist [\n    m\n    s\n  ]\n  components {\n    m {\n      type=Iterator\n"
		+ "      connectorConfig {\n        inheritFrom=(runtime provided)\n      }\n    }\n"
		+ "    s {\n      type=Script\n      script=task.logmsg(\"got \" + work.getString(\"uid\"));\n    }\n  }\n}\n";

	@Test
	public void lookupDeleteAndRuntimeData() throws Exception
	{
		RS rs = example(MORE);
		for (int i = 0; i < 3; i++)
			join(rs.startAL("seed", entry("" + (i + 1), "ABC".substring(i, i + 1))));
		// On a hit, Lookup copies the stored cn into the work entry that getResult returns; uid 9
		// is not stored, so cn stays null and the log shows no error.
		assertEquals("B", join(rs.startAL("find", entry("2", null))).getResult().getString("cn"));
		assertNull(join(rs.startAL("find", entry("9", null))).getResult().getString("cn"));
		assertHas(read("logs/AL/find.log"), "l get:0, skip:0, ignore:0, add:0, modify:0, delete:0, nochange:0, lookup:0, error:0");

		// With findreturncount 0, the lookup that finds one entry is counted as an error and cn is
		// not copied.
		RS.gFileConfig.getTask("find").put("findreturncount", "0");
		assertNull(join(rs.startAL("find", entry("2", null))).getResult().getString("cn"));
		assertHas(read("logs/AL/find.log"), "Lookup found 1 entries", "error:1");

		// Only uid 1 is deleted; uid 2 is still present afterwards.
		join(rs.startAL("drop", entry("1", null)));
		assertHas(read("logs/AL/drop.log"), "d get:0, skip:0, ignore:0, add:0, modify:0, delete:1,");
		assertNull(stored("in.dbx", "1"));
		assertNotNull(stored("in.dbx", "2"));

		// startAL(name, connector, entry): the entry first, then the connector's entries
		MemoryConnector.reset(2);
		join(rs.startAL("rt", new MemoryConnector(), entry("9", null)));
		assertHas(read("logs/AL/rt.log"), "got 9", "got 1", "got 2", "m get:2,");
		assertEquals(0, MemoryConnector.initialized);
		assertEquals(1, MemoryConnector.terminated);

		try
		{
			// An unknown name throws at once, with the name quoted in the message.
			rs.startAL("nope");
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Unable to find configuration for AssemblyLine 'nope'", e.getMessage());
		}
	}

	/**
	 * Task h: maxerr 2, a history file, and a prolog that logs the previous exit_status. Iterator
	 * m reads MemoryConnector, Update u writes h.dbx keyed on uid, and script s logs cn; u's
	 * ALEvent map starts empty and the test fills it.
	 */
	static final String HOOKS = "[task:h] {\n  maxerr=2\n  get_history=h.hist\n  set_history=h.hist\n  prolog=task.logmsg(\"before \" + task.getParam(\"exit_status\"));\n  componentlist [\n    m\n    u\n    s\n  ]\n  components {\n"
		+ "    m {\n      type=Iterator\n      connectorConfig {\n        connectorType=com.renrorel.MemoryConnector\n      }\n    }\n"
		+ "    u {\n      type=Update\n      connectorConfig {\n        inheritFrom=store\n        filePath=h.dbx\n      }\n"
		+ "      link {\n        uid=uid\n      }\n      ALEvent {\n      }\n    }\n"
		+ "    s {\n      type=Script\n      script=task.logmsg(\"after \" + work.getString(\"cn\"));\n    }\n  }\n}\n";

	/** An update fails for the entry without uid: its hook's status or the default handler decide. */
	@Test
	public void hooksAndLimits() throws Exception
	{
		RS rs = example(HOOKS);
		TreeMap m = RS.gFileConfig.getTask("h");
		// ev is u's live ALEvent map, so putting or clearing the update_fail hook changes the next
		// run.
		TreeMap ev = (TreeMap) ((TreeMap) ((TreeMap) m.get("components")).get("u")).get("ALEvent");
		// The hook sets status 1, 2 or 3 in turn; null means no hook, so the default handler deals
		// with the error.
		String[] status = { "1", "2", "3", null };
		for (int i = 0; i < status.length; i++)
		{
			MemoryConnector.reset(3);
			((Entry) MemoryConnector.ENTRIES.get(1)).removeAttribute("uid");
			if (status[i] != null)
				ev.put("update_fail", "task.logmsg(\"hook \" + error); result.setStatus(" + status[i] + ");");
			else
				ev.clear();
			join(rs.startAL("h"));
			String log = read("logs/AL/h.log");
			// With 1, B still reaches the script; with 2, B is skipped and C still runs; with 3,
			// the run stops before C and history records fail, which the next run's prolog prints
			// as "before fail"; with no hook, C still runs.
			assertHas(log, "after A", i == 3 ? "before fail" : "before ");
			assertHas(read("h.hist"), i == 2 ? "exit_status:fail" : "exit_status:ok");
			assertEquals(log, "1".equals(status[i]), log.contains("after B"));
			assertEquals(log, !"3".equals(status[i]), log.contains("after C"));
			assertEquals(log, status[i] != null, log.contains("hook java.lang.Exception: BTree: no value for key attribute uid"));
			assertEquals(log, status[i] == null, log.contains("rseDefaultExceptionHandler: java.lang.Exception: BTree: no value"));
		}
		assertHas(main.toString(), "ERROR> AssemblyLine h failed because BTree: no value for key attribute uid");

		// maxread, then maxerr with an iterator that fails on every read
		m.put("maxread", "1");
		join(rs.startAL("h"));
		assertHas(read("logs/AL/h.log"), "END after reaching maximum number of entries to read: 1", "m get:1,");
		((TreeMap) ((TreeMap) ((TreeMap) m.get("components")).get("m")).get("connectorConfig")).put("fail", "true");
		join(rs.startAL("h"));
		assertHas(read("logs/AL/h.log"), "Task specified maximum number of errors encountered: 2", "m get:0, skip:0, ignore:0, add:0, modify:0, delete:0, nochange:0, lookup:0, error:3");
	}

	/** A run that fails outside BSF (a Script component without a script) leaves no run open. */
	@Test
	public void scriptEngineAfterFailedRun() throws Exception
	{
		scriptEngine se = new scriptEngine(null);
		try
		{
			// The null script fails with a NullPointerException before any script runs.
			se.exec(null);
			fail();
		}
		catch (NullPointerException e)
		{
		}
		// The engine must still run a script after that failure; the bean b is not visible to the
		// later eval, as typeof reports.
		se.declareBean("b", "x");
		se.exec("b");
		assertEquals("undefined", se.eval("typeof b"));
	}
}
