/*
 * Sorts status cell strings by the declaration order of UICcnDiscoveryState, matching each cell
 * against an enum constant name.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.common.CJTrace;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DeviceStatusComparator implements Comparator<String> {

    private static final CJTrace trace = new CJTrace(DeviceStatusComparator.class);

    /**
     * Built once when the class loads; it maps each constant's name to the constant.
     */
    private static Map<String,UICcnDiscoveryState> statusSortOrder = new HashMap<String,UICcnDiscoveryState>();

    static {
        for (UICcnDiscoveryState state : UICcnDiscoveryState.values()) {
            statusSortOrder.put(state.name(), state);
        }
    }

    @Override
    public int compare(String cell1, String cell2) {
        UICcnDiscoveryState cell1Ordinal = statusSortOrder.get(cell1);
        UICcnDiscoveryState cell2Ordinal = statusSortOrder.get(cell2);
        // Enum compareTo follows declaration order, so a state declared earlier sorts first.
        if(cell1Ordinal != null && cell2Ordinal != null){
            return cell1Ordinal.compareTo(cell2Ordinal);
        } else {
            if(trace.general)
                trace.error("Unknown status returned from HDS cell. Check that the correct field name was " +
                        "specified when registering the sorter.");
            // If either cell is unknown or null, the pair counts as equal, and the problem is
            // logged when tracing is on.
            return 0;
        }

    }
}
