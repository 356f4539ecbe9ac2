/*
 * Builds a two-item sequence. Item 0, tagged 0, is a choice of NULL, octet string or character
 * string, and item 1, tagged 1, is an unsigned number. Both constructors fill the items, so each
 * instance owns its own.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;

public class BACnetHostNPort extends BACnetSequence {
    public BACnetHostNPort() {
        super();
        initialize();
    }

    public BACnetHostNPort(int context, boolean writable){
        super(context,writable);
        initialize();
    }

    private void initialize(){
        // The item order is the encoding order; the inner choice's alternatives use tags 0 to 2.
        setItems(
                // 0
                new BACnetChoice(0,false,new Encodable[]{
                        new BACnetNull(0,true),
                        new BACnetOctStr(1,true),
                        new BACnetCharStr(2,true)
                }),
                // 1
                new BACnetUnsigned(1,false)
        );
    }
}
