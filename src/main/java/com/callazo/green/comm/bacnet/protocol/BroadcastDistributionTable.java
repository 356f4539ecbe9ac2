/*
 * Keeps broadcast distribution table entries in insertion order, duplicates allowed.
 */
package com.callazo.green.comm.bacnet.protocol;

import java.util.ArrayList;
import java.util.List;

public class BroadcastDistributionTable {

    private List<BroadcastDistributionEntry> bdt = new ArrayList<BroadcastDistributionEntry>();


    public void removeAllEntries() {
        bdt.removeAll(bdt);
    }

    public void addEntry(BroadcastDistributionEntry newEntry) {
        bdt.add(newEntry);
    }

    /**
     * Returns the live list, so changes made through it alter the table.
     */
    public List<BroadcastDistributionEntry> getEntries() {
        return bdt;
    }
}
