package com.renrorel.btree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * A file of serialized Java objects that holds a B-tree of DBNode objects (see DBNode) and the
 * data stored under their String keys, plus one Hashtable of named database properties.
 * <p>
 * File format (all numbers big-endian, as written by RandomAccessFile):
 * <pre>
 *   header, at offset 0 (HEADER_SIZE bytes):
 *     int  magic           MAGIC ("RDB1")
 *     int  version         VERSION
 *     long root offset     offset of the root DBNode record
 *     long property offset offset of the property Hashtable record, 0 = none yet
 *     long reserved        0
 *   records, from HEADER_SIZE on, one after the other:
 *     int  capacity        bytes reserved for the serialized object
 *     int  length          bytes in use, -1 = free record
 *     byte[capacity]       the serialized object (ObjectOutputStream), then padding
 * </pre>
 * A new record gets capacity = length + length/2, so an object can grow a little and still be
 * rewritten in place. An object that no longer fits is written to a new record at the end of the
 * file and the old record is marked free. Freed records are not reused; the file only grows.
 * <p>
 * Offsets are record positions in the file; 0 means "none". Every DBNode knows its own offset
 * (DBNode.setDBOffset), which is set before the node is serialized, so the stored copy carries it.
 * <p>
 * Nothing is cached: the header and every node are read from the file when needed and every
 * change is written at once, so several DBFile objects on the same file (used one after the
 * other) see each other's changes, and a DBFile that is never closed leaves a complete file.
 * The methods are synchronized, so one DBFile may be shared between threads.
 */
public class DBFile {

	/** "RDB1" */
	public static final int MAGIC = 0x52444231;
	public static final int VERSION = 1;
	public static final int HEADER_SIZE = 32;

	private static final long POS_ROOT = 8;
	private static final long POS_PROPS = 16;
	/** Record head: int capacity, int length. */
	private static final int RECORD_HEAD = 8;
	private static final int FREE = -1;

	private final String path;
	private RandomAccessFile raf;

	/**
	 * Opens the file, or creates it with a header and an empty root node when it does not exist
	 * or is empty.
	 *
	 * @param path the file name
	 * @throws IOException when the file cannot be opened or is not a DBFile
	 */
	public DBFile(String path) throws IOException {
		if (path == null || path.length() == 0) {
			throw new IOException("No DBFile path given");
		}
		this.path = path;
		raf = new RandomAccessFile(new File(path), "rw");
		try {
			if (raf.length() == 0) {
				byte[] h = new byte[HEADER_SIZE];
				putInt(h, 0, MAGIC);
				putInt(h, 4, VERSION);
				raf.seek(0);
				raf.write(h);
				long root = writeDataNode(0, new DBNode());
				setRootOffset(root);
			} else {
				if (raf.length() < HEADER_SIZE) {
					throw new IOException("Not a DBFile (too short): " + path);
				}
				raf.seek(0);
				int magic = raf.readInt();
				int version = raf.readInt();
				if (magic != MAGIC) {
					throw new IOException("Not a DBFile (bad magic number): " + path);
				}
				if (version != VERSION) {
					throw new IOException("Unsupported DBFile version " + version + ": " + path);
				}
			}
		} catch (IOException e) {
			try {
				raf.close();
			} catch (IOException ignore) {
			}
			raf = null;
			throw e;
		}
	}

	// ------------------------------------------------------------------
	// Header
	// ------------------------------------------------------------------

	private RandomAccessFile file() throws IOException {
		if (raf == null) {
			throw new IOException("DBFile is closed: " + path);
		}
		return raf;
	}

	/** The offset of the root node, as stored in the header. */
	public synchronized long getRootOffset() throws IOException {
		RandomAccessFile f = file();
		f.seek(POS_ROOT);
		return f.readLong();
	}

	/** Stores a new root offset in the header. */
	public synchronized void setRootOffset(long offset) throws IOException {
		RandomAccessFile f = file();
		f.seek(POS_ROOT);
		f.writeLong(offset);
	}

	private long getPropertyOffset() throws IOException {
		RandomAccessFile f = file();
		f.seek(POS_PROPS);
		return f.readLong();
	}

