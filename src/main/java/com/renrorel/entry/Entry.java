package com.renrorel.entry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>A class for storing arbitrary data attributes. An Entry is composed of a
 * set of Attribute objects which store any number of named values. The Entry class
 * allows setting and getting any attribute and its associated values.
 */

public class Entry implements EntryInterface, java.io.Serializable {
    /**
     * Changing this number makes previously serialized Entry objects fail to deserialize.
     */
    static final long serialVersionUID = -5961424529378625729L;

    /**
    * Identifier for operations
    */
    public static final char OP_ADD = 'a';
    /**
    * Identifier for operations
    */
    public static final String OP_ADD2 = "add";
    /**
    * Identifier for operations
    */
    public static final char OP_MOD = 'm';
    /**
    * Identifier for operations
    */
    public static final String OP_MOD2 = "modify";
    /**
    * Identifier for operations
    */
    public static final char OP_DEL = 'd';
    /**
    * Identifier for operations
    */
    public static final String OP_DEL2 = "delete";
    /**
    * Identifier for operations
    */
    public static final char OP_GEN = 'g';
    /**
    * Identifier for operations
    */
    public static final String OP_GEN2 = "generic";

    /**
     * Keys are attribute names with their case kept; values are the attributes.
     */
    private Hashtable data;
    /**
     * Maps a lower-cased name to its real key in data, so "CN" finds an attribute stored as "cn".
     * It must be updated whenever data is.
     */
    private Hashtable lowerCaseMap;
    private char operation;
    /**
     * Properties use the same scheme, with lowercaseProps mapping lower-cased names to real keys.
     */
    private Hashtable properties = new Hashtable();
    private Hashtable lowercaseProps = new Hashtable();

    /**
    * Constructor
    */
    public Entry() {
        this.data = new Hashtable();
        lowerCaseMap = new Hashtable();
        operation = OP_GEN;
    }

    public Entry(Hashtable data) {
        // Shallow copy: the attribute objects are shared with the caller's table. Every key must
        // be a String, or the cast below throws.
        this.data = (Hashtable) data.clone();
        lowerCaseMap = new Hashtable();
        operation = OP_GEN;
        // add the name of each attribute
        Enumeration enum1 = data.keys();
        while (enum1.hasMoreElements()) {
            String key = (String) enum1.nextElement();
            lowerCaseMap.put(key.toLowerCase(), key);
        }
    }

    /**
     * Only String and Attribute keys get a lower-case mapping; any other key is found only by
     * exact lookup.
     */
    private void addAttributeName(Object key) {
        if (key instanceof String) 
            lowerCaseMap.put(((String) key).toLowerCase(), key);
        if (key instanceof Attribute)
            lowerCaseMap.put(((Attribute) key).getName().toLowerCase(), ((Attribute) key).getName());
    }

    private void removeAttributeName(Object key) {
        lowerCaseMap.remove((key instanceof String) ? ((String) key).toLowerCase() : key);
    }
    
    public Entry clone(Entry e) {
        // Builds the copy from e, not from this. Attributes are shared between the two, and
        // properties are not copied.
        Hashtable h = (Hashtable) e.data.clone();
        Entry f = new Entry(h);
        f.setOp(e.getOp());
        return f;
    }   

    public char getOp() {
        return operation;
    }

    public void setOp(char operation) {
        this.operation = operation;
    }

    public String getOperation() {
        // Any char other than OP_ADD, OP_DEL or OP_MOD reads as "generic".
        switch (getOp()) {
            case OP_ADD:
                return OP_ADD2; 
            case OP_DEL:
                return OP_DEL2;
            case OP_MOD:
                return OP_MOD2;
            default:
                return OP_GEN2;
        }
    }

    /**
     * Sets the attribute attr in the hashtable
     * @param attr The attribute being set
     */
    public void set(AttributeInterface attr) {
        setAttribute(attr);
    }

    /**
     * Sets the attribute attr in the hashtable
     * @param attr The attribute being set
     */
    public void setAttribute(AttributeInterface attr) {
        // Keyed by the attribute's own name, replacing one whose name differs only in case; a null
        // name throws NullPointerException from Hashtable.
        removeAttribute(attr.getName());
        data.put(attr.getName(), attr);
        addAttributeName(attr.getName());
    }

    /**
     * Sets the attribute named key to the given value. An AttributeInterface
     * value is stored as is; any other value is wrapped in a new Attribute.
     * A null value removes the attribute.
     * @param key The name of the attribute being set
     * @param value The value to be assigned to the attribute
     */
    public void setAttribute(Object key, Object value) {
        // A null value removes the attribute instead of storing it.
        if (value == null) {
            removeAttribute(key);
            return;
        }
        // an attribute whose name differs only in case is replaced
        removeAttribute(key);
        addAttributeName(key);
        if (value instanceof AttributeInterface) {
            // set the name correctly
            ((AttributeInterface) value).setName(key.toString());
            data.put(key, value);
        }
        else {
            // Other values are wrapped as a single-valued attribute with ATTRIBUTE_REPLACE.
            data.put(key, new Attribute(key.toString(), value));
        }
    }

    /**
     * Returns the attribute with the given name, creating it if it does not exist
     * @param nam The name of the attribute
     * @return an attribute
     */
    public Attribute newAttribute (java.lang.String nam) {
        // The lookup ignores case, so asking for "CN" when "cn" exists returns the "cn" attribute.
        if (getAttribute(nam) != null)
            return getAttribute(nam);
        addAttributeName(nam);
        Attribute a = new Attribute (nam);
        data.put(nam, a);
        return a;
    }

