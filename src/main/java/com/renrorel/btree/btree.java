package com.renrorel.btree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a simple test driver for the DBFile and DBEnumeration objects
 * provided in the DBFile class package.
 */
public class btree 
{
	DBFile					db;
	
	public static void 	main(String[] args)
	{
		try
		{
			new btree().loop(args);
		}
		catch(Exception x)
		{
			System.out.println(x);
			x.printStackTrace();
		}
	}
	
	/**
	 * Run a command loop reading commands from standard in.
	 * <br><br>
	 * Valid commands:
	 * <br><b>open</b> filename
	 * <br><b>p</b> nodeid	(print internal node contents to STDOUT)
	 * <br><b>ds</b>		(dump B + tree structure)
	 * <br><b>enum</b> 		(enumerate database - use this over the dump db command)
	 * <br><b>dump</b>		(dump database contents)
	 * <br><b>ins</b>		insert key value
	 * <br><b>del</b>		delete key
	 * <br><b>stress</b>	count (write count random records)
	 * <br><b>stat</b>		(dump statistics)
	 * <br><b>test</b>		(tests insertions)
	 * <br><b>norm</b>		(stores and reads back a date in normal.dbx)
	 * <br><b>6</b>			(adds the keys A..Y)
	 * <br><b>+</b>key		(searches and inserts data if not found)
	 * <br><b>-</b>key		(searches and deletes)
	 * <br><b>f6</b>		(attempts to find 6 added items)
	 */
	public void	loop(String[] args) throws Exception
	{
		String				line;
		BufferedReader		bi = new BufferedReader(new InputStreamReader(System.in));
		
		// Without a file argument, db stays null until an "open" command, and database commands
		// fail before then.
		if( args.length > 0 ) 
			db = new DBFile(args[0]);
		
		while(true)
		{
			System.out.print(">> ");
			// readLine returns null at end of input, so piped input ends the loop just as "q"
			// does; "q" is matched ignoring case.
			if( (line = bi.readLine()) == null || line.equalsIgnoreCase("q") ) break;
			
			if( line.equals("?") )
			{
				showHelp();
				continue;
			}

			// Runs of spaces produce no empty tokens, but a blank line gives an empty array, so
			// p[0] in test throws and is reported by the catch below.
			StringTokenizer	st = new StringTokenizer(line, " ");
			String[]		p = new String[st.countTokens()];
			int				i = 0;
			while(st.hasMoreTokens())
				p[ i++ ] = st.nextToken();
			
			try
			{
				// An exception from any single command is printed and the loop carries on; only
				// failures outside this try reach main.
				test(p);
			}
			catch(Exception x)
			{
				System.out.println("ERROR: " + x);
			}
		}
		
		if(db != null) db.close();
	}
	
	public void		showHelp()
	{
		System.out.println("Valid commands: open, dump, enum, ds, stat, <search key>");
	}
	
	/**
	 * Test operation 
	 * @param p command strings
	 */
	public void	test(String[] p) throws Exception
	{
		// Commands are matched case-sensitively and the first matching branch wins; anything
		// unmatched falls through to a key search.
		if( p[0].equals("dump") )
		{
			db.dumpDB(System.out);
		}
		else if( p[0].equals("open") )
		{
			DBFile old = db;
			db = new DBFile(p[1]);
			if(old != null) old.close();
			System.out.println("Opened DBFile " + p[1]);
		}
		else if( p[0].equals("p") )
		{
			db.printNode(Long.parseLong(p[1]));
		}
		else if( p[0].equals("6") )
		{
			add6(db, false);
		}
		else if( p[0].equals("f6") )
		{
			add6(db, true);
		}
		else if( p[0].equals("ins") )
		{
			db.insert(p[1], p[2]);
		}
		else if( p[0].equals("del") )
		{
			db.delete(p[1]);
		}
		else if( p[0].equals("rep") )
		{
			db.delete(p[1]);
		}
		else if( p[0].equals("enum") )
		{
			enumDB(db);
		}
		else if( p[0].equals("ds") )
		{
			db.dumpStructure(System.out, db, db.getRoot(), "");
		}
		else if( p[0].equals("stat") )
		{
			db.dumpDBStats(System.out);
		}
		else if( p[0].equals("norm") )
		{
			testNorm();
		}
		else if( p[0].equals("stress") )
		{
			stressDB(db, Integer.parseInt(p[1]));
		}
		else if( p[0].equals("test") )
		{
			if(p.length > 1)
				testDB(db, Integer.parseInt(p[1]), false);
			else
				testDB(db, 1000, false);
		}
		else if( p[0].equals("del") )
		{
			if(p.length > 1) testDB(db, Integer.parseInt(p[1]), true);
			else testDB(db, 1000, true);
		}
		else
		{
			int		mode = 0;
			String	key;
			
			// search operation
			switch( p[0].charAt(0) )
			{
				case '+' :
					mode = 1;
					key = p[0].substring(1);
					break;
					
				case '-' :
					mode = 2;
					key = p[0].substring(1);
					break;
					
				default :
					key = p[0];
					break;
			}
			
			System.out.println("Search for '" + key + "'");
			long start = System.currentTimeMillis();
			Object	rc = db.search(key);
			long finish = System.currentTimeMillis();
			System.out.println("Found entry in " + (finish - start) + " msecs");
			System.out.println("Result: " + rc);
			
			// The insert runs only when the search returned null, so an existing value is never
			// overwritten here.
			if( rc == null && mode == 1 )
				db.insert(key, "sample data for key " + key);
				
			// The delete runs whether or not the search found the key.
			if( mode == 2 )
			{
				// delete
				System.out.println("Delete key:" + key);
				db.delete(key);
			}
		}
	}
	
