package com.callazo.green.controller.proxy;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;

import java.text.MessageFormat;

/**
 * This class is used by ExportConflictListener to store information
 * about the conflict.
 */
public class ExportConflict {
    /**
     * Holds one export conflict; the user message is looked up once when the conflict is created,
     * so a later change of the code does not change it.
     */
    private ProxyConflictConstant code;
    private String userMessage;
    private String details;
    private CoreNode node;

    /**
     * Creates new class and sets conflict information.
     */
    public ExportConflict(final ProxyConflictConstant code, 
                              final CoreNode node, 
                              final String oldValue, 
                              final String newValue,
                              PropertyResource properties) {
        this.code = code;
        this.node = node;
        this.userMessage = createUserMessage(properties);
        // Quotes are doubled in the pattern, so the old and new values show in single quotes, e.g.
        // ''a'' and ''b'' give Original value: 'a'. New Value: 'b'.
        this.details = MessageFormat.format(LibraryResource.LIBRARY_IMPORT_CONFLICT_DETAILS,oldValue,newValue);
    }

    /**
     * Creates new class and sets conflict information.
     */
    public ExportConflict(final ProxyConflictConstant code, 
                              final CoreNode node, 
                              final String message,
                              PropertyResource properties) {
        this.code = code;
        this.node = node;
        this.userMessage = createUserMessage(properties);
        // Problems carry free text as details instead of an old/new value pair.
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
    public void setCoreNode(final CoreNode node) {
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

    /**
     * Looks the message up by the conflict code's text in the given resource; properties and code
     * must be non-null.
     */
    private String createUserMessage(PropertyResource properties){
        // first we get the localized resource that contains the message 
        String userMessage = properties.lookup(this.code.toString());
        return userMessage;
    }
}
