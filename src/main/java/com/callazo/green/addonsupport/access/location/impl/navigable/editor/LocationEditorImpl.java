/*
 * Reads and writes the editable attributes of one core node: user data, icon, reference name and
 * display name. Icons are stored with an add-on prefix and returned without it, through a
 * formatter created on each call from the current add-on name. The user-data and icon setters
 * rethrow checked data-value failures as RuntimeException. The reference-name setter checks the
 * node's siblings and the name's content before changing the node.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.editor;

import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatter;
import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatterFactory;
import com.callazo.green.addonsupport.access.location.navigable.LocationEditor;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationEditorImpl implements LocationEditor {

    private CoreNode coreNode;
    private ReferenceNameValidator referenceNameValidator;
    private ProvidedIconFormatterFactory providedIconFormatterFactory;

    public LocationEditorImpl(CoreNode coreNode, ReferenceNameValidator referenceNameValidator, ProvidedIconFormatterFactory providedIconFormatterFactory) {
        this.coreNode = coreNode;
        this.referenceNameValidator = referenceNameValidator;
        this.providedIconFormatterFactory = providedIconFormatterFactory;
    }

    @Nullable
    public String getUserData() {
        return this.coreNode.getAttribute(CoreNode.OWNER_META);
    }

    /**
     * A CJDataValueException from the node becomes a RuntimeException whose message is "Invalid
     * value: " followed by the original message.
     */
    public void setUserData(@Nullable String userData) {
        try {
            this.coreNode.setAttribute(CoreNode.OWNER_META, userData);
        }
        catch (CJDataValueException cjDataValueException) {
            throw new RuntimeException("Invalid value: " + cjDataValueException.getMessage());
        }
    }

    /**
     * For add-on "maps", a stored "addonurl:/maps/pin.png" is returned as "pin.png". A missing
     * value, or one with any other prefix, is returned as null.
     */
    @Nullable
    public String getIconUrl() {
        String altIcon = this.coreNode.getAttribute(CoreNode.ALT_ICON);
        ProvidedIconFormatter providedIconFormatter = providedIconFormatterFactory.create();
        return providedIconFormatter.removePrefix(altIcon);
    }

    /**
     * Null removes the attribute instead of storing a value. A non-null value such as "pin.png" is
     * stored as "addonurl:/maps/pin.png" when the add-on is "maps".
     */
    public void setIconUrl(@Nullable String newValue) {
        try {
            if( newValue != null ) {
                ProvidedIconFormatter providedIconFormatter = providedIconFormatterFactory.create();
                String fullPath = providedIconFormatter.addPrefix(newValue);
                this.coreNode.setAttribute(CoreNode.ALT_ICON, fullPath);
            }
            else {
                this.coreNode.clearAttribute(CoreNode.ALT_ICON);
            }
        }
        catch (CJDataValueException cjDataValueException) {
            throw new RuntimeException("Invalid value: " + cjDataValueException.getMessage());
        }
    }

    @NotNull
    public String getReferenceName() {
        return this.coreNode.getReferenceName();
    }

    /**
     * Checks run in a fixed order: first uniqueness among the parent's children, then the
     * validator's content check. Either failure throws before the node is renamed, so the node is
     * never left with a rejected name.
     */
    public void setReferenceName(@NotNull String referenceName) {
        if( this.coreNode.getParent().hasChild(referenceName)) {
            throw new RuntimeException("Reference name ("+ referenceName +") must be unique");
        }
        EditorFieldError editorFieldError = referenceNameValidator.validateReferenceNameContent(referenceName);
        if( editorFieldError != null ) {
            throw new RuntimeException(editorFieldError.getMessage());
        }
        this.coreNode.setReferenceName(referenceName);
    }

    @NotNull
    public String getDisplayName() {
        return this.coreNode.getDisplayName();
    }

    public void setDisplayName(@NotNull String newValue) {
        this.coreNode.setDisplayName(newValue);
    }
}
