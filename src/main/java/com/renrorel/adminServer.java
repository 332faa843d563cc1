/*
 * Runs a small HTTP/1.1 administration server as a thread. An instance given a port string listens
 * and starts one new instance per accepted socket, and that instance runs processRequest.
 * processRequest parses the request line, headers and body into the shared query table, checks
 * Basic credentials, then hands off to processGet or processPost. Those route by query parameter
 * or path prefix to status XML, configuration lists, connector tests, inline scripts, XSL
 * transforms, or static files under webgui. Headers go through the out writer, while file and
 * transform bodies are written straight to the socket stream after out is flushed, so headers
 * always come before the body.
 */
package com.renrorel;

import com.renrorel.config.rsXmlConfig;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;
import com.renrorel.function.systemFunctions;
import com.renrorel.script.scriptEngine;
import com.renrorel.util.FileUtils;
import com.renrorel.util.rsuHttpUtil;
import com.ibm.bsf.BSFManager;
import com.ibm.cs.util.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.mail.internet.MimeUtility;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
<p>adminServer - Http based administration client.</p>
*/
public class adminServer extends Thread
{
  /**
   * Per-connection reader and writer, created in processRequest; every response method assumes
   * they are already set.
   */
  private BufferedReader in;
  private BufferedWriter out;
  private ServerSocket serverSocket;
	/**
	 * Used only when no socket is given; a String endpoint replaces the default of 80.
	 */
	private Integer httpPort = new Integer(80);
  private Socket socket;
  private RSInterface rs;
  /**
   * Rebuilt for each request. Keys starting with '#' hold method, path, options and body, header
   * names are lowercased, and URL parameters keep their raw names. Headers are added after
   * parameters, so a header overwrites a parameter with the same name.
   */
  private Hashtable query;
  /**
   * Static and shared by all instances; init builds it only while it is still null.
   */
  private static Hashtable contentTypes;
  private String documentPrefix;
  /**
   * Maps the list names accepted by sendList to configuration section constants.
   */
  private Hashtable typeMap;
  /**
   * Maps thread class names to the labels shown in the status XML.
   */
  private Hashtable classMap;
  /**
   * Public so a script given this object as its request bean can change it before execScriptFile
   * reads it into sendDataFile.
   */
  public  String contentType;
  public  BSFManager bsf;
  /**
   * Only the listening instance increments this; it numbers the names of the request threads.
   */
  private int requestcounter=1;
  private AdminXML axml;
  /**
   * Set by verifyUser on success and read by sessionXML.
   */
  private String username;
	private rsLog log;
  private TransformerFactory tFactory = TransformerFactory.newInstance();

  /** Constructor.*/
  public adminServer(RSInterface rs, Object endpoint, rsLog log)
  {
		// Assigned before init so init reuses this log instead of opening a new one; the
		// two-argument constructor leaves it null, so init opens one.
		this.log=log;
    init(rs,endpoint);
  }

	public adminServer(RSInterface rs, Object endpoint)
	{
    init(rs,endpoint);
	}
	
  /** Initialize adminServer*/
  public void init(RSInterface rs, Object endpoint)
  {
    this.rs=rs;
    socket=null;
    serverSocket=null;
    bsf=new BSFManager();

    // Named before the log is opened because openlog is passed getName().
    setName("Metamerge Admin Server");
		if (log==null)
			log=rs.openlog(this,getName());
    logmsg(getName()+" has started");

    // Because the map is static, only the first instance to get here builds it.
    if (contentTypes==null)
      buildMapping();

    // A String endpoint selects listener mode on that port, and a Socket selects per-connection
    // mode; any other object leaves socket null and the port at 80.
    if (endpoint instanceof String)
      httpPort=new Integer((String)endpoint);
    if (endpoint instanceof Socket)
      socket=(Socket)endpoint;

    typeMap=new Hashtable();
    typeMap.put("assemblyLine",fileConfig.C_TASK);
    typeMap.put("connector",fileConfig.C_CONNECTOR);
    typeMap.put("portlistener",fileConfig.C_LISTENER);
    typeMap.put("scripts",fileConfig.C_SCRIPTS);
    typeMap.put("properties",fileConfig.C_PROPERTIES);
    typeMap.put("libraries",fileConfig.C_LIBRARIES);
    typeMap.put("parser",fileConfig.C_PARSER);
    typeMap.put("forms",fileConfig.C_FORMDEF);
    
    classMap=new Hashtable();
    classMap.put("com.renrorel.trigger.rstTimer","Timer");
    classMap.put("com.renrorel.trigger.rstTrigger","TCP Port Listener");
    classMap.put("com.renrorel.adminServer","AdminServer");
    classMap.put("java.lang.Thread","Master Process");

    // Relative prefix, resolved against the working directory by every file lookup.
    documentPrefix="webgui"+File.separator;
    axml=new AdminXML(rs);
    
  }

