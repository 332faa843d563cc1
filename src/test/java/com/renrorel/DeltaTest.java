/*
 * These tests cover delta iteration, the btree command tool and two delete cases in the B-tree
 * store. In the delta test the iterator compares in.dbx with the delta store delta.dbx by uid, and
 * the script logs the operation of each entry passed on, so the log shows only adds, modifies and
 * deletes. The btree test feeds a command script through a redirected System.in and reads the
 * output from a redirected System.out. The last two tests build a tree by hand and check that keys
 * stay searchable after a delete.
 */
package com.renrorel;

import static org.junit.Assert.*;

import com.renrorel.btree.DBFile;
import com.renrorel.btree.DBNode;
import com.renrorel.btree.btree;
import com.renrorel.entry.Entry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** Delta iteration over a B-tree store, and the btree command-line tool. */
public class DeltaTest
{
	static Entry entry(String uid, String cn)
	{
		Entry e = new Entry();
		e.setAttribute("uid", uid);
		e.setAttribute("cn", cn);
		return e;
	}

	static String run(RS rs, String al) throws Exception
	{
		rs.startAL(al).join();
		// The log is read from logs/AL under the directory of the active configuration.
		return new String(Files.readAllBytes(new File(new File(RS.configPath).getParentFile(), "logs/AL/" + al + ".log").toPath()));
	}

	@Test
	public void deltaReportsOnlyChanges() throws Exception
	{
		File dir = new File(RSHarness.writeConfig("")).getParentFile();
		String in = new File(dir, "in.dbx").getPath();
		// in.dbx is filled with uids 1 to 3 (cn A to C) before the configuration is written.
		DBFile db = new DBFile(in);
		for (int i = 1; i <= 3; i++)
			db.insert("" + i, entry("" + i, "" + (char) ('A' + i - 1)));
		db.close();
		String cfg = RSHarness.writeConfig("[connector:store] {\n  connectorConfig {\n    inheritFrom=renrorel.btree\n    keyAttribute=uid\n  }\n}\n"
			+ "[task:delta] {\n  maxerr=5\n  componentlist [\n    src\n    show\n  ]\n  components {\n"
			+ "    src {\n      type=Iterator\n      connectorConfig {\n        inheritFrom=store\n        filePath=" + in + "\n      }\n"
			+ "      deltaConfig {\n        enabled=true\n        uniqueAttribute=uid\n        deltaDB=" + new File(dir, "delta.dbx")
			+ "\n        iterateDeletedEntries=true\n        removeDeletedEntries=true\n      }\n    }\n"
			+ "    show {\n      type=Script\n      script=task.logmsg(\"delta \" + work.getOperation() + \" \" + work.getString(\"uid\"));\n    }\n  }\n}\n");
		RS rs = RSHarness.start(cfg);

		// On the first run the delta store is empty, so every entry is an add. The delta store is
		// not held open after the run.
		String s = run(rs, "delta");
		assertTrue(s, s.contains("Delta Sequence now at 1"));
		assertTrue(s, s.contains("delta add 1") && s.contains("delta add 3"));
		assertEquals(0, AssemblyLineTest.opened(new File(dir, "delta.dbx")));

		// Nothing changed since the last run, so nothing reaches the script and all three entries
		// count as nochange.
		s = run(rs, "delta");
		assertTrue(s, s.contains("Delta Sequence now at 2"));
		assertFalse(s, s.contains("delta "));
		assertTrue(s, s.contains("nochange:3"));

		db = new DBFile(in);
		// Between runs uid 1 gets cn Z and uid 3 is removed; uid 2 stays as it was.
		db.replace("1", entry("1", "Z"));
		db.delete("3");
		db.close();
		s = run(rs, "delta");
		assertTrue(s, s.contains("delta modify 1"));
		assertTrue(s, s.contains("delta delete 3"));
		assertFalse(s, s.contains("delta add") || s.contains("delta modify 2"));

		// the deleted entry was removed from the delta store: it is reported once
		s = run(rs, "delta");
		assertFalse(s, s.contains("delta "));
	}

	@Test
	public void btreeCommands() throws Exception
	{
		File f = File.createTempFile("btree", ".dbx");
		f.delete();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Commands: insert a, b, c; delete b; enum lists a=1 and c=3; +d inserts sample data; d
		// searches it; -a deletes a; then dump, stat, ds, a 500-entry search test, and q to quit.
		System.setIn(new ByteArrayInputStream("ins a 1\nins b 2\nins c 3\ndel b\nenum\n+d\nd\n-a\ndump\nstat\nds\ntest 500\nq\n".getBytes()));
		System.setOut(new PrintStream(buf, true));
		try
		{
			btree.main(new String[] { f.getPath() });
		}
		finally
		{
			// Restored in finally so a failing btree.main does not leave the rest of the suite
			// with redirected streams.
			System.setIn(in);
			System.setOut(out);
		}
		String s = buf.toString();
		assertFalse(s, s.contains("ERROR"));
		assertTrue(s, s.contains("a=1\nc=3\nDeepest node at level"));
		assertTrue(s, s.contains("Result: sample data for key d"));
		assertTrue(s, s.contains("Delete key:a"));
		assertTrue(s, s.contains(">> c=3\nd=sample data for key d\n>> "));
		assertTrue(s, s.contains("Searched 500 entries"));
	}

	/** A child node that moves while a key is deleted stays reachable from its parent. */
	@Test
	public void deleteKeepsMovedChildReachable() throws Exception
	{
		File f = File.createTempFile("moved", ".dbx");
		f.delete();
		DBFile db = new DBFile(f.getPath());
		for (int i = 0; i < 26; i++)
			db.insert("b" + (i < 10 ? "0" : "") + i, "v");
		StringBuffer sb = new StringBuffer("c01");
		for (int i = 0; i < 300; i++)
			sb.append('z');
		String longKey = sb.toString();
		for (int i = 0; i < 13; i++)
			db.insert(i == 1 ? longKey : "c" + (i < 10 ? "0" : "") + i, "v");
		for (int i = 13; i < 26; i++)
			db.delete("b" + i);
		db.delete("c00");
		assertEquals("v", db.search("c02"));
		assertEquals("v", db.search(longKey));
		db.close();
	}

	/** A delete through the child of a key that has a later key updates the child's own key. */
	@Test
	public void deleteUpdatesChildOfPreviousKey() throws Exception
	{
		File f = File.createTempFile("between", ".dbx");
		f.delete();
		DBFile db = new DBFile(f.getPath());
		// A hand-built node holding b and c is inserted as the value of key a, with m sorting
		// after it, so the delete of b goes through that child.
		DBNode child = new DBNode();
		child.insert(db, "b", "vb");
		child.insert(db, "c", "vc");
		db.insert("m", "vm");
		db.insert("a", child);
		db.delete("b");
		assertEquals("vm", db.search("m"));
		assertEquals("vc", db.search("c"));
		db.close();
	}
}
