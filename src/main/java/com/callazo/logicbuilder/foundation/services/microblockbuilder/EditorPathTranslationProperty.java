package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

/**
 * EditorPathTranslationProperty is a class associated with MicroblockDefinitionEditor.
 * Its path is validated against the editor's default properties.
 *
 * It has a GQL Expression, a propertyXPath, and an attribute.
 */
public class EditorPathTranslationProperty implements Pathable {
    String gqlExpression;
    String propertyXPath;
    String attribute;

    private boolean isValidPath;
    private boolean isValidGQLExpression;
    private boolean hasDuplicate = false;

    private MicroblockDefinitionEditor microblockDefinitionEditor;

    private String toString;

    /**
     * Creates a EditorPathTranslationProperty object
     *
     * @param microblockDefinitionEditor The microblockDefinitionEditor. Used to bubble up changes,
     *                                   and also to validate this object.
     * @param gqlProperty                The GQLProperty to convert into this object.
     */
    public EditorPathTranslationProperty(MicroblockDefinitionEditor microblockDefinitionEditor,
                                         GQLProperty gqlProperty) {
        this.microblockDefinitionEditor = microblockDefinitionEditor;

        this.gqlExpression = gqlProperty.getGqlExpression();
        // The GQLProperty's Path is split into XPath and attribute; getPath later joins them again
        // into a new PathInstance.
        this.propertyXPath = gqlProperty.getPath().getPath();
        this.attribute = gqlProperty.getPath().getAttribute();

        validateThisSingly();
    }

    /**
     * Creates a EditorPathTranslationProperty object.
     *
     * @param microblockDefinitionEditor The microblockDefinitionEditor. Used to bubble up changes,
     *                                   and also to validate this object.
     * @param gqlExpression              The GQL expression.
     * @param propertyXPath              The path of the property.
     * @param attribute                  The attribute of the property.
     */
    public EditorPathTranslationProperty(MicroblockDefinitionEditor microblockDefinitionEditor,
                                         String gqlExpression, String propertyXPath, String attribute) {
        this.microblockDefinitionEditor = microblockDefinitionEditor;
        this.attribute = attribute;
        this.gqlExpression = gqlExpression;
        this.propertyXPath = propertyXPath;

        validateThisSingly();
    }

    /**
     * This method returns true if valid.
     *
     * @return This returns true if valid.
     */
    public boolean isValid() {
        return isValidPath && isValidGQLExpression && !hasDuplicate;
    }

    /**
     * A validateThisSingly method takes care of validating this object singly.
     */
    void validateThisSingly() {
        // Both flags start true and each check below can only set them false.
        isValidPath = true;
        isValidGQLExpression = true;

        // Check isValidPath at first

        Hierarchy hierarchy = ExpressionParser.evaluateToHierarchy((Hierarchy) microblockDefinitionEditor.getDefaultProperties(), propertyXPath, false);
        // A path counts as valid only when the XPath resolves in the editor's default properties
        // and the resolved node has the attribute.
        if (hierarchy == null)
            isValidPath = false;
        else
            isValidPath = hierarchy.getAttribute(attribute) != null;

        // A null or empty expression is invalid; no other parsing of the GQL text is done here.
        boolean isBad = (gqlExpression == null || "".equals(gqlExpression));
        if (isBad)
            isValidGQLExpression = false;

        updateToString();
    }


    public String getAttribute() {
        return attribute;
    }

    /**
     * Gets the value of the GQLExpression.
     *
     * @return The gqlExpression.
     */
    public String getGqlExpression() {
        return gqlExpression;
    }

    /**
     * Sets the value of the GQLExpression.
     *
     * @param gqlExpression The new GQL expression.
     */
    void setGqlExpression(String gqlExpression) {
        this.gqlExpression = gqlExpression;

        microblockDefinitionEditor.setIsModified();

        // The old validity is saved before the editor resets validation, so a change between valid
        // and invalid triggers a full pass over all path translation properties.
        boolean wasValid = isValidGQLExpression;
        // When the flag has not changed, only this object is checked again below.
        microblockDefinitionEditor.resetPathTranslationPropertiesValidation();
        if (wasValid != isValidGQLExpression)
            microblockDefinitionEditor.validatePathTranslationProperties();      // This forces the MicroblockDefinitionEditor to Fix up all of
        // the validation states for each object.

        validateThisSingly();

        // Next notify the editor ...
        microblockDefinitionEditor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
    }

    /**
     * Gets the value of the propertyXPath.
     *
     * @return A String value of the propertyXPath.
     */
    public String getPropertyXPath() {
        return propertyXPath;
    }

