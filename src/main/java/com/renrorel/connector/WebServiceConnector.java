package com.renrorel.connector;

import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;
import com.renrorel.rscSearchCriteria;
import com.renrorel.webService.IOAttribute;
import com.renrorel.webService.soap.SOAPParam;
import com.renrorel.webService.soap.SOAPUtils;
import com.renrorel.webService.wsdl.WsdlSoapDefinition;
import com.renrorel.webService.wsdl.WsdlSoapDefinitionImpl;
import com.renrorel.webService.wsdl.WsdlUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** <p>Handles the pseudo-bufferring needed for consuming
 * a web service. Creates the schema used during entry
 * processing.</p>
 */
public class WebServiceConnector extends rscConnector {


    /**
     * Connector parameter for the WSDL XML resource URL.
     */
    public static final String PARAM_WSDL_URL = "wsdlURL";

    /**
     * Connector parameter for the WSDL operation name.
     */
    public static final String PARAM_WS_OPERATION = "wsOperation";


    private WsdlSoapDefinition mWsdlDef = null;
    /**
     * This holds the connection of the call in progress. The send, receive and close steps all
     * rely on initHttpConnection having set it, so one instance serves one call at a time.
     */
    private HttpURLConnection mHttpConn = null;
    private String mWsdlUrl = null;



    /**
     * Constructor of Web Service Connector
     */
    public WebServiceConnector() {
        super();
        this.setName("Web Service Connector");
    }


    /**
     * Reads in connector parameter and creates a wsdl definition
     */
    public void initialize(Object serverhandle)
            throws Exception {

        mWsdlUrl = getParam(PARAM_WSDL_URL);
        // Trimming makes a whitespace-only URL count as empty.
        mWsdlUrl = mWsdlUrl.trim();
        if (mWsdlUrl.equals("")) {
            throw new Exception("The '" + PARAM_WSDL_URL + "' Connector "
                + "parameter is empty. Please fill it in.");
        }
        // The WSDL is parsed once here. Every later operation lookup uses this definition.
        mWsdlDef = new WsdlSoapDefinitionImpl(mWsdlUrl);
    }


    /**
     * Unused
     */
    public Entry getNextEntry()
            throws Exception {
        // This connector only answers lookups through findEntry. Iteration always yields no
        // entries.
        return null;
    }


    /**
     * Unused
     */
    public void selectEntries()
            throws Exception {
    }


    /**
     * Calls SOAP WebService based on wsdl definition
     * and configuration parameter
     *
     * @param criteria Criteria used to find an entry
     *   (not used; instead reads in input from work entry)
     * @return The result of the web service call
     * @exception Exception thrown if serious error occurs
     */
    public Entry findEntry(rscSearchCriteria criteria)
            throws Exception {

        // Every call re-reads the operation parameter and looks it up in the WSDL, so a changed
        // parameter takes effect on the next call.
        String operationName = getOperationName();
        String operationURN = getOperationURN(operationName);
        String operationSoapAction = getOperationSoapAction(operationName);
        List operationInputEncodingStyle = getOperationInputEncodingStyle(operationName);

        // The criteria object is used only to supply the current work entry. Its other contents
        // are not consulted.
        Entry currentEntry = (Entry) criteria.getCurrentEntry();

        // verify the entry contains the required data
        if (!validateInputEntryAttributes(currentEntry)) {
            throw new Exception("Work Entry Attributes do not match WSDL operation input parameters.");
        }

        // call web service
        Entry resultEntry = callSoapHttpWebService(operationSoapAction,
            SOAPUtils.createSOAPString(operationURN,
                operationInputEncodingStyle,
                operationName,
                removeRedundantAttributes(currentEntry)));

        // verify result entry contains all return data
        if (!validateOutputEntryAttributes(resultEntry)) {
            throw new Exception("AssemblyLine result Entry Attributes do not "
                + "match WSDL operation output parameters.");
        }

        // return
        return resultEntry;
    }


