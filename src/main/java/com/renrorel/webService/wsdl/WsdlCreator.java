package com.renrorel.webService.wsdl;

import com.ibm.wsdl.extensions.soap.SOAPAddress;
import com.ibm.wsdl.extensions.soap.SOAPBinding;
import com.ibm.wsdl.extensions.soap.SOAPBody;
import com.ibm.wsdl.extensions.soap.SOAPOperation;
import com.ibm.wsdl.xml.WSDLWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.QName;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.DefinitionFactory;

/**
 * This class is used to create a WSDL files with given operation names.
 *
 */
public class WsdlCreator
{
    // namespace of the wsdl:definition element.
    private static final String DEFINITION_NAMESPACE = "";

    // xsd namespace prefix
    private static final String XML_SCHEMA_PREFIX = "xsd";

    // xsd namespace
    private static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    // project namespace prefix
    private static final String THIS_NAMESPACE_PREFIX = "tns";

    // postfixes to names of various elements in the WSDL.
    private static final String SERVICE_NAME_SUFFIX = "Service";
    /**
     * Each suffix is appended to the definition name. A definition name "Quote" gives the service
     * "QuoteService", the port "QuotePort", the binding "QuoteBinding" and the port type
     * "QuotePortType".
     */
    private static final String PORT_NAME_SUFFIX = "Port";
    private static final String BINDING_NAME_SUFFIX = "Binding";
    /**
     * The rpc style goes with the "encoded" body use and the SOAP encoding style that every
     * soap:body gets. Parts are declared by XSD type rather than by element, as createPart does.
     */
    private static final String SOAP_BINDING_STYLE = "rpc";
    private static final String BINDING_TRANSPORT_URI = "http://schemas.xmlsoap.org/soap/http";
    private static final String PORT_TYPE_NAME_SUFFIX = "PortType";
    private static final String SOAP_BODY_USE = "encoded";
    private static final String SOAP_ENCODING_NAMESPACE =  "http://schemas.xmlsoap.org/soap/encoding/";
    /**
     * Message names are the operation name plus one of these. "getQuote" gives "getQuoteRequest"
     * and "getQuoteResponse".
     */
    private static final String INPUT_MESSAGE_NAME_SUFFIX = "Request";
    private static final String OUTPUT_MESSAGE_NAME_SUFFIX = "Response";

    private Vector mOperationNames = null; // user given operation names.
    private String mThisNamespace = null; // user defined WSDL namespace.
    private String mDefinitionName = null; // user defined base name of project.
    private String mWebServiceLocation = null; // the location of the web
                                               // service.

    // JWSDL generated Definition object used to later generate the WSDL.
    private Definition mDefinition = null;

    /**
     * Constructor that takes the operation names to add to the created WSDL
     * file.
     *
     * @param operationNames
     *            operation names to add to the created WSDL file.
     * @param webServiceLocation
     *            the location URL of the web service.
     * @param thisNamespace
     *            WSDL targetNamespace.
     * @param definitionName
     *            name of WSDL definitions element.
     * @throws WSDLException
     *             if there is a problem creating the internal WSDL
     *             representation.
     */
    public WsdlCreator(Vector operationNames, String webServiceLocation, String thisNamespace,
                       String definitionName) throws WSDLException
    {
        // The caller's Vector is kept by reference, but it is read only while the constructor
        // runs. Changes the caller makes afterwards do not reach the written file. A null Vector
        // fails with NullPointerException when the port type is built.
        mOperationNames = operationNames;
        mThisNamespace = thisNamespace;
        mDefinitionName = definitionName;
        mWebServiceLocation = webServiceLocation;
        // Create the Definition object.
        createDefinition();
    } // WsdlCreator()

    /**
     * Writes the WSDL to a file.
     *
     * @param filePath
     *            the path to store the file.
     * @throws WSDLException
     *             if there is an exception writing the WSDL.
     * @throws FileNotFoundException
     *             if the file cannot be opened for writing.
     */
    public void writeToFile(String filePath) throws WSDLException, FileNotFoundException
    {
        // Make sure the Definition object was created correctly.
        if (mDefinition != null)
            // Write the WSDL file to a file using the stored Definition object.
            WSDLWriter.writeWSDL(mDefinition, new FileOutputStream(filePath));
        else
            // Throw an exception that the object was incorrectly created.
            throw new WSDLException(getClass().getName(), "the object was incorrectly created.");
    } // writeToFile()

