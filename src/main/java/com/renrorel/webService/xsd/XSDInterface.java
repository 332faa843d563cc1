package com.renrorel.webService.xsd;

/**
 * This interface defines methods to parse (deserialize) string representation of the xsd primitive 
 * type value to its java data type presentation and to serialize java data value to its xsd type string 
 * presentation.
 * 
 */
public interface XSDInterface 
{
    /**
     * Returns JAVA data type of the particular primitive.
     * 
     * @return String name of the primitive java data type.
     */
	public String getJavaType();
    /**
     * Returns XSD type of the particular primitive.
     * 
     * @return String name of the primitive XSD type.
     */
	public String getXSDType();
    /**
     * Parses string value of primitive to its java data type instance.
     * 
     * @return Object of primitive java data type.
     * @param value Serialized (string) value of the primitive.
     * @throws XSDException If an exceptional condition occurs during parsing.
     */
	public Object parse(String value) throws XSDException;
    /**
     * Returns a string representation of the primitive value.
     * 
     * @return String Serialized (string) value of the primitive.
     * @param object Object of primitive java data type.
     */
	public String toString(Object object);
}
