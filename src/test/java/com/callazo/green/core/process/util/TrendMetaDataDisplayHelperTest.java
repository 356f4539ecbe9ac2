/*
 * Checks that TrendMetaDataDisplayHelper.groupMetadata puts MetaDataObject entries into groups by
 * equipment dbid. An entry with dbid 0 gets no group, and each group keeps its entries in input
 * order.
 */
package com.callazo.green.core.process.util;

import com.callazo.green.core.trend.MetaDataObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Trend metadata grouped by equipment, as "trends metadata" lists it. */
class TrendMetaDataDisplayHelperTest
{
    /**
     * Builds a bare metadata entry carrying only a TID and an equipment dbid, the two fields this
     * test inspects.
     */
    private static MetaDataObject metadata(int tid, long equipmentDbid)
    {
        MetaDataObject md = new MetaDataObject();
        md.setTID(tid);
        md.setEquipmentDbid(equipmentDbid);
        return md;
    }

    @Test
    void metadataWithoutEquipmentIsSkippedAndEachDbidIsItsOwnGroup()
    {
        // This dbid is 2^32 + 7, so its low 32 bits equal 7. Narrowed to an int it would equal the
        // other dbid used here, so the groups stay apart only if they are keyed on the full long.
        long big = (1L << 32) + 7;
        List<Object> all = new ArrayList<>(List.of(metadata(1, big), metadata(2, 0), metadata(3, 7), metadata(4, big)));
        Map groups = new TrendMetaDataDisplayHelper(null).groupMetadata(all, -1);
        // The key 7 comes back ahead of 2^32 + 7, although the larger dbid was added first. The
        // dbid-0 entry (TID 2) has no key at all.
        assertEquals(List.of(7L, big), new ArrayList<>(groups.keySet()));
        assertEquals(List.of(3), tids((List) groups.get(7L)));
        assertEquals(List.of(1, 4), tids((List) groups.get(big)));
    }

    /**
     * Turns a group's raw list into the TIDs of its entries in list order, so the order inside a
     * group is asserted too.
     */
    private static List<Integer> tids(List group)
    {
        List<Integer> tids = new ArrayList<>();
        for (Object md : group)
            tids.add(((MetaDataObject) md).getTID());
        return tids;
    }
}
