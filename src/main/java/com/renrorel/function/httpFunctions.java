/*
 * Reads a raw HTTP request from a socket into an httpRequest. The request line yields the method,
 * path and query parameters; HTTP/1.1 requests also get their headers read, and the rest of the
 * reader is wrapped in an httpDataStream limited to Content-Length. Form-encoded bodies are
 * decoded into the same parameters table. parseRequest and openURL do not throw; on failure they
 * return null and leave the exception in lastError.
 */
package com.renrorel.function;

import com.renrorel.util.rsuString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
* httpFunctions
*/
public class httpFunctions {

  /**
   * Set on failure by parseRequest and openURL; parseRequest clears it first but openURL does not,
   * so an older error can remain after a successful openURL.
   */
  public Exception lastError;

  public httpFunctions() {

  }

  public httpRequest parseRequest(Socket s) {
    httpRequest req = null;

    // Cleared first so it reflects only this call; any exception gives a null result, for example
    // when the first readLine returns null because the connection sent nothing.
    lastError = null;

    try {
      req = parseRequestX(s);
    } catch (Exception e) {
      lastError = e;
    }

    return req;
  }

  private httpRequest parseRequestX(Socket s) throws Exception {

    boolean urlEncoded = false;
    int contentLength = 0;
    httpRequest ret = new httpRequest();

    // The reader is not closed here because it later becomes the body stream.
    BufferedReader dataIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
    String request = dataIn.readLine();

    // Space, '?' and '&' all separate tokens, so "GET /run?a=1&b HTTP/1.1" gives method GET, path
    // /run, and then a=1, b and HTTP/1.1 as parameter tokens.
    StringTokenizer st = new StringTokenizer(request," ?&");
    ret.method = st.nextToken().toUpperCase();
    ret.path = st.nextToken();
    String lastToken = ret.path;

    // Parse the whole URL
    while (st.hasMoreTokens()) {
      lastToken = st.nextToken();
      // A token is split at its first '=' and only the value is decoded; a token without '=' is
      // stored with an empty value, and so is the protocol token such as HTTP/1.1.
      if (lastToken.indexOf("=") != -1) {
        int iPos = lastToken.indexOf("=");
        String val = mapValue(lastToken.substring(iPos+1));
        String key = lastToken.substring(0,iPos);
        ret.parameters.put(key,val);
      } else {
        ret.parameters.put(lastToken,"");
      }
    }

    // Headers and content are only read for HTTP/1.1 requests
    if ((lastToken == null) || (lastToken.compareToIgnoreCase("http/1.1") == 0) ) {
      // Ok
    } else {
      // Any other final token, such as HTTP/1.0, returns here with no headers and a null
      // dataStream.
      return ret;
    }

    // Parse the HTTP headers
    String header;
    while ((header = dataIn.readLine()) != null) {
      // Only lines with a ':' after the first character count as headers; the whole line is
      // decoded before splitting, keys keep their case, and the Content-Length and Content-Type
      // checks ignore case.
      if (header.indexOf(":") > 0) {
        String h = mapValue(header);
        int iPos = h.indexOf(":");
        String val = h.substring(iPos + 1);
        String key = h.substring(0, iPos);
        ret.headers.put(key, val.trim());
        if (key.toLowerCase().startsWith("content-length")) {
          // A non-numeric Content-Length throws NumberFormatException, which parseRequest turns
          // into a null result.
          contentLength = Integer.parseInt(val.trim());
        }
        if ((key.toLowerCase().startsWith("content-type")) && (val.indexOf("x-www-form-urlencoded") != -1)) {
          urlEncoded = true;
        }
      }
      // The blank line that ends the headers stops the loop, leaving the body unread in dataIn.
      if (header.length() < 1) {
        break;
      }
    }

    // Catch rest of stream
    ret.dataStream = new httpDataStream(this,dataIn,contentLength);

    // Parse content if it is URL encoded
    if (urlEncoded) {
      // Body lines are split at '&' before decoding and at '=' after it, and values are trimmed
      // here but not in the query string; for example, body "x=1+2&y" gives x as "1 2" and y as
      // "".
      while ((header = ret.dataStream.readLine()) != null) {
        st = new StringTokenizer(header,"&");
        while (st.hasMoreTokens()) {
          lastToken = mapValue(st.nextToken());
          if (lastToken.indexOf("=") != -1) {
            int iPos = lastToken.indexOf("=");
            String val = lastToken.substring(iPos+1);
            String key = lastToken.substring(0,iPos);
            ret.parameters.put(key,val.trim());
          } else {
            ret.parameters.put(lastToken,"");
          }
        }
      }
    }

    return ret;
  }

