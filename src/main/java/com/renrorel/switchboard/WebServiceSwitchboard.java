/*
 * Serves a SOAP web service over TCP, answering one HTTP request per accepted connection. The
 * listening instance reads the WSDL and loops on accept. It hands each socket to a new instance
 * and starts it. That instance checks the request against the WSDL and runs the assembly line
 * named by the operation. It filters and checks the result, writes a SOAP reply, dispatches a
 * trace event and closes. executeService and actionPerformed share a wait flag under the instance
 * monitor, so the caller blocks until the line's termination event arrives.
 */
package com.renrorel.switchboard;

import com.renrorel.RSInterface;
import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;
import com.renrorel.event.ThreadEvent;
import com.renrorel.function.systemFunctions;
import com.renrorel.parser.rspHttpParser;
import com.renrorel.rsMonitor;
import com.renrorel.rscTask;
import com.renrorel.webService.IOAttribute;
import com.renrorel.webService.RequestObjectProtocol;
import com.renrorel.webService.ResponseObjectProtocol;
import com.renrorel.webService.soap.SoapRequest;
import com.renrorel.webService.soap.SoapResponse;
import com.renrorel.webService.wsdl.WsdlSoapDefinition;
import com.renrorel.webService.wsdl.WsdlSoapDefinitionImpl;
import com.renrorel.webService.wsdl.WsdlUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

public class WebServiceSwitchboard extends Switchboard implements ActionListener {

  // Constants for parameters
  static public final String PARAM_WSDL_URL    = "wsdlURL";
  static public final String PARAM_TCP_PORT    = "tcpPort";

  // Posted event property constants
  static public final String PROP_AL_NAME             = "event.assemblyLineName";
  static public final String PROP_INPUT_ENTRY         = "event.inputEntry";
  static public final String PROP_OUTPUT_ENTRY        = "event.outputEntry";
  static public final String PROP_SUCCESSFUL_AL_EXEC  = "event.successfulALExecution";
  static public final String PROP_RESPONSE_SENT       = "event.responseSent";
  static public final String PROP_ORIGINATOR          = "event.originator";
  // TCP protocol properties
  static public final String PROP_REMOTE_IP           = "tcp.remoteIP";
  static public final String PROP_REMOTE_PORT         = "tcp.remotePort";
  static public final String PROP_REMOTE_HOST         = "tcp.remoteHost";
  static public final String PROP_LOCAL_IP            = "tcp.localIP";
  static public final String PROP_LOCAL_PORT          = "tcp.localPort";
  static public final String PROP_LOCAL_HOST          = "tcp.localHost";

  // Attributes ...
  private ServerSocket         mServer;
  /**
   * Null in the listening instance; the listener sets it on each new instance before starting it,
   * and run uses it to pick its branch.
   */
  private Socket               mSocket;
  /**
   * Starts at 1 and numbers new instances, so the first is named "Web Service EventHandler-1" and
   * the counter becomes 2.
   */
  private int                  mChildCounter;
  private WsdlSoapDefinition   mWsdlDef = null;
  private String               mWsdlUrl = null;
  private String               mTcpPort = null;
  /**
   * Set from the first WSDL operation, while processRequest uses the operation named in each
   * request instead.
   */
  private String               mALName = null;
  private Vector               mInputAttributes = null;
  private Vector               mOutputAttributes = null;

  private rspHttpParser        mHttpParser = null;
  /**
   * Written by executeService and compared in actionPerformed to recognise the matching
   * termination event.
   */
  private rscTask              mAssemblyLine = null;
  private boolean              mWaitForAlTermination = false;
  private RSInterface          mMain = systemFunctions.main;

  //#################################################################
  public WebServiceSwitchboard(
  ) throws Exception {
    super();
    mChildCounter = 1;
    setName("Web Service EventHandler");
    // Server side: the parser reads a request from the socket and writes the response back.
    mHttpParser = new rspHttpParser();
    mHttpParser.setUseProperties(false);
    mHttpParser.setClientMode(false);
    mHttpParser.setContext(this);
  }

