/*
 * Wraps a stored PropertyAssociation as an editable, self-validating entry for the microblock
 * definition editor. The constructor dispatches on the concrete association class to copy its
 * path, attribute and type-specific values, then validates. Validation checks that the path
 * resolves in the editor's default properties and carries the attribute, that values pass the
 * property's DisplayedFieldRule, and that every child link is valid. Callers set and clear the
 * duplicate flag through its public methods. createPropertyAssociation rebuilds an association
 * from the edited state, and the inner link class holds child links that validate themselves
 * against the same editor.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.BasicPropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.BoundedPropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.ChangeReferenceNamePropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.HardCodedPropertyAssociations;
import com.callazo.logicbuilder.foundation.microblock.HardCodedTrendPropertyAssociations;
import com.callazo.logicbuilder.foundation.microblock.LogicPropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.MappedValuePropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociationLink;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable editor-side model of one association; which fields are filled depends on the type chosen
 * in the constructor or in setValues.
 */
public class EditorPropertyAssociation {

    /**
     * Used to describe the various ways to create a PropertyAssociation
     */
    public enum Type {
        /**
         * Each constant matches one association class handled by the constructor; only Basic,
         * Logic and ReferenceName are checked against a displayed-field rule or rebuilt into a new
         * association.
         */
        Basic, Logic, ReferenceName, Bounded,
        MappedValuePropertyAssociation,
        WrappedValuePropertyAssociation,
        Trend
    }

    /**
     * Supplies property lookup by path, the default-properties hierarchy used to resolve paths,
     * language info for error text, and the editor-wide revalidation that setValues triggers.
     */
    private MicroblockDefinitionEditor editor;
    /**
     * Package-private child links; the constructor fills them only for basic and logic
     * associations, and addEditorPropertyAssociationLink and remove change them later.
     */
    List<EditorPropertyAssociationLink> editorLinks = new ArrayList<EditorPropertyAssociationLink>();

    private String path;
    private String attribute;
    private String triggerValue;
    /**
     * These three flags and hasDuplicate are combined in isValid; validateThisSingly recomputes
     * all but hasDuplicate.
     */
    private boolean isValidPath;
    private boolean childrenAreValid;
    private boolean hasDuplicate;
    private ImmutableProperty property;
    private Type type;
    /**
     * Set only for Logic associations and passed back unchanged when the association is rebuilt.
     */
    private LogicPropertyAssociation.Type logicType;
    private boolean valueIsValid;
    private String errorMessage;
    /**
     * trueValue and falseValue are filled only for Logic associations; both are checked against
     * the property's rule and written back by createPropertyAssociation.
     */
    private String trueValue;
    private String falseValue;
    /**
     * The original bounded object is kept and returned as is by createPropertyAssociation, so
     * edits made through setValues never reach it.
     */
    private BoundedPropertyAssociation boundedAssociation;

    public EditorPropertyAssociation(MicroblockDefinitionEditor editor, PropertyAssociation ppa) {
        this.editor = editor;

        // Exactly one initializer runs per concrete association class. Only the basic and logic
        // kinds copy child links. Bounded, mapped, wrapped and trend kinds keep path and
        // attribute, and their property stays null.
        if (ppa instanceof BasicPropertyAssociation) {
            initializeBasicPropertyAssociation((BasicPropertyAssociation) ppa);
        } else if (ppa instanceof LogicPropertyAssociation) {
            initializeLogicPropertyAssociation((LogicPropertyAssociation) ppa);
        } else if (ppa instanceof ChangeReferenceNamePropertyAssociation) {
            initializeReferenceNameAssociation((ChangeReferenceNamePropertyAssociation) ppa);
        } else if (ppa instanceof BoundedPropertyAssociation) {
            initializeBoundedAssociation((BoundedPropertyAssociation) ppa);
        }  else if (ppa instanceof MappedValuePropertyAssociation) {
            initializeMappedValueAssociation((MappedValuePropertyAssociation) ppa);
        } else if (ppa instanceof HardCodedPropertyAssociations.WrappedPropertyAssociation) {
            initializeWrappedPropertyAssociationAssociation((HardCodedPropertyAssociations.WrappedPropertyAssociation) ppa);
        } else if (ppa instanceof HardCodedTrendPropertyAssociations.TrendAssociation) {
            initializeTrendAssociation((HardCodedTrendPropertyAssociations.TrendAssociation) ppa);
        } else {
            // A null association also ends here, because instanceof is false for null, giving the
            // message "Unknown type: null".
            throw new RuntimeException("Unknown type: "+ppa);
        }

        // Runs only this entry's validation; unlike setValues, the editor is not asked to
        // revalidate all associations during construction.
        validateThisSingly();
    }