    /**
     * Goes through the process of creating the WSDL 'Definition'
     */
    protected void createDefinition() throws WSDLException
    {
        // Get an instance of the definition factory
        DefinitionFactory factory = DefinitionFactory.newInstance();
        // Every create call below takes its objects from this Definition, so it must exist before
        // addService runs.
        mDefinition = factory.newDefinition();
        // Set the QName
        mDefinition.setQName(new QName(DEFINITION_NAMESPACE, mDefinitionName));
        // Set the namespaces
        mDefinition.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
        mDefinition.addNamespace(XML_SCHEMA_PREFIX, XML_SCHEMA_NAMESPACE);
        // The "tns" prefix is bound to the same namespace that becomes targetNamespace. The QNames
        // built with mThisNamespace below therefore share the target namespace.
        mDefinition.addNamespace(THIS_NAMESPACE_PREFIX, mThisNamespace);
        // Set the targetNamespace
        mDefinition.setTargetNamespace(mThisNamespace);
        // Add the service
        addService();
    } // createDefinition()

    /**
     * Goes through the process of creating the WSDL 'Service'
     */
    protected void addService()
    {
        // Create a service
        Service service = mDefinition.createService();
        // Set the QName
        service
                .setQName(new QName(mThisNamespace, mDefinitionName
                        + WsdlCreator.SERVICE_NAME_SUFFIX));
        // Add the port
        service.addPort(createPort());
        // Add the service to the Definition object
        mDefinition.addService(service);
    } // addService()

    /**
     * Goes through the process of creating the WSDL 'Port'
     *
     * @return The created 'Port'
     */
    protected Port createPort()
    {
        // This builds the only port of the only service. createBinding is called from here, so the
        // binding, port type and all messages are created and registered as a side effect of
        // building the port.
        Port port = mDefinition.createPort();
        // Set the name
        port.setName(mDefinitionName + PORT_NAME_SUFFIX);
        // Set the 'Binding'
        port.setBinding(createBinding());
        // Create the SOAP address and an extensibility element
        SOAPAddress soapAddress = new SOAPAddress();
        // Set the location
        soapAddress.setLocationURI(mWebServiceLocation);
        // Add the 'SOAPAddress' to the 'Port'
        port.addExtensibilityElement(soapAddress);
        // Return the port
        return port;
    } // createPort()

    /**
     * Goes through the process of creating the WSDL 'Binding'
     *
     * @return the created 'Binding'
     */
    protected Binding createBinding()
    {
        // Create the binding
        Binding binding = mDefinition.createBinding();
        binding.setQName(new QName(mThisNamespace, mDefinitionName
                + WsdlCreator.BINDING_NAME_SUFFIX));
        // The binding is marked as defined in this document rather than only referenced by QName.
        // The port type, operations and messages get the same flag.
        binding.setUndefined(false);
        // The port type, with its operations and messages, is added to the definition before any
        // binding operation exists. Both loops walk mOperationNames in the same order, so the n-th
        // binding operation has the same name as the n-th port type operation.
        binding.setPortType(createPortType());
        // Go through all operation names and create binding
        // operations for them.
        for (int i = 0; i < mOperationNames.size(); i++)
            // Create 'BindingOperations' for the input and output
            binding.addBindingOperation(createBindingOperation((String) mOperationNames.get(i)));
        // Create the 'SOAPBinding'
        SOAPBinding soapBinding = new SOAPBinding();
        // Set the 'style'
        soapBinding.setStyle(WsdlCreator.SOAP_BINDING_STYLE);
        // Set the 'transportURI'
        soapBinding.setTransportURI(WsdlCreator.BINDING_TRANSPORT_URI);
        // Add the SOAPBinding extension
        binding.addExtensibilityElement(soapBinding);
        // Add the 'Binding' object to the 'Definition' object
        mDefinition.addBinding(binding);
        // Return the created binding
        return binding;
    } // createBinding()

    /**
     * Goes through the process of creating the WSDL 'PortType'
     *
     * @return the created 'PortType'
     */
    protected PortType createPortType()
    {
        // Create the portType
        PortType portType = mDefinition.createPortType();
        // Set the qName
        portType.setQName(new QName(mThisNamespace, mDefinitionName
                + WsdlCreator.PORT_TYPE_NAME_SUFFIX));
        // Each name yields one request-response operation and two messages. An empty Vector gives
        // a port type with no operations.
        portType.setUndefined(false);
        // Go through all operation names and create operations for them
        for (int i = 0; i < mOperationNames.size(); i++)
            portType.addOperation(createOperation((String) mOperationNames.get(i)));
        // Add the portType to the definition
        mDefinition.addPortType(portType);
        // createBinding calls this exactly once, so the definition holds a single port type.
        return portType;
    } // createPortType()

    /**
     * Goes through the process of creating the WSDL 'Operation'
     *
     * @param operationName
     *            the name of the operation
     * @return the created 'Operation'
     */
    protected Operation createOperation(String operationName)
    {
        Operation operation = mDefinition.createOperation();
        operation.setName(operationName);
        // Set the style of the operation
        operation.setStyle(OperationType.REQUEST_RESPONSE);
        // Every operation is request-response, so an input and an output message are always made
        // for it.
        operation.setUndefined(false);
        // The input is built first, so the request message is registered before the response
        // message of the same operation.
        operation.setInput(createInput(operationName));
        operation.setOutput(createOutput(operationName));
        return operation;
    } // createOperation()

