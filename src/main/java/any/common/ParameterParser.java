package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Checks the parameter values that the framework handed to a collector against the collector's
 * parameter definitions.
 */
public class ParameterParser
{
    static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
    private static final int FLAG_TYPE = 11;

    private final CollectorV2 collector;

    public ParameterParser(CollectorV2 collector)
    {
        this.collector = collector;
    }

    /**
     * @return each parameter's name with a Vector of its values: Strings, or Booleans for flags; the
     *         default alone when the parameter was not given, and an empty Vector when it has none
     * @throws CollectorException when a parameter has fewer or more values than it takes, or a flag
     *         is other than 0 or 1
     */
    public Hashtable parseParameters(CollectorParameter[] definitions) throws CollectorException
    {
        // Only defined names are looked up, so given names with no definition are ignored.
        Hashtable given = collector.getParameterValues();
        Hashtable result = new Hashtable();
        for (int i = 0; i < definitions.length; i++)
        {
            CollectorParameter definition = definitions[i];
            Vector values = (Vector) given.get(definition.getName());
            int count = (values == null) ? 0 : values.size();
            // Definitions are checked in order, so the first parameter out of range ends the whole
            // parse with its error.
            if (count < definition.getMin())
            {
                throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG,
                    "The {0} parameter was given {1} values; it requires at least {2}.",
                    new Object[] { definition.getName(), new Integer(count), new Integer(definition.getMin()) });
            }
            // Counts are checked before any value, so too many values is reported even when some
            // of them are malformed.
            if (definition.getMax() > 0 && count > definition.getMax())
            {
                throw new CollectorException("HCVHC0003E", COMMON_MESSAGE_CATALOG,
                    "The {0} parameter was given {1} values; it allows at most {2}.",
                    new Object[] { definition.getName(), new Integer(count), new Integer(definition.getMax()) });
            }
            Vector parsed = new Vector();
            // The default is stored as it is, not parsed. A flag's default should already be a
            // Boolean to match its parsed values.
            if (count == 0 && definition.getDefaultValue() != null)
            {
                parsed.add(definition.getDefaultValue());
            }
            for (int j = 0; j < count; j++)
            {
                // Values are cast to String, so a value of any other type throws
                // ClassCastException here.
                String value = (String) values.get(j);
                if (definition.getType() == FLAG_TYPE)
                {
                    // Only exactly "0" or "1" passes, so "true", " 1" or "01" is refused.
                    if (!value.equals("0") && !value.equals("1"))
                    {
                        throw new CollectorException("HCVHC0004E", COMMON_MESSAGE_CATALOG,
                            "Incorrect value for parameter {0} specified. Valid values are 0 or 1.",
                            new Object[] { definition.getName() });
                    }
                    parsed.add(Boolean.valueOf(value.equals("1")));
                }
                else
                {
                    parsed.add(value);
                }
            }
            result.put(definition.getName(), parsed);
        }
        return result;
    }

    public static Properties getEnvVariables()
    {
        Properties variables = new Properties();
        // This is a copy: changes to the returned Properties do not reach the process environment.
        variables.putAll(System.getenv());
        return variables;
    }
}
