// Stands in for the debugger client host program: a plain console client for com.renrorel.util.DebugServer.
package standin;

import com.renrorel.util.DebugMessage;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * java standin.DebugClient <port> [expr ...]
 * Connects to 127.0.0.1:<port> (retrying while the server is not yet listening), prints each
 * message as "name value", at each break sends the expressions as "eval" and prints the
 * replies, then sends "continue". Ends at "close" or when the link breaks.
 */
public class DebugClient
{
	// How long run() keeps trying to connect, in ms.
	static final int CONNECT_WAIT = 60000;

	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.err.println("Usage: java standin.DebugClient <port> [expr ...]");
			System.exit(1);
		}
		String[] exprs = new String[args.length - 1];
		System.arraycopy(args, 1, exprs, 0, exprs.length);
		run(Integer.parseInt(args[0]), exprs);
	}

	/**
	 * Returns the printed lines.
	 */
	public static List run(int port, String[] exprs)
	{
		List lines = new ArrayList();
		Socket socket = null;
		try
		{
			long end = System.currentTimeMillis() + CONNECT_WAIT;
			while (socket == null)
			{
				try
				{
					socket = new Socket("127.0.0.1", port);
				}
				catch (java.net.ConnectException e)
				{
					if (System.currentTimeMillis() > end) throw e;
					Thread.sleep(100);
				}
			}

			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());

			while (true)
			{
				DebugMessage m = (DebugMessage) in.readObject();
				String line = m.getName()+" "+m.getDefault();
				if ("init".equals(m.getName()))
					line += " "+m.getProp("components");
				print(lines, line);

				if ("close".equals(m.getName())) break;

				if ("break".equals(m.getName()))
				{
					for (int i = 0; exprs != null && i < exprs.length; i++)
					{
						DebugMessage ev = new DebugMessage("eval", exprs[i]);
						ev.setProp("script", exprs[i]);
						send(out, ev);
						DebugMessage r = (DebugMessage) in.readObject();
						print(lines, r.getName()+" "+r.getDefault());
					}
					send(out, new DebugMessage("continue", ""));
				}
			}
		}
		catch (java.io.EOFException e)
		{
			print(lines, "disconnected");
		}
		catch (Exception e)
		{
			print(lines, "error "+e);
		}
		finally
		{
			try
			{
				if (socket != null) socket.close();
			}
			catch (Exception e)
			{
			}
		}
		return lines;
	}

	private static void send(ObjectOutputStream out, DebugMessage m) throws Exception
	{
		out.writeObject(m);
		out.reset();
		out.flush();
	}

	private static void print(List lines, String line)
	{
		System.out.println(line);
		lines.add(line);
	}
}
