/*
 * Signals that a network number could not be set in the field on one or more routers. One
 * constructor takes a plain message. The other builds a report from parallel lists of router nodes
 * and their exceptions and attaches it through addInfo.
 */
package com.callazo.green.core.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Indicates that setting a network number in the field failed on one or more routers.
 */
public class NetworkNumberSetInFieldException extends CJException{

    public NetworkNumberSetInFieldException(String msg)
    {
        super(msg);
    }

    public NetworkNumberSetInFieldException(List<CoreNode> devices, List<CJException> exceptions)
    {
        // The base message is null; the composed report is attached through addInfo at the end
        // instead.
        super((String)null);
        StringBuilder failedPaths = new StringBuilder();
        // The first section lists each failed router path on its own tab-indented line.
        for (CoreNode router : devices) {
            failedPaths.append("\t");
            failedPaths.append(router.getPath());
            failedPaths.append("\n");
        }
        StringBuilder fullErrMsg = new StringBuilder();
        fullErrMsg.append("Failed to set IP network number on routers at these paths:\n");
        fullErrMsg.append(failedPaths.toString());
        fullErrMsg.append("\n");
        fullErrMsg.append("This is the same failed router list with exceptions shown:\n");
        int next = 0;
        for (CJException e : exceptions) {
            // Each exception is paired with the router at the same position, so both lists must be
            // in the same order and devices needs at least as many entries as exceptions.
            CoreNode router = devices.get(next++);
            fullErrMsg.append(router.getPath());
            fullErrMsg.append(" had exception:\n");
            fullErrMsg.append(e.toString());
            fullErrMsg.append("\n\n");
        }
        addInfo(fullErrMsg.toString());
    }
}
