/*
 * Calls run after parseCommandline with different arguments and checks the returned value and the
 * resulting RS.gFileConfig. It also loads and saves fileConfig directly to check parsing, escapes,
 * encryption and round trips. CFG sets a java property and task t1, whose prolog holds an escaped
 * tab.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.security.rssEncryptedWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;

/** The start of RS up to its licence check, and the configuration file it reads. */
public class StartTest
{
	/**
	 * The file receives backslash-t, which loading turns into a real tab, as
	 * encryptedConfigNeedsPassword checks.
	 */
	static final String CFG = "[property:java] {\n  rs.test.value=from-cfg\n}\n"
		+ "[task:t1] {\n  componentlist []\n  prolog=task.logmsg(\"a\\tb\");\n}\n";

	/**
	 * Sets gRS as RSHarness does, but takes the full start path through run.
	 */
	private int run(String[] args)
	{
		RS rs = new RS();
		RS.gRS = rs;
		rs.parseCommandline(args);
		return rs.run();
	}

	@Test
	public void startStopsAtLicenceCheck() throws Exception
	{
		String cfg = RSHarness.writeConfig(CFG);
		// Returning 9 still leaves the java property set and t1 loaded, so the configuration was
		// read before run returned.
		assertEquals(9, run(new String[] { "-c" + cfg, "-p", "-rt1", "-w" }));
		assertEquals("from-cfg", System.getProperty("rs.test.value"));
		assertNotNull(RS.gFileConfig.getTask("t1"));
	}

	@Test
	public void badConfigExitsWithOne() throws Exception
	{
		String cfg = RSHarness.writeConfig("[task:t1] {\n  nonsense\n}\n");
		assertEquals(1, run(new String[] { "-c" + cfg }));
		try
		{
			new fileConfig(cfg).loadConfig();
			fail("syntax error not reported");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith("line 2: expected 'key=value', 'key {', 'key [' or '}' but found 'nonsense'"));
		}
	}

	@Test
	public void configFromStandardInput() throws Exception
	{
		String save = RSHarness.writeConfig("");
		InputStream old = System.in;
		// -S takes the configuration from standard input, while -c gives the path it is kept
		// under; System.in is restored in finally.
		System.setIn(new ByteArrayInputStream(CFG.getBytes("UTF-8")));
		try
		{
			assertEquals(9, run(new String[] { "-S", "-c" + save }));
		}
		finally
		{
			System.setIn(old);
		}
		assertEquals(new File(save).getAbsolutePath(), RS.gFileConfig.getConfigPath());
		assertNotNull(RS.gFileConfig.getTask("t1"));
	}

	@Test
	public void encryptedConfigNeedsPassword() throws Exception
	{
		String cfg = RSHarness.writeConfig("");
		rssEncryptedWriter w = new rssEncryptedWriter(new FileOutputStream(cfg));
		w.useKey("secret");
		w.write(CFG);
		w.close();
		// Without a password run returns 1; with -P it reads the file, and the prolog's tab
		// survives the reload.
		assertEquals(1, run(new String[] { "-c" + cfg }));
		assertEquals(9, run(new String[] { "-c" + cfg, "-Psecret" }));
		assertEquals("task.logmsg(\"a\tb\");", RS.gFileConfig.getTask("t1").get("prolog"));
		RS.gRS.reload();
		assertEquals("task.logmsg(\"a\tb\");", RS.gFileConfig.getTask("t1").get("prolog"));

		// saved encrypted again, and read back equal
		RS.gFileConfig.saveConfig();
		// 14 bytes, the length of "{AS ENCRYPTED}": saving keeps the file encrypted.
		byte[] head = new byte[14];
		new FileInputStream(cfg).read(head);
		assertEquals("{AS ENCRYPTED}", new String(head, "UTF-8"));
		fileConfig again = new fileConfig(cfg);
		again.setPassword("secret");
		assertEquals(RS.gFileConfig.getTables(), again.loadConfig() == null ? null : again.getTables());
	}

	@Test
	public void saveAndReloadRoundTrip() throws Exception
	{
		// Covers a comment line, spaces around =, an empty nested block, a backslash kept before
		// z, a "#" list item kept as a value, a block inside a list, an empty list, and a script
		// whose \n escapes become newlines and whose \\ becomes one backslash.
		String cfg = RSHarness.writeConfig("; comment\n[task:a] {\n  x = 1\n  m {\n    n {}\n    q=\\z\n  }\n"
			+ "  l [\n    one\n    # kept\n    {\n      k=v\n    }\n  ]\n  e []\n"
			+ "  script=function f() {\\n  return \"a\\\\b\";\\n}\n}\n[property:java] {\n  p=v\n}\n");
		fileConfig fc = new fileConfig(cfg);
		fc.loadConfig();
		TreeMap a = fc.getTask("a");
		assertEquals("1", a.get("x"));
		assertEquals("\\z", ((TreeMap) a.get("m")).get("q"));
		Vector l = (Vector) a.get("l");
		assertEquals("# kept", l.get(1));
		assertEquals("v", ((TreeMap) l.get(2)).get("k"));
		assertEquals("function f() {\n  return \"a\\b\";\n}", a.get("script"));
		assertNotNull(fc.getConfig(fileConfig.C_FORMDEF));

		// Added before saving and removed before comparing: saving leaves it out, so the reloaded
		// tables match.
		a.put("%%LASTEXIT%%", new java.util.Date());
		fc.saveConfig();
		fileConfig back = new fileConfig(cfg);
		back.loadConfig();
		a.remove("%%LASTEXIT%%");
		assertEquals(fc.getTables(), back.getTables());
	}
}
