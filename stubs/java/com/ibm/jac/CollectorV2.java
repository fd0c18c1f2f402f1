/*
 * Stand-in for the collector framework's CollectorV2, which is not available here: the base class
 * of every collector, with only the members that the collectors and any.common call.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class CollectorV2
{
    private Hashtable parameterValues = new Hashtable();

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract CollectorTable[] getTables();

    public abstract Vector getParameters();

    public abstract Message[] executeV2();

    /** Set by the framework: each parameter name with a Vector of its String values. */
    public void setParameterValues(Hashtable values)
    {
        parameterValues = values;
    }

    public Hashtable getParameterValues()
    {
        return parameterValues;
    }

    public static void entry(Object caller, String method)
    {
        trace("entry", caller, method);
    }

    public static void exit(Object caller, String method)
    {
        trace("exit", caller, method);
    }

    public static void entryExit(Object caller, String method)
    {
        trace("entry/exit", caller, method);
    }

    public static void stackTrace(Throwable t, Object caller, String method)
    {
        trace("exception", caller, method);
        t.printStackTrace();
    }

    private static void trace(String what, Object caller, String method)
    {
        System.err.println(what + " " + caller.getClass().getName() + "." + method);
    }

    public void logMessage(String key, String catalog, String text, Object[] args)
    {
        System.err.println(messageText(key, catalog, text, args));
    }

    public Message errorMessage(String key, String catalog, String text, Object[] args)
    {
        return new Message(key, messageText(key, catalog, text, args));
    }

    public Message errorMessage(LocalizedException e)
    {
        return errorMessage(e.getKey(), e.getCatalog(), e.getText(), e.getArguments());
    }

    public Message errorMessage(String text)
    {
        return new Message(null, text);
    }

    /**
     * The text stored under the key in the catalog's ResourceBundle, or the given text when there is
     * no such bundle or key, filled in with the arguments and led by the key.
     */
    private static String messageText(String key, String catalog, String text, Object[] args)
    {
        String pattern = text;
        try
        {
            pattern = ResourceBundle.getBundle(catalog).getString(key);
        }
        catch (RuntimeException e)
        {
            // no such bundle or key: the given text stands
        }
        String filled = MessageFormat.format(pattern, args);
        return filled.startsWith(key) ? filled : key + " " + filled;
    }

    /** A table that a collector fills: its name and its columns. */
    public static class CollectorTable
    {
        private final String name;
        private final Vector columns = new Vector();

        public CollectorTable(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public void addColumn(Column column)
        {
            columns.add(column);
        }

        public Vector getColumns()
        {
            return columns;
        }

        /** A column: its name, its java.sql.Types type and its length (0 where none applies). */
        public static class Column
        {
            private final String name;
            private final int type;
            private final int length;

            public Column(String name, int type, int length)
            {
                this.name = name;
                this.type = type;
                this.length = length;
            }

            public String getName()
            {
                return name;
            }
        }
    }
}
