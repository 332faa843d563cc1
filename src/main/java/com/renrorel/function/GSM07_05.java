/*
 * Parses "+CPBR: " response lines into Entry attributes index, number, type and name, and quotes
 * or unquotes strings while swapping ø and the 0x0C character.
 */
package com.renrorel.function;

import com.renrorel.entry.Entry;

import java.util.StringTokenizer;

/**
 * GSM07_05
 */

public class GSM07_05 {

  public Entry parseEntry(String line) throws Exception {

    line = line.substring("+CPBR: ".length());

    Entry ret = new Entry();

    System.out.println("GSM07_05: parseEntry: '"+line+"'");

    // Fields are split at commas in a fixed order, so +CPBR: 3,"555",129,"Home, Main" gives index
    // 3, number 555, type 129 and name Home, Main; fewer than four fields throws
    // NoSuchElementException.
    StringTokenizer st = new StringTokenizer(line,",");
    ret.setAttribute("index",st.nextToken());
    ret.setAttribute("number",unquote(st.nextToken()));
    ret.setAttribute("type",st.nextToken());
    String name = st.nextToken();
    // a comma inside the quoted name splits it: join the pieces again
    while (name.startsWith("\"") && (name.length() < 2 || !name.endsWith("\"")) && st.hasMoreTokens())
      name += "," + st.nextToken();
    ret.setAttribute("name",unquote(name));

    return ret;

  }


  public String quote(String str) {

    String ret = "";

    for (int i=0;i<str.length();i++) {
      switch (str.charAt(i)) {
        case '\u00f8' : ret += (char)0xc; // "\f";
                      break;
        default  : ret += str.charAt(i);
      }
    }

    return "\""+ret+"\"";

  }

  public String unquote(String str) {

    String ret = "";
    int begin = 0;
    int end   = str.length();

    // An empty string throws here; a leading quote drops both the first and the last character.
    if (str.charAt(0) != '"') {
      begin = 0;
      end   = str.length();
    } else {
      begin = 1;
      end   = str.length()-1;
    }


    for (int i=begin;i<end;i++) {
      switch (str.charAt(i)) {
        case (char)0xc : ret += "\u00f8";
                        break;
        default        : ret += str.charAt(i);
      }
    }

    return ret;

  }


}
