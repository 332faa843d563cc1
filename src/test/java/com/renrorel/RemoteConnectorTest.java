/*
 * Runs tasks whose connectors reach a store over TCP and checks the counts in their logs and the
 * store's final contents. comp and task build configuration text, and run starts a task, waits,
 * checks its stats and returns its log. The rscRemote tests start listener rtcp on a free port,
 * the proxy tests run against ProxyServer both plain and over TLS, and the SharedConnector tests
 * call the wrapper directly and read MemoryConnector's static counters, which each test first
 * resets.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.btree.DBEnumeration;
import com.renrorel.btree.DBFile;
import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.SharedConnector;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Test;

import standin.ProxyServer;

/** The remote connector through a TCP Port Listener, the proxy connector, the shared connector. */
public class RemoteConnectorTest
{
	/**
	 * conn goes inside connectorConfig; more is appended after that block, for example a link
	 * section; the four-space indent fits a component inside components.
	 */
	static String comp(String name, String type, String conn, String more)
	{
		return "    " + name + " {\n      type=" + type + "\n      connectorConfig {\n        " + conn + "\n      }\n" + more + "    }\n";
	}

	/**
	 * Script component that logs "got <uid>" for each work entry, letting the tests see which
	 * entries passed.
	 */
	static final String SHOW = "    n {\n      type=Script\n      script=task.logmsg(\"got \" + work.getString(\"uid\"));\n    }\n";

	/**
	 * list is space separated: "c n" becomes the two lines "c" and "n" in componentlist.
	 */
	static String task(String name, String list, String comps)
	{
		return "[task:" + name + "] {\n  componentlist [\n    " + list.replace(" ", "\n    ") + "\n  ]\n  components {\n" + comps + "  }\n}\n";
	}

	/** Runs the AssemblyLine and returns its log. */
	static String run(RS rs, String al) throws Exception
	{
		rscTask t = rs.startAL(al);
		t.join(20000);
		assertNull(t.getStats().ex);
		return read(RS.configPath, al);
	}

	/**
	 * Takes the config path as an argument instead of reading RS.configPath.
	 */
	static String read(String cfg, String al) throws Exception
	{
		return new String(Files.readAllBytes(new File(new File(cfg).getParentFile(), "logs/AL/" + al + ".log").toPath()));
	}

	@Test
	public void remoteIteratorReadsServerConnector() throws Exception
	{
		int port = TriggerTest.freePort();
		// The nested connectorConfig names the connector to use on the listener's side, here
		// MemoryConnector.
		String remote = "connectorType=com.renrorel.connector.rscRemote\n        proxyHost=127.0.0.1\n        proxyPort=" + port
			+ "\n        connectorConfig {\n          connectorType=com.renrorel.MemoryConnector\n        }";
		// pull and pullall differ only in getall=true.
		String cfg = RSHarness.writeConfig(TriggerTest.listener("rtcp", port, "connectorTrigger", "com.renrorel.connector.rscRemote", "")
			+ task("pull", "c n", comp("c", "Iterator", remote, "") + SHOW)
			+ task("pullall", "c n", comp("c", "Iterator", remote + "\n        getall=true", "") + SHOW));
		// Three entries, so each run expects "c get:3" and uids 1 to 3.
		MemoryConnector.reset(3);
		RS rs = RSHarness.start(cfg);
		Thread l = (Thread) rs.startEventTrigger("rtcp", false);
		TriggerTest.waitFor(TriggerTest.ehLog(cfg, "rtcp"), "listening on port");
		String[] al = { "pull", "pullall" };
		for (int i = 0; i < al.length; i++)
		{
			String log = run(rs, al[i]);
			assertTrue(log, log.contains("c get:3,") && log.contains("got 1") && log.contains("got 3"));
		}
		// One select per run: two tasks give 2.
		assertEquals(2, MemoryConnector.selected);
		TriggerTest.stop(l);
	}

	/**
	 * A work entry holding only uid, given to startAL so Lookup and Delete can match it through
	 * link uid=uid.
	 */
	static Entry uid(String uid)
	{
		Entry e = new Entry();
		e.setAttribute("uid", uid);
		return e;
	}

