package com.renrorel.webService.xsd;

import com.renrorel.webService.xsd.types.XSDBoolean;
import com.renrorel.webService.xsd.types.XSDByte;
import com.renrorel.webService.xsd.types.XSDDate;
import com.renrorel.webService.xsd.types.XSDDateTime;
import com.renrorel.webService.xsd.types.XSDDecimal;
import com.renrorel.webService.xsd.types.XSDDouble;
import com.renrorel.webService.xsd.types.XSDFloat;
import com.renrorel.webService.xsd.types.XSDInt;
import com.renrorel.webService.xsd.types.XSDInteger;
import com.renrorel.webService.xsd.types.XSDLong;
import com.renrorel.webService.xsd.types.XSDNumber;
import com.renrorel.webService.xsd.types.XSDShort;
import com.renrorel.webService.xsd.types.XSDString;
import com.renrorel.webService.xsd.types.XSDTime;

/**
 * Class to hold and convert (serialize/deserialize) java value to its XSD representation and vice versa.
 * 
 * JavaXSDMap class can create object of specified type from string serialized value and accordingly 
 * create serialized string representation from specified object.
 * Specific serialization/deserialization (parsing) made via object which implements 
 * XSDInterface interface and type is mapped using JavaXSDMap.getTypeIndex.
 * JavaXSDMap holds java Object value and its serialized string representation. 
 * It also hold XSD and Java types information.
 * 
 * @see com.renrorel.webService.xsd.XSDInterface
 * @see com.renrorel.webService.xsd.JavaXSDMap#getTypeIndex(String value, boolean isXSDType)
 */
public class JavaXSDMap {
	
    /* Java data type object index in XSD_TYPE_MAP array. */
	private int mTypeIndex = -1;
	/* Deserialized object. */
	private Object mObject = null;
	/* Serialized string value. */
	private String mSerialized = null;

	/* Array of XSD interfaces to serializing/deserializing mapped types */
	private static final XSDInterface[] XSD_TYPE_MAP = {
		new XSDString(), 					// java.lang.String -> xsd:string
		new XSDBoolean(),					// java.lang.Boolean -> xsd:boolean
		new XSDByte(), 						// java.lang.Byte -> xsd:byte
		new XSDShort(),						// java.lang.Short -> xsd:short
		new XSDInt(),						// java.lang.Integer -> xsd:int
		new XSDLong(),						// java.lang.Long -> xsd:long
		new XSDNumber(),					// java.lang.Long -> xsd:number
		new XSDInteger(),					// java.lang.Long -> xsd:integer
		new XSDDouble(), 					// java.lang.Double -> xsd:double
		new XSDDecimal(), 					// java.lang.Double -> xsd:decimal
		new XSDFloat(), 					// java.lang.Float -> xsd:float
		new XSDDateTime(), 					// java.util.Date -> xsd:dateTime
		new XSDDate(), 						// java.util.Date -> xsd:date
		new XSDTime(), 						// java.util.Date -> xsd:time
	};


    /**
     * Constructor for the JavaXSDMap class.
     * 
     * @param   value  Object value to create serialized data of appropriate to mapped XSD type.
     * @throws  XSDException If value == null
     * @see	com.renrorel.webService.xsd.XSDInterface#toString(Object value)
     */
	public JavaXSDMap(Object value) throws XSDException
	{
		if(value == null)
		{
			throw new XSDException("JavaXSDMap constructor: object value is null!");
		}
		mObject = value;
		// The fully qualified class name, such as "java.lang.Integer", must equal a table entry's
		// Java type exactly. Any other class, including a subclass of a mapped class, falls back
		// to index 0, the string entry.
		mTypeIndex = this.getTypeIndex(mObject.getClass().getName(), false);
		// Serialization happens once, here. getSerialized returns this cached string, not a fresh
		// conversion of the object.
		mSerialized = this.getXSDInterfaceByIndex(mTypeIndex).toString(mObject);
	}

    /**
     * Constructor for the JavaXSDMap class
     * 
     * @param   xsdType      Specified value XSD datatype
     * @param   serialized   Value to deserialize to java object value of appropriate Java type.
     * @throws  XSDException If serialized == null
     * @see com.renrorel.webService.xsd.XSDInterface#parse(String serialized)
     * @see com.renrorel.webService.xsd.JavaXSDMap#getTypeIndex(String value, boolean isXSDType)
	 */
	public JavaXSDMap(String xsdType, String serialized) throws XSDException
	{
		// Only the value is checked. A null xsdType reaches getTypeIndex and fails there with a
		// NullPointerException.
		if(serialized == null)
		{
			throw new XSDException("JavaXSDMap constructor: serialized value is null!");
		}		
		mSerialized = serialized;
		// The XSD name is matched ignoring case, so "DATETIME" finds the dateTime entry. An
		// unknown name falls back to the string entry, whose parse returns the input unchanged.
		mTypeIndex = this.getTypeIndex(xsdType, true);
		// For the date and time entries, text that matches no pattern throws XSDException.
		mObject = this.getXSDInterfaceByIndex(mTypeIndex).parse(mSerialized);
	}

