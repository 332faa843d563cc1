/*
 * Stores one node of an on-disk ordered index inside a DBFile, holding sorted String keys with
 * parallel file offsets plus a left offset for keys below the first key. Each offset leads either
 * to a stored value or to a child DBNode, so find, insert, delete and replace all descend by the
 * same rule: below the first key go left, otherwise follow the pointer of the greatest key not
 * above the target. A call on a child returns null when the parent need not change, or a node
 * whose offset the parent must store in place of its old one. Insert splits a node that exceeds M
 * keys into two children under a fresh one-key node.
 */
package com.renrorel.btree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * An offset of 0 in left, right or a pointer means there is no node there, and getLeft and
 * getRight then return null.
 */
public class DBNode implements Serializable {

    static final long serialVersionUID = -5040896323740671586L;
    // Maximum number of keys before a node is split
    public static final int M = 25;

    /**
     * Kept in ascending order by insert; the descent code casts each key to String for compareTo,
     * so keys must be Strings.
     */
    private Vector keys = new Vector();
    /**
     * Long offsets, one per key at the same index; pointers[i] leads to the value stored for
     * keys[i], or to a child node holding keys from keys[i] up to just below keys[i+1].
     */
    private Vector pointers;

    // Offset of node to the left, holding keys below our first key
    private long left;
    private long right;
    /**
     * Where this node itself is stored in the DBFile; every rewrite and markEmpty of this node
     * uses it.
     */
    private long dboffset;
    private int leafnode;

    /**
     * A fresh node has no keys and every offset at 0, so it has no children and no file position
     * until it is written.
     */
    public DBNode() {
        pointers = new Vector();
        left = 0;
        right = 0;
        dboffset = 0;
        leafnode = 0;
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        stream.defaultWriteObject();
        // After the default field data these values are written again explicitly; readObject reads
        // them back in exactly this order and type, so the two methods must change together.
        stream.writeObject(keys);
        stream.writeObject(pointers);
        stream.writeLong(left);
        stream.writeLong(right);
        stream.writeLong(dboffset);
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // These reads overwrite the fields that defaultReadObject has just restored, using the
        // copies written after it.
        keys = (Vector) stream.readObject();
        pointers = (Vector) stream.readObject();
        left = stream.readLong();
        right = stream.readLong();
        dboffset = stream.readLong();
    }

    /**
     * The body is empty, so every logmsg call in this class produces no output.
     */
    public void logmsg(String msg) {
    }

    public void setDBOffset(long offset) {
        this.dboffset = offset;
    }

    public long getDBOffset() {
        return this.dboffset;
    }

