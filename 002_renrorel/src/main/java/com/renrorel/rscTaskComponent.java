package com.renrorel;

import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;
import com.renrorel.entry.EntryFilter;
import com.renrorel.exceptions.rseAbortAL;
import com.renrorel.exceptions.rseDefaultExceptionHandler;
import com.renrorel.exceptions.rseExceptionHandlerInterface;
import com.renrorel.function.systemFunctions;
import com.renrorel.script.scriptEngine;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One component of an AssemblyLine (or the connector of a switchboard): a connector plus the
 * configuration that says how the task uses it.
 *
 * <p>Component keys read here: <code>type</code> (Iterator, Update, Lookup, Delete, AddOnly,
 * Passive, Script), <code>connectorConfig</code>, <code>attributeList</code> (input map: work
 * attribute = connector attribute or script), <code>updateAttributes</code> (output map: connector
 * attribute = work attribute or script), <code>link</code> (connector attribute = work attribute
 * or script, one '=' criterion each), <code>filter</code> / <code>filterMatchAny</code>,
 * <code>ALEvent</code> (hooks), <code>exceptionHandler</code> and <code>debug</code>.
 *
 * <p>A map value that starts with the engine's script prefix (<code>//@script</code> for
 * javascript) is a script: the rest is evaluated with the bean <code>work</code> set to the entry
 * the map reads from, and its result is the value. An empty value means the attribute of the
 * same name.
 */
public class rscTaskComponent
{
	/** Exception handler used when the component names none. */
	public static final String DEFAULT_EXCEPTION_HANDLER =
		"com.renrorel.exceptions.rseDefaultExceptionHandler";

	/** '=' : the operator of every link criterion. */
	private static final int OPER_EQUAL = 61;

	/** The task (AssemblyLine or switchboard) this component belongs to. */
	protected TaskInterface parent;

	/** Statistics of this component; rscTask counts skips, ignores and errors here too. */
	protected rsStats stats = new rsStats();

	private String name;
	private TreeMap cfg;
	private RSInterface rs;
	private rscConnectorInterface conn;
	private boolean runtimeConnector = false;
	private boolean closed = false;
	private boolean debugMode = false;
	private int maxDuplicates = 10;
	private Entry lastRead = null;
	private rsConfiguration events;
	private rseExceptionHandlerInterface exceptionHandler = null;

	/**
	 * Builds the component and loads its connector (not initialized yet).
	 *
	 * @param parent the task running the component
	 * @param name   the component name
	 * @param cfg    the component map (type, connectorConfig, maps, hooks ...)
	 * @param io     the runtime connector of the task, used when connectorConfig inherits from
	 *               "(runtime provided)"; may be null
	 */
	public rscTaskComponent(TaskInterface parent, String name, TreeMap cfg,
			rscConnectorInterface io) throws Exception
	{
		this(parent, name, cfg, io, true);
	}

