/*
 * Builds the sorted list of microblocks to show for an equipment definition or instance.
 * getMbInfoList walks the node's sorted children, skips hidden ones and resolves each child's type
 * node from its definition. It keeps a child only when that type's reference name starts with a
 * kept prefix or the child is in category 64 or 1024. Each kept child becomes an MbInfo that holds
 * its type name, units and sort rank, and the list is ordered by rank.
 */
package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MbInfo implements Comparable
{
    private CoreNode node;

    private String type;
    private String units;
    /**
     * Rank is the 1-based index of the first matching kept prefix, 0 for an unlisted type kept by
     * category, and -1 for a dropped child.
     */
    private int sort;

    public CoreNode getNode() {
        return node;
    }

    public String getDisplayName() {
        return node.getDisplayName();
    }

    public String getReferenceName() {
        return node.getReferenceName();
    }

    public int getSort() {
        return sort;
    }

    public String getType() {
        return type;
    }

    public String getUnits() {
        return units;
    }

    /**
     * The order of this array sets the rank, and extras passed by callers are appended after it.
     * Example with no extras: a type named m$baox1_x first matches entry four and gets sort 4.
     */
    private static final String[] KEPT_MICROBLOCKS_IN_ORDER = new String[]{ "m$baix1", "m$bbix1", "m$btlox1", "m$baox1", "m$bbox1", "m$bfmx1", "m$flowx1", "m$lstatx1", "m$rs",
                                                                            "m$mbai", "m$mbbi", "m$mbmsi", "m$mbao", "m$mbbo", "m$mbmso", "m$mbav", "m$mbbv", "m$mbmsv",
                                                                            "m$gaix1", "m$gai2x1", "m$gbix1", "m$gbi2x1", "m$anox1", "m$ano2x1", "m$bnox1", "m$bno2x1",
                                                                            "m$parb", "m$parb$", "m$para$", "m$part", "m$bavpx1", "m$bbvpx1", "m$bmsvpx1", "m$bmsvpx2",
                                                                            "m$prime", "m$statb", "m$stata$", "m$statt", "m$bbvsx1", "m$bavsx1", "m$bmsvsx1", "m$bmsvsx2",
                                                                            "m$setrt", "m$eventx1", "m$setptx1", "m$setptdx1", "m$setptfx1", "m$setp1", "m$setp1dx1",
                                                                            "m$setp1fx1", "m$bclockx1", "m$btloclockx1", "m$bmsclockx1",
                                                                            "m$zone", "m$enth", "m$dewp", "m$wetb"
                                                                          };

    private MbInfo(CoreNode node, CoreNode cb, String[] keptMBs) {
        this.node = node;

        String displayName = cb.getDisplayName();
        if (displayName == null) {
            displayName = "???";
        }
        type = displayName;

        units = "";
        try {
            CoreNode unitsNode = node.getChild("units");

            units = unitsNode.getDisplayValueString();
            if (units == null) {
                units = "";
            }
        } catch (CoreNotFoundException e) {// No units, just use default
        }

        sort = getMbOrder(cb.getReferenceName(), keptMBs);

        // An unlisted type in category 64 or 1024 is kept with sort 0, which puts it ahead of
        // every listed type, since those start at 1.
        if (sort < 0 && (node.isInCategory(64) || node.isInCategory(1024))) {
            sort = 0;
        }
    }

    private int getMbOrder(String cbref, String[] keptMBs) {
        for (int i = 0; i < keptMBs.length; i++) {
            String mb = keptMBs[i];
            if (cbref.startsWith(mb)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public int compareTo(Object o) {
        // Sorts by rank in ascending order; ranks in the list are never negative, so the
        // subtraction cannot overflow. Collections.sort is stable, so equal ranks keep the
        // getSortedChildren order.
        return sort - ((MbInfo)o).sort;
    }

    public static List getMbInfoList(CoreNode equDefOrInst, String[] extraKeptMBs) throws CoreNotFoundException {
        String[] allKeepMBs = getAllKeptMBs(extraKeptMBs);
        List mbList = new ArrayList<>();

        Iterator iterator = equDefOrInst.getSortedChildren().iterator();
        while (iterator.hasNext()) {
            CoreNode n = (CoreNode)iterator.next();

            String mbRef = n.getReferenceName();
            // Reference names that start with ~, and the control program, are never listed.
            if (mbRef.startsWith("~"))
            {
                continue;
            }
            if (mbRef.equals("program"))// It's a control program
            {
                continue;
            }

            // Children without a definition attribute are skipped; for the rest, the definition
            // node's grandparent is the type node whose name and reference decide the type and the
            // rank.
            if (n.hasAttribute(CoreNode.DEFINITION)) {
                CoreNode nCbs = n.getCoreNodeAttribute(CoreNode.DEFINITION).getParent().getParent();
                MbInfo mbInfo = new MbInfo(n, nCbs, allKeepMBs);
                // Rank -1 means the child matched neither a kept prefix nor a kept category, so it
                // is dropped.
                if (mbInfo.sort >= 0) {
                    mbList.add(mbInfo);
                }
            }
        }

        Collections.sort(mbList);

        return mbList;
    }

    public static List getMbInfoList(CoreNode equDefOrInst) throws CoreNotFoundException {
        return getMbInfoList(equDefOrInst, new String[0]);
    }

    private static String[] getAllKeptMBs(String[] extraKeptMBs) {
        // Null or empty extras return the static array itself, not a copy.
        if(extraKeptMBs == null || extraKeptMBs.length <= 0)
            return KEPT_MICROBLOCKS_IN_ORDER;
        
        // Extras that exactly equal a static entry are removed and keep their static rank; each
        // match removes one occurrence. Example: extras {m$rs, m$foo} leave only m$foo, placed at
        // index 57 of a 58-entry array, so it ranks 58.
        ArrayList<String> uniqueExtraKeptsMBsList = new ArrayList<String>(Arrays.asList(extraKeptMBs)); //Assume no dupes from the array, check for dupes from our static list.
        for(String extraKeptMB : extraKeptMBs){
            boolean itsADupe = false;
            for(int keptMBIndex = 0; (keptMBIndex < KEPT_MICROBLOCKS_IN_ORDER.length) && (!itsADupe); keptMBIndex++)
                if(extraKeptMB.equals(KEPT_MICROBLOCKS_IN_ORDER[keptMBIndex])){                //Kept MB is already in static list. Remove it from our extra list
                    uniqueExtraKeptsMBsList.remove(extraKeptMB);
                    itsADupe = true;
                }
        }
        String[] uniqueExtraKeptsMBs = new String[uniqueExtraKeptsMBsList.size()];
        uniqueExtraKeptsMBsList.toArray(uniqueExtraKeptsMBs);
        
        String[] allKeepMBs = new String[KEPT_MICROBLOCKS_IN_ORDER.length + uniqueExtraKeptsMBs.length];
        System.arraycopy(KEPT_MICROBLOCKS_IN_ORDER, 0, allKeepMBs, 0, KEPT_MICROBLOCKS_IN_ORDER.length);    //Copy in static microblocks (In order)
        System.arraycopy(uniqueExtraKeptsMBs, 0, allKeepMBs, KEPT_MICROBLOCKS_IN_ORDER.length, uniqueExtraKeptsMBs.length); //Copy in non-dupe extras.

        return allKeepMBs;
    }

    /**
     * Uses the same filtering and order as getMbInfoList but returns the child nodes themselves.
     */
    public static List getCoreNodeChildList(CoreNode equDefOrInst, String[] extraKeptMBs) throws CoreNotFoundException {
        List mbInfoChildren = getMbInfoList(equDefOrInst, extraKeptMBs);
        Iterator mbInfoIterator = mbInfoChildren.iterator();
        List coreNodeChildren = new ArrayList<>(mbInfoChildren.size());
        while (mbInfoIterator.hasNext()) {
            coreNodeChildren.add(((MbInfo)mbInfoIterator.next()).getNode());
        }
        return coreNodeChildren;
    }

}
