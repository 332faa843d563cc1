package com.renrorel;

import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.rscConnector;
import com.renrorel.connector.rscRemote;
import com.renrorel.connector.rscRemoteConnect;
import com.renrorel.entry.AttributeInterface;
import com.renrorel.entry.Entry;
import com.renrorel.event.ThreadEvent;
import com.renrorel.exceptions.LicenseExpiredException;
import com.renrorel.exceptions.LicenseWarningException;
import com.renrorel.function.systemFunctions;
import com.renrorel.license.LicenseManager;
import com.renrorel.switchboard.Switchboard;
import com.renrorel.trigger.rstBaseClass;
import com.renrorel.trigger.rstTriggerInterface;
import com.ibm.bsf.BSFManager;
import com.metamerge.loader.miloader;
import com.sun.net.ssl.internal.ssl.Provider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Title: rs
 * Description: Intelligent rule based data processing for sequential, event driven and real-time processing.
 * Main method
 * Starts rscTask's from the command line
 * Provides central logging
 * Verifies runtime license
 * Starts adminServer if requested
 * Loads fileConfig
 * Starts event triggers
 */
public class RS implements RSInterface, ActionListener {
    static rsLog LOG;
    public static fileConfig gFileConfig;
    public static fileConfig gSysConfig;
    static String configPath;
    static TreeMap gConfig;
    public static boolean exitRequested = false;
    public static boolean exitAfterRun = false;
    public Hashtable params = new Hashtable();
    public long mmStarted;
    public static RS gRS;
    /**
     * handles null values
     */
    public String nullBehavior;
    public String nullBehaviorValue;

    /**
     * Main method.
     * @param argv command line arguments
     */
    public static void main(String[] argv) {

        // A default log exists before the options are parsed; run() replaces it with the
        // "renrorel" log once the log file is chosen.
        LOG = new rsLog();

        // Let's start this party..
        gRS = new RS();

        gRS.mmStarted = System.currentTimeMillis();

        gRS.parseCommandline(argv);

        // Start application
        // The return code of run() becomes the exit code
        System.exit(gRS.run());
    }

    /**
     * Returns the named configuration section, or all tables if key is null.
     */
    public Object getConfiguration(String key) {
        // A null key returns every table of the main config.
        if (key == null) {
            return gFileConfig.getTables();
        }

        return gFileConfig.getConfig(key);
    }

    /**
     * Loads a library from the config file
     */
    public TreeMap getLibrary(String libName) {
        return gFileConfig.getLibrary(libName);
    }

    /**
     * Loads a script from the config file
     */
    public TreeMap getScript(String scriptName) {
        return gFileConfig.getScript(scriptName);
    }

    /**
     * Loads a connector from the config file
     */
    public TreeMap getConnector(String conName) {
        // Retrieving config of given connector name can potentially involve
        // our renrorel connector pack (old name was 'metamerge') In this case
        // we lookup both our new preffered name and it's old name and return
        // whatever we find..if anything of course.
        TreeMap map = gFileConfig.getConnector(conName);

        if (map != null) {
            // Clone the map
            return rsConfiguration.cloneMap(map);
        } else {

            map = gSysConfig.getConnector(conName);

            if (map != null) {
                // Clone the map
                return rsConfiguration.cloneMap(map);
            }
        }

        // False and hope that user has different-old-name
        // (metamerge.xxx)
        if (conName.startsWith("renrorel.")) {
            // Drops the 9-character "renrorel." prefix, so "renrorel.ldap" is retried as
            // "metamerge.ldap" in the main config and then in the installed templates.
            conName = "metamerge." + conName.substring(9);

            map = gFileConfig.getConnector(conName);

            if (map != null) {
                return rsConfiguration.cloneMap(map);
            } else {
                map = gSysConfig.getConnector(conName);

                if (map != null) {
                    return rsConfiguration.cloneMap(map);
                }
            }
        }

        return null;
    }

