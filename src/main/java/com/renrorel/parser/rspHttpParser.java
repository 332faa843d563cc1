package com.renrorel.parser;

import com.renrorel.entry.Entry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.StringTokenizer;

/**
 * The HTTP parser of the switchboards (server side).
 * <p>
 * readEntry() reads one request from the raw input stream, byte by byte, so nothing past its
 * body is consumed (keep-alive). The request line gives http.method, http.url and http.version,
 * each header "http." + its lower-cased name, Basic authorization http.remote_user and
 * http.remote_pass, and Content-Length bytes of body http.body. The values are attributes, or
 * properties with setUseProperties(true). The end of input before a request line gives null.
 * <p>
 * writeEntry() answers 200 with http.content-type (default text/html) and http.body.
 */
public class rspHttpParser extends rspParser {

	private static final String EOL = "\r\n";

	private boolean useProperties = false;
	private boolean clientMode = false;

	public rspHttpParser() {
		super();
	}

	public void setUseProperties(boolean useProperties) {
		this.useProperties = useProperties;
	}

	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	public Entry readEntry() throws Exception {
		InputStream in = getInputStream();
		String line = readLine(in);
		if (line == null) return null;
		debug("rspHttpParser: " + line);

		Entry e = new Entry();
		StringTokenizer st = new StringTokenizer(line, " ");
		if (st.hasMoreTokens()) put(e, "http.method", st.nextToken());
		if (st.hasMoreTokens()) put(e, "http.url", st.nextToken());
		if (st.hasMoreTokens()) put(e, "http.version", st.nextToken());

		int length = 0;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon == -1) continue;
			String name = line.substring(0, colon).trim().toLowerCase();
			String value = line.substring(colon + 1).trim();
			put(e, "http." + name, value);
			if (name.equals("content-length")) {
				length = Integer.parseInt(value);
			} else if (name.equals("authorization") && value.regionMatches(true, 0, "Basic ", 0, 6)) {
				String user = new String(Base64.getDecoder().decode(value.substring(6).trim()), "ISO-8859-1");
				int i = user.indexOf(':');
				put(e, "http.remote_user", i == -1 ? user : user.substring(0, i));
				if (i != -1) put(e, "http.remote_pass", user.substring(i + 1));
			}
		}

		if (length > 0) {
			byte[] body = new byte[length];
			int n = 0;
			while (n < length) {
				int r = in.read(body, n, length - n);
				if (r == -1) break;
				n += r;
			}
			put(e, "http.body", new String(body, 0, n, "ISO-8859-1"));
		}
		return e;
	}

	public void writeEntry(Entry e) throws Exception {
		Object type = getProp(e, "http.content-type");
		if (type == null) type = "text/html";
		Object body = getProp(e, "http.body");
		byte[] b = (body == null ? "" : body.toString()).getBytes("UTF-8");
		write("HTTP/1.1 200 OK" + EOL + "Content-Type: " + type + EOL + "Content-Length: " + b.length + EOL + EOL, b);
	}

	/**
	 * Asks the client for Basic authentication; the connection stays open.
	 */
	public void httpAuthenticationRequest(String realm) throws Exception {
		if (realm == null) realm = "Switchboard";
		write("HTTP/1.1 401 Unauthorized" + EOL + "WWW-Authenticate: Basic realm=\"" + realm + "\"" + EOL
			+ "Content-Length: 0" + EOL + EOL, new byte[0]);
	}

	/**
	 * The property in properties mode, else the attribute's first value.
	 */
	public Object getProp(Entry e, String name) {
		if (useProperties) return e.getProperty(name);
		return e.getObject(name);
	}

	private void put(Entry e, String name, Object value) {
		if (useProperties) e.setProperty(name, value);
		else e.setAttribute(name, value);
	}

	private void write(String head, byte[] body) throws Exception {
		OutputStream out = getOutputStream();
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	/** A line up to LF without CR, or null at the end of input. */
	private String readLine(InputStream in) throws Exception {
		int c = in.read();
		if (c == -1) return null;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (c != -1 && c != '\n') {
			if (c != '\r') b.write(c);
			c = in.read();
		}
		return b.toString("ISO-8859-1");
	}
}