    /**
     * Returns the schema changes for this connector
     */
    public Object querySchema(Object ServerHandle)
            throws Exception {

        String operationName = getOperationName();
        return getSchema(mWsdlDef.getOperationInputAttributes(operationName),
                             mWsdlDef.getOperationOutputAttributes(operationName) );
    }


    /**
     * Removes all attributes in the input that are not used
     * by the web service.
     */
    protected Entry removeRedundantAttributes(Entry inputEntry)
            throws Exception {

        String operationName = getOperationName();
        // The result follows the WSDL input order. For WSDL inputs [a, b] and an entry {a, b, c},
        // it returns {a, b}.
        Vector inputAttrs = mWsdlDef.getOperationInputAttributes(operationName);
        Entry outputEntry = new Entry();
        for (int i = 0; i < inputAttrs.size(); i++) {
            IOAttribute ioAttr = (IOAttribute)inputAttrs.get(i);
            Attribute attr = inputEntry.getAttribute(ioAttr.getAttrName());
            // WSDL inputs absent from the entry are skipped rather than added empty.
            if (attr != null) {
                outputEntry.setAttribute(attr);
            }
        }
        return outputEntry;
    }


    /**
     * Verifies that the entry has at least all of the attributes
     * needed for the wsdl operation input
     */
    protected boolean validateInputEntryAttributes(Entry inputEntry)
            throws Exception {

        String operationName = getOperationName();
        return WsdlUtils.entryMatchesWsdlAttributes(inputEntry,
            mWsdlDef.getOperationInputAttributes(operationName) );
    }


    /**
     * Verifies that the entry exactly matches the same
     * output parameters as described in the wsdl.
     */
    protected boolean validateOutputEntryAttributes(Entry outputEntry)
            throws Exception {

        String operationName = getOperationName();
        return WsdlUtils.entryMatchesWsdlAttributesStrict(outputEntry,
            mWsdlDef.getOperationOutputAttributes(operationName) );
    }


    /**
     * Generates schema changes for input and output attributes
     */
    protected Vector getSchema(Vector inputAttrs, Vector outputAttrs) {

        HashSet commonAttrs = new HashSet();
        HashSet commonAttrNames = new HashSet();
        HashSet uniqueInputAttrs = new HashSet();

        // find all common attributes and unique input attributes
        // O(n^2) :(
        for (int i = 0; i < inputAttrs.size(); i++) {

            IOAttribute inputAttr = (IOAttribute)inputAttrs.get(i);
            boolean bCommon = false;
            // try to match input attr with output attr
            for (int j = 0; j < outputAttrs.size(); j++) {

                IOAttribute outputAttr = (IOAttribute)outputAttrs.get(j);
                // An attribute is common only when both name and class match. Input x:String with
                // output x:Integer yields two rows, "[in] ..." and "[out] ...".
                if (inputAttr.getAttrName().equals(outputAttr.getAttrName()) &&
                        inputAttr.getAttrClass().equals(outputAttr.getAttrClass())) {
                    // match
                    bCommon = true;
                    commonAttrs.add(inputAttr);
                    commonAttrNames.add(inputAttr.getAttrName());
                    // Only the first matching output is needed, so the search stops there.
                    break;
                }
            }
            if (!bCommon) {
                uniqueInputAttrs.add(inputAttr);
            }
        }

        // The order is [in] rows, then [in, out] rows, then [out] rows. Within the first two
        // groups the order follows HashSet iteration, so it is not stable.
        Vector schemaChanges = new Vector();
        // set unique input attributes
        for(Iterator it = uniqueInputAttrs.iterator(); it.hasNext();) {
            IOAttribute inputAttr = (IOAttribute)it.next();
            addSchemaEntry(schemaChanges, inputAttr.getAttrName(), "[in] " + inputAttr.getAttrClassName() );
        }
        // set common attributes
        for(Iterator it = commonAttrs.iterator(); it.hasNext();) {
            IOAttribute commonAttr = (IOAttribute)it.next();
            addSchemaEntry(schemaChanges, commonAttr.getAttrName(), "[in, out] " + commonAttr.getAttrClassName() );
        }
        // set unique output attributes
        for (int i = 0; i < outputAttrs.size(); i++) {
            IOAttribute outputAttr = (IOAttribute)outputAttrs.get(i);
            // Output attributes are matched by name only against the common set. Any name already
            // listed as "[in, out]" is not repeated.
            if (!commonAttrNames.contains(outputAttr.getAttrName() ) ) {
                addSchemaEntry(schemaChanges, outputAttr.getAttrName(), "[out] " + outputAttr.getAttrClassName() );
            }
        }
        return schemaChanges;
    }


