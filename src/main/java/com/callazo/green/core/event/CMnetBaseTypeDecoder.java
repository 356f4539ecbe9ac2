/*
 * Turns a CMnet buffer of latched values into latchedData children of the given node, each holding
 * the value both as a real and as a boolean.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;

public class CMnetBaseTypeDecoder {

    public static void decodeLatchedData(CoreNode parent, CMnetBuffer buffer) throws CommException {
        // Each latched value is decoded as a real; a boolean child is set
        // from whether that value is nonzero.

        if (!buffer.hasMore()) return;
        while (buffer.hasMore()) {
            // The container is created before its value is read, so a CommException leaves a
            // latchedData node with no children. A value of 2.5 gives real 2.5 and boolean true;
            // 0.0 gives false.
            CoreNode child = parent.createChild((short) 4, parent.makeUniqueRefName("latchedData"));
            float value = buffer.decodeReal(4);
            CoreNode realchild = child.createChild((short) 404, "real");
            ((CoreRealNode) realchild).setValue(value);
            CoreNode boolchild = child.createChild((short) 401, "boolean");
            ((CoreBooleanNode) boolchild).setValue(value != 0);
        }
    }

}
