/*
 * Selects a tree node from an address-like path. getAdjustedPath strips a configured prefix and
 * suffix and can make the path relative to a location. The request is then handed to a fresh
 * TreeSelectAction on the same family. Null setter arguments reset fields to an empty string or
 * false.
 */
package com.callazo.green.web.trees;

import com.callazo.green.core.data.CoreNode;

import java.util.Map;

public class TreeSelectByAddressAction extends TreeClientAction {
    String locationPath = "/";
    boolean useFullPath;
    boolean useRelativePath;
    String pathPrefix = "";
    String pathSuffix = "";

    public void setRelativeLocation(CoreNode location) {
        this.locationPath = location.getPath();
    }

    public void setPathPrefix(String tpPathPrefix) {
        if (tpPathPrefix != null) {
            this.pathPrefix = tpPathPrefix;
        } else {
            this.pathPrefix = "";
        }
    }

    public void setPathSuffix(String tpPathSuffix) {
        if (tpPathSuffix != null) {
            this.pathSuffix = tpPathSuffix;
        } else {
            this.pathSuffix = "";
        }
    }

    public void setUseFullPath(Boolean tpUseFullPath) {
        if (tpUseFullPath != null) {
            this.useFullPath = tpUseFullPath;
        } else {
            useFullPath = false;
        }
    }

    public void setUseRelativePath(Boolean tpUseRelativePath) {
        if (tpUseRelativePath != null) {
            this.useRelativePath = tpUseRelativePath;
        } else {
            useRelativePath = false;
        }
    }

    /**
     * Example with prefix "A:", suffix ";", relative mode and location "/site": "A:ahu1;" becomes
     * "ahu1" and then "/site/ahu1". Paths starting with '/' or '#' are left as they are.
     */
    protected String getAdjustedPath(String nodePath) {
        if ((pathPrefix != null) && (nodePath.indexOf(pathPrefix) == 0)) {
            nodePath = nodePath.substring(pathPrefix.length());
        }
        if ((pathSuffix != null) && nodePath.endsWith(pathSuffix)) {
            nodePath = nodePath.substring(0, nodePath.length() - pathSuffix.length());
        }
        if (useRelativePath && (nodePath.charAt(0) != '/') && (nodePath.charAt(0) != '#')) {
            nodePath = locationPath + "/" + nodePath;
        }

        return nodePath;
    }

    public void handleAction(Map jumpInformation) {
        String path = (String) jumpInformation.get("path");
        // The caller's map is changed in place; the adjusted path replaces the original.
        jumpInformation.put("path", getAdjustedPath(path));

        TreeSelectAction treeSelection = new TreeSelectAction();
        treeSelection.setFamily(getFamily());
        treeSelection.handleAction(jumpInformation);
    }
}