    /**
     * Creates a new instance of GQLProperty for this EditorPathTranslation.
     *
     * @return The new GQLProperty
     */
    public GQLProperty createGQLProperty() {
        return new GQLProperty(gqlExpression, propertyXPath, attribute);
    }

    /**
     * This method returns true if this EditorPathTranslationProperty has duplicates
     *
     * @return true if has duplicates
     */
    public boolean hasDuplicate() {
        return hasDuplicate;
    }

    /**
     * Gets a String represention representing the state of this object.
     *
     * @return The String.
     */
    public String getDetails() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Path: ").append(propertyXPath).append(".").append(attribute).append("\n");
        stringBuffer.append("GQL Expression: ").append(gqlExpression).append("\n");
        return stringBuffer.toString();
    }

    /**
     * Gets this xpath concatenated against this.attribute
     *
     * @return xpath + "." + attribute
     */
    public String getFullPath() {
        return propertyXPath + "." + attribute;
    }

    /**
     * Gets this.propertyXPath and this.attribute and combines them into
     * a Path object.
     *
     * @return A Path object of propertyXPath and attribute
     */
    public Path getPath() {
        // A new PathInstance is built on every call, so changing the returned Path does not change
        // this object.
        return new PathInstance(propertyXPath, attribute);
    }

    /**
     * Sets this.propertyXPath and this.attribute.
     *
     * @param newPath The Path which is broke down to propertyXPath and attribute
     */
    public void setPath(Path newPath) {
        // The editor is marked modified and all path translation properties are checked again
        // because a new path can create or remove duplicates.
        attribute = newPath.getAttribute();
        propertyXPath = newPath.getPath();

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();
        microblockDefinitionEditor.validatePathTranslationProperties();
    }

    /**
     * Sets the attribute
     *
     * @param attribute The attribute to assign to this object.
     */
    public void setAttribute(String attribute) {
        this.attribute = attribute;

        microblockDefinitionEditor.setIsModified();
        validateThisSingly();  // Inform this so that the toString is correct
        microblockDefinitionEditor.validatePathTranslationProperties();
    }


    /**
     * @param obj The object to compare with.
     * @return true if obj has the same GQL expression, property path and attribute.
     */
    public boolean equals(Object obj) {
        // Two null values count as equal for each field. hashCode is not overridden, so hash-based
        // collections do not use this equality.
        if (obj == this)
            return true;

        if (!(obj instanceof EditorPathTranslationProperty))
            return false;

        EditorPathTranslationProperty otherPathTranslationProperty = (EditorPathTranslationProperty) obj;

        if (otherPathTranslationProperty.gqlExpression == null && this.gqlExpression != null)
            return false;
        if (otherPathTranslationProperty.gqlExpression != null && !otherPathTranslationProperty.gqlExpression.equals(this.gqlExpression))
            return false;

        if (otherPathTranslationProperty.propertyXPath == null && this.propertyXPath != null)
            return false;
        if (otherPathTranslationProperty.propertyXPath != null && !otherPathTranslationProperty.propertyXPath.equals(this.propertyXPath))
            return false;

        if (otherPathTranslationProperty.attribute == null && this.attribute != null)
            return false;
        if (otherPathTranslationProperty.attribute != null && !otherPathTranslationProperty.attribute.equals(this.attribute))
            return false;

        return true;
    }

    /**
     * Gets the String representation of this property path translation
     *
     * @return The String.
     */
    public String toString() {
        return toString;
    }

    private void updateToString() {
        StringBuffer result = new StringBuffer();

        if (hasDuplicate)
            result.append("[Has Duplicate] ");

        // The full XPath and attribute are shown only when the path is invalid; otherwise only the
        // GQL expression is shown.
        if (!isValidPath) {
            result.append("[Invalid Path] '");
            result.append(propertyXPath).append(".").append(attribute);
            result.append("' ");
        }

        if (!isValidGQLExpression)
            result.append("[Invalid GQL Expression] ");

        result.append(gqlExpression);

        toString = result.toString();
    }


    /**
     * This method is only to be used by the MicroblockDefinitionEditor
     */
    public void clearDuplicateFlags() {
        // When the flag is already clear, the cached string is correct and is not rebuilt.
        if (!hasDuplicate)
            return;

        this.hasDuplicate = false;

        updateToString();
    }

    /**
     * This method is only to be used by the MicroblockDefinitionEditor
     */
    public void setHasDuplicate() {
        // The editor decides when objects are duplicates and sets the flag through this method;
        // the string is rebuilt straight away so the UI shows the mark.
        this.hasDuplicate = true;
        updateToString();
    }
}
