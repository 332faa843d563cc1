package com.renrorel.trigger;

import com.renrorel.RS;
import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.connector.rscRemote;
import com.renrorel.entry.Entry;
import com.renrorel.function.eventFunctions;
import com.renrorel.function.rscFunction;
import com.renrorel.function.systemFunctions;
import com.renrorel.rsTaskRunner;

import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The TCP Port Listener. Listens on "port"; each accepted socket is wrapped in the connector of
 * "connectorConfig" and handed to the eventFunctions method named by "function". EF_RUNTASK
 * runs the "tasklist" with that connector, EF_REMOTECONNECT starts a remote connection thread.
 * Ends when interrupted.
 */
public class rstTrigger extends rstBaseClass {

	public rstTrigger()
	{
	}

	public void run()
	{
		ServerSocket ss = null;
		Exception ex = null;

		threadStarted(this, null);
		try{
			ss = new ServerSocket(Integer.parseInt(getParam("port")));
			// the timeout lets the loop see an interrupt
			ss.setSoTimeout(1000);
			logmsg("listening on port " + ss.getLocalPort());
			while (!isInterrupted()){
				Socket s;
				try{
					s = ss.accept();
				}catch (InterruptedIOException e){
					continue;
				}
				handle(s);
			}
		}catch (Exception e){
			ex = e;
			logmsg("" + e);
		}
		try{
			if (ss != null) ss.close();
		}catch (Exception e){}
		threadStopped(this, null, ex);
	}

	/**
	 * Puts the connector around the socket and calls the event function on it.
	 */
	private void handle(Socket s)
	{
		String function = getParam("function");
		try{
			rscConnectorInterface conn = systemFunctions.loadConnector(new rsConfiguration(config.getParam("connectorConfig"), parent, rsConfiguration.RC_CONNECTOR));
			conn.setName(getName());
			conn.setLog(log);
			conn.initialize(s);

			rscFunction f = new rscFunction();
			f.connector = conn;
			f.log = log;
			f.library = new eventFunctions();
			f.call = eventFunctions.class.getMethod(function, new Class[] { rscFunction.class });
			int rc = ((Integer) f.call.invoke(f.library, new Object[] { f })).intValue();

			if (rc == eventFunctions.EF_RUNTASK){
				// the task's Iterator reads this entry first
				if (f.result instanceof Entry) conn.pushback((Entry) f.result);
				rsTaskRunner r = new rsTaskRunner(parent, config.getConfiguration(), conn);
				r.setName(getName() + "-tasks");
				r.start();
			}else if (rc == eventFunctions.EF_REMOTECONNECT){
				((RS) parent).startThread((rscRemote) conn);
			}else{
				logmsg(function + " failed: " + f.result);
				conn.terminate();
				s.close();
			}
		}catch (Exception e){
			logmsg(function + ": " + e);
			try{
				s.close();
			}catch (Exception e2){}
		}
	}

	public String getVersion()
	{
		return "$Revision: 1.0 $";
	}
}
