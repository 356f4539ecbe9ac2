/*
 * Bean for one node of a tree message: string identifiers such as id, parent, tree and preceding
 * sibling, Boolean flags for how the node may be shown and edited, and a list of contents. Its
 * state is filled either through the setters or in bulk by setValues, which reads lowercase string
 * keys from a map and turns flag strings into Booleans. Fields stay null until set, so callers
 * must allow null from every getter except getContents.
 */
package com.callazo.green.web.ajax.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private String id;
    private String treeId;
    private String parentId;
    /**
     * Id of the sibling this node follows; read from the key preceeding_sibling, spelled the same
     * way there.
     */
    private String preceedingSibling;
    private String replacing;
    private String action;
    private String path;
    private String clone;
    private String navigate;
    /**
     * The flags are Boolean objects, not primitives, so null means the flag was never set, which
     * is distinct from FALSE.
     */
    private Boolean internal;
    private Boolean expand;
    private Boolean hasChildren;
    private Boolean selectable;
    private Boolean visible;
    private Boolean autoExpand;
    private Boolean disabled;
    private Boolean kidable;
    private Boolean dragable;
    private Boolean deletable;
    private Boolean editable;
    private Boolean doIt;
    private Boolean callPostAction;

    /**
     * Starts empty and only grows through addContent; getContents returns this list itself, not a
     * copy.
     */
    private List contents = new ArrayList();

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Named getTreeid rather than getTreeId, so the bean property is treeid, the same key
     * setValues reads.
     */
    public String getTreeid() {
        return this.treeId;
    }

    public void setTreeid(String id) {
        this.treeId = id;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParentId() {
        return this.parentId;
    }

    public void setParentId(String id) {
        this.parentId = id;
    }

    /**
     * The underscore makes the bean property preceeding_sibling, the same key setValues reads.
     */
    public String getPreceeding_sibling() {
        return this.preceedingSibling;
    }

    public void setPreceeding_sibling(String siblingId) {
        this.preceedingSibling = siblingId;
    }

    public String getReplacing() {
        return this.replacing;
    }

    public void setReplacing(String replacing) {
        this.replacing = replacing;
    }

    public Boolean getHaschildren() {
        return this.hasChildren;
    }

    public void setHaschildren(Boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public Boolean getSelectable() {
        return this.selectable;
    }

    public void setSelectable(Boolean selectable) {
        this.selectable = selectable;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getAutoExpand() {
        return this.autoExpand;
    }

    public void setAutoExpand(Boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

    public Boolean getDisabled() {
        return this.disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getDragable() {
        return this.dragable;
    }

    public void setDragable(Boolean dragable) {
        this.dragable = dragable;
    }

    public Boolean getKidable() {
        return this.kidable;
    }

    public void setKidable(Boolean kidable) {
        this.kidable = kidable;
    }

    public Boolean getDeletable() {
        return this.deletable;
    }

    public void setDeletable(Boolean deletable) {
        this.deletable = deletable;
    }

    public Boolean getEditable() {
        return this.editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public List getContents() {
        return this.contents;
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public void addContent(Content content) {
        this.contents.add(content);
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The bean property do_it matches the key setValues reads for this flag.
     */
    public Boolean getDo_it() {
        return this.doIt;
    }

    public void setDo_it(Boolean do_it) {
        this.doIt = do_it;
    }

    public Boolean getCallPostAction() {
        return this.callPostAction;
    }

    public void setCallPostAction(Boolean callPostAction) {
        this.callPostAction = callPostAction;
    }

    public String getClone() {
        return this.clone;
    }

    public void setClone(String clone) {
        this.clone = clone;
    }

    public String getNavigate() {
        return this.navigate;
    }

    public void setNavigate(String navigate) {
        this.navigate = navigate;
    }

    public Boolean getInternal() {
        return this.internal;
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public Boolean getExpand() {
        return this.expand;
    }

    public void setExpand(Boolean expand) {
        this.expand = expand;
    }

    /**
     * Copies only the keys present in the map and leaves every other field as it was, so it can
     * update a node in part; keys are exact lowercase strings such as parentid and callpostaction.
     * Every value is cast to String, so a non-String value under one of these keys throws
     * ClassCastException. visible and autoExpand are not read here and can only be set through
     * their setters.
     */
    public void setValues(Map information) {
        // containsKey rather than a null check: a key present with a null value still runs the
        // setter and sets the field to null.
        if (information.containsKey("treeid")) {
            this.setTreeid((String) information.get("treeid"));
        }
        if (information.containsKey("path")) {
            this.setPath((String) information.get("path"));
        }
        if (information.containsKey("clone")) {
            this.setClone((String) information.get("clone"));
        }
        // Boolean.valueOf gives TRUE only for the string true in any letter case; for example
        // do_it mapped to TRUE gives TRUE, while yes, 1 or null give FALSE, never null.
        if (information.containsKey("do_it")) {
            this.setDo_it(Boolean.valueOf((String) information.get("do_it")));
        }
        if (information.containsKey("id")) {
            this.setId((String) information.get("id"));
        }
        if (information.containsKey("action")) {
            this.setAction((String) information.get("action"));
        }
        // The key is all lowercase parentid, while the setter and getter use ParentId.
        if (information.containsKey("parentid")) {
            this.setParentId((String) information.get("parentid"));
        }
        if (information.containsKey("editable")) {
            this.setEditable(Boolean.valueOf((String) information.get("editable")));
        }
        if (information.containsKey("deletable")) {
            this.setDeletable(Boolean.valueOf((String) information.get("deletable")));
        }
        if (information.containsKey("kidable")) {
            this.setKidable(Boolean.valueOf((String) information.get("kidable")));
        }
        if (information.containsKey("dragable")) {
            this.setDragable(Boolean.valueOf((String) information.get("dragable")));
        }
        if (information.containsKey("disabled")) {
            this.setDisabled(Boolean.valueOf((String) information.get("disabled")));
        }
        if (information.containsKey("selectable")) {
            this.setSelectable(Boolean.valueOf((String) information.get("selectable")));
        }
        if (information.containsKey("haschildren")) {
            this.setHaschildren(Boolean.valueOf((String) information.get("haschildren")));
        }
        if (information.containsKey("preceeding_sibling")) {
            this.setPreceeding_sibling((String) information.get("preceeding_sibling"));
        }
        if (information.containsKey("replacing")) {
            this.setReplacing((String) information.get("replacing"));
        }
        if (information.containsKey("navigate")) {
            this.setNavigate((String) information.get("navigate"));
        }
        if (information.containsKey("internal")) {
            this.setInternal(Boolean.valueOf((String) information.get("internal")));
        }
        if (information.containsKey("expand")) {
            this.setExpand(Boolean.valueOf((String) information.get("expand")));
        }
        // Last of the keys; each key sets only its own field, so the order of these checks has no
        // effect on the result.
        if (information.containsKey("callpostaction")) {
            this.setCallPostAction(Boolean.valueOf((String) information.get("callpostaction")));
        }
    }
}
