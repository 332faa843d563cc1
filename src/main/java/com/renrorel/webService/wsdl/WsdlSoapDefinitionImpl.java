package com.renrorel.webService.wsdl;

import com.renrorel.webService.IOAttribute;
import com.renrorel.webService.xsd.JavaXSDMap;
import com.ibm.wsdl.extensions.soap.SOAPAddress;
import com.ibm.wsdl.extensions.soap.SOAPBody;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ibm.wsdl.extensions.soap.SOAPOperation;
import com.ibm.wsdl.xml.WSDLReader;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;

/**
 * This class extracts data from a SOAP wsdl file. The data extracted is:
 * Operation Names, Location, SOAPAction.
 *
 */
public class WsdlSoapDefinitionImpl implements WsdlSoapDefinition
{
    // Namespace of the SOAP extensions.
    public static final String NAME_SPACE_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    /**
     * This is the message of the exception thrown when a binding operation lacks soap:operation,
     * or when its input or output lacks soap:body.
     */
    public static final String EXC_MISSING_BINDING_SOAP_EXT = "Missing binding SOAP extention element.";

    /**
     * This is a static setting of the reader, so it is made once when the class loads rather than
     * once per read.
     */
    static
    {
        // Set verbose to false
        WSDLReader.setVerbose(false);
    }

    /**
     * Holds the parsed document. The constructor copies everything the getters need from it into
     * the maps below.
     */
    private Definition mWsdl = null; // Used for reading and storing the WSDL
                                     // data.

    private Vector mOperationNames = null; // Array containing all operation
                                           // names of WSDL.
    private Hashtable mOperationInputAttributes = null; // Hashtable containing
                                                        // the input attributes
                                                        // for every
                                                        // operation.
    private Hashtable mOperationOutputAttributes = null; // Hashtable containing
                                                         // the output
                                                         // attributes for every
                                                         // operation.
    private Hashtable mOperationInputNamespace = null; // Hashtable containing
                                                       // the operation input
                                                       // namespace for every
                                                       // operations.
    private Hashtable mOperationOutputNamespace = null; // Hashtable containing
                                                        // the operation output
                                                        // namespace for every
                                                        // operations.
    private Hashtable mOperationInputEncodingStyle = null;
    private Hashtable mOperationOutputEncodingStyle = null;
    /**
     * All these maps are keyed by the operation name in lower case, while mOperationNames keeps
     * the names as written. Every getter lower-cases its argument, so "GetQuote" and "getquote"
     * find the same entry. A null name throws NullPointerException.
     */
    private Hashtable mOperationSoapAction = null; // Hashtable containing the
                                                   // SOAPAction for every
                                                   // operation of the WSDL.
    private Hashtable mOperationLocation = null; // Hashtable containing the
                                                 // location URL for every
                                                 // operation of the WSDL.

    /**
     * Construct an object from a WSDL file.
     *
     * @param wsdlURL
     *            the URL to the WSDL file to parse.
     * @throws Exception
     *             if there was an error parsing the WSDL.
     */
    public WsdlSoapDefinitionImpl(String wsdlURL) throws Exception
    {
        // The whole WSDL is read and extracted here. A parse error or a missing SOAP element makes
        // construction fail, so no half-filled instance is ever returned.
        mWsdl = WSDLReader.readWSDL(null, wsdlURL);
        extractWsdlData();
    } // WsdlSoapDefinitionImpl(String)


    /**
     * Parse the data from the WSDL file.
     * @throws Exception
     */
    private void extractWsdlData() throws Exception
    {
        // This must run first, because extractOperationsAttributes walks mOperationNames, which
        // this call fills.
        extractOperationsNamesAndBindings();
        extractOperationsAttributes();
    } // extractWsdlData()


    /**
     * @return the operation names found in the WSDL file.
     * @throws Exception
     */
    public Vector getOperationNames() throws Exception
    {
        // After construction this field is never null. The copy is shallow: callers cannot change
        // this instance's list, but they share its String elements.
        if (mOperationNames != null)
            return ((Vector) mOperationNames.clone());
        else
            return (null);
    } // getOperationNames()


