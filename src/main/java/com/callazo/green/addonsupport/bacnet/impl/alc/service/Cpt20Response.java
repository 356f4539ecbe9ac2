/*
 * Holds the outcome of a transfer-20 request: either a list of group values with a stamp, or an
 * error with an empty list and stamp 0. getPresentValue flattens this into one string for display.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.service;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetError;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.GroupValue;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.ValuePair;

import java.util.ArrayList;
import java.util.List;

public class Cpt20Response implements BACnetAny {
    private final List<GroupValue> groupValues;
    private final BACnetError error;
    private final long parstamp;

    public Cpt20Response(List<GroupValue> groupValues, long parstamp) {
        this.groupValues = groupValues;
        this.parstamp = parstamp;
        this.error = null;
    }

    public Cpt20Response(BACnetError error) {
        this.groupValues = new ArrayList<>();
        this.parstamp = 0;
        this.error = error;
    }

    public List<GroupValue> getGroupValues() {
        return groupValues;
    }

    public BACnetError getError() {
        return error;
    }

    public long getParstamp() {
        return parstamp;
    }

    /**
     * Returns the error's text if there is one. Otherwise it scans groups and their pairs in order
     * and returns the value of the first pair whose reference is property 85 by number or
     * present_value by name. The fallback strings cover an empty list or no match.
     */
    public String getPresentValue()
    {
        if(error != null)
            return error.toString();
        if(groupValues.isEmpty())
            return "no value returned";
        for(GroupValue gv : groupValues)
        {
            for(ValuePair vp : gv.getValuePairs())
            {
                if(vp.getRef().isBinary())
                {
                    // 85 is the BACnet property identifier of present-value
                    if(vp.getRef().getPid().asInt() == 85)
                        return vp.getValue().toString();
                }
                else
                {
                    // The name comparison is exact and case-sensitive.
                    if(vp.getRef().getName().getValue().equals("present_value"))
                        return vp.getValue().toString();
                }
            }
        }
        return "no present value in list of properties returned.";
    }
}
