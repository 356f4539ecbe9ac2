/*
 * String keys used by the tree code and its web client: the attribute holding a node's dbid, the
 * client's sort field, request action names, item flags and client-side field names. The class
 * only holds constants and cannot be instantiated.
 */
package com.callazo.green.web.trees;

public final class TreeFamilyConstants {
    public static final String STORE_BY_ATTRIBUTE = "dbid"; //where we are holding the dbid
    public static final String CORE_SORT = "sort"; //names are stored in this on the client

    //webui calls
    public static final String WEBUI_REQCHILDREN = "reqchildren";
    public static final String WEBUI_ADD = "add";
    public static final String WEBUI_MOVE = "move";
    public static final String WEBUI_UPDATE = "update";
    public static final String WEBUI_DELETE = "delete";
    public static final String WEBUI_UNASSIGN = "unassign";
    public static final String WEBUI_DELETE_CONTROLLER = "deleteController";
    public static final String WEBUI_OPENCONFIG = "openconfig";
    /**
     * TreeSelectAction builds its selection message with this same "select" text as a literal.
     */
    public static final String WEBUI_SELECT = "select";
    public static final String WEBUI_JUMP = "goto";
    public static final String WEBUI_SELECTBYADDRESS = "selectbyaddress";
    public static final String NO_COMMIT = "no_commit";
    public static final String WEBUI_COMMIT = "commit";
    public static final String WEBUI_RESET = "reset";

    //webui items
    public static final String WEBUI_HAS_CHILDREN = "hasChildren";
    public static final String WEBUI_TRANSPARENT = "transparent";
    public static final String WEBUI_REQUESTED_CHILDREN = "requestedChildren";
    /**
     * TreeSelectAction reads the target tree id from the jump map under this key.
     */
    public static final String WEBUI_TREEID = "treeid";
    public static final String WEBUI_LINK_ID = "link";
    public static final String WEBUI_LINK_PARENTAGE = "linkParentage";

    // client side stuff
    public static final String CLIENT_PARENTID = "parentid";
    public static final String CLIENT_ID = "id";
    public static final String CLIENT_CLONE = "clone";
    public static final String CLIENT_PREVSIBLING = "preceeding_sibling";

    /**
     * Private, so the class serves only as a constant holder.
     */
    private TreeFamilyConstants(){}
}