    /**
     * Linear scan with equals, so a match needs an equal object; returns the index, or -1 when
     * absent or when there are no keys.
     */
    public int containsKey(Object key) {
        if (keys.size() == 0) {
            return -1;
        }
        for (int i = 0; i < keys.size(); i++) {
            if (keys.elementAt(i).equals(key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Looks only at this node's own keys, so a key held deeper in the tree gives null; otherwise
     * returns whatever the pointer leads to, a value or a child DBNode.
     */
    public Object readLeaf(DBFile dbfile, Object key) throws Exception {
        int idx = containsKey(key);
        if (idx < 0) {
            return null;
        }
        Long offset = (Long) pointers.elementAt(idx);
        return dbfile.readDataNode(offset.longValue());
    }

    /**
     * Returns the node whose pointer for x leads to a value, or the node where x would be
     * inserted. For keys [b, d] and x = c: c > b and b is not last, so the loop moves on; c < d at
     * i = 1, so the child under b is read and searched.
     */
    public DBNode findNode(DBFile dbfile, Object x) throws Exception {
        if (keys.size() == 0) {
            return this;
        }
        String xs = x.toString();
        logmsg("At node: " + dboffset);
        for (int i = 0; i < keys.size(); i++) {
            Object k = keys.elementAt(i);
            logmsg("compare: " + xs + " with " + k);
            if (xs.compareTo((String) k) < 0) {
                logmsg("    findNode: x is less than k");
                // x < k
                if (i == 0) {
                    // take left leaf
                    if (left != 0) {
                        logmsg("    Search left child DBNode");
                        DBNode L = getLeft(dbfile);
                        return L.findNode(dbfile, x);
                    }
                    logmsg("    Return THIS DBNode");
                    return this;

                }
                // Take value of previous pointer
                logmsg("    Search previous child DBNode");
                // The target lies between keys[i-1] and keys[i], so it belongs under the previous
                // key's pointer; if that pointer leads to a value, the search ends at this node.
                Object o = readLeaf(dbfile, keys.elementAt(i - 1));
                logmsg("    Child is a:" + o.getClass().getName());
                if (o instanceof DBNode) {
                    return ((DBNode) o).findNode(dbfile, x);
                }
                return this;
            } else if (xs.compareTo((String) k) > 0) {
                logmsg("    findNode: x is greater than k");
                // Greater than a key that is not the last just continues to the next key; only
                // past the last key does the search follow the last pointer.
                if (i == (keys.size() - 1)) {
                    Object o = readLeaf(dbfile, k);
                    if (o instanceof DBNode) {
                        return ((DBNode) o).findNode(dbfile, x);
                    }
                    return this;
                }
            } else if (xs.compareTo((String) k) == 0) {
                logmsg("    findNode: x is equal to k");
                // x == k
                Object o = readLeaf(dbfile, k);
                // An equal key still descends when its pointer leads to a node, since that child's
                // keys start at this key.
                if (o instanceof DBNode) {
                    return ((DBNode) o).findNode(dbfile, x);
                }
                return this;
            }
        }
        return this;
    }

    /**
     * Follows left offsets first, then the first key's pointer, down to the first node whose first
     * pointer is a value, and returns that key. A node with no left child must have at least one
     * key here.
     */
    public Object findMin(DBFile dbfile) throws Exception {
        if (left != 0) {
            DBNode L = getLeft(dbfile);
            return L.findMin(dbfile);
        }
        Object o = readLeaf(dbfile, getKey(0));
        if (o instanceof DBNode) {
            return ((DBNode) o).findMin(dbfile);
        }
        return getKey(0);
    }

    public void removeMin(DBFile dbfile, Object x) throws Exception {

    }

    /**
     * Removes x from the subtree and frees its stored value with markEmpty. The result tells the
     * caller what to do: null means nothing changed at this level, a node with no keys means drop
     * the pointer to it, and any other node means store its offset instead. Throws IOException
     * when the descent reaches no node holding x.
     */
    public DBNode delete(DBFile dbfile, Object x) throws Exception {
        DBNode newparent;
        if (keys.size() == 0) {
            throw new IOException("Key not found: " + x);
        }
        int i;
        String xs = x.toString();
        boolean goleft = false;
        newparent = null;
        // Saved so the end can tell whether replaceObject gave this node a new dboffset.
        long old_this_dboffset = dboffset;

        for (i = 0; i < keys.size(); i++) {
            String k = keys.elementAt(i).toString();
            if (xs.compareTo(k) < 0) {
                // Take pointer of previous key
                if (i == 0) {
                    if (this.left == 0) {
                        throw new IOException("Key not found: " + x);
                    }
                    // Remembers that the child was the left one, so the update after the loop
                    // changes left instead of a pointer.
                    goleft = true;
                    newparent = getLeft(dbfile).delete(dbfile, x);
                } else {
                    Object o = readLeaf(dbfile, keys.elementAt(i - 1));
                    if (o instanceof DBNode) {
                        newparent = ((DBNode) o).delete(dbfile, x);
                        // the child hangs at the previous key: update that one below
                        i--;
                    } else {
                        throw new IOException("Key not found: " + x);
                    }
                }
                break;
            }
            // As in findNode, only the last key sends a larger x down its pointer; for a middle
            // key the loop continues, so the loop always ends with i on a valid index.
            if (xs.compareTo(k) > 0) {
                if (i == (keys.size() - 1)) {
                    logmsg("    ... and we are at the end of keys");
                    Object o = readLeaf(dbfile, k);
                    logmsg("    ... child entry is "
                            + o.getClass().getName());
                    logmsg("    ... child: " + o.toString());
                    if (o instanceof DBNode) {
                        newparent = ((DBNode) o).delete(dbfile, x);
                    } else {
                        throw new IOException("Key not found: " + x);
                    }
                    break;
                }
            }
            if (xs.compareTo(k) == 0) {
                Object o = readLeaf(dbfile, k);
                if (o instanceof DBNode) {
                    newparent = ((DBNode) o).delete(dbfile, x);
                    // A child that still has keys after the removal gets this key reset to its new
                    // minimum, so the separator again equals the child's first key; for example,
                    // removing a from a child [a, c] makes this key c.
                    if (((DBNode) o).keyCount() > 0) {
                        Object nmin = ((DBNode) o).findMin(dbfile);
                        keys.setElementAt(nmin, i);
                        pointers.setElementAt(new Long(((DBNode) o).getDBOffset()), i);
                        dbfile.replaceObject(dboffset, this);
                        return this;
                    }
                    // An emptied child falls through to the common update after the loop, with i
                    // still on this key.
                    break;

                }
                // The owner of the key we found is us:
                // delete that key
                // check for new parent
                dbfile.markEmpty((Long) pointers.elementAt(i));
                keys.removeElementAt(i);
                pointers.removeElementAt(i);
                // An emptied node with a left child is freed and that child is returned to take
                // its place; a non-root node without one is freed and returned empty so its parent
                // drops it. The root is kept even when it has no keys.
                if (keys.size() == 0) {
                    if (left != 0) {
                        logmsg("has left: mark this empty " + dboffset);
                        dbfile.markEmpty(dboffset);
                        newparent = getLeft(dbfile);
                        return newparent;
                    } else {
                        // If we are at root and we haven't any subnodes...
                        logmsg("no left: check root for " + dboffset);
                        if (!dbfile.isRoot(this)) {
                            logmsg("not the root node");
                            dbfile.markEmpty(dboffset);
                            return this;
                        }
                    }

                }
                dbfile.replaceObject(dboffset, this);

                return this;
            }
        }
        // Applies the child's result at index i: the left offset when the descent went left,
        // otherwise the pointer at i, removing key and pointer together when the child came back
        // empty.
        if (newparent != null) {
            if (i == 0 && goleft) {
                if (newparent.keyCount() < 1) {
                    left = 0;
                } else {
                    left = newparent.getDBOffset();
                }
            } else {
                if (newparent.keyCount() < 1) {
                    pointers.removeElementAt(i);
                    keys.removeElementAt(i);
                } else {
                    pointers.setElementAt(new Long(newparent.getDBOffset()), i);
                }
            }
            // Dropping a key can empty this node as well, and it then collapses the same way as
            // above.
            if (this.keyCount() == 0) {
                if (left != 0) {
                    dbfile.markEmpty(dboffset);
                    newparent = this.getLeft(dbfile);
                    return newparent;
                } else if (!dbfile.isRoot(this)) {
                    dbfile.markEmpty(dboffset);
                    return this;
                }
            }
            logmsg("    We got a new parent for: " + dboffset);
            dbfile.replaceObject(dboffset, this);
            // Returning this only when the rewrite moved the node makes the caller store the new
            // offset; null tells it that nothing changed.
            if (old_this_dboffset != dboffset) {
                return this;
            }
            return null;
        }
        // No children to handle
        return newparent;
    }

    /**
     * Reads the entry at i and insists it is a child node, throwing IOException for an index past
     * the end or for a value entry.
     */
    public DBNode getNode(DBFile dbfile, int i) throws Exception {
        if (i >= pointers.size()) {
            throw new IOException("Bad node index " + i);
        }
        Long pl = (Long) pointers.elementAt(i);
        Object o = dbfile.readDataNode(pl.longValue());
        if (o instanceof DBNode) {
            return (DBNode) o;
        }
        throw new IOException("Expecting DBNode found: " + o.getClass().getName());
    }

    /**
     * Adds key x with value y under this node and returns null when nothing above has to change,
     * otherwise the node whose offset should replace the caller's pointer: this node after it
     * moved, or a new node made by a split. Throws IOException if this node already holds x.
     */
    public DBNode insert(DBFile dbfile, Object x, Object y) throws Exception {
        DBNode newparent = null;
        long old_this_dboffset = dboffset;
        logmsg("INSERT: " + toString());

        if (containsKey(x) != -1) {
            throw new IOException("Duplicate key: " + x);
        }
        String xs = x.toString();

        // The descent mirrors findNode; a child returning null was rewritten in place, so this
        // node returns null too without being written.
        for (int i = 0; i < keys.size(); i++) {
            Object k = keys.elementAt(i);
            logmsg("compare: " + xs + " with " + k);
            if (xs.compareTo((String) k) < 0) {
                logmsg("    x is less than k");
                // x < k
                if (i == 0) {
                    // take left leaf
                    if (left != 0) {
                        logmsg("    Insert left child DBNode");
                        DBNode L = getLeft(dbfile);
                        newparent = L.insert(dbfile, x, y);
                        if (newparent == null) {
                            return null;
                        }
                        logmsg("Insert: newParent left: "
                                + newparent.getDBOffset());
                        // The left child split or moved, so left now names the node it returned.
                        left = newparent.getDBOffset();
                    }
                    // Also reached when there is no left child: the loop breaks with newparent
                    // null and x is added here as the new first key.
                    logmsg("    Insert in THIS DBNode");
                } else {
                    // Take value of previous pointer
                    logmsg("    Insert previous child DBNode");
                    // If the previous key's pointer leads to a value, newparent stays null and x
                    // is added to this node.
                    Object o = readLeaf(dbfile, keys.elementAt(i - 1));
                    if (o instanceof DBNode) {
                        newparent = ((DBNode) o).insert(dbfile, x, y);
                        if (newparent == null) {
                            return null;
                        }
                        logmsg("Insert: newParent pointer: "
                                + newparent.getDBOffset());
                        pointers.setElementAt(
                                new Long(newparent.getDBOffset()), i - 1);
                    }
                }
                break;
            } else if (xs.compareTo((String) k) > 0) {
                logmsg("    x is greater than k");
                if (i == (keys.size() - 1)) {
                    logmsg("    ... and we are at the end of keys");
                    Object o = readLeaf(dbfile, k);
                    logmsg("    ... child entry is "
                            + o.getClass().getName());
                    if (o instanceof DBNode) {
                        newparent = ((DBNode) o).insert(dbfile, x, y);
                        if (newparent == null) {
                            return null;
                        }
                        logmsg("Insert: newParent pointer: "
                                + newparent.getDBOffset());
                        pointers.setElementAt(
                                new Long(newparent.getDBOffset()), i);
                    }
                    break;
                }
            }
        }
        // A child replaced itself, so this node is rewritten to store the updated pointer or left.
        if (newparent != null) {
            logmsg("    We got a new parent for: " + dboffset);
            dbfile.replaceObject(dboffset, this);
            if (old_this_dboffset != dboffset) {
                logmsg("    This DBNode was moved from "
                        + old_this_dboffset + " to " + dboffset);
                return this;
            }
            return null;
        }
        // We have no new sub node, this is leaf
        logmsg(" Add new node to this DBNode: " + dboffset);
        // The value is stored first so that its offset can go into the pointer list at the sorted
        // position.
        long offset = dbfile.writeDataNode(0, y);
        boolean done = false;
        // Inserts x before the first larger key, or appends it when none is larger; for keys [b,
        // d] and x = c the loop stops at index 1, giving [b, c, d].
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.elementAt(i).toString();
            if (xs.compareTo(k) < 0) {
                if (offset == 0) {
                    System.out.println("FATAL!!!!!!!!!!");
                    System.out.println(this);
                }
                logmsg("Add key: " + x + ", offset: " + offset + " for index = " + i);
                keys.insertElementAt(x, i);
                pointers.insertElementAt(new Long(offset), i);
                done = true;
                break;
            }
        }
        if (!done) {
            keys.addElement(x);
            pointers.addElement(new Long(offset));
        }
        // Splitting happens at M + 1 keys: with 26 keys split is 13, C1 takes indexes 0 to 12, C2
        // takes 13 to 25, and key 13 is copied up as the new node's only key while staying the
        // first key of C2.
        if (keyCount() > M) {

            int split = keyCount() / 2;
            logmsg("DBNode: split current node");
            logmsg("DBNode: split=" + split + ", count="
                    + keyCount());

            DBNode C1 = new DBNode();
            DBNode C2 = new DBNode();
            int i;
            for (i = 0; i < split; i++) {
                logmsg("C1 add: " + keys.elementAt(i));
                C1.keys.addElement(keys.elementAt(i));
                C1.pointers.addElement(pointers.elementAt(i));
            }
            for (i = split; i < keys.size(); i++) {
                logmsg("C2 add: " + keys.elementAt(i));
                C2.keys.addElement(keys.elementAt(i));
                C2.pointers.addElement(pointers.elementAt(i));
            }

            // The key to move up is the first key of C2
            Object k = keys.elementAt(split);

            // Both halves are written before their offsets are read for the new node's left and
            // pointer.
            dbfile.writeDataNode(0, C1);
            dbfile.writeDataNode(0, C2);

            // The new node has C1 as its left child and one key leading to C2, so keys below the
            // moved-up key are found in C1; the caller stores its offset in place of this node's.
            DBNode newroot = new DBNode();
            newroot.left = C1.getDBOffset();
            newroot.keys.addElement(k);
            newroot.pointers.addElement(new Long(C2.getDBOffset()));
            if (C2.getDBOffset() == 0) {
                logmsg("FATAL: offset 0 for key " + k);
            }
            dbfile.writeDataNode(0, newroot);
            // Make old parent free space;
            dbfile.markEmpty(dboffset);
            // Then return the new root node
            return newroot;
        }
        // Without a split this node is rewritten, and a move, if any, is reported to the caller.
        dbfile.replaceObject(dboffset, this);
        if (old_this_dboffset != dboffset) {
            logmsg("    This DBNode was moved from "
                    + old_this_dboffset + " to " + dboffset);
            return this;
        }
        return newparent;
    }

    /**
     * Stores y as the new value for key x. Where this node holds x and its pointer leads to a
     * value, replaceObject writes y there; if it returns a different offset, the pointer is
     * updated and this node rewritten. Otherwise the descent follows the findNode rule and throws
     * Exception when x is not reached.
     */
    public void replace(DBFile dbfile, Object x, Object y) throws Exception {
        logmsg("REPLACE: " + toString());
        int idx = containsKey(x);
        if (idx != -1) {
            logmsg("replace: node at " + idx);
            long offset = getPointer(idx);
            Object o = dbfile.readDataNode(offset);
            // A key that leads to a child is looked for again inside that child, whose keys start
            // at the same key.
            if (o instanceof DBNode) {
                logmsg("replace: child node at " + idx);
                ((DBNode) o).replace(dbfile, x, y);
                return;
            } else {
                long newOffset = dbfile.replaceObject(offset, y);
                // If the node have moved we should update the current parent
                if (newOffset != offset) {
                    logmsg("replace: new pointer node at "
                            + idx + " = " + newOffset);
                    pointers.setElementAt(new Long(newOffset), idx);
                    dbfile.replaceObject(dboffset, this);
                }
            }
            return;
        }
        String xs = x.toString();
        for (int i = 0; i < keys.size(); i++) {
            Object k = keys.elementAt(i);
            if (xs.compareTo((String) k) < 0) {
                // Take pointer of previous key
                if (i == 0) {
                    if (left != 0) {
                        DBNode D = getLeft(dbfile);
                        D.replace(dbfile, x, y);
                        return;
                    }
                    throw new Exception("Key not found: " + x);
                }
                Object o = readLeaf(dbfile, keys.elementAt(i - 1));
                if (o instanceof DBNode) {
                    ((DBNode) o).replace(dbfile, x, y);
                    return;
                }
                throw new Exception("Key not found: " + x);
            } else if (xs.compareTo((String) k) > 0) {
                if (i == (keys.size() - 1)) {
                    Object o = readLeaf(dbfile, k);
                    if (o instanceof DBNode) {
                        ((DBNode) o).replace(dbfile, x, y);
                        return;
                    }
                    throw new Exception("Key not found: " + x);
                }
            }
        }
        throw new Exception("Key not found: " + x);
    }

    public int keyCount() {
        return keys.size();
    }

    public Object getKey(int idx) {
        return keys.elementAt(idx);
    }

    public long getPointer(int idx) {
        return ((Long) pointers.elementAt(idx)).longValue();
    }

    /**
     * Reads and casts the node stored at left, so that offset must hold a DBNode.
     */
    public DBNode getLeft(DBFile dbfile) throws Exception {
        if (left != 0) {
            return (DBNode) dbfile.readDataNode(left);
        }
        return null;
    }

    public DBNode getRight(DBFile dbfile) throws Exception {
        if (right != 0) {
            return (DBNode) dbfile.readDataNode(right);
        }
        return null;
    }

    /**
     * Produces text such as [Left=0, Offset=512, Keys=[a, b], Pointers=[600, 700]]; right is not
     * included.
     */
    public String toString() {
        String s = "[Left=" + left + ", Offset=" + dboffset + ", Keys=[";
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                s += ", ";
            }
            s += keys.elementAt(i).toString();
        }
        s += "], Pointers=[";
        for (int i = 0; i < pointers.size(); i++) {
            if (i > 0) {
                s += ", ";
            }
            s += pointers.elementAt(i).toString();
        }
        s += "]]";
        return s;
    }
}
