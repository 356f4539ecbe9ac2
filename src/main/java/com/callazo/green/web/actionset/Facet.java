/*
 * Models one page entry, the leaf under an ActionInstance, as a name, display name, hover text,
 * view privilege and an ActionInfo. The ActionInfo supplies the base URL and the disabled and
 * hidden flags, and it also answers existence and URI questions. A base URL under "/_" but outside
 * "/_common" marks a built-in page. Built-in pages start with redirect on and skip existence
 * checks. The parent link must be set through setParent before doesBaseDocumentExist is called.
 * Equality compares only the ActionInfo.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.ui.UserSession;

import org.jetbrains.annotations.NotNull;

public class Facet implements ActionSetItem {
    private String displayName;
    private String name;
    private String hovertext;
    /**
     * Default view privilege used by isViewable until setViewPriv replaces it.
     */
    private int viewPriv = 1000;
    private ActionInfo actionInfo;
    private ActionInstance parent;
    private boolean redirect;
    private boolean isBuiltinPage;


    public Facet(String name, String displayName, String hovertext, ActionInfo actionInfo) {
        this.name = name;
        this.displayName = displayName;
        this.hovertext = hovertext;
        this.actionInfo = actionInfo;
        // For example, "/_foo/page.jsp" is built in, while "/_common/x.jsp" and "/pages/x.jsp" are
        // not. Redirect starts equal to this flag but can be changed later.
        isBuiltinPage = checkForBuiltin(actionInfo);
        redirect = isBuiltinPage;
    }

    private boolean checkForBuiltin(ActionInfo actionInfo) {
        String baseUrl = actionInfo.getBaseUrl();
        return baseUrl != null && baseUrl.startsWith("/_") && !baseUrl.startsWith("/_common");
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public String getHoverText() {
        return hovertext == null ? "" : hovertext;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean hasPath() {
        // A non-checkable info counts as having a path even when its base URL is null.
        if (!actionInfo.isActionInfoCheckable())
            return true;
        return actionInfo.getBaseUrl() != null;
    }

    public boolean doesBaseDocumentExist(UserSession us) {
        if (isBuiltinPage)
            return true; //built-in pages should not be tested for anything
        // Needs the parent chain up to the Action. Existence is checked only for the graphics and
        // properties actions (case-insensitive); any other action is assumed to exist.
        String action = parent.getParentActionCategory().getParentAction().getName();
        if (action.equalsIgnoreCase("graphics") || action.equalsIgnoreCase("properties"))
            return actionInfo.checkActionInfoExistence(us.getOperator(), us.getUITypeString());
        return true;
    }

    public String getBaseDocumentPath() {
        return actionInfo.getFileInfo().getNameRelativeToRoot();
    }

    public String getPath(UserSession us) {
        return actionInfo.getRelativeUri(us.getOperator(), us.getUITypeString());
    }

    public ActionInfo getActionInfo() {
        return actionInfo;
    }

    public boolean isDisabled() {
        // A missing base URL forces disabled whatever the info's own flag says. An instance whose
        // facets all lack a URL is therefore treated as disabled by
        // ActionSetFactory.updateDisabled.
        if (actionInfo.getBaseUrl() == null)
            return true;
        return actionInfo.isDisabled();
    }

    /**
     * Check the hidden attribute and the privileges to determine if this facet can be viewed by the operator
     */
    public boolean isViewable(ActionLocation location) {
        //If we're hidden, it's not viewable
        if (actionInfo.isHidden())
            return false;
        // Hidden always wins; otherwise the location decides using viewPriv (1000 unless
        // overridden).
        return location.hasPrivilege(viewPriv);
    }

    public void setViewPriv(int viewPriv) {
        this.viewPriv = viewPriv;
    }

    public ActionInstance getParentActionInstance() {
        return parent;
    }

    void setParent(ActionInstance instance) {
        this.parent = instance;
    }

    public String toString() {
        return getName() + " (" + getDisplayName() + ") disabled=" + isDisabled() +
                " basepath=" + actionInfo.getBaseUrl();
    }

    @Override
    public boolean equals(Object obj) {
        Facet f;
        if (obj instanceof Facet) {
            if ((f = (Facet) obj) != null) {
                // Two facets with different names are equal if they share an equal ActionInfo.
                if (actionInfo.equals(f.actionInfo))
                    return true;
            }
        }
        return false;
    }

}
