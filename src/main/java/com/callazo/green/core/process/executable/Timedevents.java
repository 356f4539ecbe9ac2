/*
 * Implements a command that prints the current time followed by every entry of TimedEvent's
 * priority queue, one line per event giving its key and name.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class Timedevents extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Lists all timed events on the server.";
        info.usage = "timedevents         lists all timed events.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
        stdout.println("Current time is :"+ new Date());
        writeTimedEventQueue(stdout);
        return 0;
    }


    /**
     * Walks the map in its sort order; a value is either a List of events sharing one key, each
     * printed on its own line with that key, or a single TimedEvent. Any other value type fails
     * the cast.
     */
    public static void writeTimedEventQueue(PrintWriter pw)
	{
		SortedMap queue = TimedEvent.getPriorityQueue();
		Iterator it = queue.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			Object value = entry.getValue();
			if ( value instanceof List)
			{
				List mylist = (List)value;
				Iterator iter = mylist.iterator();
				while ( iter.hasNext() )
				{
					TimedEvent event = (TimedEvent) iter.next();
					pw.println(entry.getKey() + "     " + event.getName());
				}
			}else
			{
				pw.println(entry.getKey() + "     " + ((TimedEvent)entry.getValue()).getName());
			}
		}
	}
    
}
