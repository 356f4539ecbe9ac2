/*
 * Decodes a reference-request response into its nodes. The response begins with an unsigned
 * checksum that must match the expected one. After that, one value is decoded per node in list
 * order: par_stamp nodes are read as an unsigned long into their transient value, and all other
 * nodes go through the ASN coder.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.ASNCoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceRequestDecoder {
    public static final ReferenceRequestDecoder INSTANCE = new ReferenceRequestDecoder();
    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceRequestDecoder.class);

    ReferenceRequestDecoder() {
    }

    public void decode(CoreEquipmentNode equipmentNode, ReferenceRequestData data, ASNBuffer buffer) throws CJException, ChecksumMismatchException {
        long responseChecksum = buffer.decodeUnsignedAsLong(-1);
        // On a mismatch the exception is logged and thrown before any node is decoded, so no node
        // changes.
        if (responseChecksum != data.checksum) {
            ChecksumMismatchException exception = new ChecksumMismatchException(responseChecksum, data.checksum);
            LOGGER.error(exception.getMessage());
            throw exception;
        }

        ASNCoder coder = createAsnCoder();
        for (CoreNode node : data.coreNodes) {
            try {
                if (node.getReferenceName().equals("par_stamp")) {
                    handleParStamp(node, buffer);
                } else {
                    coder.decode(node, buffer);
                }
            } catch (CJException e) {
                LOGGER.error("Error at node " + node.getPath() + " " + data.coreNodes.indexOf(node)
                        + " out of " + data.coreNodes.size());
            }
        }
    }

    private void handleParStamp(CoreNode node, ASNBuffer buffer) throws CJException {
        try {
            AccessSpecifier access = node.getAccess();
            int context = access.getContext();
            // The tag context comes from the node's own access specifier.
            long value = buffer.decodeUnsignedAsLong(context);
            node.setTransientValueString(Long.toString(value));
        } catch (CommException e) {
            throw new CJException("Failure reading par_stamp");
        }
    }

    /**
     * Package-private factory for the coder used by decode.
     */
    ASNCoder createAsnCoder() {
        return ASNCoder.getCoder();
    }

    public static class ChecksumMismatchException extends Exception {
        public ChecksumMismatchException(long responseChecksum, long expectedChecksum) {
            super("Checksums are different. Equipment not in sync. Responsed with: " + responseChecksum + ". Expected: " + expectedChecksum);
        }
    }
}
