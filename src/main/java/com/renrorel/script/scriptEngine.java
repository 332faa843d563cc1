/*
 * Runs scripts in one BSF scripting engine chosen by language name (javascript when none is given)
 * and records which beans it has declared to the BSF manager. Static beans, such as the exit-code
 * object declared as "result", stay until clearAll or terminate. Per-call beans added with
 * declareBean are removed by clear once the outermost call or exec ends. call and exec reset the
 * exit code and count how deeply runs are nested. When a BSF exception wraps an Exception, they
 * rethrow the wrapped one. Script text can be loaded from URLs or files and run one file after
 * another.
 */
package com.renrorel.script;

import com.renrorel.function.systemFunctions;
import com.renrorel.function.userFunctions2;
import com.ibm.bsf.BSFEngine;
import com.ibm.bsf.BSFException;
import com.ibm.bsf.BSFManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 *
 * This script engine is based on BSFEngine (Bean Scripting Framework)
 *
 */
public class scriptEngine {

    private BSFManager manager;
    private BSFEngine engine;
    private String language;
    /**
     * Hold bean names only. beans is emptied by clear; staticBeans is changed only by
     * undeclareStaticBean or clearAll.
     */
    private Vector beans, staticBeans;
    /**
     * object is the receiver name given to engine.call; name is the source label given to
     * engine.exec.
     */
    private String object, name;
    private boolean needConversion = false;
    /**
     * How many call or exec runs are in progress; clear does nothing while it is above zero.
     */
    private int inExec = 0;
    private userFunctions2 user = new userFunctions2();
    private scriptExitCode exitcode = new scriptExitCode();

    public scriptEngine(String language) throws BSFException {
        if (language == null)
            language = "javascript";
        this.language = language.toLowerCase();
        manager = new BSFManager();
        // Loaded once from the lowercased name, so "JavaScript" gives "javascript"; eval, call and
        // exec all use this engine.
        engine = manager.loadScriptingEngine(this.language);
        beans = new Vector();
        staticBeans = new Vector();
        // VBScript scripts refer to their own object as Me; every other language uses this.
        if (this.language.compareToIgnoreCase("vbscript") == 0)
            object = "Me";
        else
            object = "this";
        name = "scriptEngine-" + this.language;
        // Declared as a static bean, so scripts can set the exit status through "result" and clear
        // does not remove it.
        declareStaticBean("result", exitcode);
        if (language.equalsIgnoreCase("perlscript")
                || language.equalsIgnoreCase("vbscript")
                || language.equalsIgnoreCase("jscript")) {
            needConversion = true;
        }
    }

    public void declareUserFunctions() throws Exception {
        systemFunctions.declareUserFunctions(this);
    }

    public String getLanguage() {
        return language;
    }

    public scriptExitCode getExitCode() {
        return exitcode;
    }

    public BSFManager getManager() {
        return manager;
    }

    public void declareStaticBean(String name, Object object) throws BSFException {
        // object.getClass() throws NullPointerException when object is null. Declaring the same
        // name twice adds it twice, and undeclareStaticBean removes only one entry.
        manager.declareBean(name, object, object.getClass());
        staticBeans.add(name);
    }

    public void declareStaticBean(String name, Object object, Class statclass) throws BSFException {
        manager.declareBean(name, object, statclass);
        staticBeans.add(name);
    }

    public void undeclareStaticBean(String name) throws BSFException {
        if (!staticBeans.contains(name))
            return;
        manager.undeclareBean(name);
        staticBeans.remove(name);
    }

    public void declareBean(String name, Object object) throws BSFException {
        // A name that is declared again is undeclared first, so beans lists each name once.
        if (beans.contains(name))
            undeclareBean(name);
        manager.declareBean(name, object, object.getClass());
        beans.add(name);
    }

    public void declareBean(String name, Object object, Class statclass) throws BSFException {
        if (beans.contains(name))
            undeclareBean(name);
        manager.declareBean(name, object, statclass);
        beans.add(name);
    }

    /**
     * A BSFException is swallowed; the name has left beans already.
     */
    public void undeclareBean(String name) {
        try {
            if (!beans.contains(name))
                return;
            // The name leaves the list before the manager call, so the loop in clear keeps
            // advancing even when the manager call fails.
            beans.remove(name);
            manager.undeclareBean(name);
        } catch (BSFException be) {
        }
    }

    public Object eval(String script) throws Exception {
        // Fixed label "debugger" with line and column 0. Unlike call and exec, eval does not reset
        // the exit code, change inExec or clear beans.
        return engine.eval("debugger", 0, 0, script);
    }