	/**
	 * Placeholder; does nothing.
	 * <br>@param n    # of entries
	 */
	public void		insert(int n) throws IOException
	{
	}
	
	/**
	 * Write entries to the specified database
	 */
	public void	stressDB(DBFile db, int count) throws Exception
	{
		Random		rand = new Random();
		String		key;
		
		long start = System.currentTimeMillis();
		for(int t = 0; t < count; ++t)
		{
			// Keys come from random ints, such as "K-48213", so two inserts can share a key.
			key = "K" + rand.nextInt();
			db.insert(key, "Data for " + key);
			
			// Progress prints at t = 0, 100, 200..., so a count of 250 prints three lines.
			if( (t % 100) == 0 ) 
				System.out.println(t + " records written");
		}
		long finish = System.currentTimeMillis();
		
		// Integer division truncates, so a run under 1000 ms reports 0 seconds.
		System.out.println("Wrote " + count + " entries in " + ((finish - start)/1000) + " seconds");
	}
	
	/**
	 * Test the database <br>@param db               database file (must be open)
	 */
	public void		testDB(DBFile db, int count, boolean delete) throws Exception
	{
		Random		rand = new Random();
		String		key;
		String		v;
		// Keys are kept in insertion order so the search pass can check every inserted key; the
		// vector grows past 1000 as needed.
		Vector		keys = new Vector(1000);
		
		long start = System.currentTimeMillis();
		// write random items
		for(int t = 0; t < count; ++t)
		{
			key = "K" + rand.nextInt();
			v = "Data for " + key;
			keys.addElement(key);
			
			db.insert(key, v);
		}
		
		long finish = System.currentTimeMillis();
		System.out.println("Wrote " + count + " entries in " + ((finish - start)/1000) + " seconds");
		
		// search for inserted items to test search logic
		start = System.currentTimeMillis();
		for(int t = 0; t < keys.size(); ++t)
		{
			Object val = db.search(keys.elementAt(t));
			// The first missing key aborts the test, and later keys are not checked.
			if( val == null ) throw new Exception("CATASTROPHIC: KEY NOT FOUND " + keys.elementAt(t));
		}
		finish = System.currentTimeMillis();
		System.out.println("Searched " + count + " entries in " + ((finish - start)/1000) + " seconds");
	
		if(delete)
		{
			start = System.currentTimeMillis();
			for(int t = 0; t < keys.size(); ++t)
			{
				System.out.println("DELETE: " + keys.elementAt(t));
				db.delete(keys.elementAt(t));
			}
			finish = System.currentTimeMillis();
			System.out.println("Deleted " + count + " entries in " + ((finish - start)/1000) + " seconds");
		}
	}
	
	/**
	 * Store a date in normal.dbx and read it back.
	 */
	public void		testNorm() throws Exception
	{
		// This uses its own file in the working directory, separate from db, and closes it after
		// the read.
		DBFile	normal = new DBFile("normal.dbx");
		
		normal.insert("dt", new Date());
		Object	rc = normal.search("dt");
		System.out.println("FOUND\n" + rc);
		normal.close();
	}
	
	/**
	 * Inserts the keys A..Y, each with a value of 20 repeated key characters.
	 * Once the inserts are performed, they can be checked with the
	 * following command: f6.
	 * <br>@param db                       db file
	 * <br>@param search                   if true, find the items, false, insert
	 */
	public void		add6(DBFile db, boolean search) throws Exception
	{
		char	c = 'A';
		
		// The loop stops before 'Z', giving 25 single-letter keys; key "C" is stored with a value
		// of twenty 'C' characters.
		while(c < 'Z')
		{
			StringBuffer	value = new StringBuffer();
			for(int k = 0; k < 20; ++k) value.append(c);
			
			if( search )
			{
				Object	rc = db.search("" + c);
				if(rc == null)
					throw new Exception("Key not found: " + c);
				System.out.println("Found: " + rc);
			}
			else
			{
				db.insert("" + c, value);
			}
			++c;
		}
	}
	
	/**
	 * Enumerate all (key/value) pairs in the table
	 */
	public void		enumDB(DBFile db) throws Exception
	{
		DBEnumeration	enum_;
		
		enum_ = new DBEnumeration(db, db.getRoot(), true);
		while( enum_.hasMoreElements() )
			System.out.println(enum_.nextElement());
		
		// The depth is read only after the enumeration has been fully consumed.
		System.out.println("Deepest node at level " + enum_.getMaxDepth());
	}
}