    /**
     * @param operationName
     *            the operation name to retrieve the input attributes for.
     * @return a vector containing the input attributes of the operation. If the
     *         operation name isn't found it will return null. If the
     *         operation does not have any inputs it will return an empty
     *         vector.
     * @throws Exception
     */
    public Vector getOperationInputAttributes(String operationName) throws Exception
    {
        // Returns null only for names absent from mOperationNames. A name found there with no
        // matching port type operation maps to an empty Vector. The clone is shallow, so the
        // IOAttribute objects are shared with this instance.
        Vector operationInAttrs = (Vector) mOperationInputAttributes.get(operationName.toLowerCase());
        if (operationInAttrs != null)
            return ((Vector) operationInAttrs.clone());
        else
            return (null);
    } // getOperationInputAttributes()


    /**
     * @param operationName
     *            the operation name to retrieve the output attributes for.
     * @return a vector containing the output attributes of the operation. If
     *         the operation name isn't found it will return null. If the
     *         operation does not have any outputs it will return an empty
     *         vector.
     * @throws Exception
     */
    public Vector getOperationOutputAttributes(String operationName) throws Exception
    {
        // The same lookup and copy rules apply as for the input attributes.
        Vector operationOutAttrs = (Vector) mOperationOutputAttributes.get(operationName.toLowerCase());
        if (operationOutAttrs != null)
            return ((Vector) operationOutAttrs.clone());
        else
            return (null);
    } // getOperationOutputAttributes()


    /**
     * Returns the input namespace of the given operation, or null if the
     * operation isn't defined or its soap:body names no namespace.
     *
     * @param operationName
     *            the operation to find the namespace for.
     * @return the namespace of the given operation.
     */
    public String getOperationInputNamespace(String operationName)
    {
        // Returns null for a name the WSDL does not bind.
        return ((String) mOperationInputNamespace.get(operationName.toLowerCase()));
    } // getOperationInputNamespace()


    /**
     * Returns the output namespace of the given operation, or null if the
     * operation isn't defined or its soap:body names no namespace.
     *
     * @param operationName
     *            the operation to find the namespace for.
     * @return the namespace of the given operation.
     */
    public String getOperationOutputNamespace(String operationName)
    {
        return ((String) mOperationOutputNamespace.get(operationName.toLowerCase()));
    } // getOperationOutputNamespace()


    /**
     * This method exposes the available Input encoding styles of the given
     * operation.
     */
    public List getOperationInputEncodingStyle(String operationName) throws Exception
    {
        // The List is returned as stored, without the clone the attribute getters make. A change
        // made by a caller shows in later calls.
        return ((List) mOperationInputEncodingStyle.get(operationName.toLowerCase()));
    } // getOperationInputEncodingStyle()


    /**
     * This method exposes the available Output encoding styles of the given
     * operation.
     */
    public List getOperationOutputEncodingStyle(String operationName) throws Exception
    {
        return ((List) mOperationOutputEncodingStyle.get(operationName.toLowerCase()));
    } // getOperationOutputEncodingStyle()


    /**
     * Returns the SOAPAction of the given operation, or null if the operation
     * isn't defined.
     *
     * @param operationName
     *            the operation to find the SOAPAction for.
     * @return the SOAPAction of the given operation.
     * @throws Exception
     */
    public String getOperationSoapAction(String operationName) throws Exception
    {
        return ((String) mOperationSoapAction.get(operationName.toLowerCase()));
    } // getOperationSoapAction()


    /**
     * Returns the location Url to the service of the given operation, or null
     * if the operation isn't defined.
     *
     * @param operationName
     *            the operation to find the location URL for.
     * @return the location Url to the service of the given operation.
     * @throws Exception
     */
    public String getOperationLocation(String operationName) throws Exception
    {
        return ((String) mOperationLocation.get(operationName.toLowerCase()));
    } // getOperationLocation()


