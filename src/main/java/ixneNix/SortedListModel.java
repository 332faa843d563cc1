package ixneNix;

import java.util.Vector;

import javax.swing.AbstractListModel;

// SortedListModel -- an implementation of ListModel in which
//   the items are kept in sorted order at all times.

// We extend AbstractListModel in order to use its
//   "listener notification" methods.

// We keep our items in a sorted Vector.

// Constructor: create a Vector to hold the data.

public class SortedListModel extends AbstractListModel 
{

	/**
	 * Strings kept in ascending String.compareTo order, which is case-sensitive, so "Zeta" sorts
	 * before "alpha".
	 */
	private Vector mContainer = null;
	
	public SortedListModel()
	{
		mContainer = new Vector();
	}

	// Basic ListModel methods.

	public int getSize()
	{
		return( mContainer.size() );
	}

	public Object getElementAt( int index )
	{
		return( mContainer.get(index) );
	}

	// Other methods.

	// Add an element to the list in sorted order, and notify
	//   the listeners.

	public void addElement( String element )
	{
		// figure out where to insert the item in the Vector.
		int insertIndex = 0;
		boolean inserted = false;  
		// Linear scan for the first element greater than the new one. Equal elements are passed
		// over, so duplicates are kept and go after existing equals. Example: adding "b" to ["a",
		// "c"] inserts at index 1. A null element throws NullPointerException.
		while( (insertIndex < mContainer.size()) && (!inserted) )
		{
			if( element.compareTo(mContainer.get(insertIndex).toString()) < 0 )
			{
				// here's where we insert the item.
				inserted = true;
			}
			else
			{
				// continue
				insertIndex++;
			}
		}
		mContainer.add( insertIndex, element );
		// A JList showing this model repaints only on this notification.
		fireIntervalAdded( this, insertIndex, insertIndex );
	}
	
	// Remove an element from the list and notify the listeners
	
	public String remove( int idx )
	{
		String rc = null;
		
		// Out-of-range indices, including -1 for no selection, return null and fire no event.
		if( (idx >= 0) && (idx < mContainer.size()) )
		{
			rc = mContainer.remove(idx).toString();
			fireIntervalRemoved( this, idx, idx );
		}
		// else there is nothing to remove
		
		return rc;
	}
	
	// Get a clone of the vector the model holds
	
	public Vector getAll()
	{
		if( mContainer != null )
		{
			// A copy, so callers cannot change the model without the listener notifications.
			return( (Vector)mContainer.clone() );
		}
		else
		{
			return( new Vector() );
		}
	}

}
