/*
 * Bean for an error in a tree reply: a text, a confirm flag that starts as FALSE, and a tree node
 * list that starts empty.
 */
package com.callazo.green.web.ajax.bean;

import java.util.ArrayList;
import java.util.List;

public class TreeError {
    private Boolean confirm = Boolean.FALSE;
    private String text;
    private List treeNodes = new ArrayList();

    public void setConfirm(Boolean confirm) {
        this.confirm = confirm;
    }

    public Boolean getConfirm() {
        return confirm;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Replaces the list reference rather than merging into the current list.
     */
    public void setTreeNodes(List treeNodes) {
        this.treeNodes = treeNodes;
    }

    public List getTreeNodes() {
        return this.treeNodes;
    }
}
