package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.List;

/**
 * Used to fix the path of paths that no longer validate.
 *  
 */
public class FixPathEditor {
    /**
     * Captured once from the pathable at construction and never changed, so later guesses always
     * start from the path as it was before editing.
     */
    private Path originalPath;
    private Pathable pathable;
    private MicroblockDefinitionEditor editor;
    private Interaction interaction;
    private String newPath;
    private String newAttribute;
    private ImmutableProperty newProperty;

    /**
     * Interface for the user interaction used when fixing the path of a predecessor, value expression argument, or test instance argument.
     */
    public interface Interaction {
        public void editPath(FixPathEditor fixpathEditor);
        public void availableAttributesHaveChanged(List names, String defaultElement);
        public void newPathHasChanged(String newPath);
    }

    public FixPathEditor(Pathable pathable, MicroblockDefinitionEditor editor, Interaction interaction) {
        this.pathable = pathable;
        this.originalPath = pathable.getPath();
        this.editor = editor;
        this.interaction = interaction;
        // Seeded from the original path so the old attribute stays selected when the guessed
        // property still offers it.
        this.newAttribute = originalPath.getAttribute();
        initializeNewPath();
    }

    /**
     * Initializes the new path based on the current value of the new property.
     */
    private void initializeNewPath() {
        // Only the constructor reaches here with a null property; after setNewProperty the
        // caller's choice is used instead of a guess.
        if (newProperty == null) {
            newProperty = guessAtNewProperty();
        }
        newPath = editor.getXPath(newProperty);
        // Must precede the path notification: it may replace newAttribute, which the path sent in
        // newPathHasChanged must then carry.
        notifyAttributesHaveChanged();
        interaction.newPathHasChanged(getNewPathAsString());
    }

    /**
     * Starts the UI process for editing a path.
     */
    public void beginEdit() {
        interaction.editPath(this);
    }

    /**
     * Notifies the UI that the available attributes have changed.
     */
    private void notifyAttributesHaveChanged() {
        List attributeNames = newProperty.getAttributeNames();
        String defaultElement = null;
        // With no attribute names the attribute becomes null, and the path string then ends in
        // ".null".
        if (attributeNames.size() != 0) {
            defaultElement = newAttribute;
            if (! attributeNames.contains(defaultElement)) {
                // Falls back to the first listed name when the current attribute is not offered,
                // e.g. names [a, b] with current c selects a.
                defaultElement = (String)attributeNames.get(0);
            }
        }
        newAttribute = defaultElement;
        interaction.availableAttributesHaveChanged(attributeNames, defaultElement);
    }

    /**
     * Tries to find the corresponding property in the new MicroblockDefinition
     *
     * @return The property to set newPath to (be its xPath plus the appropriate attribute) or the MicroblockDefinition's root property if no valid property can be found with the same path.
     */
    private ImmutableProperty guessAtNewProperty() {
        // Only the part of the original expression that still resolves is used, so the guess lands
        // on the deepest surviving property.
        String validExpressionPortion = editor.getValidExpressionPortion(originalPath);

        Hierarchy propertyValue = ExpressionParser.evaluateToHierarchy((Hierarchy)editor.getDefaultProperties(), validExpressionPortion, false);
        // A null result means nothing resolved; the root property stands in so the user always has
        // a starting point.
        if (propertyValue == null) {
            return editor.getDefaultProperties();
        } else {
            return (ImmutableProperty) propertyValue;
        }
    }

    /**
     * @return The original path as a string.
     */
    public String getOriginalPathAsString() {
        return originalPath.toString();
    }

    /**
     * @return The currently proposed new path by the user.
     */
    public String getNewPathAsString() {
        // Built from the xpath and attribute joined by a dot, e.g. "a.b" and "value" give
        // "a.b.value".
        return newPath + "." + newAttribute;
    }

    /**
     * @return The currently proposed new path.
     */
    public Path getNewPath() {
        return new PathInstance(newPath, newAttribute);
    }

    /**
     * Sets the new property and updates the new path.
     * @param newProperty The new property.
     */
    public void setNewProperty(ImmutableProperty newProperty) {
        this.newProperty = newProperty;
        initializeNewPath();
    }

    /**
     * Sets the new attribute.
     *
     * @param attribute The new attribute.
     */
    public void setNewAttribute(String attribute) {
        // Ignores names the current property does not have, so the attribute always belongs to
        // newProperty.
        if (newProperty.getAttribute(attribute) == null) return;
        // Skips the notification when nothing changed; this throws if newAttribute is null after a
        // property with no attributes.
        if (newAttribute.equals(attribute)) return;
        newAttribute = attribute;
        interaction.newPathHasChanged(getNewPathAsString());
    }

    /**
     * Save the changes to the path.
     */
    public void save() {
        // Nothing reaches the pathable until save, so abandoning the editor leaves the original
        // path in place.
        pathable.setPath(getNewPath());
    }

    /**
     * @return The root property of the new pathable object.
     */
    public ImmutableProperty getRootProperty() {
        return editor.getDefaultProperties();
    }

    /**
     * @return The editor that contains the path being fixed.
     */
    public MicroblockDefinitionEditor getEditor() {
        return editor;
    }
}