  /**
   * Turns '+' into a space, and turns each '%' plus the two characters after it into the char
   * whose code rsuString.fromHex returns for them; for example, "a+b" becomes "a b".
   */
  private String mapValue(String str) {
    String val = "";

    for (int i=0;i<str.length();i++) {
      switch (str.charAt(i)) {
        case '%' : i++;
                   char decoded = (char) rsuString.fromHex(str.substring(i,i+2));
                   System.out.println("Escape: "+str.substring(i,i+2)+" => "+((int)decoded));
                   val += (char) rsuString.fromHex(str.substring(i,i+2));
                   i++; // Advance an extra time
                   break;
        case '+' : val += " ";
                   break;
        default  : val +=  str.charAt(i);
      }
    }

    System.out.println("mapValue: str="+str+",val="+val);
    return val;
  }

  /**
   * Only builds the URLConnection, since URL.openConnection does not connect; a malformed URL
   * yields null and sets lastError.
   */
  public URLConnection openURL(String url)
  {
    URLConnection ret = null;
    try {
      URL u = new URL(url);
      ret = u.openConnection();
    } catch (Exception e) {
      lastError = e;
    }
    return ret;
  }


  /**
   * BufferedReader over another reader that hands out at most size characters; once size reaches
   * zero, read returns -1 and readLine returns null, so body reads stop at the limit even if the
   * socket stays open.
   */
  public static class httpDataStream extends BufferedReader {

    private int size;
    private BufferedReader stream;
    private final httpFunctions parent;

    public httpDataStream(httpFunctions functions,BufferedReader s,int sz) {
      super(s);
      parent = functions;
      stream = s;
      size = sz;
    }

    /**
     * Reports the characters still allowed, not what the wrapped reader holds.
     */
    public int available() {
      return(size);
    }

    /**
     * Marking is not supported, so mark does nothing and markSupported returns false.
     */
    public void mark(int i) {

    }

    public boolean markSupported() {
      return false;
    }

    public int read() throws java.io.IOException {
      if (size > 0) {
        size--;
        return stream.read();
      } else {
        return (-1);
      }
    }

    /**
     * Only exhausts the limit; the wrapped reader and the socket stay open.
     */
    public void close() {
      size = 0;
    }

    public int read(char[] cbuf) throws IOException {
      return read(cbuf,0,cbuf.length);
    }

    /**
     * A request is capped at the remaining size; for example, with size 5 and len 10, at most 5
     * chars are read and size drops by the count returned.
     */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
      int bytes = 0;

      if (size < 1) return -1;

      if (len > size) {
        bytes = stream.read(cbuf,off,size);
      } else {
        bytes = stream.read(cbuf,off,len);
      }

      size -= bytes;

      return bytes;
    }

    /**
     * Reads one char at a time through read so the limit holds; '\r' is dropped, '\n' ends the
     * line, and a last line without '\n' is still returned.
     */
    public String readLine() throws java.io.IOException {
      if (size < 1) return null;

      StringBuffer line = new StringBuffer();
      int b;

      while ((b = read()) != -1) {
        switch(b) {
          case '\r' :   break;
          case '\n' :   return line.toString();
          default   :   line.append((char)b);
        }
      }

      return line.toString();
    }

  }

  /**
   * Inner non-static class, so each instance needs an enclosing httpFunctions; parameters holds
   * query and form values, headers holds the HTTP/1.1 headers, and dataStream holds the body or
   * null.
   */
  public class httpRequest {
    public String method = "";
    public String path ="";
    public Hashtable parameters = new Hashtable();
    public Hashtable headers = new Hashtable();
    public BufferedReader dataStream;
  }


}
