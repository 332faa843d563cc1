package com.renrorel.connector;

import com.renrorel.btree.DBEnumeration;
import com.renrorel.btree.DBFile;
import com.renrorel.entry.Entry;
import com.renrorel.rscSearchCriteria;

import java.util.Vector;

/**
 * A connector that keeps Entries in a local B-tree file (com.renrorel.btree.DBFile), one entry
 * per value of the key attribute.
 * <p>
 * Parameters: <b>filePath</b> (the file, created when missing) and <b>keyAttribute</b> (the
 * attribute whose value is the key). Entries are stored whole, with their properties.
 * <p>
 * Find, modify and delete take the key from the criterion named keyAttribute (any case), else
 * from the keyAttribute of the criteria's current entry. selectEntries reads all entries in key
 * order at once, so the caller may change the file while it iterates. Selection mode 2 selects
 * only the entries whose "sequence" property differs from the database property
 * "deltaSequence" (used by rscDeltaTaskComponent to find the entries not seen in a run).
 */
public class BTree extends rscConnector {

	/** Selection mode: all entries. */
	public static final int SELECT_ALL = 0;
	/** Selection mode: entries whose "sequence" differs from the "deltaSequence" property. */
	public static final int SELECT_NOT_IN_SEQUENCE = 2;

	private static final String[][] PARAMETERS = {
		{ "filePath", "The B-tree file (created when missing)" },
		{ "keyAttribute", "The attribute whose value is the unique key of an entry" },
	};

	private DBFile db = null;
	private String filePath = null;
	private String keyAttribute = null;
	private int selectionMode = SELECT_ALL;
	private Vector selected = null;
	private int selectIndex = 0;

	public BTree() {
		setName("BTree");
		setCapabilities(RCS_ADD | RCS_DELETE | RCS_MODIFY | RCS_SEARCH);
	}

	public String[][] getParameters() {
		String[][] p = new String[PARAMETERS.length][];
		for (int i = 0; i < p.length; i++) {
			p[i] = (String[]) PARAMETERS[i].clone();
		}
		return p;
	}

	/**
	 * Opens (or creates) the file named by filePath.
	 */
	public void initialize(Object o) throws Exception {
		filePath = getParam("filePath");
		if (filePath == null || filePath.length() == 0) {
			throw new Exception("BTree: no filePath parameter");
		}
		keyAttribute = getParam("keyAttribute");
		if (keyAttribute != null && keyAttribute.length() == 0) {
			keyAttribute = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
		selected = null;
		selectIndex = 0;
		db = new DBFile(filePath);
		debug("Opened " + filePath + ", key attribute " + keyAttribute);
	}

	/** Closes the file. */
	public void terminate() {
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				logmsg("Error closing " + filePath + ": " + e);
			}
			db = null;
		}
		selected = null;
		super.terminate();
	}

	public String getVersion() {
		return "BTree 1.0";
	}

	private DBFile db() throws Exception {
		if (db == null) {
			throw new Exception("BTree connector is not initialized");
		}
		return db;
	}

	private String keyAttribute() throws Exception {
		if (keyAttribute == null) {
			throw new Exception("BTree: no keyAttribute parameter");
		}
		return keyAttribute;
	}

	/**
	 * The key for find/modify/delete: the value of the criterion named keyAttribute, else the
	 * keyAttribute of the criteria's current entry, else that of the given entry.
	 */
	private String getKey(rscSearchCriteria crit, Entry e) throws Exception {
		String ka = keyAttribute();
		if (crit != null) {
			for (int i = 0; i < crit.size(); i++) {
				String name = crit.getName(i);
				if (name != null && name.equalsIgnoreCase(ka) && crit.getValue(i) != null) {
					return crit.getValue(i).toString();
				}
			}
			Object cur = crit.getCurrentEntry();
			if (cur instanceof Entry) {
				String k = ((Entry) cur).getString(ka);
				if (k != null) {
					return k;
				}
			}
		}
		if (e != null) {
			String k = e.getString(ka);
			if (k != null) {
				return k;
			}
		}
		throw new Exception("BTree: no value for key attribute " + ka + " in the search criteria");
	}

	/** A stored value as an Entry (values stored by other programs are wrapped). */
	private Entry toEntry(String key, Object o) {
		if (o == null || o instanceof Entry) {
			return (Entry) o;
		}
		Entry e = new Entry();
		if (key != null && keyAttribute != null) {
			e.setAttribute(keyAttribute, key);
		}
		e.setAttribute("value", o.toString());
		return e;
	}

	/** Stores the entry under its keyAttribute value; an existing key throws. */
	public void putEntry(Entry e) throws Exception {
		String ka = keyAttribute();
		String key = e.getString(ka);
		if (key == null) {
			throw new Exception("BTree: entry without value for key attribute " + ka);
		}
		db().insert(key, e);
	}

	/** Returns the stored entry for the key of the criteria, or null. */
	public Entry findEntry(rscSearchCriteria crit) throws Exception {
		String key = getKey(crit, null);
		clearFindEntries();
		Entry found = toEntry(key, db().search(key));
		if (found != null) {
			addFindEntry(found);
		}
		return found;
	}

	/** Replaces the stored entry for the key of the criteria with the whole entry e. */
	public void modEntry(Entry e, rscSearchCriteria crit) throws Exception {
		db().replace(getKey(crit, e), e);
	}

	/** Deletes the stored entry for the key of the criteria (e may be null). */
	public void deleteEntry(Entry e, rscSearchCriteria crit) throws Exception {
		db().delete(getKey(crit, e));
	}

	/**
	 * 0 (default): selectEntries selects all entries; 2: only those whose "sequence" property
	 * differs from the database property "deltaSequence".
	 */
	public void setSelectionMode(int mode) {
		selectionMode = mode;
	}

	/** Reads the selected entries, in key order, for getNextEntry. */
	public void selectEntries() throws Exception {
		Vector v = new Vector();
		DBFile f = db();
		Object seq = null;
		if (selectionMode == SELECT_NOT_IN_SEQUENCE) {
			seq = f.getDBProperty("deltaSequence");
		}
		DBEnumeration en = new DBEnumeration(f, f.getRoot(), false);
		try {
			while (en.hasMoreElements()) {
				Object o = en.nextElement();
				if (o == null) {
					continue;
				}
				Entry e = o instanceof Entry ? (Entry) o : toEntry(null, o);
				if (selectionMode == SELECT_NOT_IN_SEQUENCE) {
					Object s = e.getProperty("sequence");
					if (seq == null ? s == null : seq.equals(s)) {
						continue;
					}
				}
				v.addElement(e);
			}
		} catch (RuntimeException x) {
			// an I/O error inside the enumeration
			if (x.getCause() instanceof Exception) {
				throw (Exception) x.getCause();
			}
			throw x;
		}
		selected = v;
		selectIndex = 0;
		debug("Selected " + v.size() + " entries");
	}

	/** The next selected entry, null at the end. Selects first if selectEntries was not called. */
	public Entry getNextEntry() throws Exception {
		if (selected == null) {
			selectEntries();
		}
		if (selectIndex < selected.size()) {
			Entry e = (Entry) selected.elementAt(selectIndex);
			selected.setElementAt(null, selectIndex++);
			return e;
		}
		return null;
	}

	/** A database property (rscDeltaTaskComponent keeps "deltaSequence" here). */
	public Object getDBProperty(String name) throws Exception {
		return db().getDBProperty(name);
	}

	public void setDBProperty(String name, Object value) throws Exception {
		db().setDBProperty(name, value);
	}
}
