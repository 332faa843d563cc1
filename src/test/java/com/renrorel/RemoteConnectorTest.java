package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.SharedConnector;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Test;

import standin.ProxyServer;

/** The remote connector through a TCP Port Listener, the proxy connector, the shared connector. */
public class RemoteConnectorTest
{
	static String comp(String name, String type, String conn, String more)
	{
		return "    " + name + " {\n      type=" + type + "\n      connectorConfig {\n        " + conn + "\n      }\n" + more + "    }\n";
	}

	static final String SHOW = "    n {\n      type=Script\n      script=task.logmsg(\"got \" + work.getString(\"uid\"));\n    }\n";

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
		return new String(Files.readAllBytes(new File(new File(RS.configPath).getParentFile(), "logs/AL/" + al + ".log").toPath()));
	}

	@Test
	public void remoteIteratorReadsServerConnector() throws Exception
	{
		int port = TriggerTest.freePort();
		String remote = "connectorType=com.renrorel.connector.rscRemote\n        proxyHost=127.0.0.1\n        proxyPort=" + port
			+ "\n        connectorConfig {\n          connectorType=com.renrorel.MemoryConnector\n        }";
		String cfg = RSHarness.writeConfig(TriggerTest.listener("rtcp", port, "connectorTrigger", "com.renrorel.connector.rscRemote", "")
			+ task("pull", "c n", comp("c", "Iterator", remote, "") + SHOW)
			+ task("pullall", "c n", comp("c", "Iterator", remote + "\n        getall=true", "") + SHOW));
		MemoryConnector.reset(3);
		RS rs = RSHarness.start(cfg);
		Thread l = (Thread) rs.startEventTrigger("rtcp", false);
		TriggerTest.waitFor(TriggerTest.ehLog(cfg, "rtcp"), "listening on port");
		for (String al : new String[] { "pull", "pullall" })
		{
			String log = run(rs, al);
			assertTrue(log, log.contains("c get:3,") && log.contains("got 1") && log.contains("got 3"));
		}
		assertEquals(2, MemoryConnector.selected);
		TriggerTest.stop(l);
	}
}