  /**
  Util for building content type mapping.
  */
  public void buildMapping()
  {
    contentTypes=new Hashtable();
    contentTypes.put("htm", "text/html");
    contentTypes.put("html","text/html"); 
    contentTypes.put("log", "text/html"); 
    contentTypes.put("txt", "text/plain");
    contentTypes.put("gif", "image/gif"); 
    contentTypes.put("jpg", "image/jpeg");
    contentTypes.put("xml", "text/xml");
    contentTypes.put("xsl", "text/xsl");
  }

  /** Util to map common extension to content type id.*/ 
  private String getContentType(String ext)
  {
    // Lowercased so "JPG" maps to image/jpeg; an unknown or empty extension yields
    // application/octet-stream.
    String res=(String)contentTypes.get(ext.toLowerCase());
    if (res==null)
      return "application/octet-stream";
    return res;
  }
	
	/** Enter log message.*/
	public void logmsg(String msg)
	{
		log.logmsg(msg);
	}

  /** Run.*/
  public void run()
  {
	  try
	  {
	    // A null socket means this is the listener; otherwise this instance serves exactly one
	    // connection.
	    if (socket==null)
	    {
			  logmsg("adminServer listens at port: "+httpPort);
			  serverSocket=new ServerSocket(httpPort.intValue());
        while (true)
        {
          // Blocks until a client connects; each connection gets its own thread sharing rs and
          // log. The loop only ends when an exception escapes.
          socket=serverSocket.accept();
			    logmsg("Connection from="+socket.getInetAddress().toString());
			    Thread as = new adminServer(rs,socket,log);
			    // The first child is named "Metamerge Admin Server-request-1", which is the kind
			    // of name stopProcess matches against.
			    as.setName(getName()+"-request-"+requestcounter++);
			    as.start();
		    }
	    }
	    else
		    processRequest();
	    }
	    catch (SocketException e) {}//Ignore
	    catch (Exception e)
	    {
	      // Any other failure, including a malformed request line or header, is printed here and
	      // ends the connection.
	      System.err.println("adminServer: "+e);
	      e.printStackTrace();
	    }
	    // In listener mode the field holds the most recently accepted socket.
	    try	{if (socket!=null) socket.close();} catch (IOException e) {}
    }