    /**
     * Used to get an arbitrary extensibility element out of a list of
     * extensibility elements.
     *
     * @param extensibilityElements
     *            the list containing the extensibility elements to choose from.
     * @param type
     *            desired type of extensibility element.
     * @return the first extensibility element of the given type. If an element
     *         like this isn't found then null is returned.
     */
    private ExtensibilityElement getFirstSoapElementOfType(List extensibilityElements, QName type)
    {
        // Only the first match is kept, and the loop stops once it is found. An empty list gives
        // null.
        boolean found = false;
        ExtensibilityElement element = null;
        // go through all the extensibility elements.
        for (int i = 0; !found && i < extensibilityElements.size(); i++)
        {
            // Get element
            ExtensibilityElement candidate = (ExtensibilityElement) extensibilityElements.get(i);
            // if this is the type we're looking for make found true.
            if (candidate.getElementType().equals(type))
            {
                found = true;
                element = candidate;
            } // if
        } // for loop
        return (element);
    } // getFirstSoapElementOfType()


    /**
     * Extracts the operation names, location URL, the binding operations, the
     * operation SOAPAction and the operation input/output namespace to internal
     * containers.
     */
    private void extractOperationsNamesAndBindings() throws Exception
    {
        mOperationNames = new Vector();
        mOperationInputNamespace = new Hashtable();
        mOperationOutputNamespace = new Hashtable();
        mOperationInputEncodingStyle = new Hashtable();
        mOperationOutputEncodingStyle = new Hashtable();
        mOperationSoapAction = new Hashtable();
        mOperationLocation = new Hashtable();
        // Retrieve the service elements.
        Map services = mWsdl.getServices();
        // Names are collected in the iteration order of the service map, then each port map, then
        // each binding's operation list.
        Iterator it = services.values().iterator();
        // go through all services in the current definition.
        while (it.hasNext())
        {
            // Retrieve a map containing the ports elements.
            Map ports = ((Service)it.next()).getPorts();
            Iterator it2 = ports.values().iterator();
            // go through all ports in the current service.
            while (it2.hasNext())
            {
                // Retrieve current port element.
                Port port = (Port) it2.next();
                // Retrieve the port's extensibility elements.
                List portExt = port.getExtensibilityElements();
                // go through all the extensibility elements.
                for (int i = 0; i < portExt.size(); i++)
                {
                    // Retrieve the extensibility element.
                    ExtensibilityElement portExtElm = (ExtensibilityElement) portExt.get(i);
                    // only ports with a SOAP "address" element are processed.
                    if (portExtElm.getElementType().equals(SOAPConstants.Q_ELEM_SOAP_ADDRESS))
                    {
                        // if this is Soap address, then retrieve the location
                        // url.
                        String location = ((SOAPAddress) portExtElm).getLocationURI();
                        // retrieve the current port bindings.
                        List bindingOps = port.getBinding().getBindingOperations();
                        // go through all the binding operations in the current port.
                        for (int j = 0; j < bindingOps.size(); j++)
                        {
                            // A binding operation reached through several SOAP ports is added to
                            // mOperationNames once per port, while the maps keep the values from
                            // the last port visited. Names that differ only in case share one map
                            // entry.
                            BindingOperation bindingOp = (BindingOperation) bindingOps.get(j);
                            mOperationNames.add(bindingOp.getName());
                            // Get the SOAP operation extensibility element.
                            SOAPOperation soapOp = (SOAPOperation) getFirstSoapElementOfType(bindingOp
                                    .getExtensibilityElements(), SOAPConstants.Q_ELEM_SOAP_OPERATION);
                            // if we got here then we don't have SOAPAction since we
                            // can't invoke
                            // the WSDL. It's mandatory for SOAP operation to have the
                            // SOAPAction
                            // property.
                            if (soapOp == null)
                                throw new Exception(EXC_MISSING_BINDING_SOAP_EXT);
                            // Retrieve the SOAPAction value, and save it in our
                            // dictionary.
                            String soapAction = soapOp.getSoapActionURI();
                            mOperationSoapAction.put(bindingOp.getName().toLowerCase(), soapAction);

                            // Input and output must both carry soap:body. A missing one aborts the
                            // whole read, not just this operation.
                            SOAPBody bindingInputBody = (SOAPBody) getFirstSoapElementOfType(bindingOp
                                    .getBindingInput().getExtensibilityElements(), SOAPConstants.Q_ELEM_SOAP_BODY);
                            SOAPBody bindingOutputBody = (SOAPBody) getFirstSoapElementOfType(bindingOp
                                    .getBindingOutput().getExtensibilityElements(), SOAPConstants.Q_ELEM_SOAP_BODY);
                            // If we got here then we don't have a valid binding
                            // operation that we
                            // can use.
                            if (bindingInputBody == null || bindingOutputBody == null)
                                throw new Exception(EXC_MISSING_BINDING_SOAP_EXT);

                            // Each direction keeps its own namespace, taken from its own
                            // soap:body. One without a namespace (document/literal) leaves no
                            // entry, and one without encodingStyle gives an empty list.
                            String inputNamespace = bindingInputBody.getNamespaceURI();
                            String outputNamespace = bindingOutputBody.getNamespaceURI();

                            if (inputNamespace != null)
                                mOperationInputNamespace.put(bindingOp.getName().toLowerCase(), inputNamespace);
                            if (outputNamespace != null)
                                mOperationOutputNamespace.put(bindingOp.getName().toLowerCase(), outputNamespace);

                            List inputEncodingStyle = bindingInputBody.getEncodingStyles();
                            List outputEncodingStyle = bindingOutputBody.getEncodingStyles();
                            if (inputEncodingStyle == null)
                                inputEncodingStyle = new Vector();
                            if (outputEncodingStyle == null)
                                outputEncodingStyle = new Vector();

                            mOperationInputEncodingStyle.put(bindingOp.getName().toLowerCase(), inputEncodingStyle);
                            mOperationOutputEncodingStyle.put(bindingOp.getName().toLowerCase(), outputEncodingStyle);
                            // Save the operation location.
                            mOperationLocation.put(bindingOp.getName().toLowerCase(), location);
                        } // for loop binding operations
                    } // if
                } // for loop all extensibility elements
            } // for loop all ports
        } // for loop all services
    } // extractOperationsNamesAndBindings()


