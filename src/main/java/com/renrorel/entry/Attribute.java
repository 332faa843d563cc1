package com.renrorel.entry;

import java.util.Vector;

/**
* <p>A class containing the named values in an Entry structure. This class
* provides a way to quickly create, display and modify attributes.
*/

public class Attribute
implements AttributeInterface, java.io.Serializable {
    /**
     * Changing this number makes previously serialized Attribute objects fail to deserialize.
     */
    static final long serialVersionUID = 6675881744901860329L;
    /**
    * Operation to replace values
    */
    public static final char ATTRIBUTE_REPLACE = 'r';
    /**
    * Operation to add values
    */
    public static final char ATTRIBUTE_ADD = 'a';
    /**
    * Operation to delete values
    */
    public static final char ATTRIBUTE_DELETE = 'd';
    private java.lang.String name;
    private java.util.Vector values = new Vector();
    private char oper;

    /**
     * Creates an empty attributes
     */
    public Attribute () {
        values = new Vector();
        oper = ATTRIBUTE_REPLACE;
    }

    /**
     * The copy gets its own value list, because setValues clones the Vector, but the value objects
     * themselves are shared with this attribute.
     */
    public Object clone () {
        Attribute a = new Attribute();
        a.setName(name);
        if (values != null)
            a.setValues(values);
        a.setOper(oper);
        return a;
    }

    /**
     * Creates an attribute with a given name
     * @param nam The name of the attribute
     */
    public Attribute (java.lang.String nam) {
        values = new Vector();
        oper = ATTRIBUTE_REPLACE;
        setName(nam);
    }

    /**
     * Creates an attribute with a given name and value
     * @param nam The name of the attribute
     * @param val The value of the attribute
     */
    public Attribute (java.lang.String nam, java.lang.Object val) {
        values = new Vector();
        oper = ATTRIBUTE_REPLACE;
        setName(nam);
        setValue(val);
    }

    /**
    * Clears out any values, attributes and operations stored in the class
    */
    public void clear () {
        if (values != null)
            values.clear();

        values = new Vector();
        name = null;
        // After clear, toString gives "null:null" until a name and value are set.
        oper = ATTRIBUTE_REPLACE;
    }

    /**
     * Checks for a value
     * @param val The value in question
     * @return true if an attribute value matches the one passed in
     */
    public boolean hasValue (java.lang.Object val) {
        return values.contains(val);
    }

    /**
    * Searches an attribute's values in a case insensitive way.
    *
    * @see #hasValue
    */
    public boolean hasValueIC (String val) {
	// Compares each value's toString, so a null element throws NullPointerException. A null val
	// also throws, unless there are no values, in which case the result is false.
	for (int i = 0; i < values.size(); i++) {
            String str = values.get(i).toString();
            if (val.equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }   

    /**
    * Same as hasValue
    * @see #hasValue
    */
    public boolean contains (java.lang.Object val) {
        return values.contains(val);
    }

    /**
     * returns the first value as a String, or null if there are no values
     */
    public java.lang.String getValue () {
        if (values.size() < 1)
            return null;
        // A null first element throws NullPointerException here.
        return values.get(0).toString();
    }

    /**
     * returns an object represented by a value at index i.
     * @return the object
     */
    public java.lang.Object getValue (int i) {
        // Any index at or past the end gives null, but a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (i < values.size())
            return values.get(i);
        return null;
    }

    public void setValues (java.util.Vector vals) {
        // Stores a shallow copy, so later changes to the caller's Vector do not reach this
        // attribute. A null vals throws NullPointerException.
        values = (Vector) vals.clone();
    }

    public java.lang.Object[] getValues () {
        // Returns a new array, so changing the array does not change the attribute.
        return values.toArray();
    }

    /**
     * sets a single value for this attribute
     * @param o the object to set the attribute to
     */
    public void setValue (java.lang.Object o) {
        // Only the first value is replaced; the others are kept. For example, [a, b] with
        // setValue(c) becomes [c, b].
        if (values.size() < 1)
            values.add(o);
        else
            values.setElementAt(o,0);
    }

    /**
    * Sets the value at index to the object passed in
    */
    public void setValue (int idx, java.lang.Object value) {
        // idx must be below size(); this never appends.
        values.setElementAt(value, idx);
    }

    /**
     * appends an object to this attribute
     * @param o the object to set the attribute to
     */
    public void addValue (java.lang.Object o) {
        values.add(o);
    }

    /**
     * returns the name of the attribute
     * @return the name of the attribute
     */
    public java.lang.String getName () {
        return name;
    }

    /**
     * sets the name of the attribute
     * @param nam the name of the attribute
     */
    public void setName (java.lang.String nam) {
        name = nam;
    }

    public char getOper () {
        return oper;
    }
    public void setOper (char c) {
        // Any char is accepted, not only the ATTRIBUTE_ constants.
        oper = c;
    }

    /**
    * Returns the number of values in this attribute
    */
    public int size() {
        return values.size();
    }

    public java.lang.String toString () {
        // Shows only the first value. For example, name "cn" with values x and y gives "cn:x".
        return(getName() +":"+ getValue());
    }


}
