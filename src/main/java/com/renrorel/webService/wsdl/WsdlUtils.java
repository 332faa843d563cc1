package com.renrorel.webService.wsdl;

import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;
import com.renrorel.webService.IOAttribute;

import java.io.FileNotFoundException;
import java.util.Vector;

import javax.wsdl.WSDLException;

/**
 * Static helpers that match an Entry against web service attributes and write a generated WSDL
 * file.
 */
public class WsdlUtils
{
    /**
     * Matches an entry against the attributes. The entry must contain object
     * values for ALL the attributes. In order for a positive result please
     * validate the length of the attributes and the entry are equal.
     *
     * @param entry
     *            the entry to match with the attributes.
     * @param wsdlAttributes
     *            the web service attributes.
     * @return true of false depending on the results of the search.
     */
    public static boolean entryMatchesWsdlAttributesStrict(Entry entry, Vector wsdlAttributes)
    {
        // Differing counts fail before any attribute is looked at. An empty entry and an empty
        // attribute Vector match.
        if (entry.size() != wsdlAttributes.size())
            return (false);
        return (entryMatchesWsdlAttributes(entry, wsdlAttributes));
    } // entryMatchesWsdlAttributesStrict()


    /**
     * Search through the given entry to find if this entry contains the web
     * attribute with a value of the web attribute's class.
     *
     * @param entry
     *            the entry to search through
     * @param webAttribute
     *            the web attribute to search for in entry.
     * @return true if the entry contains the web attribute, false otherwise.
     */
    public static boolean entryContainsWebAttribute(Entry entry, IOAttribute webAttribute)
    {
        // Only the class of the first value is compared with the attribute's class, and later
        // values are not checked. A missing attribute or one with no values does not match.
        boolean foundWebAttribute = false;
        // get the attribute from the entry.
        Attribute tmpAttr = entry.getAttribute(webAttribute.getAttrName());
        // Check if we have found the attribute, and that the values are of
        // object type, otherwise this attribute isn't valid to search against.
        if (tmpAttr != null)
            if (tmpAttr.size() > 0)
                if (tmpAttr.getValue(0).getClass().equals(webAttribute.getAttrClass()))
                    foundWebAttribute = true;
        return (foundWebAttribute);
    } // entryContainsWebAttribute()


    /**
     * Matches an entry against the attributes. Note: the entry must contain
     * object values for ALL the attributes. In order for a positive result
     * please validate the length of the attributes and the entry are equal.
     *
     * @param entry
     *            the entry to match with the attributes.
     * @param wsdlAttributes
     *            the web service attributes.
     * @return true of false depending on the results of the search.
     */
    public static boolean entryMatchesWsdlAttributes(Entry entry, Vector wsdlAttributes)
    {
        IOAttribute tmpWA;
        // The scan stops at the first attribute the entry lacks. An empty attribute Vector always
        // matches.
        boolean goAndScan = true;
        // go through the web service list of attributes.
        for (int i = 0; goAndScan && i < wsdlAttributes.size(); i++)
        {
            // get the current web attribute.
            tmpWA = (IOAttribute) wsdlAttributes.get(i);
            // check that this attribute is found in the entry, we can't make a
            // match
            // with a missing attribute.
            if (!entryContainsWebAttribute(entry, tmpWA))
                goAndScan = false;
        } // for loop iterating through WS matching attributes.
        return (goAndScan);
    } // entryMatchesWsdlAttributes()

    public static void generateWsdlByOperationNames(String fileName,
                                                    Vector operationNames,
                                                    String locationUrl,
                                                    String nameSpace,
                                                    String baseName)
                                                    throws WSDLException, FileNotFoundException
    {
        // If building the definition throws, the file is never opened, so an existing file at
        // fileName is left as it was.
        WsdlCreator wsdlCreator = new WsdlCreator(operationNames, locationUrl, nameSpace, baseName);
        wsdlCreator.writeToFile(fileName);
    } // generateWsdlByOperationNames()


} // WsdlUtils class
