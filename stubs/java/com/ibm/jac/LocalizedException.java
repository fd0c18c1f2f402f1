/*
 * Stand-in for the collector framework's LocalizedException, which is not available here: an error
 * with a message key, the catalog that holds it, a fallback text and the text's arguments.
 */
package com.ibm.jac;

public class LocalizedException extends Exception
{
    private final String key;
    private final String catalog;
    private final String text;
    private final Object[] arguments;

    public LocalizedException(String key, String catalog, String text, Object[] arguments)
    {
        super(text);
        this.key = key;
        this.catalog = catalog;
        this.text = text;
        this.arguments = arguments;
    }

    public String getKey()
    {
        return key;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getText()
    {
        return text;
    }

    public Object[] getArguments()
    {
        return arguments;
    }
}
