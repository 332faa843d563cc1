/*
 * Posts a SOAP message over HTTP, through a proxy when the shared static proxy host is set, and
 * parses the reply into a new message. call turns the endpoint into a URL and saves pending
 * message changes. It then copies the message's MIME headers onto a POST, writes the body and
 * reads the whole reply into memory. The reply headers and bytes then go to the default
 * MessageFactory. The connection is disconnected in the finally block whether the call returns or
 * throws.
 */
package com.sun.xml.messaging.client.p2p;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.messaging.URLEndpoint;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Posts a message over HTTP and reads the reply. The proxy defaults are shared by every
 * connection; config.client.Config sets them.
 */
public class HttpSOAPConnection extends SOAPConnection {

    /** Proxy host for every connection; null means none. */
    public static String defaultProxyHost;
    /**
     * Read only when defaultProxyHost is non-null; left unset it is 0.
     */
    public static int defaultProxyPort;

    public HttpSOAPConnection() {
    }

    /**
     * endpoint is a URLEndpoint, or anything whose toString() is the URL. A 2xx reply, or a 500
     * with a body, becomes a message of MessageFactory.newInstance(); an empty one gives null.
     * Any other status is a SOAPException.
     */
    public SOAPMessage call(SOAPMessage msg, Object endpoint) throws SOAPException {
        String address;
        if (endpoint instanceof URLEndpoint) {
            address = ((URLEndpoint) endpoint).getURL();
        } else {
            address = endpoint.toString();
        }
        URL url;
        try {
            url = new URL(address);
        } catch (MalformedURLException ex) {
            throw new SOAPException("Bad endpoint URL " + address, ex);
        }

        // saveChanges brings the MIME headers, such as Content-Type, up to date, so it must run
        // before they are copied onto the request.
        if (msg.saveRequired()) {
            msg.saveChanges();
        }

        HttpURLConnection con = null;
        try {
            if (defaultProxyHost != null) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(defaultProxyHost, defaultProxyPort));
                con = (HttpURLConnection) url.openConnection(proxy);
            } else {
                con = (HttpURLConnection) url.openConnection();
            }
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            MimeHeaders headers = msg.getMimeHeaders();
            Iterator i = headers.getAllHeaders();
            while (i.hasNext()) {
                MimeHeader h = (MimeHeader) i.next();
                // HttpURLConnection frames the body from the bytes actually written, so the
                // message's own Content-Length is not passed on.
                if (!"Content-Length".equalsIgnoreCase(h.getName())) {
                    con.addRequestProperty(h.getName(), h.getValue());
                }
            }
            // A SOAP 1.1 POST carries a SOAPAction header; without one in the message, an empty
            // quoted value is sent.
            if (headers.getHeader("SOAPAction") == null) {
                con.setRequestProperty("SOAPAction", "\"\"");
            }

            OutputStream out = con.getOutputStream();
            msg.writeTo(out);
            out.close();

            int code = con.getResponseCode();
            InputStream in;
            // A 500 is read from the error stream because a SOAP fault comes back with that status
            // and a body.
            if (code >= 200 && code < 300) {
                in = con.getInputStream();
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                in = con.getErrorStream();
            } else {
                throw new SOAPException("HTTP " + code + " " + con.getResponseMessage());
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // getErrorStream may return null when there is no body; bout then stays empty.
            if (in != null) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bout.write(buf, 0, n);
                }
                in.close();
            }
            // A 204 with no body returns null; a 500 with no body has no fault to parse, so it is
            // an error.
            if (bout.size() == 0) {
                if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new SOAPException("HTTP " + code + " " + con.getResponseMessage());
                }
                return null;
            }

            MimeHeaders replyHeaders = new MimeHeaders();
            // Reply headers are copied so the factory sees Content-Type, which it needs to parse
            // the body, for example a multipart one.
            Iterator e = con.getHeaderFields().entrySet().iterator();
            while (e.hasNext()) {
                Map.Entry entry = (Map.Entry) e.next();
                // the status line comes under a null name
                if (entry.getKey() != null) {
                    List values = (List) entry.getValue();
                    for (int j = 0; j < values.size(); j++) {
                        replyHeaders.addHeader((String) entry.getKey(), (String) values.get(j));
                    }
                }
            }
            return MessageFactory.newInstance().createMessage(replyHeaders,
                new ByteArrayInputStream(bout.toByteArray()));
        } catch (IOException ex) {
            // Connection and stream failures surface as SOAPException with the IOException kept as
            // cause.
            throw new SOAPException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
