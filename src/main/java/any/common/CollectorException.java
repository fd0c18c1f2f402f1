/*
 * Wraps a keyed, catalogued message as an exception that ends a collector's run, and turns any
 * exception a run catches into the one-element Message array that the run returns in place of its
 * tables.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

/**
 * An error that ends a collector's run; it becomes the run's only result message.
 */
public class CollectorException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public CollectorException(String key, String catalog, String text, Object[] args)
    {
        super(key, catalog, text, args);
    }

    public Message[] getErrorMessages(CollectorV2 collector)
    {
        return new Message[] { collector.errorMessage(this) };
    }

    /**
     * An exception that carries a key keeps its own key, catalog and arguments. Any other kind
     * becomes the generic HCVHC0000E error, which names the collector class and the exception
     * class but not the exception's message.
     */
    public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e)
    {
        if (e instanceof LocalizedException)
        {
            return new Message[] { collector.errorMessage((LocalizedException) e) };
        }
        return new Message[] { collector.errorMessage("HCVHC0000E", ParameterParser.COMMON_MESSAGE_CATALOG,
            "The {0} collector encountered an exception in the {1} method.  The following exception was not handled: {2}.",
            new Object[] { collector.getClass().getName(), "executeV2", e.getClass().getName() }) };
    }
}
