/*
 * Maps endpoint URI strings to URLs. The mappings are either read from the URIMapping elements of
 * an XML stream or added one at a time through addURIMapping on an empty instance.
 */
package com.sun.xml.messaging.config.provider;

import com.sun.xml.messaging.util.XmlUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class LocalConfig {

   private Hashtable endpointMapping = new Hashtable(); 
	   
   public LocalConfig () {
   
   }
	
   public LocalConfig(InputStream is) 
   {
   	    try{		  
		  Document doc = XmlUtil.parseConfig(is);
		  Element root = doc.getRootElement() ;  
		  List children = root.getChildren("URIMapping");          
		  Iterator iterator = children.iterator();		      		
		  while (iterator.hasNext() ){
			 	Element e = (Element) iterator.next();
				String uri = e.getChildTextTrim("URI");
				String urlString = e.getChildTextTrim("URL");
				// A malformed or missing URL throws here and ends the loop, so only the mappings
				// before it are kept; a repeated URI replaces the earlier URL.
				URL url = new URL(urlString);
				addURIMapping(uri,url);                
		  }
	   }catch(Exception ex) { ex.printStackTrace();}		
	   
   }
   
   public void addURIMapping(String uri, URL url) {
   	   endpointMapping.put(uri, url);
   }
   
   public URL getURL(String endPoint)
   {
   	   // Gives null for an endpoint that has no mapping.
   	   return (URL)endpointMapping.get(endPoint);
   }

}
