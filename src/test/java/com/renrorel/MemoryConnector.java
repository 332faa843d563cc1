/*
 * Gives tests a connector with no real store. reset fills the shared static list; getNextEntry
 * walks it from the position that selectEntries resets, and putEntry appends to it. The static
 * counters add up initialize, selectEntries and terminate calls across all instances since the
 * last reset.
 */
package com.renrorel;

import com.renrorel.connector.rscConnector;
import com.renrorel.entry.Entry;

import java.util.Vector;

/**
 * Test connector over the static list ENTRIES: iterates it, adds to it, and counts its calls.
 * With param fail=true every read throws.
 */
public class MemoryConnector extends rscConnector
{
	/**
	 * The list and counters are static so tests can read what any instance created by an
	 * AssemblyLine did.
	 */
	public static Vector ENTRIES = new Vector();
	public static int initialized, selected, terminated;
	/**
	 * Read position for this instance only; selectEntries sets it back to 0.
	 */
	private int next;

	public static void reset(int n)
	{
		ENTRIES = new Vector();
		initialized = selected = terminated = 0;
		for (int i = 1; i <= n; i++)
		{
			Entry e = new Entry();
			e.setAttribute("uid", String.valueOf(i));
			e.setAttribute("cn", String.valueOf((char) ('A' + i - 1)));
			ENTRIES.addElement(e);
		}
	}

	public void initialize(Object o) throws Exception { initialized++; }
	public void selectEntries() throws Exception { selected++; next = 0; }
	public void terminate() { terminated++; super.terminate(); }
	public void putEntry(Entry e) throws Exception { ENTRIES.addElement(e); }
	public String getVersion() { return "test"; }

	public Entry getNextEntry() throws Exception
	{
		if ("true".equals(getParam("fail")))
			throw new Exception("read failed");
		// Returns null after the last entry, which ends the iteration.
		return next < ENTRIES.size() ? (Entry) ENTRIES.elementAt(next++) : null;
	}
}
