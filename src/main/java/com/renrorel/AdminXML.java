/*
 * Builds DOM documents describing this process for admin and status views: live threads whose
 * class name starts with com.renrorel, the configured jobs and listeners from the RSInterface with
 * their run state, and the files in a logs folder. Each builder starts a fresh document whose root
 * element is metamerge. getAllJobs marks a job active when a live thread has exactly the job's
 * name. toString turns any of these documents into XML text, which transformXML can then render
 * through an XSL stylesheet.
 */
package com.renrorel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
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
 * Generate Admin/status information in XML format.
 */
public class AdminXML {
    /**
     * Root element name given to every document built here.
     */
    public static final String XML_ROOT = "metamerge";
    /**
     * Shared by addRunningStatus and getLogfiles; it gives a short date plus a medium time in the
     * default locale.
     */
    private static DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
	    DateFormat.MEDIUM);

    /**
     * Source of the task and listener configuration read by getAllJobs.
     */
    private RSInterface rs;

    /**
     * Keys are either a full thread class name or a package name; getRunningThreads tries the
     * class first and the package second.
     */
    private Hashtable classMap = new Hashtable();

    /**
     * Reused by every transformXML call to compile the stylesheet.
     */
    private TransformerFactory tFactory = TransformerFactory.newInstance();

    public AdminXML(RSInterface _rs) {
	rs = _rs;
	classMap = new Hashtable();
	classMap.put("com.renrorel.trigger", "Event Handler (V4)");
	classMap.put("com.renrorel.switchboard", "Event Handler (V5)");
	classMap.put("com.renrorel.adminServer", "AdminServer");
	classMap.put("com.renrorel.rscTask", "AssemblyLine");
	// This is the only exact class name in the table; the other keys match only through the
	// package fallback.
	classMap.put("java.lang.Thread", "Master Process");
    }

    /**
     * The result holds nothing but the empty root element.
     */
    public Document newDocument() throws Exception {
	DocumentBuilderFactory docFactory = DocumentBuilderFactory
		.newInstance();
	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	Document cDoc = docBuilder.newDocument();
	cDoc.appendChild(cDoc.createElement(XML_ROOT));
	return (cDoc);
    }

    public Document getRunningThreads() throws Exception {
	// activeCount is only an estimate, so slots can stay null if threads end before enumerate.
	// Threads started in between may not fit and are dropped. Only the caller's thread group and
	// its subgroups are scanned.
	Thread[] threads = new Thread[Thread.activeCount()];
	Thread.enumerate(threads);

	Node jprocess;
	Node jtype;
	Node jstatus;
	Node jname;
	Node jclass;
	Node cNode;
	String name;
	String classname;

	DocumentBuilderFactory docFactory = DocumentBuilderFactory
		.newInstance();
	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	Document cDoc = docBuilder.newDocument();
	cDoc.appendChild(cDoc.createElement(XML_ROOT));
	// Every task element is appended to this one mistatus container.
	jprocess = cDoc.createElement("mistatus");
	cDoc.getDocumentElement().appendChild(jprocess);
	for (int i = 0; i < threads.length; i++) {
	    // This skips unfilled null slots and any thread whose class name does not start with
	    // com.renrorel.
	    if (threads[i] == null || threads[i].getClass().getName().startsWith("com.renrorel") == false)
		continue;
	    jprocess = cDoc.createElement("task");
	    jstatus = cDoc.createElement("status");
	    jname = cDoc.createElement("name");
	    jclass = cDoc.createElement("class");
	    // Reset on each pass so a thread with no mapping gets no type element rather than the
	    // previous thread's.
	    jtype = null;
	    name = threads[i].getName();
	    jname.appendChild(cDoc.createTextNode(name));
	    if (threads[i].isAlive())
		jstatus.appendChild(cDoc.createTextNode("alive"));
	    else
		jstatus.appendChild(cDoc.createTextNode("terminated"));
	    classname = threads[i].getClass().getName();
	    jclass.appendChild(cDoc.createTextNode(classname));

	    // Translate the thread class (or its package) to a readable type
	    classname = threads[i].getClass().getName();
	    // The exact class name is tried first, then its package. For example, a thread of class
	    // com.renrorel.trigger.Foo falls back to com.renrorel.trigger and is typed "Event
	    // Handler (V4)". The filter above guarantees a dot, so lastIndexOf never returns -1 here.
	    name = (String) classMap.get(classname);
	    if (name == null)
		name = (String) classMap.get(classname.substring(0,
			classname.lastIndexOf(".")));

	    if (name != null) {
		jtype = cDoc.createElement("type");
		jtype.appendChild(cDoc.createTextNode(name));
	    }

	    jprocess.appendChild(jstatus);
	    jprocess.appendChild(jname);
	    jprocess.appendChild(jclass);
	    if (jtype != null)
		jprocess.appendChild(jtype);
	    // The container is fetched again by tag because jprocess now holds the task element.
	    cNode = cDoc.getElementsByTagName("mistatus").item(0);
	    cNode.appendChild(jprocess);
	}
	return (cDoc);
    }

    /*
     * Build a hashtable containing an entry for all the threads currently alive.
     * This will be used to compare to the job list to determine if a job is
     * running or not
     */
    private Hashtable getRunningJobs() {
	// Same scan and filter as getRunningThreads. Threads sharing a name collapse into one key, and
	// the value only marks presence.
	Thread[] threads = new Thread[Thread.activeCount()];
	Thread.enumerate(threads);
	Hashtable runningJobs = new Hashtable();
	String name;

	for (int i = 0; i < threads.length; i++) {
	    if (threads[i] == null || threads[i].getClass().getName().startsWith("com.renrorel") == false)
		continue;
	    name = threads[i].getName();
	    if (threads[i].isAlive())
		runningJobs.put(name, "alive");
	}
	return (runningJobs);
    }

    /*
     * Get a list of available job definitions
     */
    public Document getAllJobs() throws Exception {
	Element jprocess;
	Node jname;
	Node jdesc;
	Hashtable runningJobs;
	String jobName;
	TreeMap config;
	TreeMap listenerconfig;

	// Both casts to TreeMap mean job names are visited in sorted key order.
	config = (TreeMap) rs.getConfiguration("task");
	listenerconfig = (TreeMap) rs.getConfiguration("listener");

	Document cDoc = newDocument();

	Set is = config.keySet();
	Iterator iTs = is.iterator();

	// Taken once before the loops, so every job is judged against the same snapshot of threads.
	runningJobs = getRunningJobs();

	while (iTs.hasNext()) {
	    jobName = (String) iTs.next();
	    jprocess = cDoc.createElement("Job");
	    jprocess.setAttribute("type", "AssemblyLine");

	    jname = cDoc.createElement("name");
	    jname.appendChild(cDoc.createTextNode(jobName));
	    jprocess.appendChild(jname);

	    // Reuses config. The iterator already holds the task key set, so this reassignment does
	    // not disturb the loop. A null result skips the description, and addRunningStatus then
	    // writes only runtimestatus.
	    config = rs.getTask(jobName);
	    if (config != null) {
		if (config.get("description") != null) {
		    jdesc = cDoc.createElement("description");
		    jdesc.appendChild(cDoc
			    .createTextNode((String) config.get("description")));
		    jprocess.appendChild(jdesc);
		}
	    }
	    addRunningStatus(cDoc, runningJobs, config, jprocess, jobName);
	    cDoc.getDocumentElement().appendChild(jprocess);
	}

	is = listenerconfig.keySet();
	iTs = is.iterator();
	while (iTs.hasNext()) {
	    jobName = (String) iTs.next();
	    jprocess = cDoc.createElement("Job");
	    // Listener entries carry no description element.
	    jprocess.setAttribute("type", "EventHandler");
	    jname = cDoc.createElement("name");
	    jname.appendChild(cDoc.createTextNode(jobName));
	    jprocess.appendChild(jname);
	    config = rs.getTrigger(jobName);
	    addRunningStatus(cDoc, runningJobs, config, jprocess, jobName);
	    cDoc.getDocumentElement().appendChild(jprocess);
	}

	return (cDoc);
    }

    /**
     * Always appends runtimestatus. When config is present, it also appends laststarted and
     * laststopped for whichever dates are stored, then laststatus. For example, a config holding
     * only a start date yields runtimestatus, laststarted, and laststatus "OK".
     */
    private void addRunningStatus(Document cDoc, Hashtable runningJobs,
	    TreeMap config, Element jprocess, String jobName) {
	Node status;
	Date lastStartDate;
	Date lastExitDate;
	Node lastRun;
	Exception lastStatus;
	status = cDoc.createElement("runtimestatus");
	if (runningJobs.get(jobName) != null)
	    status.appendChild(cDoc.createTextNode("active"));
	else
	    status.appendChild(cDoc.createTextNode("idle"));

	jprocess.appendChild(status);
	// Without a config, no time or status fields can be read.
	if (config == null)
	    return;

	lastStartDate = (Date) config.get("%%LASTSTARTED%%");
	if (lastStartDate != null) {
	    lastRun = cDoc.createElement("laststarted");
	    lastRun.appendChild(cDoc.createTextNode(df
		    .format(lastStartDate)));
	    jprocess.appendChild(lastRun);
	}
	lastExitDate = (Date) config.get("%%LASTEXIT%%");
	if (lastExitDate != null) {
	    lastRun = cDoc.createElement("laststopped");
	    lastRun.appendChild(cDoc.createTextNode(df.format(lastExitDate)));
	    jprocess.appendChild(lastRun);
	}
	// The stored value must be an Exception or null; any other type throws ClassCastException
	// here.
	lastStatus = (Exception) config.get("%%LASTSTATUS%%");
	lastRun = cDoc.createElement("laststatus");
	if (lastStatus != null)
	    lastRun.appendChild(cDoc.createTextNode(lastStatus.toString()));
	else
	    lastRun.appendChild(cDoc.createTextNode("OK"));
	jprocess.appendChild(lastRun);
    }

    public Document getLogfiles() throws Exception {
	// The relative path resolves against the process working directory; a missing or
	// unreadable folder gives no logfile elements.
	File[] logFile = new File("logs").listFiles();
	Node jprocess;
	Node lName;
	Node lSize;
	Node lDate;
	Date fileDate;
	Document cDoc = newDocument();

	// listFiles returns null for a missing folder, so the guard leaves the document with only its
	// root.
	for (int i = 0; logFile != null && i < logFile.length; i++) {
	    jprocess = cDoc.createElement("logfile");
	    lName = cDoc.createElement("path");
	    // Only the bare name is written, and subfolders are listed like files.
	    lName.appendChild(cDoc.createTextNode(logFile[i].getName()));
	    jprocess.appendChild(lName);
	    lSize = cDoc.createElement("size");
	    lSize
		    .appendChild(cDoc.createTextNode(Long
			    .toString(logFile[i].length())));
	    jprocess.appendChild(lSize);

	    lDate = cDoc.createElement("modified");
	    fileDate = new Date(logFile[i].lastModified());
	    lDate.appendChild(cDoc.createTextNode(df.format(fileDate)));
	    jprocess.appendChild(lDate);

	    cDoc.getDocumentElement().appendChild(jprocess);
	}
	return (cDoc);
    }

    /**
     * Serializes from the root element with Xerces' XMLSerializer, using an output format derived
     * from the document. The writer's own buffer is returned rather than a copy.
     */
    public StringBuffer toString(Document cDoc) throws Exception {
	StringWriter out;
	OutputFormat format = new OutputFormat(cDoc);
	BaseMarkupSerializer serial;
	out = new StringWriter();
	serial = new XMLSerializer(out, format);
	serial.asDOMSerializer();
	serial.serialize(cDoc.getDocumentElement());
	return (out.getBuffer());
    }

    /*
     * Transform XML document text using the specified stylesheet
     */
    public String transformXML(String xmlText, String xsl) throws Exception {
	Source xslSrc, xmlSrc;
	ByteArrayOutputStream results = null;
	Transformer transformer;

	xmlSrc = new StreamSource(new StringReader(xmlText));
	// xsl is read as a system ID (a URI or path to the stylesheet), not as stylesheet text.
	xslSrc = new StreamSource(xsl);
	transformer = tFactory.newTransformer(xslSrc);
	results = new ByteArrayOutputStream();
	transformer.transform(xmlSrc, new StreamResult(results));
	// The output bytes are decoded with the platform default charset.
	return (results.toString());

    }
}
