/*
 * Sends confirmed private transfer 20 with a list of group paths and reads back, for each path, a
 * list of property value pairs or an error. The constructor fixes the set number and path groups.
 * invoke writes them into the request, and parseResponse builds a Cpt20Response holding either
 * per-path results with an optional stamp, or one error.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.service;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetError;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.GroupValue;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PgroupPath;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.PgroupPathGroup;
import com.callazo.green.addonsupport.bacnet.impl.alc.data.ValuePair;
import com.callazo.green.addonsupport.bacnet.impl.alc.property.PgroupPathPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.alc.property.PropRefPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.alc.property.ValuePairPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ListPropertyType;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.ConfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CPT20Initiator implements ConfirmedPrivateTransferInitiator<Cpt20Response> {
    /**
     * Starts at 1, but the constructor always replaces it with programNumber. invoke sends it as
     * the tag-0 unsigned.
     */
    int pgroupSet = 1;
    List<PgroupPathGroup> pgroupPathGroupList;

    public CPT20Initiator(int programNumber, List<PgroupPathGroup> pgroupPathGroupList) {
        this.pgroupSet = programNumber;
        this.pgroupPathGroupList = pgroupPathGroupList;
    }

    @Override
    public int getPrivateTransferNumber() {
        return 20;
    }

    @Override
    public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
        System.out.println("In Invoke CPT20");
        request.forContext(0).unsignedAsInt(pgroupSet);
        // Tag 2 wraps one entry per path group: the path choice, an optional tag-2 list of
        // property references and an optional tag-3 true flag.
        request.forContext(2).open();
        for (PgroupPathGroup path : pgroupPathGroupList) {
            request.encode(PgroupPathPropertyType.instance, path.getGroupPath());
            // An empty reference list is left out rather than sent empty, and the recurse flag is
            // written only when set.
            if (!path.getPropertyRefList().isEmpty()) {
                request.forContext(2).encode(ListPropertyType.instanceOf(PropRefPropertyType.instance), path.getPropertyRefList());
            }
            if (path.isRecurse())
                request.forContext(3).boolAsBoolean(true);
        }
        request.close();
    }

    @Override
    @Nullable
    public Cpt20Response parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
        // Stays -1 when a success reply has no tag-2 stamp. The error constructor uses 0 instead.
        long parstamp = -1;
        // A reply starting with tag 0 is a success result. Anything else is read as an error
        // wrapped in tag 1.
        if (response.isContext(0)) {
            response.forContext(0).open();
            GroupValue gv;
            List<GroupValue> groupValues = new ArrayList<GroupValue>();
            if (response.isContext(0)) {
                response.forContext(0).open();
                // Each entry is a path, then a tag-1 value-pair list or a tag-2 error, then an
                // optional tag-3 block. The loop ends at the closing tag of the inner tag 0.
                while (!response.isClose()) {
                    PgroupPath pgp = response.decode(PgroupPathPropertyType.instance);
                    if (response.isContext(1)) {
                        BACnetList<ValuePair> valuePairs = response.forContext(1).decode(ListPropertyType.instanceOf(ValuePairPropertyType.instance));
                        gv = new GroupValue(pgp, valuePairs);
                    } else {
                        BACnetError error = response.forContext(2).decode(BACnetPropertyTypes.error);
                        gv = new GroupValue(pgp, error);
                    }
                    if (response.isContext(3)) {
                        response.forContext(3).open();
                        // The tag-3 contents are discarded, but open, skip and close must all run
                        // so the next path starts in the right place.
                        response.skipContext();
                        response.close();
                    }
                    groupValues.add(gv);
                }
                response.close();
                if (response.isContext(2)) {
                    parstamp = (response.forContext(2).unsignedAsLong());
                }
            }
            response.close();
            return new Cpt20Response(groupValues, parstamp);
        } else {    //must be error
            response.forContext(1).open();
            BACnetError error = response.decode(BACnetPropertyTypes.error);
            response.close();
            return new Cpt20Response(error);
        }
    }
}
