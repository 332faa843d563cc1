package com.renrorel.parser;

import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.rscConnector;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.script.scriptEngine;
import com.renrorel.switchboard.Switchboard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Base class of the parsers. It keeps the configuration, the context (the connector or
 * switchboard that uses the parser) and the input and output streams; subclasses implement
 * readEntry() and writeEntry().
 * <p>
 * The stream setters keep what they are given. getReader() and getWriter() wrap the current
 * stream in a BufferedReader/BufferedWriter on first use after each setter; a BufferedReader or
 * BufferedWriter given to a setter is used as is, so a caller that reads lines through the same
 * BufferedReader (rscRemoteProtocol) shares its read-ahead buffer with the parser.
 */
public abstract class rspParser implements rspParserInterface {

	/** Package of the parsers; getClassInstance() puts a name without a dot in it. */
	public static final String PARSER_PACKAGE = "com.renrorel.parser.";

	private rsConfiguration myConfiguration = null;
	private Object myContext = null;
	private boolean myDebug = false;

	// what the setters were given (at most one of each pair is set)
	private InputStream myInputStream = null;
	private Reader myInputReader = null;
	private OutputStream myOutputStream = null;
	private Writer myOutputWriter = null;

	// the wrappers made by getReader()/getWriter(); dropped by each setter
	private BufferedReader myReader = null;
	private BufferedWriter myWriter = null;

	public rspParser() {
	}

	//=========================================================
	// loading
	//=========================================================
	/**
	 * Instantiates a parser class; a name without a dot is taken to be in com.renrorel.parser,
	 * so "rspSimpleParser" loads com.renrorel.parser.rspSimpleParser.
	 */
	public static Object getClassInstance(String name) throws Exception {
		String classname = name;
		if (name.indexOf(".") == -1) classname = PARSER_PACKAGE + name;
		return Class.forName(classname).newInstance();
	}

	//=========================================================
	// configuration and context
	//=========================================================
	public void setConfiguration(rsConfiguration cfg) {
		myConfiguration = cfg;
	}

	/**
	 * Sets a parameter in the parser's own configuration; an empty configuration is created
	 * when none is set.
	 */
	public void setParam(String name, String value) {
		if (myConfiguration == null) myConfiguration = new rsConfiguration();
		myConfiguration.setParam(name, value);
	}

	/**
	 * Returns a parameter of the parser's own configuration; when it has none (or no
	 * configuration is set) the context's parameter when the context is a connector
	 * (a parser loaded by class name gets only its connector as context). Null when neither
	 * has it.
	 */
	public String getParam(String name) {
		if (name == null) return null;
		if (myConfiguration != null) {
			Object o = myConfiguration.getParam(name);
			if (o != null) return o.toString();
		}
		if (myContext instanceof rscConnectorInterface) {
			return ((rscConnectorInterface) myContext).getParam(name);
		}
		return null;
	}

	public void setContext(Object context) {
		myContext = context;
	}

	public void setDebug(boolean debug) {
		myDebug = debug;
	}

	/**
	 * Writes a debug message when debug is on: through the context's logmsg when the context
	 * is a connector or a switchboard, else to System.out.
	 */
	protected void debug(String msg) {
		if (!myDebug) return;
		if (myContext instanceof rscConnector) {
			((rscConnector) myContext).logmsg(msg);
		} else if (myContext instanceof Switchboard) {
			((Switchboard) myContext).logmsg(msg);
		} else {
			System.out.println(msg);
		}
	}

	//=========================================================
	// streams
	//=========================================================
	public void setInputStream(InputStream in) {
		myInputStream = in;
		myInputReader = null;
		myReader = null;
	}

	public void setInputStream(Reader in) {
		myInputStream = null;
		myInputReader = in;
		// a BufferedReader is used as is (its buffer may be shared with the caller)
		myReader = (in instanceof BufferedReader) ? (BufferedReader) in : null;
	}

	public void setOutputStream(OutputStream out) {
		myOutputStream = out;
		myOutputWriter = null;
		myWriter = null;
	}

	public void setOutputStream(Writer out) {
		myOutputStream = null;
		myOutputWriter = out;
		// a BufferedWriter is used as is (the caller may write to it between entries)
		myWriter = (out instanceof BufferedWriter) ? (BufferedWriter) out : null;
	}

	/** The InputStream given to setInputStream(InputStream), or null. */
	protected InputStream getInputStream() {
		return myInputStream;
	}

	/** The OutputStream given to setOutputStream(OutputStream), or null. */
	protected OutputStream getOutputStream() {
		return myOutputStream;
	}

	/**
	 * The input as a BufferedReader (made once after each setInputStream call), or null when no
	 * input is set.
	 */
	public BufferedReader getReader() {
		if (myReader == null) {
			if (myInputReader != null) {
				myReader = new BufferedReader(myInputReader);
			} else if (myInputStream != null) {
				myReader = new BufferedReader(new InputStreamReader(myInputStream));
			}
		}
		return myReader;
	}

	/**
	 * The output as a BufferedWriter (made once after each setOutputStream call), or null when
	 * no output is set.
	 */
	public BufferedWriter getWriter() {
		if (myWriter == null) {
			if (myOutputWriter != null) {
				myWriter = new BufferedWriter(myOutputWriter);
			} else if (myOutputStream != null) {
				myWriter = new BufferedWriter(new OutputStreamWriter(myOutputStream));
			}
		}
		return myWriter;
	}

	//=========================================================
	// life cycle (defaults)
	//=========================================================
	public void initParser() throws Exception {
	}

	public void registerScriptBeans(scriptEngine se) throws Exception {
	}

	/**
	 * Flushes and closes the writer and closes the reader (IOExceptions are swallowed); the
	 * streams are then forgotten.
	 */
	public void closeParser() {
		BufferedWriter w = getWriter();
		if (w != null) {
			try {
				w.flush();
			} catch (IOException e) {
			}
			try {
				w.close();
			} catch (IOException e) {
			}
		}
		BufferedReader r = getReader();
		if (r != null) {
			try {
				r.close();
			} catch (IOException e) {
			}
		}
		myInputStream = null;
		myInputReader = null;
		myReader = null;
		myOutputStream = null;
		myOutputWriter = null;
		myWriter = null;
	}

	public abstract Entry readEntry() throws Exception;

	public abstract void writeEntry(Entry e) throws Exception;
}
