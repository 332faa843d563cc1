package com.renrorel;

import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;
import com.renrorel.entry.ModificationItem;

import java.util.Vector;

/**
 * Compares two entries attribute by attribute (names ignoring case).
 */
public class dsCompare
{
	/**
	 * The changes that turn oldEntry into newEntry: '+' attribute only in the new entry,
	 * '=' in both with other values, '-' only in the old one. Empty Vector = no change.
	 */
	public Vector compareEntries(Entry newEntry, Entry oldEntry)
	{
		Vector mods = new Vector();
		String[] names = newEntry.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			Attribute na = newEntry.getAttribute(names[i]);
			Attribute oa = oldEntry.getAttribute(names[i]);
			if (oa == null)
				mods.addElement(new ModificationItem(ModificationItem.ADD_ATTRIBUTE, na));
			else if (!sameValues(na, oa))
				mods.addElement(new ModificationItem(ModificationItem.REPLACE_ATTRIBUTE, na));
		}
		names = oldEntry.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			if (newEntry.getAttribute(names[i]) == null)
				mods.addElement(new ModificationItem(ModificationItem.REMOVE_ATTRIBUTE, oldEntry.getAttribute(names[i])));
		}
		return mods;
	}

	private boolean sameValues(Attribute a, Attribute b)
	{
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
		{
			if (!String.valueOf(a.getValue(i)).equals(String.valueOf(b.getValue(i))))
				return false;
		}
		return true;
	}
}