    public Object call(String name, Object[] parms) throws Exception {
        // Before each run the status is 1 and the message is empty; the script can change both
        // through "result".
        exitcode.setStatus(1);
        exitcode.setMessage("");
        try {
            inExec++;
            return engine.call(object, name, parms);
        } catch (BSFException be) {
            // Rethrows the script's own exception rather than the BSF wrapper when it is an Exception.
            if (be.getTargetException() instanceof Exception) {
                throw (Exception)be.getTargetException();
            } else {
                throw be;
            }
        } finally {
            inExec--;
            // Runs after the decrement, so a nested run that ends at depth 1 leaves the beans in
            // place for the outer run.
            clear();
        }
    }

    public void exec(Object script) throws Exception {
        exitcode.setStatus(1);
        exitcode.setMessage("");
        try {
            inExec++;
            engine.exec(name, 0, 0, script);
        } catch (BSFException be) {
            // When the wrapped target is not an Exception, for example an Error or null, the
            // BSFException itself is rethrown.
            if (be.getTargetException() instanceof Exception) {
                throw (Exception)be.getTargetException();
            } else {
                throw be;
            }
        } finally {
            inExec--;
            clear();
        }
    }

    public void clear() {
        if (inExec > 0)
            return;
        // Always takes the first element, because undeclareBean removes it from the list;
        // ["a","b"] removes a, then b.
        while (!beans.isEmpty()) {
            undeclareBean((String)beans.firstElement());
        }
    }

    public void clearAll() {
        clear(beans);
        clear(staticBeans);
    }

    /**
     * Unlike clear(), ignores inExec, so it also empties beans while a script is running.
     */
    public void clear(Vector bns) {
        // Each name, per-call or static, leaves the manager; errors are ignored.
        for (int i = 0; i < bns.size(); i++) {
            try {
                manager.undeclareBean((String)bns.get(i));
            } catch (BSFException be) {
            }
        }
        bns.removeAllElements();
    }

    public void terminate() {
        clearAll();
        // After this, declare, eval, call and exec fail with NullPointerException.
        manager = null;
        engine = null;
        user = null;
        exitcode = null;
    }

    public String getScriptPrefix() {
        if (language.equalsIgnoreCase("javascript") || language.equalsIgnoreCase("beanshell") || language.equalsIgnoreCase("jscript"))
            return "//@script";
        else if (language.equalsIgnoreCase("vbscript"))
            return "''@script";
        else if (language.equalsIgnoreCase("perlscript") || language.equalsIgnoreCase("asperl"))
            return "##@script";
        else
            return null;
    }

    public void includeScript(String filenames) throws Exception {
        // One name per line; both CR and LF are delimiters, so CRLF text and blank lines give no
        // empty names. Files run in order, and the first exception stops the rest.
        StringTokenizer st = new StringTokenizer(filenames, "\r\n");
        while (st.hasMoreTokens()) {
            exec(loadFile(st.nextToken()));
        }
    }

    public String loadFile(String name) throws Exception {
        BufferedReader in = null;
        StringBuffer script = new StringBuffer();
        // try the name as a URL first, then fall back to a local file
        try {
            // A plain path throws MalformedURLException here. That, or any connection failure,
            // leaves in null, so the name is then read as a local file.
            URL url = new URL(name);
            URLConnection urlconn = url.openConnection();
            in = new BufferedReader(new InputStreamReader(urlconn.getInputStream()));
        } catch (Exception uex) {
        }
        if (in == null)
            in = new BufferedReader(new FileReader(name));
        String s;
        try {
            // Adds "\n" after every line, so CRLF input comes back with LF endings and a trailing
            // newline.
            while ((s = in.readLine()) != null) {
                script.append(s);
                script.append("\n");
            }
        } finally {
            in.close();
        }
        return script.toString();
    }

    public Object convert(String input) {
        try {
            // Writes the original text to script.txt and the translated text to script.utf (UTF-8)
            // in the working directory. On any exception it prints a message and returns the input
            // unchanged.
            String output = user.translateString(input, null, "Cp1252");
            FileWriter fw = new FileWriter("script.txt");
            fw.write(input);
            fw.close();
            Writer w = new OutputStreamWriter(new FileOutputStream("script.utf"), "UTF8");
            w.write(output);
            w.close();
            return output;
        } catch (Exception ex) {
            System.out.println("Unable to convert to Cp1252");
            return input;
        }
    }

}