    /**
     * Helper method to add an attribute name and attr type to entry
     */
    protected static void addSchemaEntry(Vector entries, String attrName, String attrClassName) {

        Entry entry = new Entry();
        entry.setAttribute("name", attrName);
        entry.setAttribute("syntax", attrClassName);
        entries.addElement(entry);
    }


    /**
     * Initializes a basic HTTP connection, sends the SOAP request
     * and tries to read in the SOAP response and close the HTTP connection.
     *
     * @param soapAction SOAP specific web service action name
     * @param soapRequest SOAP request string based on wsdl protocol
     * @exception Exception thrown if serious error occurs
     */
    protected Entry callSoapHttpWebService(String soapAction,
                                           String soapRequest)
            throws Exception {

        // get operation url, connect, and init http settings
        initHttpConnection();

        try {
            // let the HTTP connection send the SOAP string
            sendSoapHttpRequest(soapAction, soapRequest);

            // the SOAP string is received
            return receiveSoapHttpResponse();
        } finally {
            // The connection is disconnected after the response is parsed, or after a failure.
            closeHttpConnection();
        }
    }


    /**
     * Initializes the HTTP connection.
     */
    protected void initHttpConnection() throws Exception {

        // The endpoint comes from the WSDL location of the operation. A new connection is opened
        // for every call.
        String operationURL = getOperationURL(getOperationName());
        debug("Connecting to: " + operationURL);
        URL url = new URL(operationURL);

        mHttpConn = (HttpURLConnection)url.openConnection();
        // Output must be enabled before getOutputStream is called, or no request body can be sent.
        mHttpConn.setDoOutput(true);
        mHttpConn.setRequestMethod("POST");
    }

    /**
     * Closes the HTTP connection.
     */
    protected void closeHttpConnection() {

        mHttpConn.disconnect();
    }

    /**
     * Sends the SOAP request over the HTTP connection.
     */
    protected void sendSoapHttpRequest(String soapAction, String soapRequest)
            throws IOException {

        // SOAP over HTTP expects a text/xml body, and the SOAPAction header carries the operation
        // action from the WSDL.
        mHttpConn.setRequestProperty("content-type", "text/xml");
        mHttpConn.setRequestProperty("SOAPAction", soapAction);
        mHttpConn.setRequestProperty("method", "POST");
        Reader  rRequest = new BufferedReader( new StringReader( soapRequest ) );
        Writer  wRequest  = new BufferedWriter( new OutputStreamWriter(
            mHttpConn.getOutputStream() ) );
        // The request is copied in 4096-char chunks. An empty request writes no body.
        char[]  cBuf = new char[4096];
        int     iLen;
        while ( (iLen = rRequest.read( cBuf )) > 0 )
            wRequest.write( cBuf, 0, iLen );
        wRequest.flush();
        // Closing the writer also closes the connection output stream, which completes the request
        // body.
        wRequest.close();
    }

