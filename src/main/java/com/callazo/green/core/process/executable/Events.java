/*
 * Prints up to a limit of event records for the current node's location and, with -ra, the RA
 * records linked to each event. dumpRAs prints and collects RA ids per event. dumpOrphanedRAs then
 * lists RAs at the same location whose id was never collected.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.CoreRARecordException;
import com.callazo.green.core.repactions.CoreRARecordManager;

import java.util.ArrayList;
import java.util.List;

// Dumps events

public class Events extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Dumps events";
        info.usage = "events [-ra] [limit]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // "-ra" must precede the limit, which defaults to 100.
        boolean showRAs = nextStringArgIs("-ra");
        int limit = nextIntArg(100);

        EventFilter filter = new EventFilter();
        // The dbid is narrowed to int for the filter, while the orphan check compares the full
        // long value.
        long locDbid = currentNode.getDbid();
        filter.setLocationDbid((int)locDbid);
        filter.setViewType(0);
        List<Long> foundRAs = new ArrayList<Long>();

        List<CoreEventRecord> records = CoreEventRecordManager.getRecords(filter, limit);

        for (CoreEventRecord record : records)
        {
            stdout.println(record.toString());

            if (showRAs)
                foundRAs.addAll(dumpRAs(record));
        }
        if (showRAs)
            dumpOrphanedRAs(locDbid, foundRAs);

        return 0;
    }

    /**
     * An RA is listed when its location equals locDbid but its id is absent from foundRAs. RAs of
     * events beyond the limit were never collected, so they appear here too.
     */
    private void dumpOrphanedRAs(long locDbid, List<Long> foundRAs)
    {
        try
        {
            List<CoreRARecord> allRAs = CoreRARecordManager.getAllRAs();
            for (CoreRARecord ra : allRAs)
            {
                long raLocation = ra.getRALocation();
                if (raLocation == locDbid)
                    if (!foundRAs.contains(ra.getRecordID()))
                    {
                        stdout.println("ORPHAN RA:");
                        stdout.println(ra);
                    }
            }
        }
        catch (CoreRARecordException e)
        {
            stderr.println("Error getting RAs: " + e.getMessage());
        }
    }

    /**
     * Returns the ids of RAs printed for this event. If the lookup throws, the error goes to
     * stderr and the ids gathered so far are returned, so the dump continues.
     */
    private List<Long> dumpRAs(CoreEventRecord record)
    {
        List<Long> foundRAs = new ArrayList<Long>();
        try
        {
            long recordID = record.getRecordID();
            List<CoreRARecord> eventRAs = CoreRARecordManager.getEventRAs(recordID);
            for (CoreRARecord ra : eventRAs)
            {
                foundRAs.add(ra.getRecordID());
                stdout.println(ra.toString());
            }
        }
        catch (CoreRARecordException e)
        {
            stderr.println("Cannot get RAs: " + e.getMessage());
        }
        return foundRAs;
    }
}