    /**
     * Extracts the operation input/output attributes to internal containers.
     */
    @SuppressWarnings("unchecked")
    private void extractOperationsAttributes() throws Exception
    {
        mOperationInputAttributes = new Hashtable();
        mOperationOutputAttributes = new Hashtable();
        // Go through all the operations that are in the current definition.
        for (int i = 0; i < mOperationNames.size(); i++)
        {
            // Matching against port type operations uses the exact, case-sensitive name. The first
            // match across all port types wins, whichever port type the binding uses.
            String operationName = (String) mOperationNames.get(i);
            Operation operation = null;
            // retrieve the port types elements.
            Map portTypes = mWsdl.getPortTypes();
            boolean found = false;
            Iterator it = portTypes.values().iterator();
            // go through all the port types.
            while (!found && it.hasNext())
            {
                // Retrieve the operations element map.
                PortType portType = (PortType) it.next();
                Iterator operationsIt = portType.getOperations().iterator();
                // go through the current port type operations.
                while (!found && operationsIt.hasNext())
                {
                    // retrieve the operation element.
                    Operation tmpOperation = (Operation) operationsIt.next();
                    // check if the operation is the current operation.
                    if (tmpOperation.getName().equals(operationName))
                    {
                        // Set the current operation to be the active.
                        operation = tmpOperation;
                        found = true;
                    } // if
                } // while loop operations
            } // while loop port types

            Vector inParts = null;
            Vector outParts = null;
            Message inMessage = null;
            Message outMessage = null;
            // if we found the operation element
            if (found)
            {
                // A found operation must have both an input and an output message, since both are
                // dereferenced here.
                inMessage = operation.getInput().getMessage();
                outMessage = operation.getOutput().getMessage();
                inParts = getMessageParts(inMessage);
                outParts = getMessageParts(outMessage);
            } // if operation found
            else
            {
                // an empty vector, for emulation of operations without input
                // parts or output parts.
                inParts = new Vector();
                // Operations absent from every port type get empty Vectors, so their attribute
                // getters return empty Vectors rather than null.
                outParts = new Vector();
            } // else operation not found...
              // Save the input and output parts in a hashtable for this
              // operation
              // name.
            mOperationInputAttributes.put(operationName.toLowerCase(), inParts);
            mOperationOutputAttributes.put(operationName.toLowerCase(), outParts);
        } // for all operations loop
    } // extractOperationsAttributes()


