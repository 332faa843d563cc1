// Stands in for the proxy server host program that com.renrorel.connector.rscProxyConnector talks
// to: it runs the connectors of the configuration already loaded in its own JVM.
package standin;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.function.systemFunctions;
import com.renrorel.rscSearchCriteria;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1. The client sends command lines (ending in LF) and serialized objects;
 * the server answers with serialized objects: "ok", an Entry, Boolean.FALSE for no entry, or the
 * exception a call threw.
 * <p>
 * config + connector name: loads that connector of the configuration
 * (systemFunctions.loadConnector, so systemFunctions.main must be set) and initializes it.
 * select, getnext, find + criteria ("ok", then the entry), modify/delete + entry + criteria,
 * add + entry call it. quit or the end of input terminates it.
 */
public class ProxyServer
{
	private ServerSocket server;
	private Vector sockets = new Vector();

	/** Port 0 takes a free port. With keyFile the server speaks TLS with that JKS key store. */
	public ProxyServer(int port, String keyFile, String keyPass) throws Exception
	{
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		if (keyFile == null)
		{
			server = new ServerSocket(port, 50, lo);
			return;
		}
		char[] pass = keyPass.toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(keyFile);
		ks.load(in, pass);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = ctx.getServerSocketFactory().createServerSocket(port, 50, lo);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Accepts connections on a daemon thread, one daemon thread per connection. */
	public void start()
	{
		Thread t = new Thread("ProxyServer")
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket s = server.accept();
						sockets.addElement(s);
						Thread c = new Thread("ProxyServer-" + s.getPort())
						{
							public void run()
							{
								serve(s);
							}
						};
						c.setDaemon(true);
						c.start();
					}
				}
				catch (IOException e)
				{
					// closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Stops listening and closes the open connections. */
	public void close() throws IOException
	{
		server.close();
		for (int i = 0; i < sockets.size(); i++)
			((Socket) sockets.elementAt(i)).close();
	}

	private void serve(Socket s)
	{
		rscConnectorInterface conn = null;
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			InputStream raw = s.getInputStream();
			ObjectInputStream in = new ObjectInputStream(raw);
			String cmd;
			while ((cmd = readLine(raw)) != null && !cmd.equalsIgnoreCase("quit"))
			{
				Object reply = "ok";
				try
				{
					if (cmd.equalsIgnoreCase("config"))
					{
						conn = systemFunctions.loadConnector((String) in.readObject());
						conn.initialize(null);
					}
					else if (cmd.equalsIgnoreCase("select"))
						conn.selectEntries();
					else if (cmd.equalsIgnoreCase("getnext"))
						reply = entryOrFalse(conn.getNextEntry());
					else if (cmd.equalsIgnoreCase("find"))
					{
						Entry e = conn.findEntry((rscSearchCriteria) in.readObject());
						out.writeObject("ok");
						reply = entryOrFalse(e);
					}
					else if (cmd.equalsIgnoreCase("modify") || cmd.equalsIgnoreCase("delete"))
					{
						Entry e = (Entry) in.readObject();
						rscSearchCriteria c = (rscSearchCriteria) in.readObject();
						if (cmd.equalsIgnoreCase("modify"))
							conn.modEntry(e, c);
						else
							conn.deleteEntry(e, c);
					}
					else if (cmd.equalsIgnoreCase("add"))
						conn.putEntry((Entry) in.readObject());
					else
						throw new IOException("Bad command '" + cmd + "'");
				}
				catch (Exception e)
				{
					reply = e;
				}
				out.writeObject(reply);
				out.flush();
			}
		}
		catch (Exception e)
		{
			// the link broke
		}
		if (conn != null)
			conn.terminate();
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	private static Object entryOrFalse(Entry e)
	{
		return e == null ? (Object) Boolean.FALSE : e;
	}

	/** One line read byte by byte (no read-ahead past the LF), without CR; null at the end. */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				sb.append((char) c);
		}
		if (c == -1 && sb.length() == 0)
			return null;
		return sb.toString();
	}
}