  /** prosessRequest*/
  public void processRequest() throws Exception
  {
    in  = new BufferedReader(	new InputStreamReader(socket.getInputStream(),"UTF8"));
    // Both sides use UTF-8, which is why getContent converts Content-Length bytes into decoded
    // characters.
    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"UTF8"));
    String inputLine=null;
    
    // Each pass handles one request; the loop only continues on keep-alive or after a rejected
    // login.
    while ((inputLine=in.readLine())!=null)
    {
      query = new Hashtable();
      logmsg(">> "+inputLine);

      // "GET /xsl/status.xml?x=1 HTTP/1.1" gives method "get", path "/xsl/status.xml?x=1" and
      // options "HTTP/1.1". A line with fewer than two tokens makes nextToken throw, which ends
      // the connection.
      StringTokenizer st = new StringTokenizer(inputLine, " ");
      query.put("#method"  ,st.nextToken().toLowerCase());
      query.put("#path"    ,st.nextToken());
      if (st.hasMoreTokens())
        query.put("#options",st.nextToken());
      else
        query.put("#options","");

      // Must run before headers are read, so that headers with the same name overwrite parameters.
      parsePathAndParams();

      //read all request headers until empty line
      String header;
      // Headers end at the first empty line or at end of stream.
      while (((header = in.readLine()) != null) && (header.length()>=1))
      {
        logmsg("<< "+header);
        // A header line without a colon makes substring(0,-1) throw, ending the connection.
        int x=header.indexOf(":");
        // The value keeps the space after the colon; consumers such as getContent and verifyUser
        // trim it.
        query.put(header.substring(0,x).toLowerCase(),header.substring(x+1));
      }

      //read content if any
      query.put("#data",getContent());
      //if not ok to run as admin user then simply continue loop (reading next request)
      if (!verifyUser())
        continue;

      //process request
      try
      {
        // Reached only after verifyUser accepted. The body was read before the check, so a
        // rejected request still leaves the stream at the next request. Only GET and POST get a
        // reply; other methods get none.
        if (inputLine.toUpperCase().startsWith("GET" )) processGet();
        if (inputLine.toUpperCase().startsWith("POST")) processPost();
      }
      catch (Exception e)
      {
        // Any handler failure is answered with status 200 and an HTML-escaped stack trace instead
        // of closing the connection.
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        e.printStackTrace(p);
        p.close();
        sendResult(rsuHttpUtil.requestOK(),
        "<h3>Error</h3>Request: <b>"+htmlText(inputLine)+"</b><p/>"+
        htmlText(sw.getBuffer().toString()));
      }
      //check if client wants to keep connection open
      String conn=(String)query.get("connection");
      // Persistence is kept only when the Connection header contains keep-alive; a missing header
      // ends the loop.
      if ((conn==null) || (conn.toLowerCase().indexOf("keep-alive")==-1)) 
        break; 
    }

    socket.close();
  }

  /** Process POST*/
  private void processPost() throws Exception
  {
    // Only paths starting with /config are handled: the posted XML is merged into the live
    // configuration and then persisted.
    String path=(String)query.get("#path");
    logmsg("processPost: "+path);
    if (path.startsWith("/config"))
    {
      try
      {
        rsXmlConfig xml=new rsXmlConfig();
        xml.parseData((String)query.get("#data"));
        xml.addToConfiguration((Hashtable)rs.getConfiguration(null));
        rs.persistConfiguration();
        sendResult(rsuHttpUtil.requestOK(),"Configuration data saved OK");
      } catch (Exception e)
      {
        // Parse or persist failures are reported with the not-found head and the exception text.
        sendResult(rsuHttpUtil.fileNotFound(),e.toString());
      }
      return;
    }
    sendResult(rsuHttpUtil.fileNotFound(),"Could not process: "+htmlText(path));
  }

  /** Translate path&params into query hashtable.*/
  private void parsePathAndParams() throws Exception
  {
    //where are params?
    String path   =(String)query.get("#path");
    String params ="";
    // Parameters start at whichever of '?' or '&' comes first. "/bin/a.htm&x=1?y=2" gives path
    // "/bin/a.htm" and params "x=1?y=2", which split into x=1 and y=2.
    int x1=path.indexOf("?");
    int x2=path.indexOf("&");
    if (x1<0 || (x2>=0 && x2<x1)) x1=x2;
    if (x1<0)
      params=""; //no params exists
    else
    {
      params=path.substring(x1+1);
      path  =path.substring(0,x1);
    }
    query.put("#path",path); //new path
    //get the params
    StringTokenizer ps = new StringTokenizer(params, "?&");
    while (ps.hasMoreTokens())
    {
      String p=ps.nextToken();

      // Splits at the first '='. Only the value is URL-decoded, a token without '=' becomes a
      // decoded key with an empty value, and a repeated name keeps its last value.
      if (p.indexOf("=")!=-1)
      {
        x1=p.indexOf("=");
        String val =java.net.URLDecoder.decode(p.substring(x1+1));
        query.put(p.substring(0,x1),val);
      }
      else
       query.put(java.net.URLDecoder.decode(p),"");
    }
  }

  /**
  Process GET method by simple processing.
  */
  private void processGet() throws Exception
  {
    // Checks run in a fixed order (startal, starteh, test, list, status, then file), so the first
    // parameter present decides the response.
    String path=(String)query.get("#path");

    //Force start AssemblyLine?
    String al=(String)query.get("startal");
    if (al!=null)
    {
      // An unknown AssemblyLine name returns without writing any response.
      if (rs.getTask(al)==null)
        return;
      rs.startAL(al);
      sendResult(rsuHttpUtil.requestOK(),"");
      return;
    }

    //Force start EventHandler?
    String eh=(String)query.get("starteh");
    if (eh!=null)
    {
      // An unknown event handler name likewise gets no response.
      if (rs.getTrigger(eh)==null)
        return;
      rs.startEventTrigger(eh,false);
      sendResult(rsuHttpUtil.requestOK(),"");
      return;
    }
    
    //Test connector?
    String test=(String)query.get("test");
    if (test!=null)
    {
      try
      {
        // A failing connector test is answered with the not-found head and the escaped exception
        // text.
        testConnector(test);
      }
      catch (Exception e)
      {
        sendResult(rsuHttpUtil.fileNotFound(),"testConnector: "+htmlText(e.toString()));
      }
      return;
    }

    //List configuration?
    String list=(String)query.get("list");
    if (list!=null)
    {
      sendList(list);
      return;
    }

    //Status?
    String status=(String)query.get("status");
    if (status!=null)
    {
      // activeCount is only an estimate; enumerate fills the array with threads from the current
      // group, and unused slots stay null, which is why the loop below skips them.
      Thread[] all=new Thread[Thread.activeCount()];
      Thread.enumerate(all);

      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc = db.newDocument();

      Node root=doc.createElement("ASStatus");
      
      for (int i=0; i<all.length; i++)
      {
        if (all[i]==null) continue;
        Node task=doc.createElement("task");
        Node stat=doc.createElement("status");
        Node name=doc.createElement("name");
        Node clas=doc.createElement("class");
        Node type=null;

        name.appendChild(doc.createTextNode(all[i].getName()));
        if (all[i].isAlive())
          stat.appendChild(doc.createTextNode("alive")); else
          stat.appendChild(doc.createTextNode("terminated"));
        clas.appendChild(doc.createTextNode(all[i].getClass().getName()));
        // A thread of class com.renrorel.adminServer gets the extra type "AdminServer"; classes
        // not in classMap get no type element.
        if (classMap.get(all[i].getClass().getName())!=null)
        {
          type=doc.createElement("type");
          type.appendChild(doc.createTextNode((String)classMap.get(all[i].getClass().getName())));
        }
        task.appendChild(stat);
        task.appendChild(name);
        task.appendChild(clas);
        if (type!=null) task.appendChild(type);
        root.appendChild(task);
      }

      StringWriter sw = new StringWriter();
      doc.appendChild(root);
      OutputFormat of = new OutputFormat(doc);
      BaseMarkupSerializer as = new XMLSerializer(sw,of);
      as.asDOMSerializer();
      as.serialize(doc.getDocumentElement());
      StringBuffer s=sw.getBuffer();

      //answer the http get request with xml
      out.write("HTTP/1.1 200 OK\r\n");
      out.write("Content-Type: text/xml\r\n");
      // httpDate supplies its own trailing CRLF.
      out.write("Date: "+httpDate(null));
      out.write("Content-Length: "+s.length()+"\r\n\r\n");
      out.write(s.toString());
      out.flush();
      return;
    }

    //Get file
    sendFile(path);
  }

  //** Send file to client.
  private void sendFile(String path) throws Exception
  {
    // Decoded before any prefix test, so an encoded path such as "%62in/x" is routed as "bin/x".
    String filename=java.net.URLDecoder.decode(path);

    logmsg("<< Send file "+filename);

    // "/" becomes "" and then index.htm.
    if (filename.startsWith("/"     ))
      filename=filename.substring(1);
    if (filename.length()==0)
      filename="index.htm";

    // Prefix order matters: config and operator paths are handled before any file lookup, and
    // "configX" also goes to sendConfig.
    if (filename.startsWith("config"  )) { sendConfig(filename); return; }
    if (filename.startsWith("operator")) { operatorCommand(); return; }
    if (filename.startsWith("bin") || filename.startsWith("xsl/"))
    {
      // Canonical containment check before a file is run as a script or used to pick a stylesheet.
      if (!isWithin(documentPrefix,documentPrefix+filename))
      {
        logmsg("HTTP/1.1 404 No such file: "+filename);
        sendResult(rsuHttpUtil.fileNotFound(),"");
        return;
      }
    }
    if (filename.startsWith("bin"     )) { execScript(documentPrefix+filename); return; }
    if (filename.startsWith("xsl/"    )) { transformXML(documentPrefix+filename); return; }
    // "startal/" is 8 characters, so substring(8) is the AssemblyLine name; "stopeh/" below is 7.
    if (filename.startsWith("startal/")) 
    { 
      rs.startAL(filename.substring(8)); 
      sendResult(rsuHttpUtil.requestOK(),"<html>AssemblyLine <b>"+htmlText(filename.substring(8))+"</b> Started</html>");
      return; 
    }
    if (filename.startsWith("starteh/"))
    {
      rs.startEventTrigger(filename.substring(8),false);
      sendResult(rsuHttpUtil.requestOK(),"<html>EventHandler <b>"+htmlText(filename.substring(8))+"</b> Started</html>");
      return; 
    }
    if (filename.startsWith("stopeh/")) 
    {
      sendResult(rsuHttpUtil.requestOK(),"<html>Stop EventHandler <b>"+stopProcess(filename.substring(7))+"</b></html>");
      return; 
    }

    // logs/ paths resolve under "logs" in the working directory, and every other path is prefixed
    // with webgui.
    String base=filename.startsWith("logs/") ? "logs" : documentPrefix;
    if (!filename.startsWith("logs/"))
      filename=documentPrefix+filename;

	  File file = new File(filename);
    if (!isWithin(base,filename) || !file.exists())
    {
      logmsg("HTTP/1.1 404 No such file: "+filename);
      // CR and LF are replaced so the echoed name stays on the status line. The declared length of
      // 16 matches "<html>bad file\r\n": 6 + 8 + 2.
      out.write("HTTP/1.1 404 No such file "+filename.replace('\r',' ').replace('\n',' ')+"\r\n");
	    out.write("Content-Length: 16\r\n\r\n");
      out.write("<html>bad file\r\n");
		  out.flush();
		  return;
	  }

	  // The extension is taken after the last dot anywhere in the path, so "webgui/a.b/readme"
	  // yields "b/readme" and octet-stream.
	  int x=filename.lastIndexOf(".");
	  String ext="";
    if (x!=-1) ext=filename.substring(x+1);

	  logmsg("Content-Lenght: "+file.length());
	  logmsg("Content-Type: " +getContentType(ext));
	  logmsg("Date: " +httpDate(new Date()));
	  logmsg("Last-Modified: "+httpDate(new Date(file.lastModified())));

    // Log files are wrapped and styled by sendFormattedFile, which writes its own status line and
    // headers.
    if (filename.startsWith("logs/")) { sendFormattedFile("logfile.xsl",file,out); return; }
    out.write("HTTP/1.1 200 OK\r\n");
    out.write("Content-Type: "   +getContentType(ext)+"\r\n");
    out.write("Date: "           +httpDate(null));
    out.write("Last-Modified: "  +httpDate(new Date(file.lastModified())));

    //handle logfiles - apply transform
    if (filename.startsWith("logs/"))
    {
      sendFormattedFile("logfile.xsl",file,out);
      return;
    }
    else
      out.write("Content-Length: "+file.length()+"\r\n\r\n");

		// The writer must be flushed before bytes go straight to the socket stream, or the body
		// could arrive ahead of the headers.
		out.flush();
		FileInputStream fis=new FileInputStream(file);
		// The whole file is held in memory and read with a single read call.
		byte data[]=new byte[(int)file.length()];
    fis.read(data);

		socket.getOutputStream().write(data);
		fis.close();

    if (filename.startsWith("logs/"))
      out.write("</pre>\r\n");

		out.flush();    
  }

  /** Check that a path resolves to a location inside the given base folder.*/
  private static boolean isWithin(String base, String filename) throws IOException
  {
    // Canonical paths resolve ".." and links. With base webgui at /srv/webgui, "webgui/../x"
    // becomes /srv/x and fails; adding the separator stops /srv/webgui2 from passing as inside
    // /srv/webgui.
    String b=new File(base).getCanonicalPath();
    String f=new File(filename).getCanonicalPath();
    return f.equals(b) || f.startsWith(b.endsWith(File.separator) ? b : b+File.separator);
  }

  /**
  Receive data content of posted requests.
  @TODO: deal with chunks.
  */
  public String getContent() throws IOException
  {
    // With no Content-Length the body is empty; a non-numeric value throws NumberFormatException.
    int len=0;
    if (query.get("content-length")!=null)
      len=Integer.parseInt(((String)query.get("content-length")).trim());
    StringBuffer data=new StringBuffer();
    while (len>0)
    {
      char c=(char)in.read();
      data.append(c);
      // Converts the byte count into decoded chars by charging each char its UTF-8 size: ASCII 1,
      // below 0x800 2, each surrogate half 2 (4 per pair), others 3. For example "é" uses 2 of the
      // length.
      len-=(c<0x80) ? 1 : (c<0x800 || Character.isSurrogate(c)) ? 2 : 3; //UTF8 bytes
    }
    return data.toString();
  }

  /** Process operator commands.
   GET /operator?command=exit
  */
  public void operatorCommand() throws Exception
  {
    // Only "exit", in any case, does anything; any other or missing command gets no response.
    String command=(String)query.get("command");
    if (command==null) return;
    if (0==command.compareToIgnoreCase("exit"))
    {
      sendResult(rsuHttpUtil.requestOK(),"<html>Server is exiting ...</html>");
      rs.logmsg("Operator requested exit");
      // The reply is flushed by sendResult before the whole JVM stops with status 1.
      System.exit(1);
    }
  }

  /** GET a config item.*/
  public void sendConfig(String path) throws Exception
  {
    logmsg("sendConfig: "+path);

    String xml=getConfig(path);
	  out.write("HTTP/1.1 200 OK\r\n");
	  out.write("Content-Type: text/xml\r\n");
	  out.write("Date: "+httpDate(null));
	  // Length is counted in UTF-8 bytes, matching what the writer will emit.
	  out.write("Content-Length: "+xml.getBytes("UTF8").length+"\r\n\r\n");
	  out.write(xml);
	  out.flush();
	}

  /** Get a configuration as string.*/
  public String getConfig(String path) throws Exception
  {
    // The first token ("config") is skipped. Switching delimiters to line breaks returns the rest
    // of the path from the slash onward, so "config/task/My AL" gives "/task/My AL".
    StringTokenizer st=new StringTokenizer(path,"/");
    st.nextToken(); //skip config name
    String name="";
    if (st.hasMoreTokens())
      name=st.nextToken("\r\n");

    rsXmlConfig xml=new rsXmlConfig(RS.gFileConfig,name);
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    xml.saveData(new OutputStreamWriter(b,"UTF8"));
    return b.toString("UTF8");
  }

  /** Handle posting of a config.*/
  public void postConfig(String path) throws Exception
  {
    StringTokenizer st=new StringTokenizer(path,"/");
    st.nextToken(); //skip config name
    // Needs at least two segments, or nextToken throws NoSuchElementException.
    String name=st.nextToken();

    rsXmlConfig xml=new rsXmlConfig();
    xml.parseData((String)query.get("#data"));

    sendResult(rsuHttpUtil.requestOK(),"");
  }

  /** Ensure that user has admin privs*/
  public boolean verifyUser() throws Exception
  {
    String user =(String)query.get("authorization");
    if (user==null)
    {
      sendResult(rsuHttpUtil.authenticationRequest(),"");
      return false;
    }
    user=user.trim();
    int x=user.indexOf(" ");
    // The credential after the scheme word is wrapped as a MIME base64 encoded-word so that
    // decodeText turns it into ISO-8859-1 text. With no space, x is -1 and the whole value is
    // used.
    String dec="=?iso-8859-1?b?"+user.substring(x+1)+"?=";
    user=javax.mail.internet.MimeUtility.decodeText(dec);

    //password from the System ([java]) property com.renrorel.adminPassword, default pass
    if (0==user.compareTo("admin:"+System.getProperty("com.renrorel.adminPassword","pass")))
    {
      username="admin";
      return true;
    }
    else
      sendResult(rsuHttpUtil.authenticationRequest(),"");
    return false;
  }

  /** Text with the HTML markup characters escaped.*/
  private static String htmlText(String s)
  {
    // For example "a<b" becomes "a&lt;b"; only the four listed characters are replaced.
    StringBuffer b=new StringBuffer();
    for (int i=0; i<s.length(); i++)
    {
      char c=s.charAt(i);
      if (c=='<') b.append("&lt;"); else
      if (c=='>') b.append("&gt;"); else
      if (c=='&') b.append("&amp;"); else
      if (c=='"') b.append("&quot;"); else
        b.append(c);
    }
    return b.toString();
  }

  /** Send message to client*/
  public void sendResult(String head,String data) throws IOException
  {
    out.write(head);
    // The length is counted as UTF-8 bytes to match the writer's encoding; an empty body sends
    // only the headers.
    out.write("Content-Length: "+data.getBytes("UTF8").length+"\r\n\r\n");
    if (data.length()>0)
      out.write(data);
    out.flush();
  }

  /**  Return list of config items for xxx/list/{type}.
  */
  public void sendList(String type) throws Exception
  {
    // For example "list=connector" selects the connector section, and unknown names are answered
    // with the not-found head.
    String c=(String)typeMap.get(type);
    if (c==null)
    {
      logmsg("List type: '"+type+"' not found");
      sendResult(rsuHttpUtil.fileNotFound(),"");
      return;
    }

    // The section is a TreeMap, so the elements come out sorted by name.
    TreeMap p=(TreeMap)rs.getConfiguration(c);
    if (p==null)
    {
      logmsg("Configuration type: '"+c+"' not found");
      sendResult(rsuHttpUtil.fileNotFound(),"");
      return;
    }
    logmsg("sendList: '"+type+"'");

    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document doc = db.newDocument();
    Node root=doc.createElement("MIConfiguration");

    Set keys=p.keySet();
    Iterator i=keys.iterator();
    while (i.hasNext())
    {
      Element elm=doc.createElement(type);
      String name=(String)i.next();
      elm.setAttribute("name",name);
      // Only connectors get extra attributes, copied from their connectorConfig when present.
      if (type.compareTo("connector")==0)
      {
        TreeMap cc=(TreeMap)((TreeMap)p.get(name)).get("connectorConfig");
        if ((cc!=null) && (cc.get("inheritFrom")!=null))
          elm.setAttribute("inheritFrom",(String)cc.get("inheritFrom"));
        if ((cc!=null) && (cc.get("meta.description")!=null))
          elm.setAttribute("description",(String)cc.get("meta.description"));
        if ((cc!=null) && (cc.get("meta.group")!=null))
          elm.setAttribute("group",(String)cc.get("meta.group"));
      }
      root.appendChild(elm);
    }
    doc.appendChild(root);

    ByteArrayOutputStream b=new ByteArrayOutputStream();
    OutputStreamWriter w=new OutputStreamWriter(b,"UTF8");

    OutputFormat of = new OutputFormat(doc);
    BaseMarkupSerializer as = new XMLSerializer(w,of);
    as.asDOMSerializer();
    as.serialize(doc.getDocumentElement());
    w.flush();

    out.write("HTTP/1.1 200 OK\r\n");
    out.write("Content-Type: text/xml\r\n");
    // b.size() is the UTF-8 byte length of the serialized XML.
    out.write("Content-Length: "+b.size()+"\r\n\r\n");
    out.write(b.toString("UTF8"));
    out.flush();
  }

  /**
  Execute connector using configured properties & return contents of first entry.
  */
  public void testConnector(String connectorName) throws Exception
  {
    // Runs the connector with default properties, reads only the first entry, then terminates it
    // before building any XML.
    rscConnectorInterface conn=systemFunctions.loadConnector(connectorName);
    conn.initialize(null);  //With default properties
    conn.selectEntries();
    Entry e=conn.getNextEntry();
    conn.terminate();

	  DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	  Document doc = db.newDocument();
    Node root=doc.createElement("RenroRelEntry");
    doc.appendChild(root);

    String names[]=e.getAttributeNames();
    for (int i=0; i<names.length; i++)
    {
      logmsg("Create: "+names[i]);

      Node attr =doc.createElement("attribute");
      Node x =doc.createAttribute("name");
      x.setNodeValue(names[i]);
      attr.getAttributes().setNamedItem(x);

      // Each value becomes a CDATA section, so markup characters in values need no escaping.
      Attribute a=e.getAttribute(names[i]);
      for (int ii=0; ii<a.size(); ii++)
      {
        Node val=doc.createElement("value");
        logmsg("   >> "+a.getValue(ii).toString());
        val.appendChild(doc.createCDATASection(a.getValue(ii).toString()));
        attr.appendChild(val);
      }
      root.appendChild(attr);
    }

    ByteArrayOutputStream b=new ByteArrayOutputStream();
    OutputStreamWriter w=new OutputStreamWriter(b,"UTF8");
    OutputFormat of = new OutputFormat(doc);
    BaseMarkupSerializer as = new XMLSerializer(w,of);
    as.asDOMSerializer();
    as.serialize(doc.getDocumentElement());
    w.flush();

    //send to client
    out.write("HTTP/1.1 200 OK\r\n");
    out.write("Content-Type: text/xml\r\n");
    out.write("Content-Length: "+b.size()+"\r\n\r\n");
    out.write(b.toString("UTF8"));
    out.flush();
  }

  /** Return Date/Time as string per HTTP guidelines.*/
  public String httpDate(Date date)
  {
    //Wed, 25 Oct 1995 14:40:24 GMT
    DateFormat sd=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    // Null means now. The pattern uses the default locale and time zone, so the zone name printed
    // by "z" comes from that time zone.
    Date d=date;
    if (d==null)
      d=new Date();
    return sd.format(d)+"\r\n";
  }

  /** Embedded scripting.*/
  public void execScript(String filename) throws Exception
  {
    //html/htm files may have embedded scripts surrounded by '<?renrorel ?>'
    //while xsl may contain '<?renrorel ?>'.
    if ((filename.endsWith(".html")) ||
        (filename.endsWith(".htm" )) ||
        (filename.endsWith(".xsl" )))
    {
      scriptEngine erb=new scriptEngine(null);
      //use a temp file for the output
      File temp=File.createTempFile("asweb",".txt");
      // Static lines and script output go to a temp file so the response length is known before
      // sending.
      FileOutputStream tos=new FileOutputStream(temp);
      PrintWriter to=new PrintWriter(tos);
      BufferedReader from=new BufferedReader(new FileReader(filename));
      String script="";
      String line=null;
      while ((line=from.readLine())!=null)
      {
        // A line starting with "<?renrorel" (any case) opens a block that runs until a line equal
        // to "?>"; the marker line itself, including any text after the marker, is dropped.
        if (line.toLowerCase().startsWith("<?renrorel"))
        {
          while ((line=from.readLine())!=null)
          {
            if ((line.equalsIgnoreCase("?>")))
              break;
            script=script+line+"\n";
          }
          // Beans are declared again before each block, so every block sees the same query,
          // request, out and main objects.
          erb.declareBean("query",query);
          erb.declareBean("request",this);
          erb.declareBean("out",to);
          erb.declareBean("main",rs);
          logmsg("exec inline script\n"+script);
          erb.exec(script);
          script="";
          continue;
        }
        to.println(line);
      }
      to.close();
      tos.close();
      // Templates are always sent as text/html, whatever a script sets in contentType.
      sendDataFile(temp,"text/html");
      return;
    }
    // Files that are not html, htm or xsl are run whole as one script.
    execScriptFile(filename);
  }

  /** Embedded scripting.*/
  public void execScriptFile(String filename) throws Exception
  {
    scriptEngine erb=new scriptEngine(null);
    erb.declareBean("query",query);
    File temp=File.createTempFile("asweb","txt");
    String script="";
    // Reset before the script runs, so a script can change it through the request bean.
    contentType="text/html";
    try
    {
      FileOutputStream tos=new FileOutputStream(temp);
      InputStreamReader tis=new FileReader(filename);
      script=IOUtils.getStringFromReader(tis);
      PrintWriter to=new PrintWriter(tos);
      erb.declareBean("out"    ,to);
      erb.declareBean("request",this);
      erb.declareBean("main"   ,rs);
      erb.exec(script);
      to.flush();
      tos.flush();
      tos.close();
      tis.close();

      sendDataFile(temp,contentType);
      temp.delete();
    }
    catch (Exception e)
    {
      // The temp file is removed on failure too, and the exception goes on to processRequest's
      // error reply.
      temp.delete();
      throw e;
    }
  }

  /** Send data file to client.*/
  public void sendDataFile(File temp, String contentType) throws Exception
  {
    logmsg("Send: "+temp.getAbsolutePath());
    out.write("HTTP/1.1 200 OK\r\n");
    out.write("Content-Type: "+contentType+"\r\n");
    out.write("Content-Length: "+temp.length()+"\r\n\r\n");
		// Flushes the headers before writing raw bytes to the socket stream, as sendFile does.
		out.flush();
		FileInputStream fis=new FileInputStream(temp);
		byte data[]=new byte[(int)temp.length()];
    fis.read(data);
		socket.getOutputStream().write(data);
		fis.close();
		out.flush();
  }

  /** Send formatted file to client*/
  public void sendFormattedFile(String xsl,File xml,BufferedWriter out) throws Exception
  {
    //Let the xsl access xml by wrapping it in a remodeled xml
    String xmldata=FileUtils.loadFile(xml);
    // The file text goes into a CDATA section of a file element carrying its name, size and
    // modification time, so the stylesheet can read it as a single string.
    Document doc=axml.newDocument();
    Node root=doc.getDocumentElement();
    Element e=doc.createElement("file");
    e.setAttribute("path",xml.getName());
    e.setAttribute("size",Long.toString(xml.length()));
    e.setAttribute("modified",new Date(xml.lastModified()).toString());
    e.appendChild(doc.createCDATASection(xmldata));
    root.appendChild(e);
    StreamSource in=new StreamSource(new StringReader(axml.toString(doc).toString()));
    //apply trasnformation
    Transformer t=tFactory.newTransformer(new StreamSource(documentPrefix+File.separator+"xsl"+File.separator+xsl));
    ByteArrayOutputStream os=new ByteArrayOutputStream();
    t.transform(in,new StreamResult(os));

    //send to client
    out.write("HTTP/1.1 200 OK\r\n");
    out.write("Content-Type: text/html\r\n");
    out.write("Content-Length: "+os.size()+"\r\n\r\n");
		out.flush();
    socket.getOutputStream().write(os.toByteArray());
		out.flush();
    os.close();

  }

  /** Transform internal xml to html.*/
  public void transformXML(String filename) throws Exception
  {
    // "webgui/xsl/status.xml" gives stylesheet "webgui/xsl/status.xsl" and name "status". The name
    // is cut after the last '/', not File.separator.
    int x=filename.lastIndexOf(".");
    int y=filename.lastIndexOf("/");
    String xsl=filename.substring(0,x)+".xsl";
    String name=filename.substring(0,x).substring(y+1);

    logmsg("Transform XML");
    logmsg("\tXML: "+name);
    logmsg("\tXSL: "+xsl);

    String data=getXML(name); //load xml as string buffer
    // The generated XML is also written to a fixed file, overwritten on every request.
    new FileOutputStream("webgui/xsl/output.xml").write(data.getBytes());
    StreamSource in=new StreamSource(new StringReader(data));

    //apply stylesheet
    Transformer t=tFactory.newTransformer(new StreamSource(xsl));
    ByteArrayOutputStream os=new ByteArrayOutputStream();
    t.transform(in,new StreamResult(os));

    //send to client
    out.write("HTTP/1.1 200 OK\r\n");
    out.write("Content-Type: text/html\r\n");
    out.write("Content-Length: "+os.size()+"\r\n\r\n");
		out.flush();
    socket.getOutputStream().write(os.toByteArray());
		out.flush();
    os.close();
  }

  /**  Generate xml based on the named request.*/
  public String getXML(String xml) throws Exception
  {
    Document doc=null;
    // Recognised names are status, all_jobs, logfiles and assemblyline; any other name gives an
    // empty string.
    if (xml.equals("status"   )) doc=axml.getRunningThreads();
    if (xml.equals("all_jobs" )) doc=axml.getAllJobs();
    if (xml.equals("logfiles" )) doc=axml.getLogfiles();
    if (xml.equals("assemblyline"))
    {
      // The AssemblyLine comes from the "al" parameter, e.g. al=Sync gives "config/task/Sync".
      String path="config/task/"+query.get("al");
      logmsg("Get AL XML: "+path);
      return getConfig(path);
    }
    if (doc!=null)
      return axml.toString(doc).toString();
    return "";
  }

  /**  Generate xml describing the session.*/
  public String sessionXML() throws Exception
  {
    Document doc = axml.newDocument();
    Node root=doc.getDocumentElement();
    Node user=doc.createElement("username");
    // username is set by verifyUser before any request is dispatched.
    user.appendChild(doc.createTextNode(username));
    root.appendChild(user);
    return axml.toString(doc).toString();
  }

  /** Signall to currently running Thread.*/
  public String stopProcess(String name)
  { 
    try
    {
      Thread[] all=new Thread[Thread.activeCount()];
      Thread.enumerate(all);
      for (int i=0; i<all.length; i++)
      {
        // Every thread whose name matches exactly is interrupted; the result is "OK" even when
        // none matched.
        if (all[i]!=null && all[i].getName().equals(name))
          all[i].interrupt();
      }
      return "OK";
    }
    catch (Exception e)
    {
      return e.toString();
    }
  }

}
