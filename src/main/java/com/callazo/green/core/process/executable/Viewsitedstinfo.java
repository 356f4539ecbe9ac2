package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.DSTCache;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Viewsitedstinfo extends CoreBuiltinBase
{
    private static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "To view DST dates for a site";
        info.usage = "just navigate to a site node and type viewdstsiteinfo or\r\n" +
                     "viewsitedstinfo [Timezone]";

    }
    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        // An empty string is the default when no timezone argument is given.
        String cmdlinetz = nextStringArg("");
        String tz; 

        // get the timezone from the command line arguments, on not there then use the site's timezone
        if (cmdlinetz != "")
        {
            // GMT is accepted directly, since the GMT result below is otherwise treated as
            // "unknown".
            if (cmdlinetz.toUpperCase().equals("GMT"))
                tz = "GMT";
            else
            {
                // unknown ids resolve to GMT, so retry upper-cased before rejecting
                TimeZone zone = TimeZone.getTimeZone(cmdlinetz);

                if (zone.getID().equals("GMT")) {
                    // warn user with non-existent timezone with this message
                    zone = TimeZone.getTimeZone(cmdlinetz.toUpperCase());
                    // Both the given spelling and its upper-cased form must fail before the zone
                    // is rejected, so "est" still resolves if "EST" is known.
                    if (zone.getID().equals("GMT")) {
                        stderr.println("Unrecognized timezone: " + cmdlinetz);
                        return 2;
                    }
                }
                // The resolved ID is used from here on, so the printed name may differ in case
                // from what was typed.
                tz = zone.getID();
            }
        }
        else
        {
            CoreNode node = getCurrentNode();
            // 105 is the site node type
            if (node.getNodeType() != 105)
            {
                stderr.println("Viewsitedstinfo command is implemented only for sites");
                return 2;
            }
            CoreSiteNode siteNode = (CoreSiteNode) node;
            // Without an argument the command works only on a site node and uses that site's
            // timezone.
            tz = siteNode.getTimeZone();
        }
        
        List<String> dstDates = new ArrayList<String>();
        String[] dstStrings; // DST start, DST offset and UTC offset strings

        // now that we know the timezone, we can either get the info from the timezone itself, or
        // from the DST cache, if the DST cache is available

        try
        {
            // Both sources fill dstDates in start/end pairs and return the same three strings, so
            // printing does not depend on which was used.
            if (DSTCache.useCache(tz))
                dstStrings = getInfoFromCache(tz, dstDates);
            else
                dstStrings = getInfoFromSystem(tz, dstDates);
        } catch (CJException e)
        {
            stderr.println("Failed to view DST dates: " + e.getMessage());
            return 2;
        }

        printDSDates(tz, dstDates, dstStrings);

        return 0;
    }

    /***
     *
     * @return An array containing the DST start, DST offset and UTC offset per the DST cache
     */
    private String[] getInfoFromCache(String tz, List<String> dstDates) throws CJDataValueException
    {
        String [] ret = new String[3];
        List<CJDateContent[]> dsdates = DSTCache.getDSDates(tz);
        Iterator iter = dsdates.iterator();
        while (iter.hasNext())
        {
            CJDateContent[] dates = (CJDateContent[]) iter.next();

            // A placeholder keeps every start paired with an end, which printDSDates needs because
            // it reads two entries per line.
            if (dates[0] == null)
                dstDates.add("Sat 1 Jan 2000"); // placeholder for a missing date
            else
                dstDates.add(dates[0].toString());

            if (dates[1] == null)
                dstDates.add("Sat 1 Jan 2000"); // placeholder for a missing date
            else
                dstDates.add(dates[1].toString());

        }

        CJTimeContent startTime = new CJTimeContent();
        startTime.parse(DSTCache.getValue(tz, "dsstart"));

        ret[0] = CJTimeContent.formatTime(startTime, LanguageManager.getSystemLocale(), true);
        ret[1] = DSTCache.getValue(tz, "dsoffset");

        // The raw offset is in milliseconds and excludes DST; dividing by 60000 gives minutes, so
        // -18000000 ms becomes -300.
        ret[2] = Integer.toString(TimeZone.getTimeZone(tz).getRawOffset() / 60000);

        return ret;
    }

    /***
     *
     * @return An array containing the DST start, DST offset and UTC offset read directly from the
     * system nodes (i.e. /trees/config/system/miscellaneous/dsdates/...). This method is meant to be backup if
     * the DSTCache is not available
     * @throws CoreDatabaseException
     * @throws CJDataValueException
     */
    private String[] getInfoFromSystem(String tz, List<String> dstDates) throws CoreDatabaseException, CJDataValueException
    {
        CoreDataSession session = null;
        String [] ret = new String[3];
        try
        {
            // The session is always closed in the finally block, even when an expected node is
            // missing and the lookup throws.
            session = CoreDataSession.open(8);

            // Sorted children give the date pairs in a stable order; each child must have both a
            // start and an end child.
            List<CoreNode> dsDirs = session.getExpectedNode("/trees/config/system/miscellaneous/dsdates").getSortedChildren();

            CoreNode dsstart = session.getExpectedNode("/trees/config/system/miscellaneous/dsstart");
            CoreNode dsoffset = session.getExpectedNode("/trees/config/system/miscellaneous/dsoffset");

            for (int i = 0; i < dsDirs.size(); i++)
            {
                CoreNode dir = dsDirs.get(i);
                dstDates.add(dir.getExpectedChild("start").getValueString());
                dstDates.add(dir.getExpectedChild("end").getValueString());
            }

            // Assumes the dsstart node is a time node, otherwise the cast throws.
            CJTimeContent startTime = ((CoreTimeNode)dsstart).getValue();

            ret[0] = CJTimeContent.formatTime(startTime, LanguageManager.getSystemLocale(), true);
            ret[1] = dsoffset.getValueString();
            // This always comes from the Java timezone, not from the stored nodes, just as in the
            // cache path.
            ret[2] = Integer.toString(TimeZone.getTimeZone(tz).getRawOffset() / 60000);
            return ret;
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private void printDSDates(String tz, List dstDates, String[] dstStrings)
    {
        stdout.println("Time Zone:  " + tz);
        stdout.println("DST start:  " + dstStrings[0]);
        stdout.println("DST offset: " + dstStrings[1] + " mins");
        stdout.println("UTC offset: " + dstStrings[2] + " mins");
        stdout.println("Uses DST:    " + DSTCache.getUsesDST(tz));
        stdout.println();

        Iterator iter = dstDates.iterator();
        while (iter.hasNext())
        {
            // Consumes two items per line; an odd-sized list would throw on the last line, so both
            // sources always add dates in pairs.
            stdout.println(iter.next() + " --> " + iter.next());
        }
    }
}
