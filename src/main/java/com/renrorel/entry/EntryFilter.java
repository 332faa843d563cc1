package com.renrorel.entry;

import com.renrorel.script.scriptEngine;

import java.lang.reflect.Method;
import java.util.TreeMap;
import java.util.Vector;

/**
Provides a convenient way to filter entries and to decide
whether particular entries should be processed.
*/
public class EntryFilter {
    /**
     * Each element must be a TreeMap holding either "script", or "name", "oper" and optionally
     * "value", "negate" and "casesensitive".
     */
    private Vector filterList;
    private Boolean bubble;
    private boolean matchAny; // true = or, false = and
    private boolean isProperty;
    private scriptEngine se;

    /**
    * Constructor
    * @param filterList A Vector of the filters
    * @param matchAny If true then will accept an entry if the entry maps
    * to ANY of the filters otherwise, entry will have to map to ALL filters
    */
    public EntryFilter(Vector filterList, boolean matchAny) {
        this.filterList = filterList;
        this.matchAny = matchAny;
    }

    /**
    * Checks the entry against all the filters.
    * Will return true if entry matches one or all of the filters (depending on matchAny)
    * otherwise false. An empty filter list matches every entry.
    * @return true or false depending on whether entry matches the filter(s)
    * @param e The entry to be filtered
    */
    public boolean match(Entry e) throws Exception {
        // An empty list gives true in both modes. With matchAny, the first true wins; otherwise,
        // the first false loses.
        boolean ret = true;
        for (int i = 0; i < filterList.size(); i++) {
            ret = matchFilter(i, e);
            if (ret && matchAny) {
                return true;
            }
            else if (!ret && !matchAny) {
                return false;
            }
        }
        return ret;  
    }

    public void setScriptEngine(scriptEngine se) {
        this.se = se;
    }

    /**
     * The script is executed again on every call, then its "fmatch" function is called with the
     * entry. A non-Boolean result throws.
     */
    public boolean matchScript(Object script, Entry e) throws Exception {
        if (se == null) {
            throw new Exception("EntryFilter has no script engine instance to execute scripts");
        }
        se.exec(script);
        Object[] args = new Object[1];
        args[0] = e;
        Object ret = se.call("fmatch", args);
        if (ret instanceof Boolean) {
            return ((Boolean) ret).booleanValue();
        }
        else {
            throw new Exception("'fmatch' function did not return a boolean value");
        }
    }

    /**
    * Checks if matches the filter given at index in filterList
    * @param indx The index that specifies the filter
    * @returns a boolean indicating whether entry matched
    * @param e The entry to be filtered
    */
    public boolean matchFilter(int indx, Entry e) throws Exception {
        TreeMap filter = (TreeMap) filterList.elementAt(indx);
        // A "script" entry takes precedence over any expression keys in the same map.
        if (filter.get("script") != null) {
            return matchScript(filter.get("script"), e);
        }
        else {
            // it's an expression
            EntryFilterExpression f = new EntryFilterExpression(filter);
            return f.match(e);
        }
    }

    public class EntryFilterExpression {
        private boolean isProperty;
        private Object value;
        private String name;
        private String oper;
        private String negate;
        private boolean casesensitive;

        public EntryFilterExpression(TreeMap filter) {
            value = filter.get("value");
            oper = (String) filter.get("oper");
            negate = (String) filter.get("negate");
            String cs = (String) filter.get("casesensitive");
            // Case sensitivity is on only for "true", in any case, while negate must be exactly
            // "true".
            if (cs != null && cs.equalsIgnoreCase("true")) {
                casesensitive = true;
            }
            else 
                casesensitive = false;
            name = (String) filter.get("name");
            if (name == null)
                return;
            // "entry.cn" tests attribute cn; a name without the prefix tests a property.
            if (name.startsWith("entry.")) {
                isProperty = false;
                name = name.substring(6);
            }
            else
                isProperty = true;
        }

        public boolean match(Entry e) throws Exception {
            Object entryValue;
            Object filterValue = this.value;

            if (isProperty == true) 
                entryValue = e.getProperty(name);
            else
                entryValue = e.getString(name);

            // The value must be a String. A quoted value loses its first and last characters, so
            // "\"abc\"" becomes abc. "entry.x" reads attribute x, and anything else reads a
            // property of that name.
            if (this.value != null) {
                String s = (String) this.value;
                if (s.startsWith("\"")) {
                    filterValue = s.substring(1, s.length() - 1);
                }
                else if (s.startsWith("entry.")) {
                    filterValue = e.getString(s.substring(6));
                }
                else {
                    filterValue = e.getProperty(s);
                }
            }

            // the operator names one of the two-argument comparison methods below
            Class[] args = new Class[2];
            // Both parameters are Object, so oper must name one of the two-argument methods below.
            // An unknown name throws NoSuchMethodException from getDeclaredMethod.
            args[0] = Object.class;
            args[1] = Object.class;
            Method m = this.getClass().getDeclaredMethod(oper, args);
            if (m == null) {
                throw new Exception("No such method '" + oper + "'");
            }
            // A null operand makes every comparison false before negation, so a negated equals on
            // a missing attribute gives true.
            Object o = m.invoke(this, entryValue, filterValue);
            if (o instanceof Boolean) {
                if (negate != null && negate.equals("true")) {
                    return !((Boolean) o).booleanValue();
                }
                return ((Boolean) o).booleanValue();
            }
            return false;
        }

        /**
         * When case-sensitive, Object.equals is used, so a non-String property never equals its
         * text form.
         */
        public boolean equals(Object entryValue, Object filterValue) {
            if (entryValue == null || filterValue == null)
                return false;
            if (casesensitive)
                return entryValue.equals(filterValue);
            else 
                return entryValue.toString().equalsIgnoreCase(filterValue.toString());
        }

        public boolean startsWith(Object entryValue, Object filterValue) {
            if (entryValue == null || filterValue == null)
                return false;
            if (casesensitive)
                return entryValue.toString().startsWith(filterValue.toString());
            else
                return entryValue.toString().toLowerCase().startsWith(filterValue.toString().toLowerCase());
        }

        public boolean endsWith(Object entryValue, Object filterValue) {
            if (entryValue == null || filterValue == null)
                return false;
            if (casesensitive)
                return entryValue.toString().endsWith(filterValue.toString());
            else
                return entryValue.toString().toLowerCase().endsWith(filterValue.toString().toLowerCase());
        }

        public boolean contains(Object entryValue, Object filterValue) {
            if (entryValue == null || filterValue == null)
                return false;
            if (casesensitive)
                return entryValue.toString().indexOf(filterValue.toString()) != -1;
            else
                return entryValue.toString().toLowerCase().indexOf(filterValue.toString().toLowerCase()) != -1;

        }

        public boolean hasValue(Object entryValue, Object filterValue) {
            // currently filterValue is ignored. We just check if exists
            if (entryValue != null)
                return true;
            else 
                return false;
        }

}

}