    /**
     * used when we want to add a value to multi-valued attribute in the Entry
     * @param key The name of the attribute 
     * @param value The new value of the attribute
     */
    public void addAttributeValue(java.lang.Object key, java.lang.Object value) {
        Attribute t = getAttribute(key);
        if (t != null)             
            t.addValue(value);
        else {
            // When the attribute is missing, a null value goes to setAttribute, which removes
            // rather than adds.
            setAttribute(key, value);
        }
    }

    /**
     * used when we wish to merge a list of values into a existing Entry data
     * attribute
     * @param key The name of the attribute
     * @param values The list to add to the attribute
     */
    public void mergeAttributeValue(java.lang.Object key, AttributeInterface values) {
        Attribute t = getAttribute(key);
        if (t == null)
            t = newAttribute(key.toString());
        // Values are appended, so duplicates are kept; a missing attribute is created first.
        for (int i = 0; i < values.size(); i++) {
            Object o = values.getValue(i);
            t.addValue(o);
        }
    }

    /**
     * used when we wish to retrieve the attribute of name
     * @param nam The name of the attribute
     * @return the Attribute associated with the name
     */
    public Attribute get(java.lang.Object nam) {
        return(getAttribute(nam));
    }

    public Attribute getAttribute(java.lang.Object key) {
        // String keys are matched ignoring case, then exact lookup is the fallback. A stored value
        // that is not an Attribute throws ClassCastException.
        if (key instanceof String) {
            Object useKey = lowerCaseMap.get(((String) key).toLowerCase());
            if (useKey != null) {
                return (Attribute) data.get(useKey);
            }
        }
        return (Attribute) data.get(key);
    }

    public String[] getAttributeNames() {
        // Order follows Hashtable enumeration and is unspecified.
        String[] names = new String[data.size()];
        Enumeration enum1 = data.keys();
        int i = 0;
        while (enum1.hasMoreElements()) 
            names[i++] = (String) enum1.nextElement();
        return names;
    }

    public java.util.Collection getAttributeCollection() {
        ArrayList al = new ArrayList();
        Enumeration enum1 = data.keys();
        while (enum1.hasMoreElements()) 
            al.add(enum1.nextElement());
        return al;
    }

    /**
     * used when we wish to retrieve the String representation of an attribute
     * @param nam The name of the attribute
     * @return the String representation of an attribute
     */
    public String getString(java.lang.Object nam) {
        // Gives the first value as text, or null when the attribute is absent or has no values.
        Attribute p = getAttribute(nam);
        if (p != null) 
            return p.getValue();
        return null;
    }

    /**
     * used when we wish to retrieve the Object representation of an attribute
     * @param nam The name of the attribute
     * @return the Object representation of an attribute
     */
    public java.lang.Object getObject(java.lang.Object nam) {
        Attribute p = getAttribute(nam);
        if (p != null) 
            return p.getValue(0);
        return null;
    }

    /**
     * Removes attribute given a name
     * @param nam The name of the attribute being removed
     */
    public void removeAttribute(java.lang.Object nam) {
        // The exact key first, else the one the name finds ignoring case.
        Object key = (nam instanceof String) ? lowerCaseMap.get(((String) nam).toLowerCase()) : null;
        if (key == null || data.containsKey(nam))
            key = nam;
        data.remove(key);
        removeAttributeName(key);
    }

    public void removeAllAttributes() {
        Enumeration enum1 = data.keys();
        while (enum1.hasMoreElements()) {
            Object key = enum1.nextElement();
            removeAttribute(key);
        }
    }

    /**
    * Returns the number of attributes in the Entry
    */
    public int size() {
        return data.size();
    }

    /**
     * Renders the Entry as a bracketed, comma separated list of its attributes
     * @return string
     */
    public java.lang.String toString() {
        // For example, attributes cn=x and sn=y give "[cn:x, sn:y]", in unspecified order.
        String str = "[";
        String [] keys = getAttributeNames();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0)
                str += ", ";
            str = str + getAttribute(keys[i]).toString();
        }
        str = str + "]";
        return str;
    }

    /**
     * Lookup ignores case; an unknown or null name gives null.
     */
    public Object getProperty(Object nam) {
        if (nam == null)
            return null;
        Object lname = lowercaseProps.get(nam.toString().toLowerCase());
        if (lname == null)
            return null;
        return properties.get(lname);
    }

    public void setProperty(Object nam, Object val) {
        // A null value removes the property. A null name throws NullPointerException.
        // Names that differ only in case are one property.
        if (val == null) {
            Object old = lowercaseProps.remove(nam.toString().toLowerCase());
            properties.remove(old != null ? old : nam);
        }
        else {
            Object old = lowercaseProps.put(nam.toString().toLowerCase(), nam);
            if (old != null)
                properties.remove(old);
            properties.put(nam, val);
        }
    }

    public boolean hasProperty(String nam) {
        if (nam == null)
            return false;
        return lowercaseProps.containsKey(nam.toLowerCase());
    }

    public String[] getPropertyNames() {
        String[] names = new String[properties.size()];
        Enumeration enum1 = properties.keys();
        int i = 0;
        while (enum1.hasMoreElements()) 
            names[i++] = (String) enum1.nextElement();
        return names;
    }

    /**
     * Properties are copied before attributes. Attributes with the same name replace existing ones
     * whole, and the attribute objects end up shared with e.
     */
    public void merge(Entry e) { 
        String[] keys = e.getPropertyNames();
        for (int i = 0; i < keys.length; i++) {
            setProperty(keys[i], e.getProperty(keys[i]));
        }
        keys = e.getAttributeNames();
        for (int i = 0; i < keys.length; i++) {
            setAttribute(keys[i], e.getAttribute(keys[i]));
        }
    }
}
