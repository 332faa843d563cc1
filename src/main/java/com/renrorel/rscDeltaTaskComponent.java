package com.renrorel;

import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.BTree;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.function.systemFunctions;

import java.util.TreeMap;

/**
** a task component that tracks changes in a BTree delta store.
** getnext() is processed as follows:
**
** 1. if a new entry is found (uniqueAttribute not found in BTree)
**		a. stamp a copy of the entry with the current sequence
**		b. put the copy in BTree
**		c. set this entry to op 'a'
** 2. if a modified entry is found (uniqueAttribute found in BTree and entry different)
**		a. stamp the entry with the current sequence.
**		b. modify entry in BTree
**		c. set this entry to op 'm'
** 3. if no change is found (uniqueAttribute found in BTree and entry same)
**		a. stamp the stored entry with the current sequence and skip it.
** 4. if end of input is found and deleted entries are iterated
**		a. read the entries not seen in this sequence,
**		b. set op='d' and return them.
**
*/
public class rscDeltaTaskComponent extends rscTaskComponent
{
	/**
	 * Configuration section holding uniqueAttribute, deltaDB, enabled, iterateDeletedEntries and
	 * removeDeletedEntries.
	 */
	private static final String DELTA_CONFIG = "deltaConfig";

	private BTree delta;
	private String keyAttribute;
	private dsCompare compare;
	private java.lang.Integer sequence;
	private boolean iterateDeleted = false;
	private boolean removeDeleted = false;
	private boolean inDelete = false;

	public rscDeltaTaskComponent( rscTask parent, String name, TreeMap c, rscConnectorInterface io ) throws Exception
	{
		super( parent, name, c, io );

		TreeMap dc = (TreeMap)this.getConfig( DELTA_CONFIG );

		if( dc == null )
			throw new Exception( "No '"+DELTA_CONFIG+"' section for this connector" );

		this.keyAttribute = (String)dc.get( "uniqueAttribute" );

		String dbName = (String)dc.get( "deltaDB" );
		if( dbName == null || dbName.length() < 1 )
		{
			// Default store name is parent-component.dbx, for example task "sync" with component
			// "ldap" gives sync-ldap.dbx.
			dbName = parent.getName() + "-" + this.getName()+".dbx";
		}

 		logmsg( "Delta task component using unique key: "+this.keyAttribute );

		rsConfiguration config = new rsConfiguration();
		config.setParam( "filePath", dbName );
		config.setParam( "keyAttribute", this.keyAttribute );
		config.setParam( "connectorType", "com.renrorel.connector.BTree" );

		delta = (BTree)systemFunctions.loadConnector( config );
		delta.setLog( parent.getLog() );

		delta.initialize( null );

		// get the serial for this session
		sequence = (Integer)delta.getDBProperty( "deltaSequence" );
		// Each construction takes the next number and saves it at once. A stored 7 makes this run
		// 8, and the first run is 1. A run that later fails still uses up its number.
		if( sequence == null )
			sequence = new Integer(1);
		else 
			sequence = new Integer( sequence.intValue() + 1 );
		logmsg( "Delta Sequence now at " + sequence );
		delta.setDBProperty( "deltaSequence", sequence );

		this.compare = new dsCompare();

		String iterateDeletedEntries = (String)((TreeMap)c.get( "deltaConfig" )).get( "iterateDeletedEntries" );
		// Only "true", in any case, turns this on; any other value leaves it off.
		if( iterateDeletedEntries != null )
		{
			if( iterateDeletedEntries.equalsIgnoreCase( "true" ) )
			{
				this.iterateDeleted = true;
			}
		}
		String removeDeletedEntries = (String)((TreeMap)c.get( "deltaConfig" )).get( "removeDeletedEntries" );
		if( removeDeletedEntries != null )
		{
			if( removeDeletedEntries.equalsIgnoreCase( "true" ) )
			{
				this.removeDeleted = true;
			}
		}
	}

	/**
	 * True only when a deltaConfig section exists and its "enabled" value is "true", ignoring
	 * case.
	 */
	public static boolean deltaEnabled( TreeMap config )
	{
		TreeMap dc = (TreeMap)config.get( DELTA_CONFIG ) ;
		if( dc == null )
			return false;
		String enabled = (String)dc.get( "enabled" );
		if( enabled != null )
		{
			if( enabled.equalsIgnoreCase( "true" ) )
				return true;
		}
		return false;
	}

	public Entry getnext() throws Exception
	{
		// Unchanged entries are consumed here, so callers see only adds and modifies. After the
		// deleted pass begins, every call goes straight to it.
		while( !inDelete )
		{
			Entry e = super.getnext();
			if( e == null )
			{
				if( iterateDeleted )
				{
					return nextDeletedEntry();
				}
				return null;
			}

			String key = e.getString( keyAttribute );
			// Every entry must carry the key, because matching against the store depends on it.
			if( key == null )
				throw new Exception( "Entry without value for key attribute: "+keyAttribute );

			// 61 is '=' (equality match)
			Entry stored = delta.findEntry( new rscSearchCriteria( keyAttribute, 61, key ) );
			if( stored == null )
			{
				// if we get here - we have a completely new entry
				// set operation to add and put this thing into the tracking location
				//
				Entry copy = e.clone( e );
				copy.setProperty( "sequence", sequence );

				debug( "DELTA: NEW entry, key = " + key );
				delta.putEntry( copy );
				// new entry - add it.
				e.setOp( 'a' );
				stats.add();
				return e;
			}

			// entries are different - modify it.
			if( compare.compareEntries( e, stored ).size() > 0 )
			{
				stats.mod();
				debug( "DELTA: MODIFIED entry, key = " + key );
				e.setOp( 'm' );

				// stamp the current sequence on the source entry.
				e.setProperty( "sequence", sequence );
				// update the location entry too
				delta.modEntry( e, new rscSearchCriteria( keyAttribute, 61, key ) );
				return e;
			}
			// Restamping keeps this entry out of the deleted pass, which reads the entries not
			// seen in this sequence.
			stored.setProperty( "sequence", sequence );
			delta.modEntry( stored, new rscSearchCriteria( keyAttribute, 61, key ) );
			stats.nochange( );

			debug( "DELTA: No changes, key = " + key );
		}
		return nextDeletedEntry();
	}

	public void commitGetNext() throws Exception
	{
	}

	/** Closes the connector, then the delta store. */
	public void close()
	{
		super.close();
		delta.terminate();
	}

	public Entry nextDeletedEntry() throws Exception
	{
		debug( "get next deleted entry" );

		// The first call switches the store to selection mode 2 and starts the scan. Later calls
		// continue the same scan until it returns null.
		if( !this.inDelete )
		{
			debug( "Begin iteration of deleted entries" );
			this.inDelete = true;
			delta.setSelectionMode( BTree.SELECT_NOT_IN_SEQUENCE );
			delta.selectEntries( );
		}
		Entry rc = delta.getNextEntry();

		// Entries are removed from the store and counted as deletes only when removeDeletedEntries
		// is set.
		if( rc != null && this.removeDeleted )
		{
			String key = rc.getString( keyAttribute );

			debug( "Remove deleted entry: "+key );

			if( key == null )
				throw new Exception( "Entry without value for key attribute: "+keyAttribute );

			delta.deleteEntry( null, new rscSearchCriteria( keyAttribute, 61, key ) );
			stats.del( );
		}

		if( rc != null )
			rc.setOp( 'd' );
		return rc;
	}


}