    /**
     *
     * @param inputMessage
     *            the Message object of the operation.
     * @return a vector containing all the parts names, and their type
     *         ready for the decription object.
     * @throws Exception
     *             if the XSD type is invalid.
     */
    private Vector getMessageParts(Message inputMessage) throws Exception
    {
        // One IOAttribute is made per part, in the iteration order of the message's part map.
        Vector inputParts = new Vector();
        Map inParts = inputMessage.getParts();
        Iterator it = inParts.values().iterator();
        // go through all the parts of the current message.
        while (it.hasNext())
        {
            Part currentPart = (Part) it.next(); // current part in the
                                                 // message.
            String attrName = currentPart.getName(); // part name.
            // A part given by element rather than by type names no XSD type and is taken as a
            // string. Only the local part is mapped; the namespace is ignored.
            String attrXSDClass = currentPart.getTypeName() == null ? "string" : currentPart.getTypeName().getLocalPart(); // part
                                                                             // XSD
                                                                             // type
                                                                             // name.
            String attrClass = getXSDCorrepondingClassName(attrXSDClass);
            try
            {
                inputParts.add(new IOAttribute(attrName, attrClass));
            } // try
            catch (ClassNotFoundException cnfExc)
            {
                // A ClassNotFoundException from the IOAttribute constructor is rethrown naming the
                // XSD type. The first bad part aborts the whole read.
                throw new Exception("Invalid XSD type: " + attrXSDClass + ".");
            } // ClassNotFoundException catch
        } // while loop WSDL operations parts.
        return (inputParts);
    } // getMessageParts()


    /**
     * Takes a XSD type and queries the JavaXSDMap class for its Java
     * representation (string).
     *
     * @param xsdName
     *            the XSD type to retrieve the Java representation from.
     * @return a string containing the wrapper Java Class for the argument.
     */
    public String getXSDCorrepondingClassName(String xsdName)
    {
        return (JavaXSDMap.getJavaTypeByXSDType(xsdName));
    } // getXSDCorrepondingClassName()

    // for testing only
    public static void main(String[] args)
    {
        try
        {
            WsdlSoapDefinitionImpl definition = new WsdlSoapDefinitionImpl("d:/wsdl docs/airport.wsdl");
            // This reads the private field directly. The names keep their original case, and the
            // getters lower-case them.
            for (int i=0;i<definition.mOperationNames.size();i++)
            {
                String item = (String)definition.mOperationNames.get(i);
                System.out.println("Name: "+item);
                System.out.println("Input Namespace: "+definition.getOperationInputNamespace(item));
                System.out.println("Output Namespace: "+definition.getOperationOutputNamespace(item));
                System.out.println("Input EncodingStyle: "+definition.getOperationInputEncodingStyle(item));
                System.out.println("Output EncodingStyle: "+definition.getOperationOutputEncodingStyle(item));
                System.out.println("SOAP Action: "+definition.getOperationSoapAction(item));
                System.out.println("Location URI: "+definition.getOperationLocation(item));
                System.out.println("======================================");
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    } // main()

} // WsdlSoapDefinitionImpl class
