/*
 * Writes timestamped messages and formatted entry dumps to a single PrintStream. Output goes to
 * System.out unless a constructor or setOut points it at a file. Every message passes through
 * logmsg, which adds the date and the prefix. debug adds a gate on the debug flag. dump walks an
 * Entry's attributes and properties into an indented block. close must come last, because it drops
 * the stream that every output method writes to.
 */
package com.renrorel;

import com.renrorel.connector.rscConnector;
import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * rsLog is used for output to any PrintStream. Entries can be dumped through this mechanism
 * as well.
 */
public class rsLog {

    public final int LOG_INFO = 1;
    public final int LOG_ERROR = 2;
    public final int LOG_FATAL_ERROR = 3;
    public final int LOG_DEBUG = 4;
    public boolean debug = false;
    private rscConnector conn;
    private DateFormat df;
    /**
     * Default target. close() never closes System.out, so other code sharing it keeps working.
     */
    private PrintStream out = System.out;
    private String prefix = "";
    private String logpath;

    /**
     * standard constructor
     */
    public rsLog() {
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM);
    }

    /**
     * the capture name is not used; output goes to System.out
     */
    public rsLog(String capturename) {
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM);
    }

    public rsLog(String logpath, boolean append) throws IOException {
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM);
        // With append false, an existing file at logpath is truncated.
        out = new PrintStream(new FileOutputStream(logpath, append));
        this.logpath = logpath;
    }

    public rsLog(rscConnector conn) throws Exception {

        this.conn = conn;
        
        // The connector is initialized and its entries are selected before the date formatter is
        // built. Any exception from these calls propagates, and construction fails.
        if (conn != null) {
            
            conn.initialize(null);
            conn.selectEntries();
        }
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM);
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    public void setOut(String logpath) throws Exception {
        this.logpath = logpath;
        // This overload never appends, so an existing file is overwritten.
        out = new PrintStream(new FileOutputStream(logpath));
    }

    public String getLogPath() {
        // "System.out" is reported whenever no file path was given, even if setOut(PrintStream)
        // redirected output elsewhere.
        if (logpath == null)
            return "System.out";

        return logpath;
    }

    public PrintStream getOut() {
        return out;
    }

    public void close() {

        // Once out is nulled, logmsg and writemsg throw NullPointerException, while dump swallows
        // the failure and prints nothing.
        if (out != System.out)
            out.close();
        out = null;
    }

    /**
     * insert a prefix string before all logged messages (eg. might be used to distinguish different connection
     * attributes)
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDate() {
        Date date = new Date();
        return df.format(date);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void logmsg(String msg) {
        // With prefix "ldap: " and msg "done", this prints "<date>: ldap: done".
        out.println(getDate() + ": " + prefix + msg);
    }

    public void writemsg(String msg) {
        out.println(msg);
    }

    public void log(String msg, String entry_dn) {

        // entry_dn is ignored; only the message is written.
        logmsg(msg);
    }

    public void dump(Entry e) {

        // If any entry access fails, the dump stops partway. The lines already printed stay in the
        // output.
        try {
            out.println("\t*** Entry Dump (" + e.getOperation()
                    + " entry)\n");

            out.println("\t\t[Attributes]");

            String names[] = e.getAttributeNames();

            for (int i = 0; i < names.length; i++) {
                Attribute a = e.getAttribute(names[i]);

                // The operation character picks the label: 'a' add, 'd' delete, 'r' replace. Any
                // other character prints the bare name.
                switch (a.getOper()) {
                    case 'a':
                        out.print("\t\t\t" + a.getName() + " (add):");
                        break;
                    case 'd':
                        out.print("\t\t\t" + a.getName() + " (delete):");
                        break;
                    case 'r':
                        out
                                .print("\t\t\t" + a.getName()
                                        + " (replace):");
                        break;
                    default:
                        out.print("\t\t\t" + a.getName() + ":");
                }

                for (int y = 0; y < a.size(); y++) {
                    out.print("\t'" + a.getValue(y) + "'");
                }

                out.println("");
            }

            String pnames[] = e.getPropertyNames();

            // The [Properties] header is written only when at least one property exists.
            if (pnames.length > 0) {
                out.println("\n\t\t[Properties]");
                for (int i = 0; i < pnames.length; i++) {
                    out.print("\t\t\t" + pnames[i] + ":\t'"
                            + e.getProperty(pnames[i]) + "'\n");
                }
            }

            out.println("\n\t***\n");
        } catch (Exception ex) {
            // DISREGARD
        }
    }

    public void debug(String msg) {
        // Output appears only when debug is true, whether it was set through setDebug or the
        // public field.
        if (debug == true)
            logmsg(msg);
    }
}
