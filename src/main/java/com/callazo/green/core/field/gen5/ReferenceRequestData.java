/*
 * Pairs a checksum with the ordered nodes of a reference request, which are decoded in that order.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class ReferenceRequestData {
    public final long checksum;
    public final List<CoreNode> coreNodes;

    public ReferenceRequestData(long checksum, List<CoreNode> coreNodes) {
        this.checksum = checksum;
        this.coreNodes = coreNodes;
    }
}