    /**
     * Receives the SOAP response from the HTTP connection.
     */
    protected Entry receiveSoapHttpResponse()
            throws Exception {

        // Only "text/" content types are accepted, so a header such as "text/xml; charset=utf-8"
        // passes. The request body must already be written and closed, because reading response
        // headers sends the request.
        if ( mHttpConn.getContentType() == null || !mHttpConn.getContentType().startsWith("text/"))
            throw new Exception( "Unsupported content type " +
                mHttpConn.getContentType() + "." );

        StringBuffer sb = new StringBuffer();
        InputStream is = (InputStream)mHttpConn.getContent();
        // Reads the body to its end (Content-Length, chunked or closed), turning each byte into
        // one char; parseSOAP turns the chars back into those bytes for the XML parser.
        int c;
        while ((c = is.read()) != -1)
            sb.append( (char)c );

        String result = sb.toString();

        Vector resultParams = new Vector();
        // SOAPUtils fills resultParams with the parsed SOAP parameters. Each one becomes an
        // attribute value keyed by its name.
        SOAPUtils.parseSOAP(result, resultParams);
        Entry resultEntry = new Entry();
        for (Iterator it = resultParams.iterator(); it.hasNext(); ) {
            SOAPParam soapParam = (SOAPParam)it.next();
            resultEntry.addAttributeValue(soapParam.getName(), soapParam.getValue());
        }
        return resultEntry;
    }


    /**
     * Reads in connector parameter for operation name
     *
     * @return The operation name
     * @exception Exception thrown if serious error occurs
     */
    protected String getOperationName()
            throws Exception {

        String operation = getParam(PARAM_WS_OPERATION).trim();
        if (operation.equals("")) {
            throw new Exception("The '" + PARAM_WS_OPERATION + "' Connector "
                + "parameter is empty. Please fill it in.");
        }
        return operation;
    }

    /**
     * Reads in the operation urn based on the wsdl and operation name
     *
     * @param operationName The operation name
     * @return The operation urn
     * @exception Exception thrown if serious error occurs
     */
    protected String getOperationURN(String operationName)
            throws Exception {
        return mWsdlDef.getOperationInputNamespace(operationName);
    }


    /**
     * Reads in the operation soap action based on the wsdl and operation name
     *
     * @param operationName The operation name
     * @return The operation soap action
     * @exception Exception thrown if serious error occurs
     */
    protected String getOperationSoapAction(String operationName)
            throws Exception {
        return mWsdlDef.getOperationSoapAction(operationName);
    }


    /**
     * Returns the encoding style for attribute input based on the operation name.
     *
     * @param operationName The operation name
     * @return A list import encoding style definitions
     * @exception Exception thrown if serious error occurs
     */
    protected List getOperationInputEncodingStyle(String operationName)
            throws Exception {
        return mWsdlDef.getOperationInputEncodingStyle(operationName);
    }

    /**
     * Returns the encoding style for attribute output based on the operation name.
     *
     * @param operationName The operation name
     * @return A list import encoding style definitions
     * @exception Exception thrown if serious error occurs
     */
    protected List getOperationOutputEncodingStyle(String operationName)
            throws Exception {
        return mWsdlDef.getOperationOutputEncodingStyle(operationName);
    }


    /**
     * Returns the location URL of the operation, based on the wsdl.
     */
    protected String getOperationURL(String operationName)
            throws Exception {
        return mWsdlDef.getOperationLocation(operationName);
    }


    // Util

    /**
     * Retrieves a vector of all operation names in the wsdl.
     */
    public Vector getWebServiceOperations()
            throws Exception {

        // Before initialize has run there is no definition, and an empty vector is returned
        // instead.
        if (mWsdlDef != null) {
            return mWsdlDef.getOperationNames();
        }
        return new Vector();
    }

    /**
     * Returns the version and date of this class file
     */
    public String getVersion() {
        return "$Revision: 1.1 $" + "\n" + "$Date: 2002/01/16 13:16:12 $";
    }
}
