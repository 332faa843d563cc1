/*
 * Tracks threads by numeric id and broadcasts thread start, stop and status messages as
 * ThreadEvents to statically registered listeners. threadStarted and threadStopped pick an event
 * code from the source's type (rscTask or rstBaseClass), stamp times into that job's map from
 * RS.gRS, then fire the event. Listeners and the thread table are static, so every instance shares
 * them.
 */
package com.renrorel;

import com.renrorel.event.ThreadEvent;
import com.renrorel.trigger.rstBaseClass;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.TreeMap;

public class rsMonitor extends Thread
{
	private  Integer   uid;
	/**
	 * Holds the whole listener chain; AWTEventMulticaster returns null once the last listener is
	 * removed, which fireListener checks before calling.
	 */
	public static ActionListener      actionListener = null;
	public static Hashtable monitoredThreads = new Hashtable();
	/**
	 * add a listener for monitor messages.
	 */

	public static void addActionListener( ActionListener l )
	{
		actionListener = AWTEventMulticaster.add( actionListener, l );
	}
	/**
	 * remove a listener for monitor messages.
	 */

	public static void removeActionListener( ActionListener l )
	{
		actionListener = AWTEventMulticaster.remove( actionListener, l );
	}
	/*
	 * fire an event to the listener(s).
	 *
	 */
	public synchronized void fireListener(ActionEvent ev )
	{
		if( actionListener != null )
			actionListener.actionPerformed( ev );
	}

	/**
	 * A second call with the same uid replaces the earlier thread.
	 */
	public static synchronized void addThread( Integer uid, Thread thread )
	{
		monitoredThreads.put( uid, thread );
	}

	public static synchronized void removeThread( Integer uid )
	{
		monitoredThreads.remove( uid );
	}

	public void threadStarted( Object src, String msg )
	{
		ThreadEvent ev = null;

		if( src instanceof rscTask )
			ev = new ThreadEvent( src, 1, msg, null );

		// Codes 1 and 2 mark task and trigger starts; a source of neither type fires nothing.
		if( src instanceof rstBaseClass )
			ev = new ThreadEvent( src, 2, msg, null );

		if( ev == null )
			return;

		String jobName =  ((Thread)ev.getSource()).getName();
		if( jobName != null )
		{
			// The thread name doubles as the job name, looked up among triggers or tasks depending
			// on the source type.
			TreeMap jobData = src instanceof rstBaseClass ? RS.gRS.getTrigger( jobName ) : RS.gRS.getTask( jobName );
			if( jobData != null )
			{
				jobData.put( "%%LASTSTARTED%%", new java.util.Date() );
			}
		}

		fireListener( ev );
	}

	public void threadStopped( Object src, String msg, Exception e )
	{
		ThreadEvent ev = null;
		TreeMap jobData = null;

		if( src instanceof rscTask )
		{
			ev = new ThreadEvent( src, 3, msg, e );
			String jobName =  ((Thread)ev.getSource()).getName();
			if( jobName != null )
				jobData = RS.gRS.getTask( jobName );
		}
		if( src instanceof rstBaseClass )
		{
			ev = new ThreadEvent( src, 4, msg, e );
			String jobName =  ((Thread)ev.getSource()).getName();
			if( jobName != null )
				jobData = RS.gRS.getTrigger( jobName );
		}

		if( jobData != null )
		{
			jobData.put( "%%LASTEXIT%%", new java.util.Date() );
			// The status is written only when an exception is passed, so a clean exit leaves any
			// earlier status in place.
			if( e != null )
				jobData.put( "%%LASTSTATUS%%", e );
		}

		if( ev == null )
			return;
		fireListener( ev );
	}

	public void setMonitorMessage( Object src, String msg )
	{
		ThreadEvent ev = new ThreadEvent( src, 5, msg, null );

		fireListener( ev );
	}
	

}
