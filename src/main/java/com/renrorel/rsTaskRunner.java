/*
 * Runs a trigger's named tasks on its own thread, each as an rscTask sharing one connector and one
 * log file. run wraps runTasks: success terminates the connector, while any exception aborts it
 * with a message, is reported to the parent and is kept in the exception field.
 */
package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.TreeMap;
import java.util.Vector;

public class rsTaskRunner extends Thread
{
	RSInterface parent;
	TreeMap config;
	rscConnectorInterface io;
	rsLog log;
	PrintStream ps;

	/**
	 * Null after a clean run; otherwise holds whatever stopped runTasks.
	 */
	public Exception exception = null;

	public rsTaskRunner( RSInterface parent, TreeMap triggerConfig, rscConnectorInterface io )
	{
		this.parent = parent;
		this.config = triggerConfig;
		this.io = io;
	}

	public void run( )
	{
		try
		{
			runTasks();
			if( io != null )
				io.terminate();
		}
		catch( Exception e )
		{
			if( io != null )
				io.abort( this.getName()+" failed: "+e.toString() );
			parent.logmsg( this.getName()+" failed: "+e.toString() );
			e.printStackTrace();
			exception = e;
		}
		if( ps != null )
		{
			ps.close();
		}
	}

	public void runTasks( ) throws Exception
	{
		Vector tasks = (Vector)config.get( "tasklist" );

		if( tasks == null )
		{
			// the task log does not exist yet
			parent.logmsg( "No tasklist in trigger definition for '" + getName() + "'" );
			return;
		}

		String logFile = (String)config.get( "logfile" );

		// For a runner named "nightly" the default is "logs/nightly.log".
		if( logFile == null )
			logFile = "logs/"+getName()+".log";

		log = new rsLog( (String)null );

		try
		{
			ps = new PrintStream( new FileOutputStream( logFile ) );
			log.setOut( ps );
		}
		catch( Exception e )
		{
			parent.logmsg( "cannot open output stream: '"+logFile+"'" );
			parent.logmsg( "exception: " + e.toString() );
		}
			
		for( int i = 0; i < tasks.size(); i++ )
		{
			String taskName = (String)tasks.get( i );
			rscTask task;

			// A task without configuration stops the remaining tasks and, through run, aborts the
			// connector.
			if( parent.getTask( taskName ) == null )
				throw new Exception( "No configuration for task: "+taskName );
			try
			{
				task = new rscTask( parent, taskName, io, log );
				task.setName( taskName );
				logmsg( "Task started: "+taskName );
				task.start( );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				throw e;
			}

			try
			{
				// Waiting here keeps tasks strictly one after another; an exception recorded in a
				// task's stats ends the whole list.
				task.join();

				logmsg( "Task completed: "+taskName );

				if( task.getStats().ex != null )
				{
					throw new Exception( "taskRunner aborts because "+taskName+": "+task.getStats().ex.toString() );
				}

			}
			catch( InterruptedException e )
			{
				logmsg( this.getName()+": " + e.toString() );
			}
		}
		if( ps != null )
			ps.close();
  
	}

	/**
	 * Requires runTasks to have created log first.
	 */
	public void logmsg( String msg )
	{
		log.logmsg( msg );
	}
}
