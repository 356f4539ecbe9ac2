/*
 * Wraps one visible property of a microblock definition for the editor, built either from a
 * property picked in the editor or from a stored VisibleProperty. validate() recomputes the
 * validity flags and then the display label from the current path, attribute, GQL override, editor
 * type and ViewBuilder control. Each edit changes a field and marks the editor modified.
 * renameProperty, setPath and editOverriddenGQLExpression also revalidate this entry, have the
 * editor revalidate all visible properties, and send VISIBLE_PROPERTY_CHANGE.
 * createVisibleProperty turns the edited state back into the stored form, and
 * getMostSevereErrorLevel maps the flags to a severity.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.ResourceAssociation;

import java.util.Objects;

public class EditorVisibleProperty implements Pathable
{
    /**
     * The property the path points to; validate replaces it whenever the xpath resolves, and it
     * stays null for a stored entry whose path is missing or does not resolve.
     */
    ImmutableProperty property;
    String displayNameResourceKey;
    String propertyXPath;
    String attribute;
    EditorType editorType;
    String viewBuilderControl;
    /**
     * Null means no override; editOverriddenGQLExpression stores null rather than a blank string.
     */
    String overriddenGQLExpression;
    boolean isCommon = false;
    /**
     * Each of these flags starts false and is recomputed by validate, except hasDuplicate, which
     * validate neither resets nor sets.
     */
    boolean hasValidPath = false;
    boolean hasValidResourceKey = false;
    boolean hasDuplicate = false;
    boolean hasValidGQLExpression = false;
    boolean hasValidTypeOrControl = false;
    private MicroblockDefinitionEditor microblockDefinitionEditor;
    /**
     * Label cached by updateName at the end of every validate call.
     */
    private String name;

    /**
     * Builds an entry from a property chosen in the editor; the path and display key are derived
     * here rather than passed in.
     */
    EditorVisibleProperty(MicroblockDefinitionEditor microblockDefinitionEditor, ImmutableProperty property, String attribute,
                          EditorType editorType, String overriddenGQLExpresion, String viewBuilderControl)
    {
        this.viewBuilderControl = viewBuilderControl;
        this.overriddenGQLExpression = overriddenGQLExpresion;
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        this.editorType = editorType;
        this.property = property;
        // The display key comes from the property's "reference-name" attribute: a real resource
        // key when one is associated, otherwise the plain display name.
        ResourceAssociation info = microblockDefinitionEditor.getDisplayNameInfo(property.getAttribute("reference-name"));
        if (info.isResourceKey())
            displayNameResourceKey = info.getReferenceName();
        else
            displayNameResourceKey = info.getDisplayName();
        propertyXPath = microblockDefinitionEditor.getXPath(property);
        this.attribute = attribute;
        // validate must run last because it reads every field set above and may replace property
        // with what the xpath resolves to.
        validate();
    }

    /**
     * Rebuilds an editor entry from a stored VisibleProperty; property itself is left for validate
     * to resolve from the xpath.
     */
    public EditorVisibleProperty(MicroblockDefinitionEditor microblockDefinitionEditor, VisibleProperty visibleProperty)
    {
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        displayNameResourceKey = visibleProperty.getDisplayNameResourceKey();
        // Without a stored path, propertyXPath and attribute stay null, so a standard property
        // gets hasValidPath false.
        if (visibleProperty.getPath() != null)
        {
            propertyXPath = visibleProperty.getPath().getPath();
            attribute = visibleProperty.getPath().getAttribute();
        }
        isCommon = visibleProperty.isCommon();
        editorType = visibleProperty.getEditorType();
        overriddenGQLExpression = visibleProperty.getOverriddenGqlExpression();
        viewBuilderControl = visibleProperty.getViewBuilderControl();
        validate();
    }

    /**
     * Resets the flags, then checks by kind: a standard property (no ViewBuilder control) needs a
     * resolvable path with the attribute, a GQL expression and an editor type; a ViewBuilder
     * property needs no path, no override and no type. Example: xpath resolves, attribute "value"
     * exists, no override, the editor maps it to a non-empty GQL string, editorType set: path, GQL
     * and type are all valid.
     */
    void validate()
    {
        hasValidPath = false;
        hasValidResourceKey = false;
        hasValidGQLExpression = false;
        hasValidTypeOrControl = false;
        // A property with a ViewBuilder control must have no path, no GQL override and no editor type
        boolean isStandardProperty = viewBuilderControl == null;
        if (isStandardProperty)
        {
            if (propertyXPath == null)
                hasValidPath = false;
            else
            {
                // The xpath is evaluated against the editor's default properties; a null result
                // leaves both the path and GQL flags false.
                Hierarchy hierarchy = ExpressionParser.evaluateToHierarchy((Hierarchy)microblockDefinitionEditor.
                        getDefaultProperties(), propertyXPath, false);
                if (hierarchy != null)
                {
                    property = (ImmutableProperty)hierarchy;
                    // xpath evaluates to a property, but also check if it has the named attribute (if the attribute name is
                    // modified in the XML, it will fail the next test, otherwise the GQL mapping will fail below so no
                    // need to explicitly test for attribute == null here)
                    hasValidPath = property.getAttribute(attribute) != null;
                    // A blank override counts as absent here, so the check falls back to the GQL
                    // mapping the editor derives from the property and attribute.
                    if (overriddenGQLExpression != null && !overriddenGQLExpression.trim().equals(""))
                        hasValidGQLExpression = true;
                    else
                    {
                        String gql = microblockDefinitionEditor.getGQLExpression((Property)property, attribute);
                        if (gql != null && !gql.equals(""))
                            hasValidGQLExpression = true;
                    }
                }
            }
            hasValidTypeOrControl = editorType != null;
        }
        else
        {
            // In this branch only a null override passes, so even a blank, non-null override is
            // reported as invalid.
            hasValidPath = propertyXPath == null;
            if (overriddenGQLExpression == null)
                hasValidGQLExpression = true;
            hasValidTypeOrControl = editorType == null;
        }
        // The resource key is checked for both kinds of property: it is valid when the language
        // info finds text for it.
        hasValidResourceKey = microblockDefinitionEditor.getLanguageInfo().getText(displayNameResourceKey) != null;
        // Must come after the flags are set, because the label reports each failed check.
        updateName();
    }

    public boolean isCommon()
    {
        return isCommon;
    }

    /**
     * Changing isCommon only marks the editor modified; no validity flag or label depends on it,
     * so nothing is revalidated.
     */
    public void setCommon(boolean commonValue)
    {
        isCommon = commonValue;
        microblockDefinitionEditor.setIsModified();
    }

    /**
     * Falls back to the raw xpath when no property has been resolved.
     */
    public String toString()
    {
        if (property == null)
            return propertyXPath;
        return property.getName() + ", " + (isCommon ? "common" : "uncommon") + " [" + propertyXPath + "]";
    }

    public String getDisplayNameResourceKey()
    {
        return displayNameResourceKey;
    }

    public String getPropertyXPath()
    {
        return propertyXPath;
    }

    public String getOverriddenGQLExpression()
    {
        return overriddenGQLExpression;
    }

    /**
     * True when any of the five checks fails; the same conditions drive getMostSevereErrorLevel.
     */
    public boolean hasErrors()
    {
        return ((!hasValidPath) || (!hasValidResourceKey) || hasDuplicate || !hasValidGQLExpression || !hasValidTypeOrControl);
    }

    public boolean hasValidPath()
    {
        return hasValidPath;
    }

    public boolean hasValidResourceKey()
    {
        return hasValidResourceKey;
    }

    public boolean hasDuplicate()
    {
        return hasDuplicate;
    }

    public boolean hasGQLExpression()
    {
        return hasValidGQLExpression;
    }

    public boolean isHasValidTypeOrControl()
    {
        return hasValidTypeOrControl;
    }

    /**
     * Entries without a resolved property are equal when their xpaths match (including both null);
     * otherwise isCommon and the property must match. The attribute, display key, type and GQL
     * override are not compared.
     */
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof EditorVisibleProperty))
            return false;
        EditorVisibleProperty other = (EditorVisibleProperty)o;
        if (other.property == null)
        {
            if (property != null)
                return false;
            return Objects.equals(other.propertyXPath, propertyXPath);
        }
        return (other.isCommon == isCommon) && other.property.equals(property);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Builds the label from the display text plus notes for each set option and each failed check.
     * Example: text "Amount", attribute "total", no control, path unresolved: "Amount (attribute:
     * 'total') Invalid Path: 'xpath.total'" followed by the missing GQL note.
     */
    private void updateName()
    {
        StringBuffer name = new StringBuffer();
        String displayName = microblockDefinitionEditor.getLanguageInfo().getText(displayNameResourceKey);
        if (displayName == null)
            name.append("Invalid Resource Key: '" + displayNameResourceKey + "'");
        else
            name.append(displayName);
        if (overriddenGQLExpression != null)
            name.append(" Overriden GQL: '" + overriddenGQLExpression + "'");
        if (editorType != null)
            name.append("  Type: '").append(editorType).append("'");
        if (viewBuilderControl != null)
            name.append("  ViewBuilder control: '").append(viewBuilderControl).append("'");
        // "value" is the default attribute, so it is left out of the label.
        if ((attribute != null) && !attribute.equals("value"))
            name.append(" (attribute: '").append(attribute).append("')");
        if (!hasValidPath)
        {
            if (viewBuilderControl == null)
                name.append(" Invalid Path: '" + propertyXPath + "." + attribute + "'");
            else
                name.append(" Properties are not valid when a ViewBuilder control is specified.");
        }
        if (!hasValidGQLExpression)
            name.append(" Has no GQL expression. If this is not under Core properties, it requires a GQL expression.");
        if (!hasValidTypeOrControl)
            name.append("The type or ViewBuilder control must be set, but not both.");
        if (hasDuplicate)
            name.append(" [Has Duplicate]");
        this.name = name.toString();
    }

    ImmutableProperty getProperty()
    {
        return property;
    }

    /**
     * Converts the current edit state into the persisted form; the validity flags are not carried
     * over.
     */
    public VisibleProperty createVisibleProperty()
    {
        return new VisibleProperty(displayNameResourceKey, propertyXPath, attribute, isCommon, editorType,
                overriddenGQLExpression, viewBuilderControl);
    }

    public void renameProperty(RenameInteraction userInteraction)
    {
        // A null answer means the user cancelled, and nothing is changed.
        String newDisplayName = userInteraction.promptForNewDisplayNameKey("Rename Visible Property", displayNameResourceKey,
                microblockDefinitionEditor.getResourceEditor());
        if (newDisplayName == null)
            return;

        displayNameResourceKey = newDisplayName;
        validate();
        // The editor re-checks every visible property, since a change to one entry can affect
        // checks that span the whole set.
        microblockDefinitionEditor.validateVisibleProperties();
        microblockDefinitionEditor.setIsModified();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_CHANGE);
    }

    public String getDetails()
    {
        StringBuffer details = new StringBuffer();
        // A null xpath or attribute shows up as the text "null".
        details.append("Path: " + propertyXPath + "." + attribute);
        String displayName = microblockDefinitionEditor.getLanguageInfo().getText(displayNameResourceKey);
        if (displayName == null)
            details.append("\nDisplay Name Resource Key (invalid): " + displayNameResourceKey);
        else
            details.append("\nDisplay Name Resource Key : " + displayNameResourceKey + " = " + displayName);

        if (isCommon)
            details.append("\nIs Common");
        else
            details.append("\nIs Not Common");
        return details.toString();
    }

    /**
     * Joins the path and attribute with a dot, e.g. "a/b" and "value" give "a/b.value".
     */
    public String getFullPath()
    {
        return propertyXPath + "." + attribute;
    }

    public Path getPath()
    {
        return new PathInstance(propertyXPath, attribute);
    }

    /**
     * The editor is marked modified before validation here; listeners are notified only after this
     * entry and the whole set have been revalidated.
     */
    public void setPath(Path path)
    {
        attribute = path.getAttribute();
        propertyXPath = path.getPath();
        microblockDefinitionEditor.setIsModified();
        this.validate();
        microblockDefinitionEditor.validateVisibleProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_CHANGE);
    }

    /**
     * EditGQLInteraction is used by the EditorVisibleProperty to perform an interaction with the user.
     */
    public interface EditGQLInteraction
    {
        /**
         * Asks the user for a new GQL expression
         * @param previousPartialExpression previously entered expression
         * @return the new GQL expression string; returns same string if nothing changed; returns null if canceled
         */
        String promptUserForNewOverriddenGQLExpression(String previousPartialExpression);
    }

    /**
     * Blank input clears the override to null. It returns without marking anything modified on
     * cancel, on blank input when there was no override, or on text identical to the current
     * override. Example: current "x", user enters "" gives null; current null, user enters "  "
     * changes nothing.
     */
    public void editOverriddenGQLExpression(EditGQLInteraction userInteraction)
    {
        // The prompt gets "" rather than null when no override exists.
        String currentGQL = (overriddenGQLExpression == null) ? "" : overriddenGQLExpression;
        String newGQLExpression = userInteraction.promptUserForNewOverriddenGQLExpression(currentGQL);
        if (newGQLExpression == null)
            return; // user canceled operation

        if (newGQLExpression.trim().equals(""))
        {
            if (overriddenGQLExpression == null)
                return; // nothing changed
            newGQLExpression = null;
        }
        else
        {
            if (newGQLExpression.equals(overriddenGQLExpression))
                return;
        }
        overriddenGQLExpression = newGQLExpression;
        microblockDefinitionEditor.setIsModified();
        validate();
        microblockDefinitionEditor.validateVisibleProperties();
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_CHANGE);
    }

    /**
     * Called when user chooses to the "Edit Type" action for a visible property. Prompts the user to select a type and
     * potentially changes the type to the selected value.
     */
    public void editType(MicroblockDefinitionDisplayedFieldEditor.EditorTypeInteraction userInteraction)
    {
        EditorType newEditorType = userInteraction.getEditorType(editorType, EditorType.getAllEditorTypes());
        if (newEditorType == null)
            return;  // User canceled operation without changing the type.

        // Compared by identity, so choosing the current type again is a no-op.
        if (newEditorType == editorType)
            return;  // User did not change the type.

        // Only this entry is revalidated and the editor marked modified; the whole set is not
        // re-checked and no change notification is sent.
        editorType = newEditorType;
        validate();
        microblockDefinitionEditor.setIsModified();
    }

    /**
     * Starts at NONE and folds in one level per failed check: an unresolved resource key alone
     * gives WARNING, while a bad path, a duplicate, a missing GQL expression or a wrong
     * type/control combination adds FATAL.
     */
    public ErrorLevel getMostSevereErrorLevel()
    {
        ErrorLevel errorLevel = ErrorLevel.NONE;
        if(!this.hasValidResourceKey())
            errorLevel = ErrorLevel.getMostSevereErrorLevel(errorLevel, ErrorLevel.WARNING);
        if (!this.hasValidPath())
            errorLevel = ErrorLevel.getMostSevereErrorLevel(errorLevel, ErrorLevel.FATAL);
        if (this.hasDuplicate())
            errorLevel = ErrorLevel.getMostSevereErrorLevel(errorLevel, ErrorLevel.FATAL);
        if (!this.hasGQLExpression())
            errorLevel = ErrorLevel.getMostSevereErrorLevel(errorLevel, ErrorLevel.FATAL);
        if (!this.hasValidTypeOrControl)
            errorLevel = ErrorLevel.getMostSevereErrorLevel(errorLevel, ErrorLevel.FATAL);
        return errorLevel;
    }
}
