/*
 * Abstract base for actions the tree web client asks for. It holds the tree family plus the user's
 * session, locale and text resource that handleAction implementations use.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ui.UserSession;

import java.util.Locale;
import java.util.Map;

public abstract class TreeClientAction {
    TreeFamily family;
    UserSession userSession;
    Locale locale;
    PropertyResource resource;

    public abstract void handleAction(Map jumpInformation);

    public TreeFamily getFamily() {
        return family;
    }

    public void setFamily(TreeFamily family) {
        this.family = family;
    }

    /**
     * Must run before getLocale or getResource return anything. The operator's locale falls back
     * to English and selects the StaticText resource.
     */
    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
        this.locale = this.userSession.getOperator().getUserLocale();
        if (this.locale == null)
            this.locale = Locale.ENGLISH;
        this.resource = new PropertyResource(this.locale, "StaticText");
    }

    public UserSession getUserSession() {
        return this.userSession;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public PropertyResource getResource() {
        return this.resource;
    }

}