    /**
     * Builds a new Basic association with no child links; setValues validates it and then asks the
     * editor to revalidate every association.
     */
    public EditorPropertyAssociation(MicroblockDefinitionEditor microblockDefinitionEditor, ImmutableProperty property, String path, String attribute, String value) {
        this.editor = microblockDefinitionEditor;
        setValues(property, path, attribute, value, EditorPropertyAssociation.Type.Basic);
    }

    private void initializeBasicPropertyAssociation(BasicPropertyAssociation ppa) {
        this.type = Type.Basic;
        // The property is looked up by path alone, without the attribute, and may be null if the
        // editor has none for that path.
        Property property = editor.getProperty(ppa.getPath().getPath());

        this.path = ppa.getPath().getPath();
        this.attribute = ppa.getPath().getAttribute();
        this.triggerValue = ppa.getTriggerValue();

        this.property = property;

        populateChildren(ppa.getAssociations());
    }

    private void initializeLogicPropertyAssociation(LogicPropertyAssociation ppa) {
        this.type = Type.Logic;
        Property property = editor.getProperty(ppa.getPath().getPath());

        this.path = ppa.getPath().getPath();
        this.attribute = ppa.getPath().getAttribute();
        this.property = property;
        this.trueValue = ppa.getTrueValue();
        this.falseValue = ppa.getFalseValue();

        this.logicType = ppa.getType();
        populateChildren(ppa.getAssociations());

    }

    private void initializeReferenceNameAssociation(ChangeReferenceNamePropertyAssociation ppa) {
        this.type = Type.ReferenceName;
        Property property = editor.getProperty(ppa.getPath().getPath());

        this.path = ppa.getPath().getPath();
        this.attribute = ppa.getPath().getAttribute();
        this.property = property;
    }

    private void initializeBoundedAssociation(BoundedPropertyAssociation bpa) {
        this.type = Type.Bounded;
        this.boundedAssociation = bpa;

        this.path = bpa.getPath().getPath();
        this.attribute = bpa.getPath().getAttribute();
    }

    private void initializeMappedValueAssociation(MappedValuePropertyAssociation bpa) {
        this.type = Type.MappedValuePropertyAssociation;

        this.path = bpa.getPath().getPath();
        this.attribute = bpa.getPath().getAttribute();
    }

    private void initializeWrappedPropertyAssociationAssociation(HardCodedPropertyAssociations.WrappedPropertyAssociation wppa) {
        this.type = Type.WrappedValuePropertyAssociation;

        this.path = wppa.getPath().getPath();
        this.attribute = wppa.getPath().getAttribute();
    }

    private void initializeTrendAssociation(HardCodedTrendPropertyAssociations.TrendAssociation ppa) {
        this.type = Type.Trend;

        this.path = ppa.getPath().getPath();
        this.attribute = ppa.getPath().getAttribute();
    }

    /**
     * Replaces path, attribute, trigger value, property and type but keeps child links, true and
     * false values and logicType. A type other than Basic, Logic or ReferenceName makes validation
     * throw when the property has a displayed-field rule and the attribute is "value".
     */
    public void setValues(ImmutableProperty property, String path, String attribute, String triggerValue, Type type) {
        this.path = path;
        this.attribute = attribute;
        this.triggerValue = triggerValue;
        this.property = property;
        this.type = type;

        validateThisSingly();

        // Runs after this entry's own flags are refreshed, so the editor sees the new state when
        // it revalidates all associations.
        editor.validatePropertyAssociations();
    }

