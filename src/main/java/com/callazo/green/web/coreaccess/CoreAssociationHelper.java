/*
 * Default CoreAssociation that stores an ExpInfo and derives the node, the attribute and any
 * method call from it. It also holds a dependent flag that defaults to false.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

public class CoreAssociationHelper implements CoreAssociation{
    CoreNode.ExpInfo expInfo = null;
    boolean dependent = false;

    /**
     * setExpInfo must be called first; until then this and every ExpInfo-based method throws
     * NullPointerException.
     */
    public CoreNode getNode(){
        return expInfo.node;
    }

    public CoreNode.ExpInfo getExpInfo(){
        return expInfo;
    }

    public void setExpInfo(CoreNode.ExpInfo expInfo){
        this.expInfo = expInfo;
    }


    /**
     * With no attribute and no method, this defaults to CoreNode.VALUE. A method call with no
     * attribute returns null.
     */
    public NodeAttribute getAttribute() {
        if ((this.getExpInfo().attribute == null) && !isMethodCall())
            return CoreNode.VALUE;
        else
            return this.getExpInfo().attribute;
    }

    public boolean isMethodCall() {
        return (this.getExpInfo().method != null);
    }

    public String callMethod() throws CoreExpressionException {
        return getExpInfo().node.getMethod(getExpInfo().method);
    }

    public boolean isDependent(){
        return dependent;
    }

    public void setDependent(boolean dependent){
        this.dependent = dependent;
    }

}
