/*
 * Declares the runtime services that RS implements and passes to the tasks, connectors and event
 * handlers it starts. Configuration lookups return the named section as a TreeMap, or null when
 * the name is not found. Other methods cover logging, starting AssemblyLines and event handlers,
 * reloading and saving the configuration, and shutdown.
 */
package com.renrorel;

import com.renrorel.connector.rscConnector;
import com.renrorel.entry.Entry;

import java.io.IOException;
import java.util.TreeMap;

public interface RSInterface {

    public Object getConfiguration(String name);

    public TreeMap getTask(String name);

    public TreeMap getConnector(String name);

    public TreeMap getTrigger(String name);

    public TreeMap getLibrary(String name);

    public TreeMap getParser(String name);

    public TreeMap getScript(String name);

    public TreeMap getAttributeMap(String connectorName);

    public String getSysProp(String key);

    public void persistConfiguration()
            throws IOException;

    public void logmsg(String message);

    public void dump(Entry e);

    public rsLog openlog(Object owner, String ruleName);

    public rscTask startAL(String assemblyName, Object passedData) throws
            Exception;

    public rscTask startAL(String name) throws Exception;

    /**
     * In RS, the entry and then the connector are packed into a Vector that becomes the task's
     * passed data.
     */
    public rscTask startAL(String assemblyName, rscConnector ic, Entry e) throws
            Exception;

    /**
     * With enabledCheck true, RS returns null without starting a handler whose "enabled" parameter
     * is missing or "false". It also returns null when no handler of that name is configured.
     */
    public Object startEventTrigger(String name, boolean enabledCheck) throws
            Exception;

    public void reload() throws Exception;

    public String getConfigPath();

    public void setConfigPath(String cfgPath);

    public void shutdownServer();

    /**
     * RS answers "Delete" when the system property is unset or equals "Default Behavior".
     */
    public String getNullBehavior();
    public String getNullBehaviorValue();
}
