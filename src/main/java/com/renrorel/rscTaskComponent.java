package com.renrorel;

import com.renrorel.config.rsConfiguration;
import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;
import com.renrorel.entry.EntryFilter;
import com.renrorel.exceptions.rseExceptionHandlerInterface;
import com.renrorel.function.systemFunctions;
import com.renrorel.script.scriptEngine;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One component of an AssemblyLine (or the connector of a switchboard): a connector and the
 * maps, hooks and exception handler that say how the task uses it.
 */
public class rscTaskComponent
{
	protected TaskInterface parent;
	rsStats stats = new rsStats();
	private String name;
	private TreeMap cfg;
	private RSInterface rs;
	private rscConnectorInterface conn;
	private boolean runtimeConnector = false;
	private boolean closed = false;
	private Entry lastRead;
	private rsConfiguration events;
	private rseExceptionHandlerInterface handler;

	public rscTaskComponent(TaskInterface parent, String name, TreeMap cfg,
			rscConnectorInterface io) throws Exception
	{
		if (cfg == null)
			throw new Exception("No configuration for component " + name);
		this.parent = parent;
		this.name = name;
		this.cfg = cfg;
		this.rs = parent.getParent();
		this.events = new rsConfiguration(cfg.get(rsConfiguration.RS_EVENTHANDLER), rs,
			rsConfiguration.RC_EVENTHANDLER);

		// Script components have no connector
		if (getType() == rsConstants.TYPE_SCRIPT)
			return;

		TreeMap cc = (TreeMap) cfg.get(rsConfiguration.RS_CONNECTION);
		if (io != null && cc != null
			&& rsConstants.VIRTUAL_CONNECTOR_NAME.equals(cc.get("inheritFrom")))
		{
			// The task's owner made it: never initialized, selected or terminated here
			conn = io;
			runtimeConnector = true;
			return;
		}
		// The component map is the parent level, so its parserConfig is found
		conn = systemFunctions.loadConnector(
			new rsConfiguration(cc, rs, rsConfiguration.RC_CONNECTOR),
			new rsConfiguration(cfg, rs, rsConfiguration.RC_ALL));
		conn.setName(name);
		conn.setLog(parent.getLog());
		if (parent.getScriptEngine() != null)
			conn.registerScriptBeans(parent.getScriptEngine());
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return rsConstants.getType((String) cfg.get("type"));
	}

	public Object getConfig(String key)
	{
		return cfg.get(key);
	}

	public rsStats getStats()
	{
		return stats;
	}

	public Entry getLastReadEntry()
	{
		return lastRead;
	}

	public void logmsg(String s)
	{
		parent.getLog().logmsg("[" + name + "] " + s);
	}

	public void debug(String s)
	{
		if ("true".equalsIgnoreCase((String) cfg.get("debug")))
			logmsg(s);
	}

	public void setDuplicateEntryCount(int n)
	{
		if (conn != null)
			conn.setMaxDuplicateEntries(n);
	}

	public void initialize() throws Exception
	{
		if (runtimeConnector)
			return;
		conn.initialize(null);
		if (getType() == rsConstants.TYPE_ITERATOR)
			conn.selectEntries();
	}

	public void close()
	{
		if (!closed && !runtimeConnector)
			conn.terminate();
		closed = true;
	}

	/** False only when a filter is set and the entry does not match it. */
	public boolean willExecute(Entry e) throws Exception
	{
		Vector filter = (Vector) cfg.get("filter");
		if (e == null || filter == null)
			return true;
		EntryFilter f = new EntryFilter(filter,
			"true".equalsIgnoreCase((String) cfg.get("filterMatchAny")));
		f.setScriptEngine(parent.getScriptEngine());
		return f.match(e);
	}

	public Entry getnext() throws Exception
	{
		Entry e = conn.getPushbackEntry();
		if (e == null)
			e = conn.getNextEntry();
		if (e == null)
			return null;
		stats.get();
		lastRead = mapIn(e);
		return lastRead;
	}

	public Entry lookup(Entry work) throws Exception
	{
		rscSearchCriteria crit = criteria(work);
		Entry found = conn.findEntry(crit);
		if (conn.getFindEntryCount() > conn.getMaxDuplicateEntries())
			throw new Exception("Lookup found " + conn.getFindEntryCount() + " entries");
		if (found == null)
			return null;
		work.merge(mapIn(found));
		stats.lookup();
		return found;
	}

	public void update(Entry work) throws Exception
	{
		Vector removed = new Vector();
		Entry out = mapOut(work, removed);
		rscSearchCriteria crit = criteria(work);
		Entry found = conn.findEntry(crit);
		if (found == null)
		{
			conn.putEntry(out);
			stats.add();
			return;
		}
		Entry m = new Entry();
		m.merge(found);
		m.merge(out);
		for (int i = 0; i < removed.size(); i++)
			m.removeAttribute(removed.get(i));
		if (new dsCompare().compareEntries(m, found).size() > 0)
		{
			conn.modEntry(m, crit);
			stats.mod();
		}
		else
			stats.nochange();
	}

	public void delete(Entry work) throws Exception
	{
		rscSearchCriteria crit = criteria(work);
		Entry found = conn.findEntry(crit);
		if (found == null)
			return;
		conn.deleteEntry(found, crit);
		stats.del();
	}

	public void add(Entry work) throws Exception
	{
		conn.putEntry(mapOut(work, new Vector()));
		stats.add();
	}

