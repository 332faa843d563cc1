package com.renrorel.parser;

import com.renrorel.entry.Entry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Comma separated values, without quoting. The first non-blank line holds the attribute names;
 * each later non-blank line is one entry (value i, trimmed, under name i; values past the end
 * of a short line are left out, values past the last name are dropped).
 * Writing puts the attribute names of the first entry written as header, then one line per
 * entry with the first value of each of those attributes (empty when absent).
 */
public class rspCSVParser extends rspParser {

	private static final String SEPARATOR = ",";

	private String[] readNames = null;	// header read by readEntry
	private String[] writeNames = null;	// header written by writeEntry

	public rspCSVParser() {
		super();
	}

	/** Forgets the headers, so the next line read (or entry written) starts a new file. */
	public void initParser() throws Exception {
		readNames = null;
		writeNames = null;
	}

	public Entry readEntry() throws Exception {
		BufferedReader in = getReader();
		if (in == null) throw new IOException("rspCSVParser: no input stream");
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) continue;
			String[] values = line.split(SEPARATOR, -1);
			if (readNames == null) {
				readNames = new String[values.length];
				for (int i = 0; i < values.length; i++) readNames[i] = values[i].trim();
				debug("CSV header: " + line);
				continue;
			}
			Entry e = new Entry();
			int n = Math.min(values.length, readNames.length);
			for (int i = 0; i < n; i++) {
				if (readNames[i].length() == 0) continue;	// a column without a name
				e.setAttribute(readNames[i], values[i].trim());
			}
			return e;
		}
		return null;
	}

	public void writeEntry(Entry e) throws Exception {
		BufferedWriter out = getWriter();
		if (out == null) throw new IOException("rspCSVParser: no output stream");
		if (writeNames == null) {
			writeNames = e.getAttributeNames();
			out.write(join(writeNames));
			out.newLine();
		}
		String[] values = new String[writeNames.length];
		for (int i = 0; i < writeNames.length; i++) {
			String v = e.getString(writeNames[i]);
			values[i] = (v == null) ? "" : v;
		}
		out.write(join(values));
		out.newLine();
		out.flush();
	}

	private static String join(String[] s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			if (i > 0) sb.append(SEPARATOR);
			sb.append(s[i]);
		}
		return sb.toString();
	}

	public String getVersion() {
		return "rspCSVParser 1.0";
	}
}