    /**
     * Goes through the process of creating the WSDL 'Input'
     *
     * @param operationName
     *            the name of the operation to create the input for
     * @return the created 'Input'
     */
    protected Input createInput(String operationName)
    {
        // createMessage also adds the message to the definition; the Input only points at it.
        Message msg = createMessage(operationName, true);
        Input input = mDefinition.createInput();
        input.setMessage(msg);
        return input;
    } // createInput()

    /**
     * Goes through the process of creating the WSDL 'Output'
     *
     * @param operationName
     *            the name of the operation to create the output for
     * @return the created 'Output'
     */
    protected Output createOutput(String operationName)
    {
        Message msg = createMessage(operationName, false);
        Output output = mDefinition.createOutput();
        output.setMessage(msg);
        return output;
    } // createOutput()

    /**
     * Creates an internal WSDL Message
     *
     * @param operationName
     *            the name of the operation to create the message for
     * @param isInput
     *            is this message for the input or output interface
     * @return the created 'Message'
     */
    protected Message createMessage(String operationName, boolean isInput)
    {
        Message msg = mDefinition.createMessage();
        // Based on if it's for input or output create names accordingly
        String suffix = null;
        if (isInput)
            suffix = WsdlCreator.INPUT_MESSAGE_NAME_SUFFIX;
        else
            suffix = WsdlCreator.OUTPUT_MESSAGE_NAME_SUFFIX;
        // For example, "getQuote" in namespace "urn:quote" gives the message QName
        // {urn:quote}getQuoteRequest.
        msg.setQName(new QName(mThisNamespace, operationName + suffix));
        msg.setUndefined(false);
        // Each message gets exactly one part, built from the values passed here.
        msg.addPart(createPart("", ""));
        // Add current message to the definition
        mDefinition.addMessage(msg);
        return msg;
    } // createMessage()

    /**
     * Creates an internal WSDL 'Part'
     *
     * @param name
     *            the name of the part
     * @param typeName
     *            the XSD type of the part
     * @return the created 'Part'
     */
    protected Part createPart(String name, String typeName)
    {
        // The part's type is a QName in the XML Schema namespace, so typeName is taken as an XSD
        // local name.
        Part part = mDefinition.createPart();
        // Set the name of the part
        part.setName(name);
        // Set the QName (XSD class)
        part.setTypeName(new QName(XML_SCHEMA_NAMESPACE, typeName));
        return part;
    } // createPart()

    /**
     * Creates an internal WSDL 'BindingOperation'
     *
     * @param operationName
     *            the name of the operation that the binding operation is for
     * @return the created 'BindingOperation'
     */
    protected BindingOperation createBindingOperation(String operationName)
    {
        BindingOperation bindingOperation = mDefinition.createBindingOperation();
        bindingOperation.setName(operationName);
        // Create the input and output for the binding operation
        BindingInput input = mDefinition.createBindingInput();
        // Input and output share one SOAPBody instance below. A change made to it through either
        // one shows in both.
        BindingOutput output = mDefinition.createBindingOutput();
        // Create the 'SOAPBody' tag
        SOAPBody soapBodyInput = createSoapBody();
        // Add the SOAP body tag to the input of the binding operation
        input.addExtensibilityElement(soapBodyInput);
        // Add the SOAP body tag to the output of the binding operation
        output.addExtensibilityElement(soapBodyInput);
        // Set the input and output for the binding operation
        bindingOperation.setBindingInput(input);
        bindingOperation.setBindingOutput(output);
        // Create the soap operation
        SOAPOperation soapOperation = new SOAPOperation();
        // Set the soapActionURI
        soapOperation.setSoapActionURI(mThisNamespace + "#" + operationName);
        // Add the SOAPOperation extensibility element
        bindingOperation.addExtensibilityElement(soapOperation);
        // The SOAPAction set above is the namespace, then "#", then the operation name. For
        // example, "urn:quote" and "getQuote" give "urn:quote#getQuote".
        return bindingOperation;
    } // createBindingOperation()

    /**
     * Creates the soap body element for WSDL
     *
     * @return the created soap body element
     */
    protected SOAPBody createSoapBody()
    {
        // A new SOAPBody is made per call, but createBindingOperation makes one call for both
        // directions.
        SOAPBody result = new SOAPBody();
        result.setUse(WsdlCreator.SOAP_BODY_USE);
        Vector encodingStyles = new Vector();
        // The list holds exactly one URI, the SOAP encoding namespace, to match the "encoded" use
        // set above.
        encodingStyles.add(WsdlCreator.SOAP_ENCODING_NAMESPACE);
        result.setEncodingStyles(encodingStyles);
        // The body namespace is the target namespace, so every operation's input and output bodies
        // share it.
        result.setNamespaceURI(mThisNamespace);
        return result;
    } // createSoapBody()

} // WsdlCreator class
