/*
 * Describes an association between a web value and a core node. It reaches the node, attribute and
 * optional method through expression info, and carries a dependent flag.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

public interface CoreAssociation {
    CoreNode getNode();
    CoreNode.ExpInfo getExpInfo();
    void setExpInfo(CoreNode.ExpInfo expInfo);
    NodeAttribute getAttribute();
    boolean isMethodCall();
    String callMethod() throws CoreExpressionException;
    boolean isDependent();
    void setDependent(boolean dependent);
    String toString();
}
