/*
 * Starts the messaging client inside a web application. init sets up log4j and reads the client
 * XML configuration. Then, with raised privileges, it builds a connection factory from that
 * configuration and binds it in JNDI under the configured provider URI. The fields carry state
 * between these steps, so populateJNDI relies on init having set config and servletConfig first.
 * If the first bind fails, setInitialContext copies properties from /WEB-INF/jndi.properties into
 * the JVM-wide system properties, and the bind is tried once more with a fresh InitialContext.
 */
package com.sun.xml.messaging.client.startup;

import com.sun.xml.messaging.client.remote.ProviderConnectionFactoryImpl;
import com.sun.xml.messaging.config.client.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class InitServlet extends HttpServlet {
    /**
     * Holds the last context created in populateJNDI; the retry after a failed bind replaces it.
     */
    private Context  jndiCtxt    = null;      // JNDI Context
    private ServletConfig servletConfig = null;
    /**
     * Set in init and read by populateJNDI, which passes its values to the connection factory.
     */
    private Config config = null;
    private static final String jndiConfigPath   = "/WEB-INF/jndi.properties"; // must begin with /
    private static final String DEFAULT_LOG4J_CONFIG  ="/WEB-INF/log4j.properties";


    private static final Category logger =
        Category.getInstance("com.sun.xml.messaging");


    public void  init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

	String prefix = getServletContext().getRealPath("/");
	// The log4j file is named relative to the web application's real root, falling back to
	// /WEB-INF/log4j.properties; a file that does not exist is skipped without a message.
	String log4jConfig = getInitParameter( "log4j-init-file" );
	if( log4jConfig == null ) log4jConfig = DEFAULT_LOG4J_CONFIG;
	File f = new File( prefix + log4jConfig );

	if( f.exists() ) {
	    
	    PropertyConfigurator.configure( prefix + log4jConfig );
	    logger.debug("Loading log4j properties " );
	}

	
	// fall back to a basic configuration when no appenders are set
	Category root = Category.getRoot();
	// This check runs after the optional file load. A file that gives the root category an
	// appender prevents the basic configuration, while a missing file, or one with no root
	// appender, gets it.
	Enumeration appenders = root.getAllAppenders();
	if (!appenders.hasMoreElements())
	    {
		BasicConfigurator.configure();
	    }
		
	this.servletConfig  = servletConfig;
	String clientConfig = servletConfig.getInitParameter("clientConfig");
	if(clientConfig == null)
	    clientConfig = "/WEB-INF/client.xml";
	ServletContext ctxt = servletConfig.getServletContext();
	// A missing resource gives a null stream, which Config accepts by leaving every field unset.
	InputStream is = ctxt.getResourceAsStream(clientConfig);
        config = new Config(is);
        final InitServlet initServlet = this;
        // Runs inside doPrivileged so that, under a security manager, binding and setting system
        // properties are checked against this code's own permissions.
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                initServlet.populateJNDI();
                return null;
	    }
	};
	AccessController.doPrivileged( pa );
    }
    
    void populateJNDI() {
	try {
	    ProviderConnectionFactoryImpl connectionFactory = new ProviderConnectionFactoryImpl();
	    config.configure(connectionFactory);
	    	    
	
	    try {
		String providerURI = connectionFactory.getProviderURI();
		// Without a provider URI nothing is bound and no context is created.
		if(providerURI != null)
		    {
			try {
			    jndiCtxt = new InitialContext();
			    jndiCtxt.bind(providerURI, connectionFactory);
			}
			catch(Exception e) {
			    // try installing environment properties
			    setInitialContext();
			    jndiCtxt = new InitialContext();
			    jndiCtxt.bind(providerURI, connectionFactory);
			}
		    }
			
	    } catch( NamingException n ) {
		logger.error("Couldn't build an initial context : "+n);
	    }
	} catch(Exception ep) {ep.printStackTrace();}
    }
    
    private void setInitialContext() {
	log("Using \"" + jndiConfigPath+"\" as the JNDI resources file");
	Properties sysProps = System.getProperties();
        // Recorded before any copying, so a factory already set in the JVM is kept even if the
        // file names another one.
        boolean createFactory = sysProps.get(Context.INITIAL_CONTEXT_FACTORY) == null;
	
	Properties props = new Properties();
	try {
	    InputStream is =
                servletConfig.getServletContext().getResourceAsStream(
		jndiConfigPath);
            if(is != null) {
                try {
                    props.load(is);
                } finally {
                    is.close();
                }
            }
	} catch (IOException e) {
                logger.error("Error while loading" +jndiConfigPath,e);
	}
	catch(Exception ex)
	    {
		logger.error("Error while loading" +jndiConfigPath,ex);
	    }
	if(props.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
            props.setProperty(Context.INITIAL_CONTEXT_FACTORY,
		"com.sun.xml.messaging.util.JAXMContextFactory");
	
	Enumeration e = props.propertyNames();
	while(e.hasMoreElements()) {
	    String prop = (String)e.nextElement();
            // Only the factory key is withheld when a factory is already set. Every other key
            // overwrites the system value.
            if (prop.equals(Context.INITIAL_CONTEXT_FACTORY) && !createFactory) {
                // skipped: an initial context factory is already set
            } else {
                sysProps.setProperty(prop, props.getProperty(prop));
            }
	}
    }
}