	private void setPropertyOffset(long offset) throws IOException {
		RandomAccessFile f = file();
		f.seek(POS_PROPS);
		f.writeLong(offset);
	}

	// ------------------------------------------------------------------
	// Records
	// ------------------------------------------------------------------

	/**
	 * Reads and deserializes the object stored at the given offset.
	 *
	 * @throws IOException for a bad offset, a free record or an object that cannot be read
	 */
	public synchronized Object readDataNode(long offset) throws IOException {
		RandomAccessFile f = file();
		checkOffset(offset);
		f.seek(offset);
		int capacity = f.readInt();
		int length = f.readInt();
		if (length == FREE) {
			throw new IOException("No object at offset " + offset + " (free record)");
		}
		if (capacity < 0 || length < 0 || length > capacity
				|| offset + RECORD_HEAD + length > f.length()) {
			throw new IOException("Bad record at offset " + offset + " (capacity " + capacity
					+ ", length " + length + ")");
		}
		byte[] b = new byte[length];
		f.readFully(b);
		Object o = deserialize(b, offset);
		if (o instanceof DBNode) {
			// the node is where we found it
			((DBNode) o).setDBOffset(offset);
		}
		return o;
	}

	/**
	 * Writes an object. Offset 0 appends a new record; a DBNode gets its new offset (setDBOffset)
	 * before it is serialized. A non-zero offset rewrites that record (see replaceObject).
	 *
	 * @return the offset of the record now holding the object
	 */
	public synchronized long writeDataNode(long offset, Object o) throws IOException {
		if (offset != 0) {
			return replaceObject(offset, o);
		}
		return append(o);
	}

	/**
	 * Rewrites the record at offset with o: in place when the serialized object fits the
	 * record's capacity, else in a new record at the end of the file. In that case the old record
	 * is marked free, a DBNode gets its new offset, and the header is updated when the moved
	 * record was the root node or the property table.
	 *
	 * @return the offset in use after the write (offset itself, or the new one)
	 */
	public synchronized long replaceObject(long offset, Object o) throws IOException {
		if (offset == 0) {
			return append(o);
		}
		RandomAccessFile f = file();
		checkOffset(offset);
		f.seek(offset);
		int capacity = f.readInt();
		int length = f.readInt();
		if (capacity < 0 || offset + RECORD_HEAD + capacity > f.length()) {
			throw new IOException("Bad record at offset " + offset + " (capacity " + capacity + ")");
		}
		if (length == FREE) {
			throw new IOException("Cannot replace the free record at offset " + offset);
		}
		if (o instanceof DBNode) {
			((DBNode) o).setDBOffset(offset);
		}
		byte[] b = serialize(o);
		if (b.length <= capacity) {
			byte[] rec = new byte[4 + b.length];
			putInt(rec, 0, b.length);
			System.arraycopy(b, 0, rec, 4, b.length);
			f.seek(offset + 4);
			f.write(rec);
			return offset;
		}
		// does not fit: move it to the end of the file
		long newOffset = append(o);
		markEmpty(offset);
		if (offset == getRootOffset()) {
			setRootOffset(newOffset);
		}
		if (offset == getPropertyOffset()) {
			setPropertyOffset(newOffset);
		}
		return newOffset;
	}

	/**
	 * Marks the record at offset free (its length becomes -1). Offset 0 is ignored.
	 */
	public synchronized void markEmpty(long offset) throws IOException {
		if (offset == 0) {
			return;
		}
		RandomAccessFile f = file();
		checkOffset(offset);
		f.seek(offset + 4);
		f.writeInt(FREE);
	}

	private long append(Object o) throws IOException {
		RandomAccessFile f = file();
		long offset = Math.max(f.length(), HEADER_SIZE);
		if (o instanceof DBNode) {
			((DBNode) o).setDBOffset(offset);
		}
		byte[] b = serialize(o);
		int capacity = b.length + b.length / 2;
		byte[] rec = new byte[RECORD_HEAD + capacity];
		putInt(rec, 0, capacity);
		putInt(rec, 4, b.length);
		System.arraycopy(b, 0, rec, RECORD_HEAD, b.length);
		f.seek(offset);
		f.write(rec);
		return offset;
	}

