package com.renrorel.parser;

import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The entry format of the remote protocol (rscRemoteProtocol).
 * <p>
 * An entry is one line "name:value" per value of each attribute, then an empty line; lines end
 * in CRLF. In values a backslash is written as "\\", LF as "\n" and CR as "\r". Properties are
 * not sent.
 * <p>
 * Reading skips "ok" lines before the first attribute, gives null for ".", for "quit" before an
 * attribute and for the end of input before an attribute, and an empty Entry for an empty line
 * before an attribute. Lines without ':' are skipped; a repeated name adds a value.
 * <p>
 * Parameter crypt_key is accepted and has no effect.
 */
public class rspSimpleParser extends rspParser {

	private static final String EOL = "\r\n";

	public rspSimpleParser() {
		super();
	}

	public Entry readEntry() throws Exception {
		BufferedReader in = getReader();
		if (in == null) throw new IOException("rspSimpleParser: no input stream");
		Entry e = null;
		String line;
		while ((line = in.readLine()) != null) {
			if (line.equals(".")) {
				debug("rspSimpleParser: end of entries");
				return null;
			}
			if (e == null) {
				if (line.equalsIgnoreCase("ok")) continue;
				if (line.equalsIgnoreCase("quit")) return null;
				if (line.length() == 0) return new Entry();
			} else if (line.length() == 0) {
				return e;
			}
			int p = line.indexOf(':');
			if (p < 0) {
				debug("rspSimpleParser: line skipped: " + line);
				continue;
			}
			if (e == null) e = new Entry();
			e.addAttributeValue(line.substring(0, p), unescape(line.substring(p + 1)));
		}
		return e;
	}

	public void writeEntry(Entry e) throws Exception {
		BufferedWriter out = getWriter();
		if (out == null) throw new IOException("rspSimpleParser: no output stream");
		StringBuffer sb = new StringBuffer();
		String[] names = e.getAttributeNames();
		for (int i = 0; i < names.length; i++) {
			Attribute a = e.getAttribute(names[i]);
			if (a == null) continue;
			for (int j = 0; j < a.size(); j++) {
				Object v = a.getValue(j);
				sb.append(names[i]).append(':').append(escape(v == null ? "" : v.toString())).append(EOL);
			}
		}
		sb.append(EOL);
		out.write(sb.toString());
		out.flush();
	}

	/** "\" becomes "\\", LF "\n", CR "\r". */
	static String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The reverse of escape(); any other backslash sequence is kept as it is. */
	static String unescape(String s) {
		if (s.indexOf('\\') < 0) return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(i + 1);
				if (n == '\\') { sb.append('\\'); i++; continue; }
				if (n == 'n') { sb.append('\n'); i++; continue; }
				if (n == 'r') { sb.append('\r'); i++; continue; }
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public String getVersion() {
		return "rspSimpleParser 1.0";
	}
}
