/*
 * Prints statistics for every connection known to ConnectionManager to standard output. It first
 * gathers all stat groups from all connections into one list, then for each group prints a header
 * and one line per accumulator.
 */
package com.callazo.green.core.comm;

import com.callazo.green.commbase.api.IStatAccumulator;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommStat {

    public CommStat() {
    }

    /**
     * All groups are collected before any printing, so output order follows the connection
     * iterator's order.
     */
    public static void view() {

        List stats = new ArrayList();
        Iterator iter = ConnectionManager.getConnectionsIterator();
        while (iter.hasNext()) {
            Connection conn = (Connection) iter.next();
            List groups = conn.getStatistics();
            stats.addAll(groups);
        }
        iter = stats.iterator();

        for (; iter.hasNext(); ) {
            IStatGroup group = (IStatGroup) iter.next();
            System.out.println("Statistics for " + group.getName());
            List statValues = group.getAccumulators(true);
            for (int i = 0; i < statValues.size(); i++) {
                IStatAccumulator acc = (IStatAccumulator) statValues.get(i);
                CJObservableValue rawvalue = acc.getRawValue();
                CJObservableValue minvalue = acc.getMinuteValue();
                CJObservableValue hrvalue = acc.getHourValue();
                // Each line holds the label, then the raw, minute and hour values; for example,
                // label rx with values 10, 2 and 1 prints "rx=10 : 2 : 1".
                System.out.println(acc.getLabel() + "=" + rawvalue.getValue() + " : " + minvalue.getValue() + " : " + hrvalue.getValue());
            }
        }
    }
}
