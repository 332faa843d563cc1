// Stands in for the JAXM provider host program: a plain HTTP provider for the provider client
// of com.sun.xml.messaging.client.remote.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.xml.messaging.client.remote.MessageUtil;
import com.sun.xml.messaging.ebxml.EbXMLMessageFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

/**
 * Listens on 127.0.0.1 and answers every POST: InitConnection with the provider metadata
 * (this name, version 1.0, profile ebxml), anything else with status OK. The jaxm Method of each
 * request (from its ClientInfo or Message header) is recorded in order.
 */
public class JaxmProvider
{
	// The actor MessageUtil.createMetaData reads the reply headers for.
	static final String PROVIDER_ACTOR = "http://java.sun.com/xml/jaxm/provider";

	String name;
	HttpServer server;
	Vector methods = new Vector();
	SOAPMessage lastMessage;

	public JaxmProvider(String name)
	{
		this.name = name;
	}

	/**
	 * Starts on a free port and returns it.
	 */
	public int start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException
			{
				serve(ex);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	/**
	 * The Method values seen so far, in order (InitConnection, SendMessage, CloseConnection).
	 */
	public List getMethods()
	{
		return methods;
	}

	/**
	 * The last request, as parsed by MessageFactory.newInstance().
	 */
	public SOAPMessage getLastMessage()
	{
		return lastMessage;
	}

	void serve(HttpExchange ex) throws IOException
	{
		try
		{
			MimeHeaders h = new MimeHeaders();
			Headers rh = ex.getRequestHeaders();
			Iterator i = rh.keySet().iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				List values = rh.get(key);
				for (int j = 0; j < values.size(); j++)
					h.addHeader(key, (String) values.get(j));
			}
			SOAPMessage msg = MessageFactory.newInstance().createMessage(h, ex.getRequestBody());
			lastMessage = msg;

			String method = null;
			Iterator it = msg.getSOAPPart().getEnvelope().getHeader().getChildElements();
			while (it.hasNext())
			{
				SOAPElement child = (SOAPElement) it.next();
				String local = child.getElementName().getLocalName();
				if (local.equals("ClientInfo"))
				{
					method = MessageUtil.processClientInfoMessage(child.getChildElements()).getMethod();
				}
				else if (local.equals("Message"))
				{
					Iterator it2 = child.getChildElements();
					while (it2.hasNext())
					{
						SOAPElement e = (SOAPElement) it2.next();
						if (e.getElementName().getLocalName().equals("Method"))
							method = e.getValue();
					}
				}
			}
			if (method != null)
				methods.addElement(method);

			SOAPMessage reply;
			if ("InitConnection".equals(method))
				reply = MessageUtil.createMetaDataMessage(new EbXMLMessageFactoryImpl(), PROVIDER_ACTOR,
					name, "1", "0", new String[] { "ebxml" });
			else
				reply = MessageUtil.createStatusMessage(new EbXMLMessageFactoryImpl(), true, PROVIDER_ACTOR);
			reply.saveChanges();

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			reply.writeTo(bout);
			Iterator hi = reply.getMimeHeaders().getAllHeaders();
			while (hi.hasNext())
			{
				MimeHeader mh = (MimeHeader) hi.next();
				ex.getResponseHeaders().add(mh.getName(), mh.getValue());
			}
			ex.sendResponseHeaders(200, bout.size());
			OutputStream out = ex.getResponseBody();
			bout.writeTo(out);
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			byte[] b = e.toString().getBytes();
			ex.sendResponseHeaders(500, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		}
	}
}
