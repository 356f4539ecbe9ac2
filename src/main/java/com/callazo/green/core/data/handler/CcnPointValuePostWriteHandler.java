package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * When a writable CCN point's present_value is changed, force_value is set to the same value; when the other
 * value node is changed, present_value is set to the same value.
 */
public class CcnPointValuePostWriteHandler implements PostWriteHandler {
    private static final CJTrace trace = new CJTrace(CcnPointValuePostWriteHandler.class);

    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        // Read-only points are left untouched.
        if(!node.getIsReadOnly()) {
            String value = node.getAttribute(na);
            // present_value mirrors into force_value; any other node this handler is attached to
            // mirrors into present_value.
            if(node.getReferenceName().equals("present_value")) {
                CoreNode forceValueNode = node.getParent().getExpectedChild("force_value");
                // Both writes pass 16 as the second argument.
                forceValueNode.setValueString(value, 16);
            } else {
                CoreNode presentValueNode = node.getParent().getExpectedChild("present_value");
                presentValueNode.setValueString(value, 16);
            }

            if(trace.detail) trace.info("setting the force_value and present_value of " + node.getPath() + " to " + value);
        }
    }
}