	private void checkOffset(long offset) throws IOException {
		if (offset < HEADER_SIZE || offset + RECORD_HEAD > file().length()) {
			throw new IOException("Bad record offset " + offset + " in " + path);
		}
	}

	private static void putInt(byte[] b, int pos, int v) {
		b[pos] = (byte) (v >>> 24);
		b[pos + 1] = (byte) (v >>> 16);
		b[pos + 2] = (byte) (v >>> 8);
		b[pos + 3] = (byte) v;
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(o);
		out.close();
		return bos.toByteArray();
	}

	private static Object deserialize(byte[] b, long offset) throws IOException {
		ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(b));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Cannot read the object at offset " + offset + ": class not found: "
					+ e.getMessage(), e);
		} finally {
			in.close();
		}
	}

	/**
	 * Resolves classes through the thread's context class loader first, so objects of classes
	 * loaded by another loader can be read back.
	 */
	private static class LoaderObjectInputStream extends ObjectInputStream {
		LoaderObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null) {
				try {
					return Class.forName(desc.getName(), false, cl);
				} catch (ClassNotFoundException e) {
					// fall back to the default lookup
				}
			}
			return super.resolveClass(desc);
		}
	}

	// ------------------------------------------------------------------
	// Tree
	// ------------------------------------------------------------------

	/** Reads the root node. A file without one gets a new empty root. */
	public synchronized DBNode getRoot() throws IOException {
		long off = getRootOffset();
		if (off == 0) {
			off = writeDataNode(0, new DBNode());
			setRootOffset(off);
		}
		Object o = readDataNode(off);
		if (!(o instanceof DBNode)) {
			throw new IOException("Root at offset " + off + " is not a DBNode: "
					+ (o == null ? "null" : o.getClass().getName()));
		}
		return (DBNode) o;
	}

	/** True when the node's offset is the root offset in the header. */
	public synchronized boolean isRoot(DBNode node) throws IOException {
		return node != null && node.getDBOffset() == getRootOffset();
	}

	private static String keyOf(Object k) throws IOException {
		if (k == null) {
			throw new IOException("Null key");
		}
		return k.toString();
	}

	/**
	 * Inserts data v under key k (stored as a String). A key already present throws IOException
	 * ("Duplicate key").
	 */
	public synchronized void insert(Object k, Object v) throws Exception {
		DBNode r = getRoot().insert(this, keyOf(k), v);
		if (r != null) {
			setRootOffset(r.getDBOffset());
		}
	}

	/**
	 * Deletes key k and its data. A missing key throws IOException ("Key not found").
	 */
	public synchronized void delete(Object k) throws Exception {
		DBNode r = getRoot().delete(this, keyOf(k));
		if (r != null) {
			setRootOffset(r.getDBOffset());
		}
	}

	/**
	 * Returns the data stored under key k, or null when there is none.
	 */
	public synchronized Object search(Object k) throws Exception {
		String key = keyOf(k);
		DBNode node = getRoot().findNode(this, key);
		Object o = node.readLeaf(this, key);
		if (o instanceof DBNode) {
			return null;
		}
		return o;
	}

	/**
	 * Replaces the data stored under key k with v. A missing key throws an Exception.
	 */
	public synchronized void replace(Object k, Object v) throws Exception {
		getRoot().replace(this, keyOf(k), v);
	}

	// ------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------

	private Hashtable readProperties() throws IOException {
		long off = getPropertyOffset();
		if (off == 0) {
			return null;
		}
		Object o = readDataNode(off);
		if (!(o instanceof Hashtable)) {
			throw new IOException("Property record at offset " + off + " is not a Hashtable");
		}
		return (Hashtable) o;
	}

	/** The database property with that name, or null. */
	public synchronized Object getDBProperty(String name) throws IOException {
		Hashtable h = readProperties();
		if (h == null || name == null) {
			return null;
		}
		return h.get(name);
	}

	/**
	 * Stores a database property (a null value removes it). The value must be Serializable.
	 */
	public synchronized void setDBProperty(String name, Object value) throws IOException {
		if (name == null) {
			throw new IOException("Null property name");
		}
		Hashtable h = readProperties();
		if (h == null) {
			h = new Hashtable();
		}
		if (value == null) {
			h.remove(name);
		} else {
			h.put(name, value);
		}
		long off = getPropertyOffset();
		if (off == 0) {
			setPropertyOffset(writeDataNode(0, h));
		} else {
			// replaceObject updates the header when the table moves
			replaceObject(off, h);
		}
	}

	// ------------------------------------------------------------------
	// Dumps
	// ------------------------------------------------------------------

	/** Prints every "key=value" in key order. */
	public synchronized void dumpDB(PrintStream out) throws Exception {
		DBEnumeration en = new DBEnumeration(this, getRoot(), true);
		while (en.hasMoreElements()) {
			out.println(en.nextElement());
		}
	}

	/**
	 * Prints the tree below node: the node, then (indented by two more spaces) its left child
	 * and, for each key, the child node or the data record it points to.
	 */
	public synchronized void dumpStructure(PrintStream out, DBFile db, DBNode node, String indent)
			throws Exception {
		if (node == null) {
			return;
		}
		if (indent == null) {
			indent = "";
		}
		String sub = indent + "  ";
		out.println(indent + "Node " + node.getDBOffset() + " (" + node.keyCount() + " keys)"
				+ (db.isRoot(node) ? " root" : ""));
		DBNode left = node.getLeft(db);
		if (left != null) {
			out.println(sub + "<left>");
			dumpStructure(out, db, left, sub);
		}
		for (int i = 0; i < node.keyCount(); i++) {
			long p = node.getPointer(i);
			Object o = db.readDataNode(p);
			if (o instanceof DBNode) {
				out.println(sub + node.getKey(i) + " -> node " + p);
				dumpStructure(out, db, (DBNode) o, sub);
			} else {
				out.println(sub + node.getKey(i) + " -> data " + p);
			}
		}
	}

	/**
	 * Prints the file length, the root and property offsets, the used and free records, the
	 * number of keys and the depth of the tree.
	 */
	public synchronized void dumpDBStats(PrintStream out) throws Exception {
		RandomAccessFile f = file();
		long len = f.length();
		long used = 0, usedBytes = 0, free = 0, freeBytes = 0;
		long pos = HEADER_SIZE;
		while (pos + RECORD_HEAD <= len) {
			f.seek(pos);
			int capacity = f.readInt();
			int length = f.readInt();
			if (capacity < 0) {
				out.println("Bad record at offset " + pos);
				break;
			}
			if (length == FREE) {
				free++;
				freeBytes += RECORD_HEAD + capacity;
			} else {
				used++;
				usedBytes += RECORD_HEAD + capacity;
			}
			pos += RECORD_HEAD + (long) capacity;
		}
		long keys = 0;
		DBEnumeration en = new DBEnumeration(this, getRoot(), false);
		while (en.hasMoreElements()) {
			en.nextElement();
			keys++;
		}
		out.println("DBFile:       " + path);
		out.println("File length:  " + len + " bytes");
		out.println("Root node:    " + getRootOffset());
		out.println("Properties:   " + getPropertyOffset());
		out.println("Records used: " + used + " (" + usedBytes + " bytes)");
		out.println("Records free: " + free + " (" + freeBytes + " bytes)");
		out.println("Keys:         " + keys);
		out.println("Depth:        " + en.getMaxDepth());
	}

	/** Prints the record at offset to System.out. */
	public synchronized void printNode(long offset) throws IOException {
		RandomAccessFile f = file();
		checkOffset(offset);
		f.seek(offset);
		int capacity = f.readInt();
		int length = f.readInt();
		if (length == FREE) {
			System.out.println("Free record at " + offset + " (capacity " + capacity + ")");
			return;
		}
		Object o = readDataNode(offset);
		if (o instanceof DBNode) {
			System.out.println("Node at " + offset + " (capacity " + capacity + ", length " + length
					+ "): " + o);
		} else {
			System.out.println("Data at " + offset + " (capacity " + capacity + ", length " + length
					+ "): " + o);
		}
	}

	/** Closes the file; later calls fail. Closing twice does nothing. */
	public synchronized void close() throws IOException {
		if (raf != null) {
			RandomAccessFile f = raf;
			raf = null;
			f.close();
		}
	}
}