    /**
     * Get serialized representation of the value.
     * 
     * @return String serialized representation of java value.
     */
	public String getSerialized()
	{
		return mSerialized;
	}

    /**
     * Get java object representation of the value.
     * 
     * @return Object java representation of serialized value.
     */
	public Object getObject()
	{
		return mObject;
	}

    /**
     * Get java object XSDType.
     * 
     * @return String XSDData type of java value.
     */
	public String getXSDType()
	{
		// This reports the entry chosen at construction. A value built from "decimal" reports
		// "decimal", but one built from a Double reports "double".
		return this.getXSDInterfaceByIndex(mTypeIndex).getXSDType();
	}

    /**
     * Get java object type.
     * 
     * @return String java data type of java value.
     */
	public String getJavaType()
	{
		return this.getXSDInterfaceByIndex(mTypeIndex).getJavaType();
	}
	
    /**
     * Get XSD type for java object type.
     * 
     * @return String XSD type of specified java object type.
     */
	public static String getXSDTypeByJavaType(String javaType)
	{
		// Several entries share a Java type, so the first one in the table wins. "java.lang.Long"
		// gives "long", "java.lang.Double" gives "double" and "java.util.Date" gives "dateTime".
		return getXSDTypeByIndex(getTypeIndex(javaType, false));
	}
	
    /**
     * Get java object type for specified XSD type.
     * 
     * @return String (java data type) of specified xsd object type.
     */
	public static String getJavaTypeByXSDType(String xsdType)
	{
		// An unknown XSD type maps to index 0, so this returns "java.lang.String" rather than
		// failing.
		return getJavaTypeByIndex(getTypeIndex(xsdType, true));
	}

    /**
     * Finds index of specified type in mapping structure.
     * Note, that this function uses hard coded array of supported types.
     * Falls back to index 0 if the type is not found.
     * 
     * @param value  Type to search its index.
     * @param isXSDType Specifies if it is XSD type or java object data type (like java.lang.String)
     * @return int Index of specific mapped type.
     * @see com.renrorel.webService.xsd.JavaXSDMap#getXSDInterfaceByIndex(int i)
     */
	protected static int getTypeIndex(String value, boolean isXSDType)
	{
		// Starting at 0 means a Java type that is not found yields the string entry.
		int index = 0;		
		// value must not be null, since both branches call a method on it.
		if(isXSDType)
		{
			// search for XSDType
			for(int i = 0; i < getXSDMapSize(); i++)
			{
				// No two entries share an XSD name even ignoring case, so the first match is the
				// only match.
				if(value.equalsIgnoreCase((getXSDInterfaceByIndex(i)).getXSDType()))
				{
					return i;
				}
			}
		}
		else
		{
			// search for java data type
			for(int i = 0; i < getXSDMapSize(); i++)
			{
				// This match is exact and case-sensitive. Because the Long, Double and Date
				// entries repeat Java types, table order decides the result, so reordering the
				// table changes the XSD type chosen for those classes.
				if(value.equals((getXSDInterfaceByIndex(i)).getJavaType()))
				{
					index = i;
					break;
				}
			}			
		}
		return index;
	}

    /**
     * Returns string representation of XSD type for specified index of the mapping table
     * 
     * @return String XSD type of specified type mapping.
     * @see com.renrorel.webService.xsd.JavaXSDMap#getXSDInterfaceByIndex(int)
     */
	protected static String getXSDTypeByIndex(int index)
	{
		return getXSDInterfaceByIndex(index).getXSDType();
	}

    /**
     * Returns java data type string representation for specified index of the mapping table 
     * 
     * @return String java data type of specified XSD type mapping.
     * @see com.renrorel.webService.xsd.JavaXSDMap#getXSDInterfaceByIndex(int)
     */
	protected static String getJavaTypeByIndex(int index)
	{
		return getXSDInterfaceByIndex(index).getJavaType();
	}

    /**
     * Returns XSD interface implementation for specified index of the mapping table.
     * 
     * @return XSDInterface implementation of specified XSD type mapping.
     * @see com.renrorel.webService.xsd.JavaXSDMap#XSD_TYPE_MAP
     * @see com.renrorel.webService.xsd.XSDInterface
     */
	protected static XSDInterface getXSDInterfaceByIndex(int index)
	{
		// There is no range check. An index outside 0 to 13 throws ArrayIndexOutOfBoundsException.
		return XSD_TYPE_MAP[index];
	}

    /**
     * Get XSD mapping table size.
     * 
     * @return int size of the XSD mapping array
     */
	protected static int getXSDMapSize()
	{
		return XSD_TYPE_MAP.length;
	}
}
