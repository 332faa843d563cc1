/*
 * Counts one task run's outcomes (adds, modifies, deletes, gets, errors, skips, lookups, ignored
 * and unchanged entries), with start and end times in epoch milliseconds and the last exception.
 * Callers bump counters through the no-argument methods, merge runs with addStats, and export the
 * totals with getEntry or toString.
 */
package com.renrorel;

import com.renrorel.entry.Entry;

/**
** this class maintains statistics on the operation of a task.
**
**/
public class rsStats
{
	public int add = 0;
	public int mod = 0;
	public int del = 0;
	public int get = 0;
	public int err = 0;
	public int nochange;
	public int lookup;
	public int skip;
	public int ignore;
	public long start;
	/**
	 * Stays 0 until end() is called, so end minus start is only meaningful afterwards.
	 */
	public long end = 0;
	public Exception ex;


	rsStats( )
	{
		skip = 0;

		// The clock starts at construction; start() resets it.
		start = System.currentTimeMillis();
		nochange = 0;
		lookup = 0;
		ignore = 0;
		ex = null;
	}


	public void start( )
	{
		start = System.currentTimeMillis();
	}

	public void end( )
	{
		end = System.currentTimeMillis();
	}

	public void exception( Exception e )
	{
		ex = e;
	}


	public void add( )
	{
		add++;
	}

	public void del( )
	{
		del++;
	}

	public void mod( )
	{
		mod++;
	}

	public void get( )
	{
		get++;
	}

	public void err( )
	{
		err++;
	}

	public void lookup( )
	{
		lookup++;
	}

	public void nochange( )
	{
		nochange++;
	}




	public void skip( )
	{
		skip++;
	}

	public void ignore( )
	{
		ignore++;
	}

	/**
	 * Sums the eight entry counters from s; this object's err, ex, start and end are left as they
	 * are.
	 */
	public void addStats( rsStats s )
	{
		add += s.add;
		mod += s.mod;
		del += s.del;
		get += s.get;
		skip  += s.skip;
		nochange  += s.nochange;
		lookup    += s.lookup;
		ignore    += s.ignore;
	}

	public Entry getEntry( )
	{
		Entry rc = new Entry();

		rc.setAttribute( "add", Integer.toString(add) );
		rc.setAttribute( "mod", Integer.toString(mod) );
		rc.setAttribute( "del", Integer.toString(del) );
		rc.setAttribute( "get", Integer.toString(get) );
		rc.setAttribute( "err", Integer.toString(err) );
		rc.setAttribute( "skip", Integer.toString(skip) );
		rc.setAttribute( "lookup", Integer.toString(lookup) );
		rc.setAttribute( "ignore", Integer.toString(ignore) );
		rc.setAttribute( "nochange", Integer.toString(nochange) );
		// Every counter is always written as a decimal string; the exception attribute appears
		// only when one was recorded.
		if( ex != null )
			rc.setAttribute( "exception", ex.toString() );

		return rc;
	}

	public String toString( )
	{
		// With get 3, add 1 and the rest 0 this yields "get: 3, add: 1, mod: 0, delete: 0 errors:
		// 0, skip: 0, lookup: 0, ignore: 0, nochange: 0".
		String rc = "get: "+get +
			", add: " + add +
			", mod: "+mod+
			", delete: "+del;
		rc += " errors: "+err;
		rc += ", skip: "+skip;
		rc += ", lookup: "+lookup;
		rc += ", ignore: "+ignore;
		rc += ", nochange: "+nochange;

		return rc;
	}

	public int numErrors()
	{
		return err;
	}
	public int numAdd()
	{
		return add;
	}
	public int numModify()
	{
		return mod;
	}
	public int numDelete()
	{
		return del;
	}
	public int numGet()
	{
		return get;
	}
	public int numLookup()
	{
		return lookup;
	}
	public int numNoChange()
	{
		return nochange;
	}

	public int numSkipped()
	{
		return skip;
	}
	public int numIgnored()
	{
		return ignore;
	}
	public Exception getError()
	{
		return ex;
	}

}