  //#################################################################
  public void run(
  ) {
    try {

      // Initialize properties
      mWsdlUrl = (String)getParam(PARAM_WSDL_URL);
      mTcpPort = (String)getParam(PARAM_TCP_PORT);

      // Read in WSDL
      mWsdlDef = new WsdlSoapDefinitionImpl(mWsdlUrl);
      // get(0) throws when the WSDL defines no operation, which also ends the process.
      mALName  = (String)mWsdlDef.getOperationNames().get(0);
      mInputAttributes = mWsdlDef.getOperationInputAttributes(mALName);
      mOutputAttributes = mWsdlDef.getOperationOutputAttributes(mALName);

      // Wait for connections ...
      if (mSocket == null) {
        mServer = new ServerSocket (Integer.parseInt(mTcpPort));
        // Never exits; a failure while creating or starting one instance is logged and the next
        // accept follows.
        while(true) {
          logmsg("Waiting for incoming calls on port " + mTcpPort);
          try {
            WebServiceSwitchboard h = new WebServiceSwitchboard();
            h.mSocket = mServer.accept();
            // Post-increment: the name uses the current value before it is raised.
            h.setName(getName() + "-" + mChildCounter++);
            h.setLog(getLog());
            h.setParent(getParent());
            h.setConfiguration(getConfiguration());
            h.setDebugger(getDebugger());
            // Binds the shared debugger to the new instance's own script engine.
            if (h.getDebugger() != null) {
              h.getDebugger().setScriptEngine(h.getScriptEngine());
            }
            h.start();
          }
          catch (Exception e) {
            logmsg("Error during waitConnect: " + e.toString());
          }
        }

      }
      // Socket opened: handle event
      else {
        logmsg("Connection from " + mSocket.getInetAddress());
        handleEvent();
      }
    }
    catch (Exception e) {
      // Setup failures, such as a bad WSDL or a port already in use, reach here.
      getParent().logmsg(e.toString());
      e.printStackTrace();
      exitProcess(e);
    }
  }

  //#################################################################
  protected Entry executeService(
    String serviceName,
    Entry input
  ) throws Exception {
    // Registered before the line starts so its termination event cannot be missed.
    rsMonitor.addActionListener(this);
    try {
      mAssemblyLine = new rscTask(
        mMain,
        serviceName,
        input,
        null
                                                                     );
      // The flag is set before start, and the check sits inside the monitor. If termination is
      // reported before wait is reached, the flag is already false and the wait is skipped instead
      // of blocking.
      mWaitForAlTermination = true;
      mAssemblyLine.start();
      synchronized (this) {
        if (mWaitForAlTermination)
          wait();
      }
      // Read only after the termination notice; the field is then cleared for the next call.
      Entry ret = mAssemblyLine.getResult();
      mAssemblyLine = null;
      return ret;
    }
    finally {
      // also when the line cannot be created, started or waited for
      rsMonitor.removeActionListener(this);
    }
  }

  //#################################################################
  // Wait for the required asynchronous service response ...
  public void actionPerformed(
    ActionEvent actionEvent
  ) {
    synchronized (this) {
      // Events from other lines, or of other types, leave the flag untouched and wake no one.
      if (actionEvent instanceof ThreadEvent) {
        ThreadEvent threadEvent = (ThreadEvent)actionEvent;
        // Event type 3 signals that the assembly line has terminated
        if (threadEvent.getSource().equals(mAssemblyLine) &&
          (threadEvent.getThreadEvent() == 3))
        {
          mWaitForAlTermination = false;
          this.notifyAll();
        }
      }
    }
  }

  //##################################################################
  public void addEventProperties(
    Entry event
  ) throws Exception {
    // Add alias to myself
    event.setProperty(PROP_ORIGINATOR, this);
    // Add TCP properties to posted event
    event.setProperty(PROP_REMOTE_IP, mSocket.getInetAddress().getHostAddress());
    // Port numbers are stored as strings through concatenation.
    event.setProperty(PROP_REMOTE_PORT, ""+mSocket.getPort());
    event.setProperty(PROP_REMOTE_HOST, mSocket.getInetAddress().getHostName());
    event.setProperty(PROP_LOCAL_IP, ""+mSocket.getLocalAddress().getHostAddress());
    event.setProperty(PROP_LOCAL_PORT, ""+mSocket.getLocalPort());
    event.setProperty(PROP_LOCAL_HOST, mSocket.getLocalAddress().getHostName());
  }