	/** Runs the ALEvent hook of that name, if any, with beans work, conn and error. */
	public void trigger(String hook, Entry work, Object extra) throws Exception
	{
		Object script = events.getParam(hook);
		if (script == null)
			return;
		scriptEngine se = parent.getScriptEngine();
		if (work != null)
			se.declareBean("work", work);
		if (conn != null)
			se.declareBean("conn", conn);
		if (extra != null)
			se.declareBean("error", extra);
		se.exec(scriptText(script));
	}

	/** 1 go on, 2 next entry, 3 abort: the hook op_ok/op_fail decides, else the handler. */
	public int handleException(String op, Exception e, Entry work)
	{
		String hook = op + ((e == null) ? "_ok" : "_fail");
		try
		{
			if (events.getParam(hook) != null)
			{
				trigger(hook, work, e);
				return parent.getScriptEngine().getExitCode().getStatus();
			}
			if (handler == null)
			{
				String cls = (String) cfg.get("exceptionHandler");
				if (cls == null)
					cls = "com.renrorel.exceptions.rseDefaultExceptionHandler";
				handler = (rseExceptionHandlerInterface) Class.forName(cls).newInstance();
				handler.setParent(this);
			}
		}
		catch (Exception ex)
		{
			logmsg("Error in " + hook + ": " + ex);
			return rseExceptionHandlerInterface.EH_TERMINATE;
		}
		return handler.handleException(op, e);
	}

	public boolean isExceptionFatal(Exception e)
	{
		return conn != null && conn.isExceptionFatal(e);
	}

	/** A script: a String, or a Vector of lines joined with CRLF. */
	static String scriptText(Object script)
	{
		if (!(script instanceof Vector))
			return (String) script;
		String s = "";
		Vector v = (Vector) script;
		for (int i = 0; i < v.size(); i++)
			s += v.get(i) + "\r\n";
		return s;
	}

	/** The map under key (name -> attribute name or script), null without one. */
	private TreeMap readMap(String key, int type)
	{
		if (cfg.get(key) == null)
			return null;
		rsConfiguration c = new rsConfiguration(cfg.get(key), rs, type);
		TreeMap m = new TreeMap();
		Vector names = c.getParamList();
		for (int i = 0; i < names.size(); i++)
			if (!"inheritFrom".equals(names.get(i)))
				m.put(names.get(i), c.getParam(names.get(i)));
		return m;
	}

	/** The value a map gives: a script's result or a copy of src's attribute; null if none. */
	private Attribute mapValue(String name, String value, Entry src) throws Exception
	{
		scriptEngine se = parent.getScriptEngine();
		String prefix = se.getScriptPrefix();
		Object o;
		if (prefix != null && value.startsWith(prefix))
		{
			se.declareBean("work", src);
			o = se.eval(value.substring(prefix.length()));
		}
		else
			o = src.getAttribute(value);
		if (o == null)
			return null;
		if (o instanceof Attribute)
			return (Attribute) ((Attribute) o).clone();
		return new Attribute(name, o);
	}

	/** The work entry for an entry read: through attributeList when there is one. */
	private Entry mapIn(Entry src) throws Exception
	{
		TreeMap map = readMap(rsConfiguration.RS_ATTRIBUTELIST, rsConfiguration.RC_ATTRIBUTELIST);
		if (map == null)
			return src;
		Entry e = new Entry();
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			String k = (String) i.next();
			e.setAttribute(k, mapValue(k, (String) map.get(k), src));
		}
		return e;
	}

	/**
	 * The connector entry: updateAttributes, else all work attributes. A missing value is left
	 * out (and its name put in removed) with the null behaviour Delete, else set to the null
	 * behaviour value.
	 */
	private Entry mapOut(Entry work, Vector removed) throws Exception
	{
		TreeMap map = readMap(rsConfiguration.RS_ATTRIBUTEMAP, rsConfiguration.RC_ATTRIBUTEMAP);
		if (map == null)
		{
			map = new TreeMap();
			String[] names = work.getAttributeNames();
			for (int i = 0; i < names.length; i++)
				map.put(names[i], names[i]);
		}
		String nb = (parent instanceof rscTask) ? ((rscTask) parent).getNullBehavior()
			: rs.getNullBehavior();
		String nv = (parent instanceof rscTask) ? ((rscTask) parent).getNullBehaviorValue()
			: rs.getNullBehaviorValue();
		Entry out = new Entry();
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			String k = (String) i.next();
			Attribute a = mapValue(k, (String) map.get(k), work);
			if (a != null)
				out.setAttribute(k, a);
			else if ("Delete".equals(nb))
				removed.add(k);
			else
				out.setAttribute(k, (nv == null) ? "" : nv);
		}
		return out;
	}

	/** One '=' criterion for each link; the work entry goes along. */
	private rscSearchCriteria criteria(Entry work) throws Exception
	{
		rscSearchCriteria crit = new rscSearchCriteria();
		crit.setCurrentEntry(work);
		TreeMap map = readMap(rsConfiguration.RS_LINKSPEC, rsConfiguration.RC_LINKSPEC);
		if (map == null)
			return crit;
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			String k = (String) i.next();
			Attribute a = mapValue(k, (String) map.get(k), work);
			crit.add(k, 61, (a == null) ? null : a.getValue(0));
		}
		return crit;
	}
}