    /**
     * Loads a parser from the config file
     */
    public TreeMap getParser(String parserName) {
        // Retrieving config of given connector name can potentially involve
        // our renrorel connector pack (old name was 'metamerge') In this case
        // we lookup both our new preffered name and it's old name and return
        // whatever we find..if anything of course.
        TreeMap map = gFileConfig.getParser(parserName);

        if (map != null) {
            // Clone the map
            return rsConfiguration.cloneMap(map);
        } else {

            map = gSysConfig.getParser(parserName);

            if (map != null) {
                // Clone the map
                return rsConfiguration.cloneMap(map);
            }
        }

        // False and hope that user has different-old-name
        // (metamerge.xxx)
        if (parserName.startsWith("renrorel.")) {
            parserName = "metamerge." + parserName.substring(9);

            map = gFileConfig.getParser(parserName);

            if (map != null) {
                return rsConfiguration.cloneMap(map);
            } else {
                map = gSysConfig.getParser(parserName);

                if (map != null) {
                    return rsConfiguration.cloneMap(map);
                }
            }
        }

        return null;
    }

    /**
     * Gets the "updateAttributes" child map from the specified connector
     * configuration.
     * @param connector the connector name
     */
    public TreeMap getAttributeMap(String connector) {
        TreeMap m = getConnector(connector);

        if (m != null) {
            // The "updateAttributes" child must be a TreeMap. A missing connector or child gives
            // null.
            return (TreeMap) m.get("updateAttributes");
        }

        return null;
    }

    /**
     * Loads a task from the config file
     */
    public TreeMap getTask(String taskName) {
        return gFileConfig.getTask(taskName);
    }

    /**
     * Loads a listener from the config file
     */
    public TreeMap getTrigger(String lisName) {
        TreeMap map = gFileConfig.getListener(lisName);

        if (map != null) {
            return map;
        } else {
            map = gSysConfig.getListener(lisName);

            if (map != null) {
                return rsConfiguration.cloneMap(map);
            }
        }

        // False and hope that user has different-old-name
        // (metamerge.xxx)
        if (lisName.startsWith("renrorel.")) {
            lisName = "metamerge." + lisName.substring(9);

            map = gFileConfig.getListener(lisName);

            if (map != null) {
                return rsConfiguration.cloneMap(map);
            } else {
                map = gSysConfig.getListener(lisName);

                if (map != null) {
                    return rsConfiguration.cloneMap(map);
                }
            }
        }

        return null;
    }

    /**
     * Loads a system properties from the config file
     */
    public String getSysProp(String key) {
        // Reads the [java] section of the main config, not the JVM system properties.
        TreeMap map = gFileConfig.getProperty("java");

        if (map != null) {
            return (String) map.get(key);
        } else {
            return null;
        }
    }

    /**
     * Method used by interactive components to signal termination request
     */
    public void shutdownServer() {
        // Only sets the flag; run() sees it on its next poll and returns 1.
        exitRequested = true;
    }

