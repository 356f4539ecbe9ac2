package com.callazo.green.web.ajax.bean;

/**
 * One error (or information, when infoOnly) shown to the user: the message and its details. An
 * element of UserErrorRoot.
 */
public class UserError {
    private String message;
    private String detailText;
    private boolean infoOnly;

    /**
     * Leaves message and detailText null and infoOnly false. The setters fill them in afterwards.
     */
    public UserError() {
    }

    /**
     * Values are stored as given. Nulls are kept.
     */
    public UserError(String message, String detailText, boolean infoOnly) {
        this.message = message;
        this.detailText = detailText;
        this.infoOnly = infoOnly;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public boolean isInfoOnly() {
        return infoOnly;
    }

    public void setInfoOnly(boolean infoOnly) {
        this.infoOnly = infoOnly;
    }
}
