/*
 * Declares what each parser offers: context, configuration and debug setters, byte or character
 * input and output, initParser/closeParser, and readEntry/writeEntry, which the rspParser
 * subclasses run over the streams set beforehand.
 */
package com.renrorel.parser;

import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.script.scriptEngine;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A parser reads entries from and writes entries to a stream.
 */
public interface rspParserInterface
{
	public void setContext(Object context);
	public void setConfiguration(rsConfiguration cfg);
	public void setInputStream(InputStream in);
	public void setInputStream(Reader in);
	public void setOutputStream(OutputStream out);
	public void setOutputStream(Writer out);
	public void setDebug(boolean debug);
	public void initParser() throws Exception;
	public void closeParser();
	public void registerScriptBeans(scriptEngine se) throws Exception;
	/**
	 * The shown parsers return null when input ends before an entry starts.
	 */
	public Entry readEntry() throws Exception;
	public void writeEntry(Entry e) throws Exception;
}