    /**
     * Adds one link per stored link, in the same order; each link validates itself as it is built.
     */
    private void populateChildren(List<PropertyAssociationLink> associations) {
        for (PropertyAssociationLink propertyAssociationLink : associations) {

            Property linkProperty = editor.getProperty(propertyAssociationLink.getPath().getPath());
            EditorPropertyAssociationLink linkItem = new EditorPropertyAssociationLink(linkProperty, propertyAssociationLink.getPath().getPath(), propertyAssociationLink.getPath().getAttribute(), propertyAssociationLink.getValue(), propertyAssociationLink.enableField());
            editorLinks.add(linkItem);
        }
    }

    public boolean isValid() {
        // A duplicated association counts as invalid even when its path, value and children pass.
        return (isValidPath && childrenAreValid && valueIsValid && !hasDuplicate);
    }

    /**
     * Recomputes path, value and child validity from scratch and rebuilds errorMessage, where each
     * problem appends a space-prefixed part. For example, path "a.b" with attribute "value" that
     * fails to resolve gives " Invalid path a.b.value".
     */
    void validateThisSingly() {
        isValidPath = true; // valid until proven otherwise
        valueIsValid = true;
        childrenAreValid = true;
        errorMessage = "";

        // The path is resolved against the editor's default properties, which are cast to
        // Hierarchy; a null result means the path has no node.
        Hierarchy node = ExpressionParser.evaluateToHierarchy((Hierarchy) editor.getDefaultProperties(), path, false);

        if (node == null) {
            isValidPath = false;
        } else {
            isValidPath = (node.getAttribute(attribute) != null);
        }

        if (!isValidPath)
            errorMessage += " Invalid path " + path + "." + attribute;

        // Only the "value" attribute is checked against the displayed-field rule, and only when a
        // property was found for the path.
        if (property != null && "value".equals(attribute)) {
            DisplayedFieldRule drule = property.getDisplayedFieldRule();

            if (drule != null) {
                if (type == Type.Basic) {
                    validateAttribute(drule, triggerValue);
                } else if (type == Type.Logic) {
                    validateAttribute(drule, trueValue);
                    validateAttribute(drule, falseValue);
                } else if (type == Type.ReferenceName) {
                    // no value involved so nothing to validate
                } else {
                    // Bounded, mapped, wrapped and trend entries from the constructor never get
                    // here, since their property stays null; only setValues can give them a
                    // property.
                    throw new RuntimeException("Unknown type:"+type);
                }
            }
        }

        // The loop ends at the first invalid child, so " Children have errors" is appended at most
        // once. It reads each child's stored validity and does not revalidate the child.
        for (Iterator<EditorPropertyAssociationLink> iterator = editorLinks.iterator(); (iterator.hasNext() && childrenAreValid); ) {
            EditorPropertyAssociationLink childLink = iterator.next();
            if (!childLink.isValid()) {
                childrenAreValid = false;
                errorMessage += " Children have errors";
            }
        }
    }

