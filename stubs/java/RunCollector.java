/*
 * Launcher standing in for the collector framework, which is not available here: it does the
 * framework's part and no more. With no argument it prints the definition of win.any.FilePermsV3;
 * with NAME=VALUE arguments (a name may repeat) it hands the collector those parameter values, runs
 * executeV2() and prints every returned message.
 */
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import win.any.FilePermsV3;

public class RunCollector
{
    public static void main(String[] args)
    {
        FilePermsV3 collector = new FilePermsV3();
        if (args.length == 0)
        {
            System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
            System.out.println("Release: " + collector.getReleaseNumber());
            System.out.println(collector.getDescription());
            System.out.println("Parameters: " + collector.getParameters());
            CollectorTable[] tables = collector.getTables();
            for (int i = 0; i < tables.length; i++)
            {
                StringBuffer columns = new StringBuffer();
                for (int j = 0; j < tables[i].getColumns().size(); j++)
                {
                    columns.append(' ').append(((CollectorTable.Column) tables[i].getColumns().get(j)).getName());
                }
                System.out.println("Table " + tables[i].getName() + ":" + columns);
            }
            return;
        }
        Hashtable values = new Hashtable();
        for (int i = 0; i < args.length; i++)
        {
            int equals = args[i].indexOf('=');
            String name = args[i].substring(0, equals);
            if (!values.containsKey(name))
            {
                values.put(name, new Vector());
            }
            ((Vector) values.get(name)).add(args[i].substring(equals + 1));
        }
        collector.setParameterValues(values);
        Message[] result = collector.executeV2();
        for (int i = 0; i < result.length; i++)
        {
            if (result[i].getText() != null)
            {
                System.out.println(result[i].getText());
                continue;
            }
            System.out.println(result[i].getName() + ":");
            for (int j = 0; j < result[i].getDataVector().size(); j++)
            {
                System.out.println("  " + Arrays.asList((Object[]) result[i].getDataVector().get(j)));
            }
        }
    }
}
