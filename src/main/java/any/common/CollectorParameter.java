package any.common;

import com.ibm.jac.CollectorV2;

/**
 * The definition of one collector parameter: its name, how many values it takes (max 0: no limit),
 * its type (10: a string, 11: a 0/1 flag) and the default that stands when it is not given.
 */
public class CollectorParameter
{
    private final String name;
    private final int min;
    private final int max;
    private final int type;
    private final Object defaultValue;

    /**
     * The collector argument is not kept. A null default leaves a parameter that is not given with
     * an empty value list.
     */
    public CollectorParameter(String name, CollectorV2 collector, int min, int max, int type, Object defaultValue)
    {
        this.name = name;
        this.min = min;
        this.max = max;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName()
    {
        return name;
    }

    public int getMin()
    {
        return min;
    }

    public int getMax()
    {
        return max;
    }

    public int getType()
    {
        return type;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }
}