    /**
     * Appends to errorMessage rather than replacing it, so a Logic entry whose true and false
     * values both fail carries two messages.
     */
    private void validateAttribute(DisplayedFieldRule drule, String value) {
        DisplayedFieldError validate = drule.validate(value, null);

        if (validate != null) {
            valueIsValid = false;
            errorMessage += " Invalid attribute value: '"+ value+"' "+validate.getMessage(editor.getLanguageInfo());
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPath() {
        return path;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getTriggerValue() {
        return triggerValue;
    }

    public ImmutableProperty getProperty() {
        return property;
    }

    public MicroblockDefinitionEditor getEditor() {
        return editor;
    }

    public List<EditorPropertyAssociationLink> getChildLinks() {
        return editorLinks;
    }

    /**
     * Rebuilds a stored association from the current edited state. Child links are copied into new
     * PropertyAssociationLink objects, but only the Basic and Logic branches use them.
     */
    public PropertyAssociation createPropertyAssociation() {
        List<PropertyAssociationLink> linksList = new ArrayList<PropertyAssociationLink>();

        for (EditorPropertyAssociationLink editorPropertyAssociationLink : editorLinks) {
            linksList.add(new PropertyAssociationLink(editorPropertyAssociationLink.linkPath,
                    editorPropertyAssociationLink.attribute,
                    editorPropertyAssociationLink.triggerValue,
                    editorPropertyAssociationLink.enableField()
            ));
        }

        if (type == Type.Basic) {
            return new BasicPropertyAssociation(path, attribute, triggerValue, linksList);
        } else if (type == Type.Logic) {
            return new LogicPropertyAssociation(logicType, path, attribute, trueValue, falseValue, linksList);
        } else if (type == Type.ReferenceName) {
            // A reference-name association is rebuilt from path and attribute alone, with null for
            // its other two arguments.
            return new ChangeReferenceNamePropertyAssociation(null, new PathInstance(path, attribute), null);
        } else if (type == Type.Bounded) {
            return boundedAssociation;
        } else if (type == Type.MappedValuePropertyAssociation
            || type == Type.WrappedValuePropertyAssociation
            || type == Type.Trend  ) {

            // Mapped, wrapped and trend entries yield null, so callers must handle a missing
            // association for these types.
            return null;
        } else {
            // Any type without a branch above falls through to this throw.
            throw new RuntimeException("Unknown type: "+type);
        }
    }

    @Override
    public String toString() {
        // Only Basic entries show their details; the other types return fixed text saying where
        // they must be edited.
        if (type == Type.Basic) {
            // Shows the last node's reference name from the path, padded with spaces, then the
            // attribute and trigger value in quotes.
            return getReferenceName() + "                     attribute='" + attribute + "'"
                    + "  trigger='" + triggerValue + "'";
        } else if (type == Type.Logic) {
            return "Logic Association. Must be edited in xml manually.";
        } else if (type == Type.ReferenceName) {
            return "Change Reference Name. Must be edited in xml manually.";
        } else if (type == Type.MappedValuePropertyAssociation) {
            return "Hard-Coded Association. Must be edited in code manually.";
        } else if (type == Type.WrappedValuePropertyAssociation) {
            return "Wrapped Association. Must be edited in code manually.";
        } else if (type == Type.Trend) {
            return "Trend Association. Must be edited in code manually.";
        } else if (type == Type.Bounded) {
            return "Bounded Association. Must be edited in xml manually.";
        } else {
            throw new RuntimeException("Unknown type: "+type);
        }
    }

    private String getReferenceName() {
        return PathInstance.getLastNodeReferenceName(path);
    }

    /**
     * The link class does not override equals, so remove matches the same link object.
     * Revalidating refreshes childrenAreValid, but the editor-wide check is not run.
     */
    public void remove(EditorPropertyAssociationLink editorPropertyAssociationLink) {
        editorLinks.remove(editorPropertyAssociationLink);
        validateThisSingly();
    }

    /**
     * The new link is appended last and validates itself on creation; this entry then revalidates
     * so that one invalid child marks it invalid.
     */
    public void addEditorPropertyAssociationLink(String linkPath, String attribute, String value, boolean enableField) {
        Property linkProperty = editor.getProperty(linkPath);
        EditorPropertyAssociationLink linkItem = new EditorPropertyAssociationLink(linkProperty,
                linkPath,
                attribute,
                value,
                enableField);

        editorLinks.add(linkItem);
        validateThisSingly();
    }

    /**
     * clearDuplicateFlags, setHasDuplicate and hasDuplicate manage a flag that validateThisSingly
     * never resets, so it holds until a caller clears it.
     */
    public void clearDuplicateFlags() {
        hasDuplicate = false;
    }

    public void setHasDuplicate() {
        hasDuplicate = true;
    }

    public boolean hasDuplicate() {
        return hasDuplicate;
    }

    /**
     * Exact string match on this entry's own path first, then on any child link path; the argument
     * must not include the attribute.
     */
    public boolean hasProperty(String pathOnlyNoAttribute) {
        if (path.equals(pathOnlyNoAttribute))
            return true;

        if (!getEditorPropertyAssociationLinks(pathOnlyNoAttribute).isEmpty())
            return true;

        return false;
    }

    /**
     * Returns a new list of the child links whose path equals the argument; it is empty when none
     * match, and changing it leaves editorLinks unchanged.
     */
    public List<EditorPropertyAssociationLink> getEditorPropertyAssociationLinks(String pathOnlyNoAttribute) {
        List<EditorPropertyAssociationLink> result = new ArrayList<EditorPropertyAssociationLink>();

        for (EditorPropertyAssociationLink editorPropertyAssociationLink : editorLinks) {
            if (editorPropertyAssociationLink.getLinkPath().equals(pathOnlyNoAttribute))
                result.add(editorPropertyAssociationLink);
        }
        return result;
    }


    /**
     * Non-static so each link reaches the enclosing editor for path resolution and error text, and
     * can return its parent association.
     */
    public class EditorPropertyAssociationLink {

        private String linkPath;
        private String attribute;
        private String triggerValue;
        private boolean enableField;
        /**
         * isValidLinkPath and linkValueIsValid are both refreshed by the link's validateThisSingly
         * and combined in isValid.
         */
        private boolean isValidLinkPath;
        private ImmutableProperty linkProperty;
        private boolean linkValueIsValid;
        /**
         * Holds the link's own error text, separate from the parent's errorMessage.
         */
        private String errorMessage;

        /**
         * Validates immediately, so the enclosing association's editor must already be set when a
         * link is created.
         */
        public EditorPropertyAssociationLink(ImmutableProperty linkProperty, String path, String attribute, String value, boolean enableField) {
            this.linkProperty = linkProperty;
            this.linkPath = path;
            this.attribute = attribute;
            this.triggerValue = value;
            this.enableField = enableField;
            validateThisSingly();
        }

        public String getLinkPath() {
            return linkPath;
        }

        public String getAttribute() {
            return attribute;
        }

        public String getValue() {
            return triggerValue;
        }

        public boolean enableField() {
            return enableField;
        }


        public ImmutableProperty getProperty() {
            return linkProperty;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // Shows the last node's reference name from the link path, then the attribute, the
            // value or "[no value]", and whether the field is enabled.
            result.append(getReferenceName() + "                     attribute='" + attribute + "'");
            if (triggerValue == null) {
                result.append("[no value]");
            } else {
                result.append(" value='" + triggerValue + "'");
            }
            if (enableField) {
                result.append(" field enabled");
            } else {
                result.append(" field disabled");
            }
            return result.toString();
        }

        private String getReferenceName() {
            return PathInstance.getLastNodeReferenceName(linkPath);
        }

        /* returns the enclosing association */
        public EditorPropertyAssociation getParent() {
            return EditorPropertyAssociation.this;
        }

        /**
         * Refreshes only this link's validity; the parent's childrenAreValid changes only when the
         * parent runs its own validateThisSingly.
         */
        public void setValues(ImmutableProperty linkProperty, String path, String attribute, String value, boolean enableField) {
            this.linkProperty = linkProperty;
            this.linkPath = path;
            this.attribute = attribute;
            this.triggerValue = value;
            this.enableField = enableField;
            validateThisSingly();
        }

        public boolean isValid() {
            return (isValidLinkPath && linkValueIsValid);
        }

        /**
         * The value check runs before the path check. A null trigger value skips the rule
         * entirely, so an empty link value passes. A bad value sets errorMessage to "invalid
         * trigger value: " plus the rule's message, and an unresolved path then appends " no
         * property".
         */
        void validateThisSingly() {
            isValidLinkPath = true; // valid until proven otherwise
            linkValueIsValid = true;
            errorMessage = "";

            Hierarchy node = ExpressionParser.evaluateToHierarchy((Hierarchy) editor.getDefaultProperties(), linkPath, false);

            /*
             * Take a look at the displayFieldRule for this item, if it exists.
             * Check to see if the value is valid.
             */
            if (linkProperty != null && "value".equals(attribute)) {
                DisplayedFieldRule drule = linkProperty.getDisplayedFieldRule();
                if (drule != null) {
                    if (triggerValue != null) {
                        DisplayedFieldError validate = drule.validate(triggerValue, null);

                        if (validate != null) {
                            linkValueIsValid = false;
                            errorMessage = "invalid trigger value: " + validate.getMessage(editor.getLanguageInfo());
                        }
                    }
                }
            }

            if (node == null) {
                isValidLinkPath = false;
            } else {
                // The path counts as valid only when the resolved node has the named attribute; a
                // missing node or attribute both give false.
                isValidLinkPath = (node.getAttribute(attribute) != null);
            }

            if (!isValidLinkPath)
                errorMessage += " no property";
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
