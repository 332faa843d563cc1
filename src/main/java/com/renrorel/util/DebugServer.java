package com.renrorel.util;

import com.renrorel.rsLog;
import com.renrorel.rscTask;
import com.renrorel.rscTaskComponent;
import com.renrorel.script.scriptEngine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Lets one debugger client follow a task (AssemblyLine or switchboard) over a loopback socket.
 * Each call sends one DebugMessage with a String value: "hello", "init" (prop "components"),
 * "switch", "message", "break" and "close". At a break the client may send "eval" (prop
 * "script"), answered by "result", until it sends "continue".
 * Without a connected client every call does nothing; a broken link disconnects.
 */
public class DebugServer
{
	private String name;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private scriptEngine se;
	private rsLog log;
	private Object task;

	public DebugServer(String name)
	{
		this.name = name;
	}

	public synchronized boolean isConnected()
	{
		return socket != null;
	}

	/**
	 * Waits for one client on 127.0.0.1, port com.renrorel.debugPort (default 5151), for
	 * com.renrorel.debugTimeout ms (default 60000). False on timeout or error.
	 */
	public synchronized boolean debugConnect()
	{
		if (socket != null) return true;

		int port = Integer.getInteger("com.renrorel.debugPort", 5151).intValue();
		int timeout = Integer.getInteger("com.renrorel.debugTimeout", 60000).intValue();
		ServerSocket server = null;
		try
		{
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 1);
			server.setSoTimeout(timeout);
			logmsg("Waiting for debugger on 127.0.0.1:"+server.getLocalPort());
			socket = server.accept();

			// The timeout also covers the stream headers; a paused client may then wait forever.
			socket.setSoTimeout(timeout);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
			socket.setSoTimeout(0);
		}
		catch (Exception e)
		{
			logmsg("No debugger connected: "+e);
			disconnect();
			return false;
		}
		finally
		{
			try
			{
				if (server != null) server.close();
			}
			catch (IOException e)
			{
			}
		}

		if (!send(new DebugMessage("hello", name))) return false;
		logmsg("Debugger connected from "+socket.getInetAddress().getHostAddress());
		return true;
	}

	public synchronized void setScriptEngine(scriptEngine se)
	{
		this.se = se;
	}

	public synchronized void setLog(rsLog log)
	{
		this.log = log;
	}

	public synchronized void setTask(Object task)
	{
		this.task = task;
	}

	/**
	 * Sends "init" with the task's component names, comma-separated (none for a switchboard).
	 */
	public synchronized void debugInit() throws Exception
	{
		if (socket == null) return;

		StringBuffer names = new StringBuffer();
		if (task instanceof rscTask)
		{
			ArrayList list = ((rscTask) task).getConnectors();
			for (int i = 0; list != null && i < list.size(); i++)
			{
				if (i > 0) names.append(",");
				names.append(((rscTaskComponent) list.get(i)).getName());
			}
		}
		DebugMessage m = new DebugMessage("init", name);
		m.setProp("components", names.toString());
		send(m);
	}

	public synchronized void switchTo(String component) throws Exception
	{
		send(new DebugMessage("switch", String.valueOf(component)));
	}

	public synchronized void debugMsg(Object cause) throws Exception
	{
		send(new DebugMessage("message", String.valueOf(cause)));
	}

	/**
	 * Sends "break", then serves "eval" until "continue". A broken link lets the task run on.
	 */
	public synchronized void debugBreak(Object cause) throws Exception
	{
		if (!send(new DebugMessage("break", String.valueOf(cause)))) return;

		while (true)
		{
			DebugMessage m = receive();
			if (m == null) return;

			if ("continue".equals(m.getName())) return;

			if ("eval".equals(m.getName()))
				send(new DebugMessage("result", eval(m.getProp("script"))));
			else
				send(new DebugMessage("error", "Unknown message: "+m.getName()));
		}
	}

	public synchronized void debugClose(String name) throws Exception
	{
		if (socket == null) return;
		send(new DebugMessage("close", String.valueOf(name)));
		disconnect();
	}

	// The value as a String, or the error text.
	private String eval(Object script)
	{
		if (se == null) return "No script engine";
		try
		{
			return String.valueOf(se.eval(String.valueOf(script)));
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	private boolean send(DebugMessage m)
	{
		if (socket == null) return false;
		try
		{
			out.writeObject(m);
			out.reset();
			out.flush();
			return true;
		}
		catch (IOException e)
		{
			logmsg("Debugger link lost: "+e);
			disconnect();
			return false;
		}
	}

	private DebugMessage receive()
	{
		if (socket == null) return null;
		try
		{
			return (DebugMessage) in.readObject();
		}
		catch (Exception e)
		{
			logmsg("Debugger link lost: "+e);
			disconnect();
			return null;
		}
	}

	private void disconnect()
	{
		try
		{
			if (socket != null) socket.close();
		}
		catch (IOException e)
		{
		}
		socket = null;
		out = null;
		in = null;
	}

	// Before setLog (and after the log is closed) messages go to System.out.
	private void logmsg(String s)
	{
		if (log != null && log.getOut() != null)
			log.logmsg("Debugger "+name+": "+s);
		else
			System.out.println("Debugger "+name+": "+s);
	}
}