	/** AddOnly, Lookup, Update and Delete through rscRemote into a B-tree store on the server side. */
	@Test
	public void remoteAddFindModifyDelete() throws Exception
	{
		int port = TriggerTest.freePort();
		// Store file for the BTree connector named inside the remote configuration.
		File db = File.createTempFile("remote", ".dbx");
		String remote = "connectorType=com.renrorel.connector.rscRemote\n        proxyHost=127.0.0.1\n        proxyPort=" + port
			+ "\n        connectorConfig {\n          connectorType=com.renrorel.connector.BTree\n          filePath=" + db
			+ "\n          keyAttribute=uid\n        }";
		String link = "      link {\n        uid=uid\n      }\n";
		String m = comp("m", "Iterator", "connectorType=com.renrorel.MemoryConnector", "");
		String cfg = RSHarness.writeConfig(TriggerTest.listener("rtcp", port, "connectorTrigger", "com.renrorel.connector.rscRemote", "")
			+ task("push", "m c", m + comp("c", "AddOnly", remote, ""))
			+ task("find", "c", comp("c", "Lookup", remote, link))
			+ task("upd", "m c", m + comp("c", "Update", remote, link))
			+ task("drop", "c", comp("c", "Delete", remote, link)));
		// Two entries: push adds 2, lookup finds uid 2 with cn "B", and uid 9 is absent.
		MemoryConnector.reset(2);
		RS rs = RSHarness.start(cfg);
		Thread l = (Thread) rs.startEventTrigger("rtcp", false);
		TriggerTest.waitFor(TriggerTest.ehLog(cfg, "rtcp"), "listening on port");
		assertTrue(run(rs, "push").contains("c get:0, skip:0, ignore:0, add:2,"));
		rscTask t = rs.startAL("find", uid("2"));
		t.join(20000);
		assertEquals("B", t.getResult().getString("cn"));
		t = rs.startAL("find", uid("9"));
		t.join(20000);
		assertNull(t.getResult().getString("cn"));
		((Entry) MemoryConnector.ENTRIES.elementAt(1)).setAttribute("cn", "Z");
		String log = run(rs, "upd");
		assertTrue(log, log.contains("add:0, modify:1, delete:0, nochange:1,"));
		log = run(rs, "upd");
		assertTrue(log, log.contains("add:0, modify:0, delete:0, nochange:2,"));
		// Deletes uid 1, leaving only uid 2 with cn "Z" in the store.
		rs.startAL("drop", uid("1")).join(20000);
		assertTrue(read(cfg, "drop").contains("delete:1,"));
		TriggerTest.stop(l);

		DBFile f = new DBFile(db.getPath());
		// Enumerates the store from its root to check that exactly one entry is left.
		DBEnumeration en = new DBEnumeration(f, f.getRoot(), false);
		Entry e = (Entry) en.nextElement();
		assertEquals("2", e.getString("uid"));
		assertEquals("Z", e.getString("cn"));
		assertFalse(en.hasMoreElements());
		f.close();
	}

	/**
	 * push: Update through rscProxyConnector into the B-tree store2 of the proxy (find, add);
	 * pull: Iterator over store2 through a proxyConfig (select, getnext).
	 */
	static void proxy(ProxyServer ps, String keys) throws Exception
	{
		// The server is built with port 0, so the real port is read back with getPort after start.
		ps.start();
		File db = File.createTempFile("store", ".dbx");
		// remoteConnectorName refers to the store2 section declared in the same configuration;
		// keys adds keystore settings for TLS.
		String at = "proxyHost=127.0.0.1\n        proxyPort=" + ps.getPort() + "\n        remoteConnectorName=store2" + keys;
		// push writes through rscProxyConnector with Update, while pull reads with a BTree
		// connector whose proxyConfig holds the same proxy settings.
		String cfg = RSHarness.writeConfig("[connector:store2] {\n  connectorConfig {\n    connectorType=com.renrorel.connector.BTree\n"
			+ "    filePath=" + db + "\n    keyAttribute=uid\n  }\n}\n"
			+ task("push", "m c", comp("m", "Iterator", "connectorType=com.renrorel.MemoryConnector", "")
				+ comp("c", "Update", "connectorType=com.renrorel.connector.rscProxyConnector\n        " + at, "      link {\n        uid=uid\n      }\n"))
			+ task("pull", "c n", comp("c", "Iterator", "connectorType=com.renrorel.connector.BTree\n        proxyConfig {\n        " + at + "\n        }", "") + SHOW));
		// Three entries: the first push adds 3, the second finds all 3 unchanged, and pull reads 3
		// back.
		MemoryConnector.reset(3);
		RS rs = RSHarness.start(cfg);
		String log = run(rs, "push");
		assertTrue(log, log.contains("c get:0, skip:0, ignore:0, add:3,"));
		log = run(rs, "push");
		assertTrue(log, log.contains("add:0, modify:0, delete:0, nochange:3,"));
		log = run(rs, "pull");
		assertTrue(log, log.contains("c get:3,") && log.contains("got 1") && log.contains("got 3"));
		ps.close();
	}