	/**
	 * @param withConnector false for components that run without a connector (script components)
	 */
	protected rscTaskComponent(TaskInterface parent, String name, TreeMap cfg,
			rscConnectorInterface io, boolean withConnector) throws Exception
	{
		this.parent = parent;
		this.name = name;

		if (cfg == null)
		{
			throw new Exception("No configuration for component " + name);
		}
		this.cfg = cfg;
		this.rs = (parent != null) ? parent.getParent() : null;

		Object dbg = cfg.get("debug");
		this.debugMode = (dbg instanceof String) && ((String) dbg).equalsIgnoreCase("true");

		// Hooks; an inheritFrom in the ALEvent map reaches a library connector's ALEvent.
		this.events = newConfiguration(cfg.get(rsConfiguration.RS_EVENTHANDLER),
				rsConfiguration.RC_EVENTHANDLER);

		if (!withConnector || getType() == rsConstants.TYPE_SCRIPT)
		{
			return;
		}

		Object cc = cfg.get(rsConfiguration.RS_CONNECTION);
		Object inherit = (cc instanceof TreeMap) ? ((TreeMap) cc).get("inheritFrom") : null;

		if (rsConstants.VIRTUAL_CONNECTOR_NAME.equals(inherit))
		{
			if (io == null)
			{
				throw new Exception("Component " + name
					+ " needs a runtime provided connector, but none was given");
			}
			// The task's owner created the connector; it is never initialized, selected or
			// terminated here.
			this.conn = io;
			this.runtimeConnector = true;
			debug("Using runtime provided connector");
			return;
		}

		if (cc == null)
		{
			throw new Exception("No " + rsConfiguration.RS_CONNECTION
				+ " section for component " + name);
		}

		// The component map is the parent level, so a parserConfig placed next to
		// connectorConfig is found by the connector.
		this.conn = systemFunctions.loadConnector(
			new rsConfiguration(cc, rs, rsConfiguration.RC_CONNECTOR),
			new rsConfiguration(cfg, rs, rsConfiguration.RC_ALL));
		if (this.conn == null)
		{
			throw new Exception("Unable to load the connector of component " + name);
		}
		this.conn.setName(name);
		if (parent != null)
		{
			this.conn.setLog(parent.getLog());
			if (parent.getScriptEngine() != null)
			{
				this.conn.registerScriptBeans(parent.getScriptEngine());
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Accessors

	public String getName()
	{
		return this.name;
	}

	/**
	 * The rsConstants type of the component (0 Iterator ... 6 Script), -1 without (or with an
	 * unknown) type.
	 */
	public int getType()
	{
		Object t = this.cfg.get("type");
		if (t instanceof String)
			return rsConstants.getType((String) t);
		return -1;
	}

	/** A value of the component map (not dereferenced, not inherited). */
	public Object getConfig(String key)
	{
		return this.cfg.get(key);
	}

	public rsStats getStats()
	{
		return this.stats;
	}

	/** The connector of this component; null for script components. */
	public rscConnectorInterface getConnector()
	{
		return this.conn;
	}

	public TaskInterface getParent()
	{
		return this.parent;
	}

	/** The entry returned by the last getnext() (the work entry), or null. */
	public Entry getLastReadEntry()
	{
		return this.lastRead;
	}

	// ------------------------------------------------------------------------------------------
	// Logging

	public void logmsg(String s)
	{
		rsLog log = (parent != null) ? parent.getLog() : null;
		if (log != null)
			log.logmsg("[" + name + "] " + s);
		else
			System.out.println("[" + name + "] " + s);
	}

	/** Logs only when the component map has debug=true. */
	public void debug(String s)
	{
		if (debugMode)
			logmsg(s);
	}

	// ------------------------------------------------------------------------------------------
	// Life cycle

	/** How many entries a find may return before lookup, update and delete fail. */
	public void setDuplicateEntryCount(int n)
	{
		this.maxDuplicates = n;
		if (conn != null)
			conn.setMaxDuplicateEntries(n);
	}

	/** Initializes the connector, and starts the selection of an Iterator. */
	public void initialize() throws Exception
	{
		if (conn == null || runtimeConnector)
			return;
		debug("initialize");
		conn.initialize(null);
		if (getType() == rsConstants.TYPE_ITERATOR)
		{
			debug("selectEntries");
			conn.selectEntries();
		}
	}

	/** Terminates the connector (not a runtime provided one); later calls do nothing. */
	public void close()
	{
		if (closed)
			return;
		closed = true;
		if (conn == null || runtimeConnector)
			return;
		try
		{
			debug("terminate");
			conn.terminate();
		}
		catch (Exception ex)
		{
			logmsg("Error while closing: " + ex);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Operations

	/**
	 * True unless a <code>filter</code> list is set and the entry does not pass it
	 * (<code>filterMatchAny=true</code>: one filter is enough). A null entry always passes.
	 */
	public boolean willExecute(Entry e) throws Exception
	{
		if (e == null)
			return true;
		Object filter = cfg.get("filter");
		if (!(filter instanceof Vector))
			return true;
		Object any = cfg.get("filterMatchAny");
		EntryFilter f = new EntryFilter((Vector) filter,
				"true".equalsIgnoreCase(any instanceof String ? (String) any : null));
		f.setScriptEngine(getScriptEngine());
		boolean rc = f.match(e);
		if (!rc)
			debug("Entry filtered out");
		return rc;
	}

	/**
	 * The next entry of the connector (a pushed back entry first), mapped through
	 * attributeList when that is set; null at the end.
	 */
	public Entry getnext() throws Exception
	{
		if (conn == null)
			return null;
		Entry e = conn.getPushbackEntry();
		if (e == null)
			e = conn.getNextEntry();
		if (e == null)
			return null;
		stats.get();
		Entry work = mapInput(e);
		this.lastRead = work;
		return work;
	}

	/**
	 * Finds the entry linked to work; merges it into work (through attributeList) and returns it,
	 * or returns null when there is none.
	 */
	public Entry lookup(Entry work) throws Exception
	{
		checkConnector();
		rscSearchCriteria crit = buildCriteria(work);
		Entry found = find(crit);
		if (found == null)
		{
			debug("lookup: no entry found");
			return null;
		}
		if (work != null)
		{
			Entry in = mapInput(found);
			String[] names = in.getAttributeNames();
			for (int i = 0; i < names.length; i++)
			{
				Attribute a = in.getAttribute(names[i]);
				if (a != null)
					putAttribute(work, names[i], (Attribute) a.clone());
			}
		}
		stats.lookup();
		return found;
	}

	/**
	 * Adds the mapped entry when no linked entry exists, else modifies the linked entry when the
	 * mapped attributes change it.
	 */
	public void update(Entry work) throws Exception
	{
		checkConnector();
		Vector removed = new Vector();
		Entry out = buildOutput(work, removed);
		rscSearchCriteria crit = buildCriteria(work);
		Entry found = find(crit);
		if (found == null)
		{
			debug("update: no entry found, adding");
			conn.putEntry(out);
			stats.add();
			return;
		}

		Entry m = copyEntry(found);
		String[] names = out.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			putAttribute(m, names[i], (Attribute) out.getAttribute(names[i]).clone());
		}
		for (int i = 0; i < removed.size(); i++)
		{
			removeAttribute(m, (String) removed.get(i));
		}

		if (new dsCompare().compareEntries(m, found).size() > 0)
		{
			debug("update: modifying entry");
			conn.modEntry(m, crit);
			stats.mod();
		}
		else
		{
			debug("update: no changes");
			stats.nochange();
		}
	}

	/** Deletes the linked entry; does nothing when there is none. */
	public void delete(Entry work) throws Exception
	{
		checkConnector();
		rscSearchCriteria crit = buildCriteria(work);
		Entry found = find(crit);
		if (found == null)
		{
			debug("delete: no entry found");
			return;
		}
		conn.deleteEntry(found, crit);
		stats.del();
	}

	/** Writes the mapped entry. */
	public void add(Entry work) throws Exception
	{
		checkConnector();
		Entry out = buildOutput(work, null);
		conn.putEntry(out);
		stats.add();
	}

	// ------------------------------------------------------------------------------------------
	// Hooks and errors

	/**
	 * Runs the ALEvent hook of that name, if there is one, with the beans <code>work</code>,
	 * <code>conn</code> (the connector) and <code>error</code> (extra, when set).
	 */
	public void trigger(String hook, Entry work, Object extra) throws Exception
	{
		String script = getHookScript(hook);
		if (script == null)
			return;
		scriptEngine se = getScriptEngine();
		if (se == null)
			throw new Exception("No script engine to run hook " + hook + " of component " + name);
		debug("Hook: " + hook);
		if (work != null)
			se.declareBean("work", work);
		if (conn != null)
			se.declareBean("conn", conn);
		if (extra != null)
			se.declareBean("error", extra);
		se.exec(script);
	}

	/**
	 * Decides what happens after an operation: 1 go on, 2 skip the entry, 3 abort.
	 * The hook <code>op_ok</code> (e null) or <code>op_fail</code> decides through
	 * <code>result.setStatus()</code>; without it the exception handler does.
	 */
	public int handleException(String op, Exception e, Entry work)
	{
		String hook = op + ((e == null) ? "_ok" : "_fail");
		Exception toHandle = e;
		if (getHookScript(hook) != null && getScriptEngine() != null)
		{
			try
			{
				trigger(hook, work, e);
				return getScriptEngine().getExitCode().getStatus();
			}
			catch (Exception ex)
			{
				// A failing hook is handed to the exception handler in place of the original.
				logmsg("Error in hook " + hook + ": " + ex);
				toHandle = ex;
			}
		}

		try
		{
			return getExceptionHandler().handleException(op, toHandle);
		}
		catch (RuntimeException ex)
		{
			logmsg("Exception handler failed: " + ex);
			return (toHandle == null) ? rseExceptionHandlerInterface.EH_CONTINUE
				: rseExceptionHandlerInterface.EH_TERMINATE;
		}
	}

	/** rseAbortAL is always fatal; otherwise the connector decides. */
	public boolean isExceptionFatal(Exception e)
	{
		if (e instanceof rseAbortAL)
			return true;
		if (conn != null)
			return conn.isExceptionFatal(e);
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Helpers

	protected scriptEngine getScriptEngine()
	{
		return (parent != null) ? parent.getScriptEngine() : null;
	}

	/** A script value (String, or Vector of lines each ended by CRLF) as text; null if none. */
	protected static String scriptText(Object script)
	{
		if (script == null)
			return null;
		if (script instanceof Vector)
		{
			Vector v = (Vector) script;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < v.size(); i++)
			{
				Object line = v.get(i);
				if (line != null)
					sb.append(line.toString());
				sb.append("\r\n");
			}
			script = sb.toString();
		}
		String s = script.toString();
		if (s.trim().length() == 0)
			return null;
		return s;
	}

	private String getHookScript(String hook)
	{
		if (events == null)
			return null;
		return scriptText(events.getParam(hook));
	}

	private rseExceptionHandlerInterface getExceptionHandler()
	{
		if (exceptionHandler != null)
			return exceptionHandler;

		Object cls = cfg.get("exceptionHandler");
		String className = (cls instanceof String && ((String) cls).trim().length() > 0)
			? ((String) cls).trim() : DEFAULT_EXCEPTION_HANDLER;
		try
		{
			exceptionHandler = (rseExceptionHandlerInterface)
				Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception | LinkageError ex)
		{
			logmsg("Unable to load exception handler " + className + " (" + ex
				+ "), using the default handler");
			exceptionHandler = new rseDefaultExceptionHandler();
		}
		exceptionHandler.setParent(this);
		return exceptionHandler;
	}

	private void checkConnector() throws Exception
	{
		if (conn == null)
			throw new Exception("Component " + name + " has no connector");
	}

	/** findEntry with the duplicate check. */
	private Entry find(rscSearchCriteria crit) throws Exception
	{
		Entry found = conn.findEntry(crit);
		int count = conn.getFindEntryCount();
		if (count > maxDuplicates)
		{
			throw new Exception("Lookup found " + count + " entries");
		}
		return found;
	}

	private rsConfiguration newConfiguration(Object map, int type)
	{
		if (rs == null)
			return new rsConfiguration(map, null, type, null);
		return new rsConfiguration(map, rs, type);
	}

	/**
	 * A map of the component (TreeMap with inheritFrom and @PROPERTY{} support, or Vector of
	 * names meaning name = name) in key order; null when absent or empty.
	 */
	private Map readMap(String key, int type)
	{
		Object o = cfg.get(key);
		Map m = new LinkedHashMap();
		if (o instanceof TreeMap)
		{
			rsConfiguration c = newConfiguration(o, type);
			Vector names = c.getParamList();
			for (int i = 0; i < names.size(); i++)
			{
				Object k = names.get(i);
				if ("inheritFrom".equals(k))
					continue;
				m.put(k.toString(), c.getParam(k));
			}
		}
		else if (o instanceof Vector)
		{
			Vector v = (Vector) o;
			for (int i = 0; i < v.size(); i++)
			{
				if (v.get(i) != null && v.get(i).toString().trim().length() > 0)
					m.put(v.get(i).toString().trim(), null);
			}
		}
		return m.isEmpty() ? null : m;
	}

	/**
	 * The attribute a map value gives for the source entry: a script result, or the source
	 * attribute named by the value (the key when the value is empty). Null when missing.
	 */
	private Attribute mapValue(String key, Object value, Entry src) throws Exception
	{
		String ref = (value == null) ? "" : value.toString();
		scriptEngine se = getScriptEngine();
		String prefix = (se != null) ? se.getScriptPrefix() : null;

		if (prefix != null && ref.startsWith(prefix))
		{
			if (src != null)
				se.declareBean("work", src);
			return toAttribute(key, se.eval(ref.substring(prefix.length())));
		}

		if (ref.trim().length() == 0)
			ref = key;
		else
			ref = ref.trim();
		if (src == null)
			return null;
		Attribute a = src.getAttribute(ref);
		if (a == null || a.size() == 0)
			return null;
		return (Attribute) a.clone();
	}

	/** A script result as an attribute; null, undefined and empty lists count as missing. */
	private static Attribute toAttribute(String name, Object v)
	{
		if (v == null)
			return null;
		if (v.getClass().getName().equals("org.mozilla.javascript.Undefined"))
			return null;
		if (v instanceof Attribute)
		{
			Attribute a = (Attribute) ((Attribute) v).clone();
			return (a.size() == 0) ? null : a;
		}
		Attribute a = new Attribute(name);
		if (v instanceof Object[])
		{
			Object[] arr = (Object[]) v;
			for (int i = 0; i < arr.length; i++)
				a.addValue(plain(arr[i]));
		}
		else if (v instanceof Collection)
		{
			Iterator it = ((Collection) v).iterator();
			while (it.hasNext())
				a.addValue(plain(it.next()));
		}
		else
		{
			a.addValue(plain(v));
		}
		return (a.size() == 0) ? null : a;
	}

	private static Object plain(Object v)
	{
		if (v instanceof CharSequence && !(v instanceof String))
			return v.toString();
		return v;
	}

	/** The work entry for an entry read from the connector (attributeList, if set). */
	private Entry mapInput(Entry src) throws Exception
	{
		Map map = readMap(rsConfiguration.RS_ATTRIBUTELIST, rsConfiguration.RC_ATTRIBUTELIST);
		if (map == null)
			return src;
		Entry out = new Entry();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry me = (Map.Entry) it.next();
			String k = (String) me.getKey();
			Attribute a = mapValue(k, me.getValue(), src);
			if (a != null)
				out.setAttribute(k, a);
		}
		String[] props = src.getPropertyNames();
		for (int i = 0; i < props.length; i++)
			out.setProperty(props[i], src.getProperty(props[i]));
		out.setOp(src.getOp());
		return out;
	}

	/**
	 * The connector entry for the work entry (updateAttributes, or all work attributes).
	 * Missing values follow the null behaviour: "Delete" leaves them out (their names go to
	 * removed, when given), anything else sets the null behaviour value.
	 */
	private Entry buildOutput(Entry work, Vector removed) throws Exception
	{
		Entry out = new Entry();
		Map map = readMap(rsConfiguration.RS_ATTRIBUTEMAP, rsConfiguration.RC_ATTRIBUTEMAP);
		if (map == null)
		{
			map = new LinkedHashMap();
			if (work != null)
			{
				String[] names = work.getAttributeNames();
				for (int i = 0; i < names.length; i++)
					map.put(names[i], names[i]);
			}
		}

		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry me = (Map.Entry) it.next();
			String k = (String) me.getKey();
			Attribute a = mapValue(k, me.getValue(), work);
			if (a != null)
			{
				out.setAttribute(k, a);
				continue;
			}
			String nb = getNullBehavior();
			if (nb == null || nb.equalsIgnoreCase("Delete"))
			{
				if (removed != null)
					removed.add(k);
				debug("No value for " + k + " (null behaviour Delete)");
			}
			else
			{
				String nv = getNullBehaviorValue();
				out.setAttribute(k, (nv == null) ? "" : nv);
			}
		}
		if (work != null)
			out.setOp(work.getOp());
		return out;
	}

	/** One '=' criterion per link entry; the work entry is always attached. */
	private rscSearchCriteria buildCriteria(Entry work) throws Exception
	{
		rscSearchCriteria crit = new rscSearchCriteria();
		crit.setCurrentEntry(work);
		Map map = readMap(rsConfiguration.RS_LINKSPEC, rsConfiguration.RC_LINKSPEC);
		if (map == null)
			return crit;
		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry me = (Map.Entry) it.next();
			String k = (String) me.getKey();
			Attribute a = mapValue(k, me.getValue(), work);
			if (a == null || a.getValue(0) == null)
			{
				throw new Exception("No value for link criteria " + k + "="
					+ ((me.getValue() == null) ? k : me.getValue()));
			}
			crit.add(k, OPER_EQUAL, a.getValue(0).toString());
		}
		debug("Link criteria: " + critString(crit));
		return crit;
	}

	private static String critString(rscSearchCriteria crit)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < crit.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(crit.getSearchString(i));
		}
		return sb.toString();
	}

	private String getNullBehavior()
	{
		if (parent instanceof rscTask)
			return ((rscTask) parent).getNullBehavior();
		if (rs != null)
			return rs.getNullBehavior();
		return "Delete";
	}

	private String getNullBehaviorValue()
	{
		if (parent instanceof rscTask)
			return ((rscTask) parent).getNullBehaviorValue();
		if (rs != null)
			return rs.getNullBehaviorValue();
		return "";
	}

	/** A copy of an entry: cloned attributes, same properties and operation. */
	private static Entry copyEntry(Entry src)
	{
		Entry e = new Entry();
		String[] names = src.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			Attribute a = src.getAttribute(names[i]);
			if (a != null)
				e.setAttribute(names[i], (Attribute) a.clone());
		}
		String[] props = src.getPropertyNames();
		for (int i = 0; i < props.length; i++)
			e.setProperty(props[i], src.getProperty(props[i]));
		e.setOp(src.getOp());
		return e;
	}

	/** Sets an attribute, replacing one whose name differs only in case. */
	private static void putAttribute(Entry e, String name, Attribute a)
	{
		Attribute old = e.getAttribute(name);
		if (old != null && old.getName() != null && !old.getName().equals(name))
			e.removeAttribute(old.getName());
		e.setAttribute(name, a);
	}

	/** Removes an attribute whatever the case of its name. */
	private static void removeAttribute(Entry e, String name)
	{
		Attribute old = e.getAttribute(name);
		if (old == null)
			return;
		e.removeAttribute((old.getName() != null) ? old.getName() : name);
		e.removeAttribute(name);
	}
}
