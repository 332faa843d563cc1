/*
 * Reads the client's XML settings (endpoint, callback URL, provider URI and URL, optional proxy)
 * and hands them to a connection factory through configure. A null stream or a failed parse leaves
 * all four strings null, and an error partway through keeps whatever was read before it.
 */
package com.sun.xml.messaging.config.client;

import com.sun.xml.messaging.client.p2p.HttpSOAPConnection;
import com.sun.xml.messaging.client.remote.ProviderConnectionFactoryImpl;
import com.sun.xml.messaging.util.XmlUtil;

import java.io.InputStream;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

public class Config {
	   public static final Category logger = Category.getInstance("Client Config") ;

	   String endpoint ;
	   String callBackURL ;
	   String providerURI ;
	   String providerURL ;
	   
	   public Config(InputStream is) 
	   {
			try{
				if(is == null)
					return;
				Document doc = XmlUtil.parseConfig(is);
				if(doc == null){
					logger.error("Parsing error, doc==null");
					return;
				}
				Element root = doc.getRootElement();
				endpoint = root.getChildTextTrim("Endpoint");
				callBackURL = root.getChildTextTrim("CallbackURL");
				// A missing Provider element throws here; the catch logs it, leaving endpoint and
				// callback set but both provider values null.
				providerURI = root.getChild("Provider").getChildTextTrim("URI");
				providerURL = root.getChild("Provider").getChildTextTrim("URL");
				if(root.getChild("Proxy")!= null) {
					// The proxy host and port are static, so they become the default for every
					// HttpSOAPConnection in the JVM; a non-numeric port fails only after the host
					// has already been set.
					HttpSOAPConnection.defaultProxyHost = root.getChild("Proxy").getChildTextTrim("Host");
					HttpSOAPConnection.defaultProxyPort = Integer.parseInt(root.getChild("Proxy").getChildTextTrim("Port"));
				}
					
				
			}catch (Exception ex) {
                logger.error("Configuration error", ex);
            }
		   
	   }
   
	   public void configure(ProviderConnectionFactoryImpl pcf) {
			pcf.setProviderData(providerURI, providerURL);
			pcf.setClientData(endpoint, callBackURL);
   	  }	
   
}
