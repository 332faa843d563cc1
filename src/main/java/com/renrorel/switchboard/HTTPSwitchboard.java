/*
 * Runs an HTTP listener that, when it has no socket, binds a server port and starts a new instance
 * of itself for each accepted connection, handing on its name, log, parent, authenticator and
 * configuration. Each child reads requests from its socket through an HTTP parser. For each
 * request it may authenticate the user, adds connection details to the entry, dispatches the entry
 * as an event and writes the updated entry back. The child keeps looping while the request's
 * connection header asks for keep-alive.
 */
package com.renrorel.switchboard;

import com.renrorel.TaskInterface;
import com.renrorel.entry.Entry;
import com.renrorel.parser.rspHttpParser;
import com.renrorel.rscTaskComponent;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/** HTTPSwitchboard. 
 *  a supervisor that creates dispatcher threads to 
 *  listen for incoming connections when configured 
 *  to run in master mode.
 */
public class HTTPSwitchboard extends Switchboard implements TaskInterface {

  private ServerSocket serverSocket;
  /**
   * Default port, replaced in run by the "Port" parameter when present; a non-numeric value throws
   * and is caught by run's general handler.
   */
  private Integer      httpPort = new Integer(80);
  private Socket       socket;
  /**
   * Only the listener increments this, so a listener named "web" names its children "web[1]",
   * "web[2]" and so on.
   */
  private int          requestcounter = 1;
  private rscTaskComponent    authenticator = null;
  private boolean authRequired = false;
  private rspHttpParser parser;
  private boolean useProps; 
  private Entry entry;


  /** main constructor.
   */
  public HTTPSwitchboard(){}

  public HTTPSwitchboard(Socket socket) { this.socket = socket; }

  public void init(){

    String authparam = (String)getParam("AuthConnector");
    // Any AuthConnector value other than "(none)" makes authentication mandatory, even if the
    // connector below fails to load.
    this.authRequired = authparam!=null && !authparam.equals("(none)");

    // The listener passes its authenticator to each child before starting it, so a child builds
    // its own only when the listener has none.
    if(this.authenticator==null){
      try {
        String authconnname = (String)getParam("AuthConnector");
         if(authconnname!=null && !authconnname.equals("(none)")){
           this.authenticator = new rscTaskComponent(this,"authenticator",
                            this.getParent().getConnector((String)getParam("AuthConnector")), null);
           this.authenticator.initialize();
         }
      } catch(Exception error){
        // On failure the authenticator stays null and the error is only logged.
        logmsg("ERROR: Unable to load authenticator connector "+getParam("AuthConnector"));
        logmsg(error.toString());
      }
    }

    String props = (String) getParam("headersAsProperties");
    // Only "true", in any letter case, enables property mode; a missing or other value leaves it
    // off.
    if ( props != null && props.equalsIgnoreCase("true"))
    {
      useProps = true; 
    } 
    else 
    {
      useProps = false; 
    }

  }

  /** set Authenticator to use with this switchboard.
   */
  private void setAuthConnector(rscTaskComponent c){
    this.authenticator = c;
  }


  public void run() {

    try {
      init();
      

      // Having no socket marks this instance as the listener.
      if(socket==null){

        if(getParam("Port")!=null){
          httpPort = new Integer((String)getParam("Port"));
        }
  
        logmsg(getName()+" started on port: "+httpPort);
  
  
        serverSocket = new ServerSocket(httpPort.intValue());
  
        // Accepts connections until an exception, such as a SocketException, leaves the loop.
        while(true){
          socket = serverSocket.accept();
          logmsg("Connection from="+socket.getInetAddress().toString());
  
          // Spawn a separate thread for each http request.
          HTTPSwitchboard rq = new HTTPSwitchboard(socket);
          rq.setName(getName()+"["+(requestcounter++)+"]");
          rq.setLog(getLog());
          rq.setParent(getParent());
          rq.setAuthConnector(authenticator);
          rq.setConfiguration(getConfiguration());
          rq.start();
        }
      } else {
        processRequest();
      }

    } catch(SocketException se){
      logmsg("Socket exception: "+se);
      this.getParent().logmsg(getName()+": "+se.toString());
    } catch(Exception error){
      logmsg(error);
      this.getParent().logmsg(getName()+": "+error.toString());
      error.printStackTrace();
    }

    try {
      // the listener closes its server socket, a child its connection
      if(serverSocket!=null) serverSocket.close();
      else if(socket!=null) socket.close();
    } catch(java.io.IOException e){}

  }

