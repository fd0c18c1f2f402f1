/*
 * Stand-in for the collector framework's Message, which is not available here: a result of a
 * collector, either a table's rows (the first entry of the data vector holds the column names) or an
 * error with its key and text.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message
{
    private final String name;
    private final String text;
    private final Vector dataVector = new Vector();

    public Message(String name)
    {
        this(name, null);
    }

    public Message(String name, String text)
    {
        this.name = name;
        this.text = text;
    }

    /** The table's name, or the error's key. */
    public String getName()
    {
        return name;
    }

    /** The error's text, or null for a table. */
    public String getText()
    {
        return text;
    }

    public Vector getDataVector()
    {
        return dataVector;
    }
}
