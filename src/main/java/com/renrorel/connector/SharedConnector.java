package com.renrorel.connector;

import com.renrorel.RSInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.rsLog;
import com.renrorel.rscSearchCriteria;
import com.renrorel.script.scriptEngine;

import java.util.TreeMap;

// this connector can be used to allow multiple rimpSpider(s)
//  initialize / terminate. It's usage is to allow multiple threads
//  to share the singleton and call selectEntries on it
//
// ALL OTHER calls are serialized.

public class SharedConnector implements rscConnectorInterface {
   private rscConnectorInterface conn; // the connector we're working on

   private boolean isInitialized=false;
   private int usageCount=0;
   private boolean unloadWhenIdle=false; // interesting, to set
   private boolean singleSelect=false; // another - for select stuff
   private boolean isSelected=false; // the wrapped connector has had its select



//=========================================================
public SharedConnector() {

}
//=========================================================
public SharedConnector(rsConfiguration theConfig, rscConnectorInterface theConnector) throws Exception {
   conn=theConnector;

   unloadWhenIdle=theConfig.getBooleanParam("unloadWhenIdle", false);
   singleSelect=theConfig.getBooleanParam("singleSelectEntries", true);
}

public void setName(String theName) {
   conn.setName(theName);
}
public String getName() {
   return conn.getName();
}
public int getCapabilities() {
   return conn.getCapabilities();
}
public void setCapabilities(int theCapabilities) {
   conn.setCapabilities(theCapabilities);
}
public boolean hasCapabability(int theCapabilities) {
   return conn.hasCapabability(theCapabilities);
}
public void setParam(String theParam, String theValue) {
   conn.setParam(theParam, theValue);
}
public String getParam(String theParam) {
   return conn.getParam(theParam);
}
public void setParentConfiguration(rsConfiguration theParent) {
   conn.setParentConfiguration(theParent);
}
public void setConfiguration(Object theConfig) {
   conn.setConfiguration(theConfig);
}
public TreeMap getConfiguration() {
   return conn.getConfiguration();
}
public void setRSInterface(RSInterface theRS) {
   conn.setRSInterface(theRS);
}
public void setLog(rsLog theLog) {
   conn.setLog(theLog);
}


public String[][] getParameters() {
   return conn.getParameters();
}

public void setMaxDuplicateEntries(int theCount) {
   conn.setMaxDuplicateEntries(theCount);
}
public int getMaxDuplicateEntries() {
   return conn.getMaxDuplicateEntries();
}
public void registerScriptBeans(scriptEngine theEngine) throws Exception {
   conn.registerScriptBeans(theEngine);
}


public void initialize(Object theOptional) throws Exception {
   synchronized(this) {
      if(!isInitialized) { // if by some chance we get called after being initialized
         conn.initialize(theOptional);
         isInitialized=true;
      }

      usageCount++;
   }
}
// these all work the same:
//  get the semaphore, perform the action and release

//---------------------------------------------------------
public void terminate() {
   synchronized(this) {
      usageCount--;
      if(usageCount<1) isSelected=false; // the next round selects afresh

      // if we're zero or less - and we're configured to unload whenever idle
      if( (usageCount<1) && unloadWhenIdle) {
         conn.terminate();
         isInitialized=false;
      }
   }
}
//---------------------------------------------------------
public void abort(String s) {
   synchronized(this) {
      conn.abort(s);
   }
}
//---------------------------------------------------------
public boolean isExceptionFatal(Exception e) {
   synchronized(this) {
      return conn.isExceptionFatal(e);
   }
}
//---------------------------------------------------------
// this method is allowed to skip select calls. fyi. rimpSpider may be configured w/ multiple threads
//   each executing this server.
public void selectEntries() throws Exception {
   synchronized(this) {
      // if we're the only one, or no one has selected yet - always call select
      // otherwise, if the programmers says so...
      if( (usageCount<2) || (!singleSelect) || (!isSelected) ) {
         conn.selectEntries();
         isSelected=true;
      }
   }
}
//---------------------------------------------------------
public Entry getNextEntry() throws Exception {
   synchronized(this) {
      return conn.getNextEntry();
   }
}
//---------------------------------------------------------
public Entry getNextFindEntry() throws Exception {
   synchronized(this) {
      return conn.getNextFindEntry();
   }
}
//---------------------------------------------------------
public void putEntry(Entry theEntry) throws Exception {
   synchronized(this) {
      conn.putEntry(theEntry);
   }
}
//---------------------------------------------------------
public void modEntry(Entry theEntry, rscSearchCriteria theCriteria) throws Exception {
   synchronized(this) {
      conn.modEntry(theEntry, theCriteria);
   }
}
//---------------------------------------------------------
public void deleteEntry(Entry theEntry, rscSearchCriteria theCriteria) throws Exception {
   synchronized(this) {
      conn.deleteEntry(theEntry, theCriteria);
   }
}
//---------------------------------------------------------
public Entry findEntry(rscSearchCriteria theCriteria) throws Exception {
   synchronized(this) {
      return conn.findEntry(theCriteria);
   }
}
//---------------------------------------------------------
public int getFindEntryCount() {
   synchronized(this) {
      return conn.getFindEntryCount();
   }
}
//---------------------------------------------------------
public Entry getPushbackEntry() {
	synchronized(this) {
		return conn.getPushbackEntry();
	}
}
//---------------------------------------------------------
public void pushback(Entry theEntry) {
	synchronized(this) {
		conn.pushback(theEntry);
	} 
}

public Object querySchema(Object theQuery) throws Exception {
   synchronized(this) {
      return conn.querySchema(theQuery);
   }
}

//---------------------------------------------------------
public String getVersion() {
  return  "$Revision: 1.2 $" + "\n" + "$Date: 2001/08/26 06:28:12 $";
}

}