	@Test
	public void proxyPlain() throws Exception
	{
		proxy(new ProxyServer(0, null, null), "");
	}

	@Test
	public void proxyOverTls() throws Exception
	{
		// Uses keytool from the running JDK to create an RSA key pair in a temporary JKS keystore;
		// a nonzero exit fails the test.
		String ks = Files.createTempDirectory("ks").resolve("ks.jks").toString();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "proxy",
			"-keyalg", "RSA", "-keystore", ks, "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
			"-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, p.waitFor());
		// The server and the connector are given the same keystore path and password.
		proxy(new ProxyServer(0, ks, "secret"), "\n        keyFile=" + ks + "\n        keyPass=secret");
	}

	@Test
	public void sharedConnectorCountsUsers() throws Exception
	{
		// Runs the same steps with singleSelectEntries on and off.
		String[] singles = { "true", "false" };
		for (int i = 0; i < singles.length; i++)
		{
			String single = singles[i];
			MemoryConnector.reset(0);
			TreeMap m = new TreeMap();
			m.put("unloadWhenIdle", "true");
			m.put("singleSelectEntries", single);
			// Two users initialize and select; the first terminate leaves one user, so nothing is
			// terminated yet, and the second terminate ends the wrapped connector once. It is
			// initialized once and selected once with single select, or twice without it.
			SharedConnector c = new SharedConnector(new rsConfiguration(m, null, rsConfiguration.RC_CONNECTOR), new MemoryConnector());
			c.initialize(null);
			c.selectEntries();
			c.initialize(null);
			c.selectEntries();
			c.terminate();
			assertEquals(0, MemoryConnector.terminated);
			c.terminate();
			assertEquals(1, MemoryConnector.initialized);
			assertEquals(single.equals("true") ? 1 : 2, MemoryConnector.selected);
			assertEquals(1, MemoryConnector.terminated);
		}
	}

	/** Two users that both initialize before selecting: the first select still reaches the connector. */
	@Test
	public void sharedConnectorSelectsOnceForManyUsers() throws Exception
	{
		// One entry, so getNextEntry has something to return after the shared select.
		MemoryConnector.reset(1);
		SharedConnector c = new SharedConnector(new rsConfiguration(new TreeMap(), null, rsConfiguration.RC_CONNECTOR), new MemoryConnector());
		c.initialize(null);
		c.initialize(null);
		c.selectEntries();
		c.selectEntries();
		assertEquals(1, MemoryConnector.selected);
		assertNotNull(c.getNextEntry());

		// all users gone, then a new round of two: it selects afresh
		c.terminate();
		c.terminate();
		c.initialize(null);
		c.initialize(null);
		c.selectEntries();
		assertEquals(2, MemoryConnector.selected);
		assertNotNull(c.getNextEntry());
	}

	/** Threads that initialize at once reach the wrapped connector once and all count as users. */
	@Test
	public void sharedConnectorInitializesOnceAcrossThreads() throws Exception
	{
		MemoryConnector.reset(0);
		TreeMap m = new TreeMap();
		m.put("unloadWhenIdle", "true");
		final SharedConnector c = new SharedConnector(new rsConfiguration(m, null, rsConfiguration.RC_CONNECTOR), new MemoryConnector()
		{
			// The 300 ms sleep makes the two threads overlap inside initialize.
			public void initialize(Object o) throws Exception { Thread.sleep(300); super.initialize(o); }
		});
		Thread[] t = new Thread[2];
		for (int i = 0; i < t.length; i++)
		{
			t[i] = new Thread()
			{
				public void run()
				{
					// Exceptions are dropped; a failed initialize shows up in the counters
					// instead.
					try { c.initialize(null); } catch (Exception e) { }
				}
			};
			t[i].start();
		}
		for (int i = 0; i < t.length; i++)
			t[i].join(5000);
		// One call reached the wrapped connector, yet both threads count as users: only the second
		// terminate ends it.
		assertEquals(1, MemoryConnector.initialized);
		c.terminate();
		assertEquals(0, MemoryConnector.terminated);
		c.terminate();
		assertEquals(1, MemoryConnector.terminated);
	}

	@Test
	public void capabilityNotSetIsNotReported() throws Exception
	{
		MemoryConnector mc = new MemoryConnector();
		// Only ADD and SEARCH are set, so DELETE must read as absent.
		mc.setCapabilities(rscConnectorInterface.RCS_ADD | rscConnectorInterface.RCS_SEARCH);
		assertTrue(mc.hasCapabability(rscConnectorInterface.RCS_ADD));
		assertFalse(mc.hasCapabability(rscConnectorInterface.RCS_DELETE));
	}
}
