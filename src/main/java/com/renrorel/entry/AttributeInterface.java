package com.renrorel.entry;

/**
* <p>Interface for the Attribute class which stores attribute data in an Entry.
*/
public interface AttributeInterface {
    /**
    * Sets the first value of the attribute to the value supplied
    */
    public void setValue (java.lang.Object value);

    /**
    * Replaces the value at index idx with the one supplied
    */
    public void setValue (int idx, Object value);

    /**
    * Adds this value to a list of values in the attribute
    */
    public void addValue (java.lang.Object value);

    /**
     * returns an object represented by a value at index i.
     * @return the object
     */
    public java.lang.Object getValue (int i);

    /**
     * Values come back in insertion order. Entry casts stored attributes to Attribute when reading
     * them back, so other implementations kept in an Entry cause a ClassCastException on lookup.
     */
    public java.lang.Object[] getValues ();

    /**
    * Retrieves the first value in the attributes list of values
    */
    public java.lang.String getValue ();

    /**
    * Returns the number of values in the attribute
    */
    public int size();

    /** 
    * Determines if the value is set in the attribute
    * @param val The value being searched for
    * @return True or false depending on whether the value exists
    */ 
    public boolean contains (java.lang.Object val);

    /**
    * returns the name of the attribute
    * @return the name of the attribute
    */
    public java.lang.String getName ();

    /**
    * sets the name of the attribute
    * @param nam the name of the attribute
    */
    public void setName (java.lang.String nam);
}
