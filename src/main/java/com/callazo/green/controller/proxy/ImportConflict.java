package com.callazo.green.controller.proxy;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;

import java.text.MessageFormat;

/**
 * This class is used by ImportConflictListener to store information
 * about the conflict.
 */
public class ImportConflict {
    /**
     * Holds one import conflict; the old value is kept so the details can be rebuilt when the new
     * value changes.
     */
    private ProxyConflictConstant code;
    private String userMessage;
    private String details;
    private String oldValue;
    private CoreNode node;

    /**
     * Creates new class and sets conflict information.
     */
    public ImportConflict(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue, PropertyResource properties) {
        this.code = code;
        this.node = node;
        // Must be set before setNewValue, which reads it to build the details.
        this.oldValue = oldValue;
        this.userMessage = createUserMessage(properties);
        setNewValue(newValue);
    }

    /**
     * Creates new class and sets conflict information.
     */
    public ImportConflict(ProxyConflictConstant code, CoreNode node, String message, PropertyResource properties) {
        this.code = code;
        this.node = node;
        this.userMessage = createUserMessage(properties);
        // Problems leave oldValue null, so a later setNewValue would show the old value as null.
        this.details = message;
    }

    /**
     * Gets node that caused the conflict.
     *
     * @return CoreNode
     */
    public CoreNode getCoreNode() {
        return node;
    }

    /**
     * Sets core node.
     *
     * @param node New node.
     */
    public void setCoreNode(CoreNode node) {
        this.node = node;
    }

    /**
     * Returns conflict constant code.
     */
    public ProxyConflictConstant getCode() {
        return this.code;
    }

    /**
     * Returns details about the conflict.
     */
    public String getDetails() {
        return this.details;
    }

    /**
     * Returns message to the user describing the conflict.
     */
    public String getUserMessage() {
        return this.userMessage;
    }

    private String createUserMessage(PropertyResource properties) {
        // first we get the localized resource that contains the message 
        String userMessage = properties.lookup(this.code.toString());
        return userMessage;
    }

    /**
     * Sets new details of the conflict from the original and the new value.
     */
    public void setNewValue(String newValue) {
        // Overwrites any earlier details, including a free-text problem message.
        this.details = MessageFormat.format(LibraryResource.LIBRARY_IMPORT_CONFLICT_DETAILS,oldValue,newValue);
    }
}
