/*
 * Keeps named attribute stores that the messaging tags share. A static table maps names to
 * contexts, with a null name treated as "default", and each context stores its attributes through
 * a pluggable AttributeLiaison that defaults to an in-memory table. Calling execute puts a new
 * SOAPConnection and MessageFactory into the store under "jaxmConnection" and
 * "jaxmMessageFactory". The tags read and write the store by key; the sending code, for example,
 * records failures under "lastException".
 */
package com.sun.xml.messaging.tags;

import java.io.PrintWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPException;

public class JaxmContext {
    Hashtable attributes = new Hashtable();
    PrintWriter out=null;
    String contentType = null;
    int debugLevel= 0;
    /**
     * Shared by all instances; getJaxmContext creates entries on demand, and addJaxmContext
     * overwrites any existing entry with the same name.
     */
    static Hashtable contexts = new Hashtable();
    String name;
    String jaxmJndiFactory;    
    AttributeLiaison attributeLiaison=null;
    
    
    /**
     * Static counter behind getId: the first call returns 0, the next 1, and so on.
     */
    private static int id=0;
    Vector providers = new Vector();
    String listenerURI = "";
    SOAPConnection con;

    String thisEndpoint;
    
    public JaxmContext() {
    }


    /**
     * The debug message is written before a null name is mapped to "default", so it may show null.
     */
    public static void addJaxmContext( String name, JaxmContext gctx ) {
	if( gctx.debugLevel > 0 )
	    gctx.debug("Added JaxmContext " + name );
	if( name == null ) name="default";
	contexts.put( name, gctx );
    }

    public void addJaxmEndpoint(JaxmEndpoint p ) {
	providers.addElement( p );
    }

    public void addURIMapping(String endpoint, URL uri) {
	if( debugLevel > 0 ) {
	    debug ( "Adding mapping " + endpoint + " " + uri );
	}
    }
    
    public void debug( String s ) {
	System.out.println("JaxmContext: " + s );
    }
    public void dumpException( Throwable t ) {
	t.printStackTrace();
	while( t instanceof SOAPException ) {
	    t = ((SOAPException)t).getCause();
	    if( t != null ) t.printStackTrace();
	}
    }

    public void execute()
            throws Exception {
	// setAttributes runs inside doPrivileged, so the class loader switch and factory lookups there
	// are checked against this code's own permissions rather than its callers'.
	final JaxmContext jctx=this;
	AccessController.doPrivileged(new PrivilegedAction() {
   	    public Object run () {
   		jctx.setAttributes();
   		return null;
   	    } // run

	}); // PrivilegedAction
    }

    public Object getAttribute( String name ) {
        return this.getAttributeLiaison().getAttribute( name );
    }
    
    /**
     * Created on first use. A liaison installed with setAttributeLiaison before any access
     * replaces the default, while one installed later drops the attributes already stored.
     */
    public AttributeLiaison getAttributeLiaison() {
        // Lazy init
        if (attributeLiaison == null)
            attributeLiaison = new SimpleAttributes();
        return attributeLiaison;
    }
    
    public Enumeration getAttributes() {
        return this.getAttributeLiaison().getAttributes();
    }

    public synchronized int getId() {
	return id++;
    }

    public static JaxmContext getJaxmContext() {
        return getJaxmContext("default");
    }
    
    public static JaxmContext getJaxmContext(String name) {
        if( name == null ) name="default";

        JaxmContext g=(JaxmContext)contexts.get(name);
        if (g==null) {
            g=new JaxmContext();
            contexts.put(name, g);
        }
        return g;
    }    
        
    public String getJndiLookup() {
	return jaxmJndiFactory;
    }

    public void reset() {
        this.getAttributeLiaison().reset();
    }

    public void setAttribute( String name, Object v) {
        this.getAttributeLiaison().setAttribute(name, v);
    }
    
    public void setAttributeLiaison(AttributeLiaison attributeLiaison) {
        this.attributeLiaison = attributeLiaison;
    }
    
    /**
     * Switches the thread context class loader to this class's loader for the two newInstance
     * lookups, then puts the previous loader back.
     */
    public void setAttributes() {
	try {
	    ClassLoader cl= Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().
		setContextClassLoader(this.getClass().getClassLoader());
	    SOAPConnection conn=SOAPConnection.newInstance();
	    MessageFactory mf=MessageFactory.newInstance();
	    setAttribute("jaxmConnection", conn);
	    setAttribute("jaxmMessageFactory", mf);
	    Thread.currentThread().setContextClassLoader(cl);
	} catch(Exception ex) { 
            dumpException ( ex );
        }
    }

    public void setDebug( int i ) {
	debugLevel=i;
    }

    public void setJndiLookup( String s ) {
	jaxmJndiFactory=s;
    }

    /**
     * Also registers this context under the new name, so getJaxmContext with that name returns it.
     */
    public void setName( String s ) {
	this.name=s;
	addJaxmContext( name, this );
    }

    public void setWriter(PrintWriter pw) {
	out = pw;
    }
    
    public interface AttributeLiaison {
        Object getAttribute( String name );
        
        Enumeration getAttributes();
        
        void reset();
        
        void setAttribute( String name, Object v );
    }
    
    public static class SimpleAttributes implements AttributeLiaison {
        Hashtable attributes = new Hashtable();

        public Object getAttribute( String name ) {
    	    return attributes.get( name );
        }
        
        public Enumeration getAttributes() {
            return attributes.keys();
        }
        
        public void reset() {
	    attributes.clear();
        }
        
        public void setAttribute( String s, Object v) {
	    // Hashtable rejects null values, so storing null removes the key instead; getAttribute
	    // then returns null, just as for a key that was never set.
	    if( v==null ) attributes.remove( s );
	    else attributes.put(s, v);
        }
    }
}
