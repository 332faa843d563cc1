/*
 * Keeps every binding in one static Hashtable that belongs to the class, not to any context, so a
 * binding lasts as long as the class stays loaded, whichever context made it. getInitialContext
 * wraps a copy of the caller's environment in a new MemoryContext. Each Name overload turns its
 * Name into one text key and calls the String overload, so both forms reach the same entry. Every
 * other Context method throws an OperationNotSupportedException built by one helper.
 */
package com.sun.xml.messaging.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * An initial context factory for a container without JNDI of its own. Every context it makes is a
 * flat view of one in-memory table shared by the whole JVM: a name bound through one context is
 * found through any other. Only bind, rebind, unbind, lookup, getEnvironment and close are
 * supported; a Name is used through its toString() form.
 */
public class JAXMContextFactory implements InitialContextFactory {

    /** The JVM-wide bindings, name to object. */
    private static final Hashtable bindings = new Hashtable();

    public JAXMContextFactory() {
    }

    /**
     * Each call makes a new context, and the constructor copies the environment, so later changes
     * to the caller's table don't reach it.
     */
    public Context getInitialContext(Hashtable environment) throws NamingException {
        return new MemoryContext(environment);
    }

    /** A flat context over the shared bindings. */
    static class MemoryContext implements Context {

        /**
         * A private copy that never changes after construction, because addToEnvironment and
         * removeFromEnvironment throw.
         */
        private Hashtable env;

        MemoryContext(Hashtable environment) {
            // A null environment gives an empty table, so getEnvironment never returns null.
            env = (environment == null) ? new Hashtable() : (Hashtable) environment.clone();
        }

        /**
         * The whole name becomes one key; for example, a CompositeName with components a and b
         * becomes the single key "a/b".
         */
        private static String key(Name name) {
            return name.toString();
        }

        public Object lookup(String name) throws NamingException {
            // A Hashtable holds no null values, so null here means only that the name is unbound;
            // a null name makes Hashtable.get throw NullPointerException.
            Object o = bindings.get(name);
            if (o == null) {
                throw new NameNotFoundException(name + " is not bound");
            }
            return o;
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(key(name));
        }

        public void bind(String name, Object obj) throws NamingException {
            // The check and the put run under the table's lock, so two bind calls for one name
            // can't both succeed: the second gets NameAlreadyBoundException and the first object
            // stays.
            synchronized (bindings) {
                if (bindings.containsKey(name)) {
                    throw new NameAlreadyBoundException(name + " is already bound");
                }
                bindings.put(name, obj);
            }
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(key(name), obj);
        }

        public void rebind(String name, Object obj) throws NamingException {
            // Replaces any existing binding, with no check for one.
            bindings.put(name, obj);
        }

        public void rebind(Name name, Object obj) throws NamingException {
            rebind(key(name), obj);
        }

        /** Unbinding a name that is not bound is not an error. */
        public void unbind(String name) throws NamingException {
            bindings.remove(name);
        }

        public void unbind(Name name) throws NamingException {
            unbind(key(name));
        }

        public Hashtable getEnvironment() throws NamingException {
            // Returns a copy, so a caller can't change this context's environment through it.
            return (Hashtable) env.clone();
        }

        /** Nothing to release: the bindings outlive every context. */
        public void close() throws NamingException {
        }

        /**
         * Returns the exception instead of throwing it, so each caller writes throw
         * unsupported(...) and the compiler sees its method end there.
         */
        private static OperationNotSupportedException unsupported(String op) {
            return new OperationNotSupportedException(op + " is not supported by JAXMContextFactory");
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            throw unsupported("rename");
        }

        public void rename(String oldName, String newName) throws NamingException {
            throw unsupported("rename");
        }

        /**
         * list and listBindings are not offered, so the bound names can't be enumerated through a
         * context.
         */
        public NamingEnumeration list(Name name) throws NamingException {
            throw unsupported("list");
        }

        public NamingEnumeration list(String name) throws NamingException {
            throw unsupported("list");
        }

        public NamingEnumeration listBindings(Name name) throws NamingException {
            throw unsupported("listBindings");
        }

        public NamingEnumeration listBindings(String name) throws NamingException {
            throw unsupported("listBindings");
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw unsupported("destroySubcontext");
        }

        public void destroySubcontext(String name) throws NamingException {
            throw unsupported("destroySubcontext");
        }

        /**
         * There are no subcontexts; every name lives in the one flat table.
         */
        public Context createSubcontext(Name name) throws NamingException {
            throw unsupported("createSubcontext");
        }

        public Context createSubcontext(String name) throws NamingException {
            throw unsupported("createSubcontext");
        }

        public Object lookupLink(Name name) throws NamingException {
            throw unsupported("lookupLink");
        }

        public Object lookupLink(String name) throws NamingException {
            throw unsupported("lookupLink");
        }

        public NameParser getNameParser(Name name) throws NamingException {
            throw unsupported("getNameParser");
        }

        public NameParser getNameParser(String name) throws NamingException {
            throw unsupported("getNameParser");
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            throw unsupported("composeName");
        }

        public String composeName(String name, String prefix) throws NamingException {
            throw unsupported("composeName");
        }

        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            throw unsupported("addToEnvironment");
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            throw unsupported("removeFromEnvironment");
        }

        public String getNameInNamespace() throws NamingException {
            throw unsupported("getNameInNamespace");
        }
    }
}
