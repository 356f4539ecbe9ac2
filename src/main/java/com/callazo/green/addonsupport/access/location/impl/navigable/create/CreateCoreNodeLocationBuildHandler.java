/*
 * Turns a finished location definition into a new node in the core data tree. When notified, it
 * resolves the parent from the session root and rejects a reference name that a child already uses
 * or that fails content validation. It then clones a fixed template node under the parent with
 * that name and copies the definition onto the clone: display names, owning add-on, user data,
 * location type and an optional icon. The parent path and session are fixed per instance, so one
 * handler serves one parent.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.create;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.access.location.impl.builder.DisplayNames;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuiltNotification;
import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatterFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

import java.util.Locale;

public class CreateCoreNodeLocationBuildHandler implements LocationBuiltNotification {
    private String pathToParent;
    private CoreDataSession session;
    private ReferenceNameValidator referenceNameValidator;
    private ProvidedIconFormatterFactory providedIconFormatterFactory;

    public CreateCoreNodeLocationBuildHandler(String pathToParent,
                                              CoreDataSession session,
                                              ReferenceNameValidator referenceNameValidator,
                                              ProvidedIconFormatterFactory providedIconFormatterFactory) {
        this.pathToParent = pathToParent;
        this.session = session;
        this.referenceNameValidator = referenceNameValidator;
        this.providedIconFormatterFactory = providedIconFormatterFactory;
    }

    @Override
    public void locationBuilt(VirtualLocationDefinition locationDefinition) {
        // Every failure, including a missing parent, a duplicate or invalid name, or a failed
        // clone, is printed and then passed on to the caller as an exception.
        try {
            CoreNode parentNode = getParent();
            validateReferenceName(parentNode, locationDefinition.getReferenceName());
            addNode(parentNode, locationDefinition);
        }catch(Exception e) {
            e.printStackTrace();
            // The original exception is kept as the cause, so errors already wrapped by addNode
            // arrive nested one level deeper.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private CoreNode getParent() {
        try {
            // The path is evaluated as an expression starting from the session root.
            return session.getRoot().evalToNode(pathToParent);
        } catch (CoreExpressionException e) {
            // Only the path is reported here; the CoreExpressionException is not attached as the
            // cause.
            throw new RuntimeException("Cannot location parent at '" + pathToParent + "'");
        }
    }

    private void validateReferenceName(CoreNode parentNode, String referenceName) {
        // Uniqueness is checked before the content rules, so a name that is both taken and
        // malformed reports the duplicate.
        if(parentNode.hasChild(referenceName)) {
            throw new RuntimeException("Reference name (" + referenceName + ") must be unique");
        }

        EditorFieldError editorFieldError = referenceNameValidator.validateReferenceNameContent(referenceName);

        // A null result means the name passed. Otherwise the validator's message becomes the
        // exception text.
        if(editorFieldError == null) {
            return;
        }

        throw new RuntimeException(editorFieldError.getMessage());
    }

    private void addNode(CoreNode parentNode, VirtualLocationDefinition locationDefinition){
        try {
            String defPath = "/defs/core/new_custloc";
            // The template is looked up from the parent's own session root, and every new location
            // starts as a copy of it.
            CoreNode cloneMaster = parentNode.getSession().getRoot().evalToNode(defPath);
            CoreNode newNode = cloneMaster.clone(parentNode, locationDefinition.getReferenceName());

            // Attributes are set after the clone is attached, and nothing here removes the clone
            // if a later step throws.
            setupNode(locationDefinition, newNode);
        } catch (Exception e) {
            throw new RuntimeException("Could not create node: ", e);
        }
    }

    private void setupNode(VirtualLocationDefinition locationDefinition, CoreNode newNode) throws CJDataValueException {
        setDisplayNames(locationDefinition, newNode);
        // The owner recorded is the extension name taken from the add-on info returned by the
        // static accessor.
        newNode.setAttribute(CoreNode.OWNER, AddOnInfoInternal.getAddOnInfoInternal().getExtension().getName());
        setUserData(locationDefinition, newNode);
        newNode.setAttribute(CoreNode.LOCATION_TYPE, locationDefinition.getLocationType().toString());
        setIcon(locationDefinition, newNode);
    }

    private void setIcon(VirtualLocationDefinition locationDefinition, CoreNode newNode) throws CJDataValueException {
        String altIconUrl = locationDefinition.getIconUrl();
        // Without an icon URL, the clone keeps whatever ALT_ICON value the template gave it.
        if(altIconUrl == null)
            return;
        // A new formatter is made on each call, and it adds its prefix to the URL to form the
        // stored path.
        String fullPath = providedIconFormatterFactory.create().addPrefix(altIconUrl);
        newNode.setAttribute(CoreNode.ALT_ICON, fullPath);
    }

    private void setDisplayNames(VirtualLocationDefinition locationDefinition, CoreNode newNode) {
        DisplayNames displayNames = locationDefinition.getDisplayNames();
        // The default name is set first, and then each locale listed in the definition gets its
        // own localized attribute.
        newNode.setDisplayName(displayNames.getDefaultDisplayName());
        for(Locale locale : displayNames.getLocales()) {
            setLocalizedDisplayName(newNode, displayNames, locale);
        }
    }

    private void setLocalizedDisplayName(CoreNode newNode, DisplayNames displayNames, Locale locale) {
        String displayName = displayNames.get(locale);
        NodeAttribute localizedAttribute = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, locale);

        // Locales that have no localized display-name attribute are skipped without any message.
        if(localizedAttribute == null)
            return;

        try {
            newNode.setAttribute(localizedAttribute, displayName);
        } catch (CJDataValueException e) {
            // A failure for one locale is printed and swallowed, so the remaining locales are
            // still set. The other setters let such errors propagate.
            e.printStackTrace();
        }
    }

    private void setUserData(VirtualLocationDefinition locationDefinition, CoreNode newNode) throws CJDataValueException {
        Object data = locationDefinition.getUserData();

        // Null user data leaves OWNER_META untouched. Otherwise the data's toString form is
        // stored, so only text is kept.
        if(data != null) {
            newNode.setAttribute(CoreNode.OWNER_META, data.toString());
        }
    }
}
