package com.renrorel.entry;

/**
* <p>Interface for Entry objects
*/
public interface EntryInterface {
    /**
    * Stores the given attribute
    * @param value The attribute to set
    */
    public void setAttribute (AttributeInterface value);

    /**
    * Sets an attribute to an object. If the value is an AttributeInterface
    * instance, then it is stored as the attribute, otherwise
    * it will be used as the value to set for the attribute
    */
    public void setAttribute (java.lang.Object name, java.lang.Object value);

    /**
     * returns the Attribute of name nam
     * @param nam the name of the attribute we wish to get
     */
    public Attribute getAttribute (java.lang.Object nam);

    /**
     * In Entry the order is unspecified.
     */
    public String[] getAttributeNames();

    /**
     * Entry returns the first value as text, or null if the attribute is absent or empty.
     */
    public String getString(java.lang.Object nam);

    public int size();

    /**
     * Entry treats removing an absent name as a no-op.
     */
    public void removeAttribute(java.lang.Object nam);
}
