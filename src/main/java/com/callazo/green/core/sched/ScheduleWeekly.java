/*
 * Carries a weekly schedule's bit string on top of the base Schedule fields. Built from a node, it
 * copies the string from a CoreScheduleWeeklyNode; applyScheduleDetails writes it back to such a
 * node, and createParameterMap exposes it under the key "bits". A null string is skipped in both
 * outputs, so the target node keeps whatever bit string it already had.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;

import java.util.Map;

public class ScheduleWeekly extends Schedule {
    String  bits;

    public ScheduleWeekly(String category, int priority) {
        super(category, priority);
    }

    public ScheduleWeekly(CoreScheduleNode snode) throws CJException {
        super(snode);
        // The node must be a CoreScheduleWeeklyNode; any other subtype fails this cast with
        // ClassCastException after the base fields are loaded.
        CoreScheduleWeeklyNode s = (CoreScheduleWeeklyNode)snode;
        this.bits = s.getBitString();
    }

    public int getType() {
        return 20;
    }

    public String getBits() {
        return bits;
    }

    public void setBits(String bits) {
        this.bits = bits;
    }

    public void applyScheduleDetails(CoreScheduleNode snode) throws CJException {
        super.applyScheduleDetails(snode);
        String bits = getBits();
        if (bits != null) {
            CoreScheduleWeeklyNode s = (CoreScheduleWeeklyNode) snode;
            s.setBitString(getBits());
        }
    }

    public Map<String, String> createParameterMap() {
        Map<String, String> hash = super.createParameterMap();
        if (getBits() != null)
            hash.put("bits", getBits());
        return hash;
    }
}
