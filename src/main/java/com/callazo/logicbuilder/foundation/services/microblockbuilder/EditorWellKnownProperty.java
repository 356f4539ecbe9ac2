/*
 * Holds, for one well-known property constant, the list of property paths mapped to it plus a
 * "confirmed empty" flag, and checks them as a group. validate flags an error when a constant that
 * allows one property has several, when any path is invalid or duplicated, or when the
 * confirmed-empty flag disagrees with whether the list is empty. The inner Property wraps a single
 * path and its display key. Adding, removing, re-pathing and confirmEmpty each mark the editor
 * modified, revalidate here, have the editor revalidate all well-known properties, and send
 * WELL_KNOWN_PROPERTY_CHANGE. addToWellKnownProperties writes the state back into a
 * WellKnownProperties collection.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayNameInstance;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;

import java.util.ArrayList;
import java.util.List;

public class EditorWellKnownProperty
{
    private MicroblockDefinitionEditor microblockDefinitionEditor;
    private WellKnownProperty constant;
    /**
     * The same list object is returned by getProperties and read by validate.
     */
    private List<Property> properties = new ArrayList<>();
    private boolean confirmedEmpty; // if marked as confirmed empty, the list must be empty
    private boolean hasError;
    /**
     * Set by validate and shown in the label when a single-property constant has more than one
     * entry.
     */
    private boolean hasTooManyProperites = false;
    private String displayText;

    /**
     * @param wellKnownConstant the constant associated with this property
     * @param microblockDefinitionEditor strategy for editing pathable objects
     * @param properties a list of the well known property paths (paths to a property in the microblock or its
     *                   children)
     * @param confirmedEmpty is this property marked confirmed empty. If marked confirmed empty, then the list of
     *                       properties must also be empty
     */
    public EditorWellKnownProperty(MicroblockDefinitionEditor microblockDefinitionEditor, WellKnownProperty wellKnownConstant, List<PathWithDisplayName> properties, boolean confirmedEmpty)
    {
        this.constant = wellKnownConstant;
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        this.confirmedEmpty = confirmedEmpty;
        // Each path is wrapped in a Property, whose constructor checks the path through the editor
        // right away.
        for(PathWithDisplayName pathWithDisplayName : properties)
        {
            Property property = new Property(pathWithDisplayName, pathWithDisplayName.getDisplayNameKey(), microblockDefinitionEditor);
            this.properties.add(property);
        }

        // Runs after the whole list is built, so the count and duplicate checks see every entry.
        this.validate();
    }

    public List<Property> getProperties()
    {
        return properties;
    }

    public boolean hasError()
    {
        return hasError;
    }

    /**
     * Recomputes the group error from scratch. Example: a constant that cannot have multiple
     * properties, two distinct valid paths, confirmedEmpty false: too many properties, so hasError
     * is true.
     */
    private void validate()
    {
        hasError = false;
        hasTooManyProperites = false;
        if (!this.constant.canHaveMultipleProperties())
        {
            if (properties.size() > 1)
            {
                hasTooManyProperites = true;
                hasError = true;
            }
        }
        // Each entry clears its own duplicate mark on its turn and then re-marks itself and its
        // match if a path repeats, so marks left over from earlier runs are cleared.
        for (Property property : properties)
        {
            if (!property.isValidPath())
                hasError = true;
            if (property.checkForDuplicates(properties))
                hasError = true;
        }
        if (confirmedEmpty != properties.isEmpty())
            hasError = true; // claims used but is not or visa versa
        rebuildDisplayText();
    }

    /**
     * Writes the confirmed-empty flag and each path with its display key, whether or not hasError
     * is set.
     */
    void addToWellKnownProperties(WellKnownProperties wellKnownProperties)
    {
        wellKnownProperties.setConfirmedEmpty(constant, confirmedEmpty);
        for (Property property : properties)
            wellKnownProperties.put(constant, new PathWithDisplayNameInstance(property.getPath(), property.displayNameKey));
    }

    /**
     * Setting the same value returns early, so the editor is not marked modified.
     */
    public void confirmEmpty(boolean empty)
    {
        if (empty == confirmedEmpty)
            return; // unchanged so ignore.
        confirmedEmpty = empty;
        microblockDefinitionEditor.setIsModified();
        validate();
        microblockDefinitionEditor.validateWellKnownProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
    }

    public String getDescription()
    {
        return constant.getDescription();
    }

    /**
     * Implements a Pathable Property object for a well known property
     */
    public class Property implements Pathable
    {
        private Path path;
        /**
         * Null for entries added through addWellKnownProperty; rebuildDisplayText then leaves out
         * the quoted key.
         */
        private String displayNameKey;  // Never validated so may be anything.
        /**
         * Computed only in the constructor and setPath, by asking the editor whether the path is
         * valid.
         */
        private boolean isValidPath;
        private boolean isDuplicate;
        private String displayText;

        /**
         * Constructs a new Editor Property for this wellKnownProperty
         * @param path the path
         * @param displayNameKey the display name resource key
         * @param microblockDefinitionEditor the editor used to validate the path
         */
        public Property(Path path, String displayNameKey, MicroblockDefinitionEditor microblockDefinitionEditor)
        {
            this.path = path;
            this.displayNameKey = displayNameKey;
            this.isValidPath = microblockDefinitionEditor.isValidPath(path);
            rebuildDisplayText();
        }

        public String toString()
        {
            return displayText;
        }

        public boolean isValidPath()
        {
            return isValidPath;
        }

        public boolean isDuplicate()
        {
            return isDuplicate;
        }

        public String getDisplayNameKey()
        {
            return displayNameKey;
        }

        /**
         * An invalid path takes precedence over a duplicate in the label. Example: key "k", valid
         * but repeated path p gives "'k'    [Duplicate Path] p".
         */
        private void rebuildDisplayText()
        {
            displayText = "";
            if (displayNameKey != null)
                displayText += "'" + displayNameKey + "'    ";
            if (isValidPath && !isDuplicate)
                displayText += path.toString();
            else if (!isValidPath)
                displayText += "[Invalid Path] " + path.toString();
            else
                displayText += "[Duplicate Path] " + path.toString();
        }

        public void remove()
        {
            // Removal goes through the owning object so the list, validation and notification stay
            // together.
            EditorWellKnownProperty.this.removeEditorPath(this);
        }

        /**
         * Compares paths with Path.equals, skips itself, and marks both sides of any match,
         * rebuilding the other entry's label so it shows the duplicate too.
         */
        private boolean checkForDuplicates(List<Property> list)
        {
            isDuplicate = false;
            for (Property property : list)
            {
                if (property == this)
                    continue; // don't duplicate with self
                if (property.path.equals(path))
                {
                    isDuplicate = true;
                    property.isDuplicate = true;
                    property.rebuildDisplayText();
                }
            }
            rebuildDisplayText();
            return isDuplicate;
        }

        public Path getPath()
        {
            return path;
        }

        public void setPath(Path newPath)
        {
            this.path = newPath;
            this.isValidPath = microblockDefinitionEditor.isValidPath(newPath);
            // The outer validate re-checks the count, duplicates and confirmed-empty state with
            // the new path in place.
            EditorWellKnownProperty.this.validate();
            rebuildDisplayText();
            microblockDefinitionEditor.setIsModified();
            microblockDefinitionEditor.validateWellKnownProperties();
            microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
        }

        public boolean hasError()
        {
            // Reflects only this entry's own checks, not the group's count or confirmed-empty
            // state.
            return !isValidPath || isDuplicate;
        }
    }

    public void addWellKnownProperty(ImmutableProperty property, SelectAttributeInteraction userInteraction)
    {
        // The user picks an attribute with "value" as the default; null means cancelled.
        String attribute = microblockDefinitionEditor.promptForAttribute(userInteraction, "value", property);
        if (attribute == null)
            return; // user canceled operation
        Path newPath = new PathInstance(microblockDefinitionEditor.getXPath(property), attribute);
        // New entries get no display name key.
        Property newEditorPath = new Property(newPath, null, microblockDefinitionEditor);
        if (properties.contains(newEditorPath))
            return; // already in list so ignore (silently)
        properties.add(newEditorPath);
        microblockDefinitionEditor.setIsModified();
        this.validate();
        microblockDefinitionEditor.validateWellKnownProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
    }

    private void removeEditorPath(Property path)
    {
        // List.remove matches by equals, which Property does not override, so only this same
        // instance is removed.
        if (!properties.remove(path))
            return; // path was not in list so ignore
        microblockDefinitionEditor.setIsModified();
        this.validate();
        microblockDefinitionEditor.validateWellKnownProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
    }

    /**
     * Describes the constant, whether it is marked as used, and each of its properties.
     */
    public String getDetails()
    {
        StringBuffer details = new StringBuffer();
        details.append(constant.toString()).append("\n");
        if (confirmedEmpty)
            details.append("Marked as NOT used\n");
        else
            details.append("Marked as used\n");
        // Property labels are appended back to back without separators.
        for (Property property : properties)
        {
            details.append(property.toString());
        }
        return details.toString();
    }

    public String toString()
    {
        return displayText;
    }

    /**
     * Builds the group label: the constant, a note when there are too many properties, and a note
     * when the confirmed-empty flag and the list disagree.
     */
    private void rebuildDisplayText()
    {
        StringBuffer displayText = new StringBuffer();
        displayText.append(constant.toString());
        if (hasTooManyProperites)
            displayText.append(" (Only one property allowed) ");
        if (confirmedEmpty != properties.isEmpty())
        {
            if (confirmedEmpty)
                displayText.append(" (Marked as NOT used but has properties)");
            else
                displayText.append(" (Marked as used but has NO properties)");
        }
        this.displayText = displayText.toString();
    }

    public WellKnownProperty getConstant()
    {
        return constant;
    }
}
