/*
 * Runs AssemblyLine dbg with one MemoryConnector entry under the debug server on a free port. A
 * client thread connects, sends two expressions and collects the transcript. The test then checks
 * the transcript's opening, the step into show with both expression results, and its close.
 */
package com.renrorel;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** -B<AL> -Q<level>: an AssemblyLine run under DebugServer, driven by the debugger client stand-in. */
public class DebugTest
{
	@Test
	public void assemblyLineUnderDebugger() throws Exception
	{
		int port = TriggerTest.freePort();
		// The java properties set the debug port, and a timeout of 20000 for the debug server.
		String cfg = RSHarness.writeConfig("[property:java] {\n  com.renrorel.debugPort=" + port + "\n  com.renrorel.debugTimeout=20000\n}\n"
			+ "[task:dbg] {\n  componentlist [\n    src\n    show\n  ]\n  components {\n"
			+ "    src {\n      type=Iterator\n      connectorConfig {\n        connectorType=com.renrorel.MemoryConnector\n      }\n    }\n"
			+ "    show {\n      type=Script\n      script=task.logmsg(\"saw \" + work.getString(\"cn\"));\n    }\n  }\n}\n");
		MemoryConnector.reset(1);
		RS rs = RSHarness.start(cfg);
		final List[] lines = new List[1];
		// The client runs on its own thread so it can talk to the debug server while startALDebug
		// runs the AssemblyLine.
		Thread client = new Thread()
		{
			public void run()
			{
				lines[0] = standin.DebugClient.run(port, new String[] { "task.getResult().getString(\"cn\")", "nosuch()" });
			}
		};
		client.start();
		rscTask t = rs.startALDebug("dbg", 1);
		t.join(20000);
		client.join(20000);
		assertFalse(t.isAlive());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines[0].size(); i++)
			sb.append(i == 0 ? "" : "\n").append(lines[0].get(i));
		String s = sb.toString();
		assertTrue(s, s.startsWith("hello dbg\ninit dbg src,show\nbreak Script: prolog0\n"));
		// The first expression yields cn A; nosuch() fails, and its BSFException is sent back as a
		// result without failing the AssemblyLine, whose stats hold no exception.
		assertTrue(s, s.contains("switch show\nbreak Call show\nresult A\nresult com.ibm.bsf.BSFException"));
		assertTrue(s, s.endsWith("close dbg"));
		assertNull(t.getStats().ex);
	}
}