  //##################################################################
  public Entry processRequest()
  {
    // Returned even on failure, then carrying only the two flags set below.
    Entry e = new Entry();
    boolean successful = false;
    boolean responseSent = false;
    try {
      // Initialize the HTTP parser
      mHttpParser.setInputStream(mSocket.getInputStream());
      mHttpParser.setOutputStream(mSocket.getOutputStream());

      // Read the incoming SOAP request
      Entry httpRequest = mHttpParser.readEntry();
      // A request without a body gets the "Invalid SOAP request" reply.
      Attribute a = httpRequest.getAttribute("http.body");

      Object output = null;
      ResponseObjectProtocol responseObject = null;

      // Validate SOAP request - note that this happens in two steps ...
      if (a != null) {
        // Generate a SOAP request object
        RequestObjectProtocol requestObject = new SoapRequest(a.getValue());
        // Match SOAP request with WSDL description
        if (objectMatchesWSDescription(requestObject)) {
          // Execute service, using the called operation's name as assembly line name
          String operationName = requestObject.getOperationName();
          Entry operationInput = requestObject.getOperationInput();
          // Pass a copy of the input to the service
          Entry input = operationInput.clone(operationInput);
          Entry resultEntry = executeService(operationName, input);
          // Keep only the output attributes defined in WSDL
          Entry operationOutput = ExtractWsdlAttributes(resultEntry, operationName);
          // Match output entry with attributes defined in WSDL
          if (WsdlUtils.entryMatchesWsdlAttributesStrict(
            operationOutput,
            mWsdlDef.getOperationOutputAttributes(operationName))) {
            // Create the SOAP response
            responseObject= new SoapResponse(getOperationURN(operationName),
                                             getOperationEncoding(operationName),
                                             operationName,
                                             operationOutput);
            // Return trace parameters
            e.setProperty(PROP_AL_NAME, operationName);
            e.setProperty(PROP_INPUT_ENTRY, operationInput.clone(operationInput));
            e.setProperty(PROP_OUTPUT_ENTRY,
                          operationOutput.clone(operationOutput));
            successful = true;
          } else {
            responseObject = new SoapResponse("SOAP response does not match WSDL.");
          }
        } else {
          responseObject = new SoapResponse("SOAP request does not match WSDL.");
        }
      } else {
        // If invalid request, send a simple SoapResponse
        responseObject = new SoapResponse("Invalid SOAP request");
      }

      // Send requested HTTP response (with SOAP body)
      Entry httpResponse = new Entry();
      httpResponse.addAttributeValue("http.content-type", "text/xml");
      httpResponse.addAttributeValue("http.body", (String)responseObject.getOperationOutput());
      mHttpParser.writeEntry(httpResponse);
      // Set only after writeEntry returns. If the write throws after a good run, the event reports
      // success true but response sent false.
      responseSent = true;
    }
    catch (Exception ex) {
      logmsg(ex.toString());
      ex.printStackTrace();
    }

    // Return a flag to indicate success ...
    e.setProperty(PROP_SUCCESSFUL_AL_EXEC, new Boolean(successful));
    // Return a flag to indicate that the response was sent ...
    e.setProperty(PROP_RESPONSE_SENT, new Boolean(responseSent));

    return e;
  }

  //##################################################################
  public void handleEvent() {

    // Process the incoming SOAP request
    Entry event = processRequest();

    // Add various information to the event
    try {
      // Runs even when processRequest failed; each step below has its own try, so a failure never
      // skips dispatch or closing the socket.
      addEventProperties(event);
    }
    catch (Exception e) {
      logmsg(e.toString());
    }

    // Dispatch event
    try {
      dispatchEvent(event);
    }
    catch (Exception e) {
      logmsg(e.toString());
      e.printStackTrace();
    }

    // Close socket
    try {
      mSocket.close();
    }
    catch (Exception e) {
      logmsg(e.toString());
    }
    logmsg("Terminated");
    // Ends this instance after its single request.
    close();
  }

  //####################################################################
  protected Entry ExtractWsdlAttributes(
    Entry inputEntry,
    String operationName
    ) throws Exception {
    // Keeps at most the WSDL output attributes, in WSDL order. If the WSDL lists a and b and the
    // result holds b and c, only b is kept.
    Entry ret = new Entry();

    Vector outputAttributes = mWsdlDef.getOperationOutputAttributes(operationName);
    for (int i = 0; i < outputAttributes.size(); i++) {
      Attribute a = inputEntry.getAttribute(((IOAttribute)outputAttributes.get(i)).getAttrName());
      if (a != null) {
        ret.setAttribute(a);
      }
    }

    return ret;
  }
  //####################################################################
  protected boolean objectMatchesWSDescription(
    RequestObjectProtocol o
    ) {
    // Stays true only if the name is found and the input passes the strict check.
    boolean ret = true;
    try {
      String operationName = o.getOperationName();
      Entry operationInput = o .getOperationInput();

      Vector operationNames = mWsdlDef.getOperationNames();
      boolean operationFound = false;
      for (int i = 0; i < operationNames.size(); i++) {
        // The name is compared ignoring case, but the input attributes are looked up with the
        // spelling from the request.
        if (((String)operationNames.get(i)).equalsIgnoreCase(operationName)) {
          operationFound = true;
          break;
        }
      }
      if (! operationFound)
        return false;
      if (! WsdlUtils.entryMatchesWsdlAttributesStrict(operationInput,
                                                      mWsdlDef.getOperationInputAttributes(operationName)))
        ret = false;
    }
    catch (Exception ex) {
      // Any exception, such as a malformed request object, counts as a mismatch rather than an
      // error reply.
      ret = false;
      logmsg(ex.toString());
    }
    return ret;
  }
  //####################################################################
  protected String getOperationURN(String operationName) throws Exception {
    // The response URN is the input namespace declared for the operation.
    return mWsdlDef.getOperationInputNamespace(operationName);
  }
  //####################################################################
  protected List getOperationEncoding(String operationName) throws Exception {
    return mWsdlDef.getOperationOutputEncodingStyle(operationName);
  }
  //##################################################################
  public String getVersion() {
    // Fixed literal; no version data is computed.
    return "$Revision: 1.1 $" +
           "\n" + "$Date: 2002/01/16 13:16:12 $";
  }
}
