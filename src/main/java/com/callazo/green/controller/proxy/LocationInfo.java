/*
 * Holds a fragment's proxy object, node type and display name together with its parent's node
 * type, display name, path and core node, plus a flag saying whether the path is valid. Each field
 * is only stored and returned through its own getter and setter. Nothing checks that the fields
 * agree with each other, so the code that fills the object decides that.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyObject;

public class LocationInfo {
    private ProxyObject fragmentProxy;
    /**
     * Short fields left unset read as 0, and object fields read as null.
     */
    private short fragmentNodeType;
    private String fragmentDisplayName;
    private short parentNodeType;
    private String parentDisplayName;
    private String parentPath;
    /**
     * Kept apart from parentPath; setting one does not change the other.
     */
    private CoreNode parentNode;
    /**
     * Starts false; it is read through isValidPath and written through setValidPath.
     */
    private boolean isValidPath;

    public ProxyObject getFragmentProxy() {
        return fragmentProxy;
    }

    public void setFragmentProxy(ProxyObject fragmentProxy) {
        this.fragmentProxy = fragmentProxy;
    }

    public short getFragmentNodeType() {
        return fragmentNodeType;
    }

    public void setFragmentNodeType(short fragmentNodeType) {
        this.fragmentNodeType = fragmentNodeType;
    }

    public String getFragmentDisplayName() {
        return fragmentDisplayName;
    }

    public void setFragmentDisplayName(String fragmentDisplayName) {
        this.fragmentDisplayName = fragmentDisplayName;
    }

    public short getParentNodeType() {
        return parentNodeType;
    }

    public void setParentNodeType(short parentNodeType) {
        this.parentNodeType = parentNodeType;
    }

    public String getParentDisplayName() {
        return parentDisplayName;
    }

    public void setParentDisplayName(String parentDisplayName) {
        this.parentDisplayName = parentDisplayName;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public CoreNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(CoreNode parentNode) {
        this.parentNode = parentNode;
    }

    public boolean isValidPath() {
        return isValidPath;
    }

    public void setValidPath(boolean validPath) {
        isValidPath = validPath;
    }
}