    /**
     * Main code.
     */
    public int run() {
        String s;
        String logFile;
        String sPassword;

        logFile = (String) params.get("l");

        if (logFile != null) {
            // '-' means stdout
            if (logFile.compareTo("-") != 0) {
                try {
                    // Must run before LOG is rebuilt below, because LOG.setOut(System.out) binds
                    // the log to whatever System.out is at that moment.
                    System.setOut(new PrintStream(new FileOutputStream(logFile)));
                } catch (Exception e) {
                    System.err.println("While setting log file: " + e);

                    return 1;
                }
            }
        }

        configPath = (String) params.get("c");

        if (configPath == null) {
            configPath = "rs.cfg";
        }

        //validate configuraton file path
        if (params.get("S") != null) {
            // With -S the configuration is read from stdin and "<stdin>" is only a display name.
            // The -c path, if any, is attached later as the save location.
            configPath = "<stdin>";
        } else {
            // Remove quotation marks
            configPath = unquote(configPath);

            File cfgFile = new File(configPath);
            // Made absolute so getLogDirectory can always take its parent directory, even for a
            // bare "rs.cfg".
            configPath = cfgFile.getAbsolutePath();
        }

        // Create main rsLog for application wide use
        LOG = new rsLog("renrorel");

        LOG.setOut(System.out);

        showLogHeader(LOG);

        // Load main configuration file (rs.cfg)
        try {
            gFileConfig = new fileConfig(configPath);
            // The password has to be set before loadConfig so it applies while the file is read.
            if (params.get("P") != null) {
                sPassword = (String) params.get("P");
                gFileConfig.setPassword(sPassword);
            }
            gConfig = gFileConfig.loadConfig();
        } catch (Exception e) {
            System.err.println("Error loading file '" + configPath + "': " + e.toString());

            return 1;
        }

        // Read from JVM system properties before the [java] section is copied into them below. A
        // value placed only in [java] is therefore not seen here, so these must come from the JVM
        // command line.
        nullBehavior = System.getProperty("rsadmin.attribute.nullBehavior");
        nullBehaviorValue = System.getProperty("rsadmin.attribute.nullBehaviorValue");

        //used for server mode
        if ((params.get("S") != null) && (params.get("c") != null)) {
            String sPath;
            sPath = unquote(params.get("c").toString());

            File fPath = new File(sPath);
            gFileConfig.setConfigPath(fPath.getAbsolutePath());
        }

        // Now load the installed templates config into the system
        // configuration. Lookups try the main configuration first.
        try {
            // Created only once. Failure to load the installed templates is a warning only;
            // lookups then rely on the main config alone.
            if (gSysConfig == null) {
                gSysConfig = new fileConfig(null);
            }
            gSysConfig.loadConfig(miloader.getSysConfig().getBytes());
        } catch (Exception e) {
                logmsg("Warning: While loading miloader installed templates: "+e.toString());
        }

        // Copy the [java] properties into the system properties.
        // If 'java.protocol.handler.pkgs' is not configured it is set to the
        // Sun SSL protocol handler, and the SSL provider is then added.
        TreeMap sysProp = gFileConfig.getProperty("java");
        if (sysProp != null) {
            // Defaults the protocol handler package before the copy loop so it also reaches the
            // system properties.
            if (sysProp.get("java.protocol.handler.pkgs") == null) {
                sysProp.put("java.protocol.handler.pkgs",
                        "com.sun.net.ssl.internal.www.protocol");
            }

            Set dict = sysProp.keySet();
            Iterator index = dict.iterator();
            String tag;

            for (; index.hasNext();) {
                tag = (String) index.next();
                // Every value in the [java] section must be a String; anything else throws
                // ClassCastException out of run().
                System.setProperty(tag, (String) sysProp.get(tag));
            }

            // Get java.security.Security loaded with protocol provider
            if (sysProp.get("java.protocol.handler.pkgs") != null) {
                Security.
                        addProvider(new Provider());
            }
        }

        if (params.get("p") != null) {
            // List the system properties
            logmsg("Dump of SYSTEM.PROPERTIES");

            Hashtable ht = System.getProperties();

            if (ht != null) {
                Enumeration e = ht.keys();

                while (e.hasMoreElements()) {
                    s = (String) e.nextElement();

                    logmsg("     " + s + ": " + ht.get(s));
                }
            } else {
                logmsg("System returns no properties");
            }

            logmsg("End SYSTEM.PROPERTIES");
        }

        try {
            // Make sure we have loaded configured userresources
            rsConfiguration.initializeUserResource();
        } catch (Exception ex) {
            logmsg("While loading user resources: " + ex);
            // Unlike the other startup failures, this exits the JVM directly with code 9 instead
            // of returning from run().
            System.exit(9);

        }

        TreeMap scriptEngines = gFileConfig.getProperty("scriptengines");

        if (scriptEngines != null) {
            Set dict = scriptEngines.keySet();
            Iterator index = dict.iterator();
            String key;

            for (; index.hasNext();) {
                key = (String) index.next();
                // Each key is a BSF language name and its value the engine class name; no file
                // extensions are registered.
                BSFManager.registerScriptingEngine(key,
                        (String) scriptEngines.get(key),
                        null);
            }
        }

        exitAfterRun = ((params.get("w") != null) ? true : false);

        // Verify the runtime license. We must do this before
        // we start anything. If the license is expired we
        // return with exit code 9.
        LicenseManager lm = null;

        // Checked after the config is loaded, since the AssemblyLine limit below counts its tasks,
        // and before any admin server, trigger or AssemblyLine starts. A warning lets startup
        // continue; any other failure returns 9.
        try {
            lm = new LicenseManager();
            lm.verifyRuntimeLicense();
        } catch (LicenseWarningException lwex) {
            System.out.println("** WARNING ** WARNING ** WARNING **");
            System.out.println(lwex.toString());
        } catch (LicenseExpiredException leex) {
            System.out.println("** ERROR ** ERROR ** ERROR **");
            System.out.println("LICENSE HAS EXPIRED");
            System.out.println(leex.toString());
            return 9;
        } catch (Exception ex) {
            System.out.println("** ERROR ** ERROR ** ERROR **");
            System.out.println("Runtime License Verification Error: " + ex);
            return 9;
        }

        int assemblyLinesDefined = 0;

        if (gFileConfig.getConfig(fileConfig.C_TASK) != null) {
            assemblyLinesDefined = gFileConfig.getConfig(fileConfig.C_TASK).size();
        }

        // Every AssemblyLine defined in the file counts, whether or not it will be run.
        if (lm.getMaxAssemblyLines() < assemblyLinesDefined) {
            System.out.println("** ERROR ** ERROR ** ERROR **");
            System.out.println(
                    "This configuration file has more AssemblyLines than permitted by your license.");
            System.out.println(
                    "Your license allows " +
                    lm.getMaxAssemblyLines() +
                    " but the configuration file contains " +
                    assemblyLinesDefined + " AssemblyLines");
            return 9;
        }

        // If admin server is requested then start
        // it in it's own thread.
        if (params.get("A") != null) {
            new adminServer(this, (String) params.get("A")).start();
        }

        // Register as a listener for event generating thread beans.
        rsMonitor.addActionListener(this);

        // If primary parameter 'D' is set then no EventHandlers/listener
        // are started. If not the event triggers are started
        // below.
        if (params.get("D") == null) {
            startEventTriggers();
        } else {
            logmsg(
                    "cmdLine parameter '-D' prevented start of EventHandler/Listener tasks");

        }

        /* -r command line parameter with AssemblyLine names */
        try {
            String alPath = (String) params.get("r");

            if (alPath != null) {
                // Remove quotation marks
                alPath = unquote(alPath);

                // We can have more than one AssemblyLine name separated by a comma
                StringTokenizer t = new StringTokenizer(alPath, ",");

                rscTask rt;

                // Names run in the given order. With -w each one is joined and terminated before
                // the next starts, so they run one after another. Without -w they all run
                // concurrently.
                while (t.hasMoreTokens())
                {
                    alPath = t.nextToken();

                    logmsg("Start AssemblyLine: " + alPath);

                    rt = startAL(alPath);

                    // exitAfterRun is initialized at pretty early stage
                    if (exitAfterRun)
                    {
                        logmsg("Wait for completion of AssemblyLine: " + alPath);

                        rt.join();
                        rt.terminate();
                    }
                    rt = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
        }

        /* -t command line parameter with EventHandler names */
        try {
            String alPath = (String) params.get("t");

            if (alPath != null) {
                // We can have more than one EventHandler name separated by a comma
                StringTokenizer t = new StringTokenizer(alPath, ",");

                Thread rt;

                while (t.hasMoreTokens())
                {
                    alPath = t.nextToken();

                    logmsg("Start EventHandler: " + alPath);

                    // enabledCheck is false, so a handler named explicitly with -t starts even if
                    // its 'enabled' parameter is missing or "false".
                    rt = (Thread) startEventTrigger(alPath, false);

                    // exitAfterRun is initialized at pretty early stage
                    if (exitAfterRun)
                    {
                        logmsg("Wait for completion of EventHandler: " + alPath);

                        rt.join();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
        }

        if (params.get("B")!=null)
        {
            // -B command line parameter. Run a specified AssemblyLine for debugging.
            try {
                String name = (String) params.get("B");
                // -Q supplies the debug level. Without it Integer.parseInt(null) throws
                // NumberFormatException, which is printed here, and the run still ends because
                // exitAfterRun is set below.
                Thread th = startALDebug(name, Integer.parseInt((String) params.get("Q")));
                logmsg("Wait for completion of AssemblyLine: " + name);
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            }

            // If a -B option is specified then stop us when we've completed
            // running the rule.
            exitAfterRun = true;
        }

        if (params.get("E")!=null)
        {
            // -E command line parameter. Run a specified event listener for debugging.
            try {
                String name = (String) params.get("E");
                Thread th = (Thread)startEventTrigger(name, false, Integer.parseInt((String) params.get("Q")));
                logmsg("Wait for completion of EventHandler: " + name);
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            }

            // If an -E option is specified then stop us when we've completed
            // running the rule.
            exitAfterRun = true;
        }

        // Given command line parameters exit us once command line rules have been executed
        if (exitAfterRun) {
            logmsg("Exit after auto-run requested");
            // Exit codes used by run(): 0 when only the main thread is left, 1 for external
            // shutdown or startup errors, 2 after a requested auto-run, 9 for license or
            // user-resource failures.
            return 2;
        }

        // Sleep until told to exit..
        try {
            while (true) {
                try {
                    // Check if local activity is inactive
                    if (Thread.activeCount() == 1) {
                        logmsg(
                                "Server terminates because only main thread left)");

                        return 0;//normal termination
                    }

                    // Set by shutdownServer(). Polling every 2 seconds means a request is seen
                    // within about that time.
                    if (exitRequested) {
                        logmsg(
                                "System termination requested by external process");
                        return 1;
                    }

                    Thread.sleep(2000);
                } // A terminate request would generate one of these exceptions
                catch (Exception e) {
                }
            }
        } catch (Exception e) {
            System.out.println(e);

            while (true) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ie) {
                }
            }
        }
    } // end run()

    /**
     * Start thread for incomming RemoteService calls.
     */
    public synchronized void startThread(rscRemote osock) {
        new rscRemoteConnect(this, osock).start();
    }

    /**
     * Start rscTask with given name,(assembly)
     * This version just starts a rscTask object
     * @param assemblyName
     * @throws Exception
     * @returns rscTask
     */
    public synchronized rscTask startAL(String assemblyName) throws Exception {
        return startAL(assemblyName, null);
    }

    public synchronized rscTask startALDebug(String assemblyName, int debugLevel) throws Exception {
        // The debug level is enabled before start() so it applies from the first step; no data is
        // passed in.
        rscTask task = new rscTask(this, assemblyName, null, null);
        task.enableDebug(debugLevel);
        task.start();
        logmsg("AssemblyLine Started for debugging: " + assemblyName);
        return task;
    }

    /**
     * Start rscTask with given name,(assembly)
     * This version just starts a rscTask object
     * @param assemblyName
     * @param passedData
     * @throws Exception
     * @returns rscTask
     */
    public synchronized rscTask startAL(String assemblyName, Object passedData) throws
    Exception {
        rscTask task = new rscTask(this,
                assemblyName,
                passedData,
                null);
        task.start();
        logmsg("AssemblyLine Started: " + assemblyName);
        return task;
    }

    /**
     * Start rscTask with given name,(assembly), passing the input connector and entry
     * @param assemblyName
     * @param ic
     * @param e
     * @throws Exception
     * @returns    rscTask
     */
    public synchronized rscTask startAL(String assemblyName, rscConnector ic,
            Entry e) throws Exception {
        // The entry is placed first and the connector second; this Vector is what the task
        // receives as its passed data.
        Vector data = new Vector();
        data.add(e);
        data.add(ic);

        rscTask task = new rscTask(this, assemblyName, data, null);
        task.start();
        logmsg("AssemblyLine Started: " + assemblyName);

        return task;
    }

    /**
     * Start the EventHandler's tasks
     */
    public void startEventTriggers() {
        // Start every listener defined in the main config file
        TreeMap triggerTasks = gFileConfig.getListener(null);

        if (triggerTasks != null) {
            Object triggerName;
            Iterator taskIndex = triggerTasks.keySet().iterator();

            while (taskIndex.hasNext()) {
                triggerName = taskIndex.next();

                try {
                    // enabledCheck is true here. A failure is logged per trigger, so one bad
                    // EventHandler does not stop the rest.
                    startEventTrigger((String) triggerName, true);
                }
                // Log the incident
                catch (Exception e) {
                    // Trigger start FAILED so log it
                    logmsg("While starting " + triggerName + ": " + e);
                }
            }
        }
    }

    public Object startEventTrigger(String triggerName, boolean enabledCheck)
    throws Exception {
        // A debug level of -1 means no debugging.
        return startEventTrigger(triggerName, enabledCheck, -1);
    }

    public Object startEventTrigger(String triggerName, boolean enabledCheck, int debugLevel)
    throws Exception {
        rstTriggerInterface t = null;

        TreeMap taskConfig = getTrigger(triggerName);

        if (taskConfig == null) {
            return null;
        }

        rsConfiguration cfg = new rsConfiguration(taskConfig, this, rsConfiguration.RC_PORTLISTENER);

        // If enablecheck is on then iff startup parameter 'enabled' is
        // not found OR is 'false' we do not start the trigger.
        if (enabledCheck) {
            // The trigger starts only when 'enabled' is present and not "false"
            // (case-insensitive); any other value, e.g. "yes", starts it.
            String startCheck = (String) cfg.getParam("enabled");

            if ((startCheck == null) ||
                    (startCheck.equalsIgnoreCase("false"))) {
                // no start
                return null;
            }
        }

        // if non-bsf style rstBaseClass then follow
        // the old trigger model..otherwise follow new
        // bsf enabled Trigger/Switchboard model.
        String taskClass = (String) cfg.getParam("class");

        if (taskClass == null) {
            throw new Exception("ERROR: EventHandler " + triggerName +
                    " has no 'class' attribute");
        }

        // see if we have a switchboard model
        if (taskClass.indexOf("com.renrorel.switchboard.") != -1) {
            Switchboard s = (Switchboard) Class.forName(taskClass).newInstance();
            s.setName(triggerName);
            s.setParent(this);
            s.setConfiguration(cfg);
            if (debugLevel != -1) {
                s.enableDebug(debugLevel);
            }
            s.start();
            logmsg("EventHandler " + triggerName + " has started");
            return s;
        } else {
            if (debugLevel != -1) {
                // Debugging is only available for switchboard EventHandlers.
                throw new Exception("Cannot debug old style EventHandlers");
            }
        }

        t = (rstTriggerInterface) systemFunctions.getClassInstance(taskClass);
        t.setName(triggerName);

        // Give environment feedback to EventHandler object
        t.setConfig(cfg);

        t.setParent(this);

        // Started only after name, configuration and parent are set, so the trigger's thread sees
        // them from its first step.
        t.start();

        logmsg("EventHandler " + triggerName + " has started");

        return t;
    }

    /**
     * Parse command line.
     */
    public void parseCommandline(String[] argv) {
        String arg;
        int x;

        LOG = new rsLog();

        // This must be set after LOG is instanciated as systemFunctions
        // is dependent on LOG
        systemFunctions.main = this;

        for (x = 0; x < argv.length; x++) {
            arg = argv[x];

            // "-v" prints the banner and exits with code 0 as soon as it is seen, whatever else is
            // on the command line.
            if (arg.startsWith("-v")) {
                showLogHeader(LOG);
                System.exit(0);
            }

            if (arg.startsWith("-")) {
                // Options are one case-sensitive letter with the value attached, so "-cmy.cfg"
                // gives c="my.cfg". A separate argument such as "-c my.cfg" stores c="" and the
                // unprefixed word is ignored. A repeated option keeps its last value.
                String cmd = arg.substring(1, 2);//-r${AL}
                String val = arg.substring(2);
                params.put(cmd, val);
            }
        }
    }

    /**
     * Util function for logging messages to main logfile.
     * Can be overridden with own implementation.
     */
    public synchronized void logmsg(String message) {
        LOG.logmsg(message);
    }

    /**
     * Util function for dumping entry info to console.
     * Can be overridden with own implementation.
     * @params e entry
     */
    public synchronized void dump(Entry e) {
        // Any exception while dumping is printed and not passed to the caller.
        try {
            AttributeInterface attr;
            String[] names;
            Object[] values;

            System.out.println("\t*** Begin Entry Dump ***");
            System.out.println("\tATTRIBUTES");

            names = e.getAttributeNames();

            for (int y = 0; y < names.length; y++) {
                attr = e.getAttribute(names[y]);
                values = attr.getValues();
                System.out.print("\t  " + attr.getName() + ":");

                for (int z = 0; z < values.length; z++) {
                    System.out.print("\t'" + (values[z]).toString() + "'");
                }

                System.out.println("");
            }

            names = e.getPropertyNames();
            System.out.println("\n\tPROPERTIES");

            for (int x = 0; x < names.length; x++) {
                System.out.print("\t  " + names[x] + ":\t'" +
                        e.getProperty(names[x]) + "'\n");
            }

            System.out.println("\t*** End Entry Dump ***");
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reloads config.
     */
    public synchronized void reload()
            throws Exception {
        fileConfig cfg;
        TreeMap tc;

        // Fetch list of currently running threads
        Thread tr[] = new Thread[Thread.activeCount()];
        Thread.enumerate(tr);

        String s;

        LOG.logmsg("Reload configuration request checking running tasks");

        // See if alys are running
        for (int i = 0; i < tr.length; i++) {
            if (tr[i] == null) continue;
            s = tr[i].getClass().getName();
            System.out.println("Check Class: " + s);

            if (tr[i] instanceof rscTask) {
                LOG.logmsg("Cannot reload because of running tasks");

                throw new Exception("There are running tasks");
            }
        }

        try {
            // The new config is loaded completely before anything is swapped. If loading throws,
            // gFileConfig and gConfig stay as they were.
            cfg = new fileConfig(gFileConfig.path);
            // The -P password, as in run(), for an encrypted file.
            cfg.setPassword((String) params.get("P"));
            tc = cfg.loadConfig();
        } // Any signifitanse error then dont take action
        catch (Exception e) {
            throw e;
        }

        // OK..now swap out main config with fresh config
        gFileConfig = cfg;
        gConfig = tc;

        LOG.logmsg("Reload configuration succeeded (" + gFileConfig.path +
                ")");
    }

    /**
     * getConfigPath
     * @return String and name of configuration file
     */
    public String getConfigPath() {
        return gFileConfig.getConfigPath();
    }

    /**
     * Sets the path of the current configuration file.
     */
    public void setConfigPath(String cfgPath) {
        gFileConfig.path = cfgPath;
    }

    /**
     * persistConfiguration method calls fileConfig object and triggers
     * the behavior. The result of the call is that the
     * configuration is persisted in the file specified by
     * setConfigPath.
     */
    public void persistConfiguration()
            throws IOException {
        gFileConfig.saveConfig();
    }

    /**
     * Banner written at the top of the log.
     */
	static String APP_ABOUT = "/*********************************/\n " +
                                      "Data Integrator\n " +
                                      rscVersion.version() +"\n" +
                                      " Copyright (c) Example Vendor 1999-2001\n" +
                                      " http://www.vendor.example" +"\n" +
                                      "/*********************************/\n";

    public static void showLogHeader(rsLog log) {
        log.writemsg(APP_ABOUT);

        log.writemsg("OS Name           : " +
                System.getProperty("os.name"));
        log.writemsg("Java Runtime      : " +
                System.getProperty("java.vm.vendor") + ", " +
                System.getProperty("java.vm.version"));
        log.writemsg("Java Library      : " +
                System.getProperty("sun.boot.library.path"));
        log.writemsg("Java Extensions   : " +
                System.getProperty("java.ext.dirs"));
        log.writemsg("Working directory : " +
                System.getProperty("user.dir"));

        // Shows the path set by run(); before that it is null.
        log.writemsg("Configuration File: " + configPath + "\n");
    }


    /**
     * Opens a rotated logfile for the given owner and rule name, falling back
     * to the main log on failure.
     *
     * @param owner Object - The runtime context owner
     */
    public rsLog openlog(Object owner, String ruleName) {
        rsLog rulelog = null;
        String path = getLogDirectory(owner);

        // Check if it exists, possible we need to file create
        try {
            File logDir = new File(path);
            // Failure to create the directory is ignored here; it shows up as an error when the
            // log is opened below.
            logDir.mkdirs();
        } catch (Exception e) {}

        String logPath = path + ruleName;
        logPath += ".log";

        // Start roller
        try {
            // The existing log is rotated before the new file is opened. For example, rule "MyAL"
            // writes to <logdir>/MyAL.log.
            systemFunctions.rotatelog(this, logPath);
            rulelog = new rsLog();

            rulelog.setOut(logPath);
            logmsg("Log file: " + logPath);

        } catch (Exception e) {
            logmsg("Error opening logfile: " + e);
            logmsg("Using main logfile");

            // Log to main logfile if any problems
            rulelog = LOG;
        }

        return rulelog;
    }


    /*this gets the name of the directory that holds the required logFile*
     */
    public String getLogDirectory(Object owner) {
    String dirName = "";
    String logDir;
    String newDir;
    File configFile = new File(getConfigPath());
    File dirFile = new File(configFile.getAbsolutePath());

    if(dirFile.getParent() != null) {
        dirName = dirFile.getParent();
    }

    dirName = dirName + File.separator;

    newDir = dirName + "logs";
    logDir = newDir + File.separator;

    // The owner is matched by type or by its toString() name. AssemblyLines log under "AL", while
    // both switchboard and old-style EventHandlers share "EH". For example, config /opt/rs/rs.cfg
    // and an AssemblyLine owner give /opt/rs/logs/AL/.
    if (owner instanceof rscTask ||
            owner.toString().equals("AssemblyLine")) {
            logDir += "AL";
            logDir+=File.separator;
    }

    //Enterprise Pack
    if(owner	instanceof Switchboard ||
        owner.toString().equals("EventHandler")) {
            logDir += "EH";
            logDir+=File.separator;
    }

    //old style eventhandler
    if(owner	instanceof rstBaseClass ||
        owner.toString().equals("Trigger")) {
            logDir += "EH";
            logDir+=File.separator;
    }
    return logDir;
    }

    /**
    *Strip quotation marks from incoming string command line
    *@param quotedString  A string containing sloppy quotation marks
    */
    private String unquote(String quotedString){

        // Strips one pair of double quotes, then one pair of single quotes, so "\"'a b'\"" becomes
        // "a b". Unmatched quotes are left in place.
        if(quotedString.startsWith("\"") && quotedString.endsWith("\""))
            quotedString = quotedString.substring(1,quotedString.length()-1);

        if(quotedString.startsWith("'") && quotedString.endsWith("'"))
            quotedString = quotedString.substring(1,quotedString.length()-1);

        return quotedString;
    }

    /*
    *          Called with an entry describing an abnormal thread termination.
    *          @param event   Entry that was received
    */
    public void postError(Entry event)
    {
        //Default implementation nothing happens.  Subclasses of RS may implement this as needed.
    }

    /*
    *             Called with an entry describing a thread event.
    *             @param event   Entry that was received
    */
    public void postEvent(Entry event)
    {
    //Default implementation nothing happens.  Subclasses of RS may implement this as needed.
    }

    /**
    *
    *       Receive event data from a thread object and pass it on as an entry
    *
    */
    public void actionPerformed(ActionEvent e)
    {
        // Only ThreadEvents are handled, and their source must be a Thread.
        if ( !(e instanceof ThreadEvent) )
        {
            return;
        }

        Entry event = new Entry();

        ThreadEvent threadEvent = (ThreadEvent) e;
        event.setAttribute("thread", ((Thread) threadEvent.getSource()).getName());
        event.setAttribute("message",threadEvent.getThreadText());
        event.setAttribute("status",threadEvent.getThreadEventText());
        // An abnormal termination calls postError and then postEvent with the same Entry.
        if(!threadEvent.normalTermination())
        {
            event.setAttribute("error",threadEvent.getThreadException());
            postError(event);
        }
        postEvent(event);

    }

    public String getNullBehavior() {
        // An unset value or "Default Behavior" both map to "Delete".
        if( nullBehavior == null || nullBehavior.equals("Default Behavior") )
            return "Delete";
        return nullBehavior;
    }

    public String getNullBehaviorValue() {
        return nullBehaviorValue;
    }
}
