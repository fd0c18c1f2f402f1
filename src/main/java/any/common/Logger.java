package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * Writes a collector's log lines: to standard output when appendToStdout is set, else to standard
 * error.
 */
public class Logger
{
    private final CollectorV2 collector;
    private boolean appendToStdout = false;

    /**
     * @param collector the collector whose run is logged, or null for a helper of no one collector
     */
    public Logger(CollectorV2 collector)
    {
        this.collector = collector;
    }

    public void setAppendToStdout(boolean appendToStdout)
    {
        this.appendToStdout = appendToStdout;
    }

    public void debug(String text)
    {
        write("DEBUG", text);
    }

    public void info(String text)
    {
        write("INFO", text);
    }

    /**
     * Needs a collector: on a Logger built with null this throws NullPointerException.
     */
    public void logCollectorEntryInformation()
    {
        info("Running collector " + collector.getClass().getName() + " with parameters " + collector.getParameterValues());
    }

    public void logResultMessages(Message[] messages)
    {
        for (int i = 0; i < messages.length; i++)
        {
            // A table's first data entry holds its column names; an error has no data.
            int rows = (messages[i].getText() == null) ? messages[i].getDataVector().size() - 1 : 0;
            info("Result message " + messages[i].getName() + ": " + rows + " rows");
        }
    }

    /**
     * System.out and System.err are read on every call. Streams swapped in by System.setOut or
     * System.setErr are followed, and a change to appendToStdout applies from the next line.
     */
    private void write(String level, String text)
    {
        (appendToStdout ? System.out : System.err).println(level + " " + text);
    }
}