  public void processRequest() throws Exception {

      parser = new rspHttpParser();
      parser.setDebug(getDebug());
      parser.setContext(this);
      parser.setInputStream(socket.getInputStream());
      parser.setOutputStream(socket.getOutputStream());
      parser.setUseProperties(useProps); 


      Entry authentry = null;

    try{

      while((this.entry=parser.readEntry())!=null){

        // Once a lookup succeeds, authentry is kept, so later keep-alive requests on this
        // connection skip authentication.
        if((this.authenticator!=null || this.authRequired) && authentry==null){
          String username = (String)parser.getProp(this.entry,"http.remote_user");
          if(username!=null && this.authenticator!=null){
            logmsg("Authenticate user: "+username);
            Entry filter = new Entry();
            filter.setAttribute("username",parser.getProp(this.entry,"http.remote_user"));
            filter.setAttribute("password",parser.getProp(this.entry,"http.remote_pass"));
            try {
              // A lookup exception counts as a failed login, and authentry stays null.
              authentry = this.authenticator.lookup(filter);
            } catch(Exception e2){
              // authentication failed.
            }
            
          }
          // With no user name or a failed lookup, the client gets an authentication request using
          // the "authrealm" realm, and the request is not dispatched.
          if(authentry==null){
            parser.httpAuthenticationRequest((String)getParam("authrealm"));
            continue;
          }
        }


        // if someone authenticated this request, 
        // set the authEntry property on the active entry.
        if(authentry!=null) this.entry.setProperty("auth.entry",authentry);


        // now get any interesting stuff into the active entry.
        this.entry.setProperty("event.originator",this);
        // The raw streams and socket are exposed so that event handlers can work on the connection
        // directly.
        this.entry.setProperty("event.inputstream",socket.getInputStream());
        this.entry.setProperty("event.outputstream",socket.getOutputStream());
        this.entry.setProperty("tcp.remoteIP",socket.getInetAddress().getHostAddress());
        this.entry.setProperty("tcp.remotePort",""+socket.getPort());
        this.entry.setProperty("tcp.remoteHost",socket.getInetAddress().getHostName());
        this.entry.setProperty("tcp.localIP",""+socket.getLocalAddress().getHostAddress());
        this.entry.setProperty("tcp.localPort",""+socket.getLocalPort());
        this.entry.setProperty("tcp.localHost",socket.getLocalAddress().getHostName());
        this.entry.setProperty("tcp.socket",socket);


        // dispatch the event
        this.dispatchEvent(this.entry);


        // flush the updated entry to the client.
        parser.writeEntry(this.entry);


        // if the connection is keep-alive, then loop around again.
        // otherwise, flush the last response down the stream and 
        // finish the conversation.
        String connstr = (String)parser.getProp(this.entry,"http.connection");
        // A missing Connection header ends the conversation; "Keep-Alive" is lowercased before the
        // check, so it keeps the loop going.
        if(connstr==null) break;
        connstr = connstr.toLowerCase();
        if(connstr.indexOf("keep-alive")==-1) break;
       
      }

    } catch (SocketException se){
      logmsg("Connection closed by client");
    } catch (Exception error){
      logmsg(error);
      error.printStackTrace();
    }

    socket.close();

  } // processRequest()




  public rscTaskComponent getConnector(String name){ return null; }

  /**
   * Returns the entry being processed, which readEntry replaces for each request and leaves null
   * once the input ends.
   */
  public Entry getWork(){
    return this.entry;
  }


  public Entry getResult(){
    return this.entry;
  }


  /**
   * Configuration names are resolved as parameters of this switchboard.
   */
  public Object getConfig(String name){
    return this.getParam(name);
  }


  /**
   * Debug hooks do nothing here.
   */
  public void debugMsg(Object msg) throws Exception {}


  public void debugBreak(Object d) throws Exception {}


  public String getVersion(){
    return "$Revision: 1.7 $" + "\n" + "$Date: 2001/12/20 11:28:55 $";
  }

}
