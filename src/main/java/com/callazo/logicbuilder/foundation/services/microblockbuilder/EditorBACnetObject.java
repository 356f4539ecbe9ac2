/*
 * Wraps one BACnet object definition for the microblock definition editor and keeps its error
 * state and list label in step with edits, telling the owning editor about each change. Edits come
 * from UI interactions. Most of them first ask the editor to prompt for an attribute of a macro
 * property and return with no change when none is chosen. They then build an ExtendedPath from the
 * property's XPath and write it into the wrapped BACnetObject. Adding, editing or removing a
 * property reruns validate, which rebuilds the errors and the label, marks the editor modified and
 * sends PROTOCOL_PROPERTY_CHANGE. Inner proxy classes are built fresh on demand as tree nodes for
 * a property, its units, its default value, its conditional read-only rules, and the object's
 * network-visible and instance paths; they share the enclosing editor and wrapped object.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.pmt.definition.ConditionalReadOnly;
import com.callazo.logicbuilder.foundation.pmt.definition.ReadOnly;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.ProtocolPropertiesInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

//Internal representation of a BACnet object.
public class EditorBACnetObject implements Validatable {
    /**
     * The wrapped definition; validation, equality, the details text and every proxy read this one
     * instance.
     */
    private BACnetObject bacnetObject;
    /**
     * Cached label for toString, refreshed only by rebuildDisplayText from validate and
     * editBACnetObject, so it is as current as the last of those calls.
     */
    private String displayText;
    private MicroblockDefinitionEditor editor;
    /**
     * Collects the fatal problems found by validate; it is reset at the start of each run, so it
     * only holds the results of the latest one.
     */
    private ErrorInfo errorInfo = new ErrorInfo();

    /**
     * Starts with an empty property list, then validates before asking the editor to check
     * compiled properties and announce a structure change, so errorInfo and displayText are
     * already filled in when listeners react.
     */
    EditorBACnetObject(MicroblockDefinitionEditor editor, String referenceName, ExtendedPath object_namePath, BACnetObjectType bacnetObjectType, int object_instance) {
        this.editor = editor;
        bacnetObject = new BACnetObject(referenceName, object_namePath, bacnetObjectType, object_instance, new ArrayList<BACnetObjectProperty>());
        validate();
        editor.validateCompiledProperties();
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_MAPPABLE_PROPERTY_STRUCTURE_CHANGE);
    }

    /**
     * Works on a new BACnetObject built from the given one rather than on the argument itself,
     * then runs the same validate, compile check and structure-change notice as the other
     * constructor.
     */
    EditorBACnetObject(MicroblockDefinitionEditor editor, BACnetObject bacnetObject) {
        this.editor = editor;
        this.bacnetObject = new BACnetObject(bacnetObject);
        validate();
        editor.validateCompiledProperties();
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_MAPPABLE_PROPERTY_STRUCTURE_CHANGE);
    }

    public List<BACnetObjectProperty> getBacnetObjectProperties() {
        return bacnetObject.getBaCnetObjectProperties();
    }

    public boolean hasError() {
        return errorInfo.hasError();
    }

    /**
     * If an attribute is chosen, stores it as the object-name path, with the macro property's
     * XPath and the interaction's value as the other parts; unlike adding or removing properties,
     * this neither revalidates nor sends a change notice and only marks the editor modified.
     */
    public void setBACnetObjectNamePath(final ImmutableProperty macroProperty, final ProtocolPropertiesInfo interactionWithValue) {
        final String attributeName = editor.promptForAttribute(interactionWithValue, "value", macroProperty);
        if(attributeName == null) {
            return;             // attribute not selected
        }

        ExtendedPath path = new ExtendedPath(editor.getXPath(macroProperty), attributeName, interactionWithValue.getValue(), null);
        bacnetObject.setObjectNamePath(path);
        editor.setIsModified();
    }

    /**
     * Same flow as setBACnetObjectNamePath, but the resulting path goes into the object-instance
     * slot that hasBACnetObjectObjectInstance and the instance proxy read.
     */
    public void setBACnetObjectInstance(final ImmutableProperty macroProperty, final ProtocolPropertiesInfo interactionWithValue) {
        final String attributeName = editor.promptForAttribute(interactionWithValue, "value", macroProperty);
        if(attributeName == null) {
            return;             // attribute not selected
        }

        ExtendedPath path = new ExtendedPath(editor.getXPath(macroProperty), attributeName, interactionWithValue.getValue(), null);
        bacnetObject.setObjectInstancePath(path);
        editor.setIsModified();
    }

    /**
     * Same flow for the network-visible slot; a later getBACnetObjectNetworkVisibleProxy call sees
     * the new path, while proxies already handed out keep the path they captured when built.
     */
    public void setBACnetObjectNetworkVisible(final ImmutableProperty macroProperty, final ProtocolPropertiesInfo interactionWithValue) {
        final String attributeName = editor.promptForAttribute(interactionWithValue, "value", macroProperty);
        if(attributeName == null) {
            return;             // attribute not selected
        }

        ExtendedPath path = new ExtendedPath(editor.getXPath(macroProperty), attributeName, interactionWithValue.getValue(), null);
        bacnetObject.setNetworkVisiblePath(path);
        editor.setIsModified();
    }

    public boolean hasBACnetObjectNetworkVisible() {
        return bacnetObject.hasNetworkVisiblePath();
    }

    public boolean hasBACnetObjectObjectInstance() {
        return bacnetObject.hasObjectInstancePath();
    }

    /**
     * Recomputes errorInfo from scratch by checking each property's path through the editor and
     * scanning the list for repeats, then rebuilds the display text at the end whether or not
     * errors were found.
     */
    void validate() {
        errorInfo.reset();
        // An empty property list adds no errors here, so an object with no properties ends with
        // hasError false.
        for(BACnetObjectProperty prop : bacnetObject.getBaCnetObjectProperties()) {
            if(!isValidPath(prop)) {
                errorInfo.appendError(ErrorLevel.FATAL, "Path is not valid. (" +  prop.getPropertyPath() + ").");
            }
            if(checkForDuplicates(bacnetObject.getBaCnetObjectProperties())) {
                errorInfo.appendError(ErrorLevel.FATAL, "Duplicate property. (" +  prop.getPropertyPath().getDisplayNameKey() + ").");
            }
        }

        if(errorInfo.hasError()) {
            System.out.println("ERROR in EditorBACnetObject!");
        }
        rebuildDisplayText();
    }

    /**
     * Hands the property's path to the editor's isValidPath, so this object has no path rules of
     * its own.
     */
    private boolean isValidPath(BACnetObjectProperty baCnetObjectProperty) {
        return editor.isValidPath(baCnetObjectProperty.getPropertyPath());
    }

    /**
     * Finds a repeat by comparing each element's first and last index, which relies on
     * BACnetObjectProperty.equals; with [A, B, A] the first A has indexOf 0 and lastIndexOf 2, so
     * the result is true. An empty or one-element list gives false, and the scan keeps going after
     * the first match.
     */
    private boolean checkForDuplicates(List<BACnetObjectProperty> baCnetObjectPropertyList) {
        boolean hasDuplicates = false;
        for(BACnetObjectProperty baCnetObjectProperty : baCnetObjectPropertyList) {
            if(baCnetObjectPropertyList.indexOf(baCnetObjectProperty) != baCnetObjectPropertyList.lastIndexOf(baCnetObjectProperty)) {
                hasDuplicates = true;
            }
        }
        return hasDuplicates;
    }

    public String getDescription() {
        return "Defines BACnet object properties that can be legally mapped to third party protocols.";
    }

    public BACnetObject getBacnetObject() {
        return bacnetObject;
    }

    @Override
    @NotNull
    public ErrorInfo getError() {
        return errorInfo;
    }

    @Override
    public boolean hasDuplicatedValues(Validatable other) {
        EditorBACnetObject o = (EditorBACnetObject)other;
        return MicroblockDefinitionEditor.areEqual(bacnetObject, o.getBacnetObject());
    }

    /**
     * Two prompts run in turn: first the attribute, then promptForInfo for the display key,
     * default flag and read-only mode. Cancelling either one leaves the object untouched. On
     * success the property is added and the editor marked modified, and validate runs before the
     * notice so listeners see fresh errors and text.
     */
    public void addBACnetObjectProperty(ImmutableProperty immutableProperty, ProtocolPropertiesInfo interaction) {
        final String attributeName = editor.promptForAttribute(interaction, "value", immutableProperty);
        if(attributeName == null) {
            return;             // attribute not selected
        }

        if(interaction.promptForInfo()) {
            ExtendedPath pathWithDisplayName = new ExtendedPath(editor.getXPath(immutableProperty), attributeName, interaction.getDisplayKey(), null);
            BACnetObjectProperty baCnetObjectProperty = new BACnetObjectProperty(pathWithDisplayName, interaction.isDefault(), interaction.getReadOnly());
            bacnetObject.addBACnetObjectProperty(baCnetObjectProperty);
            editor.setIsModified();
            validate();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }
    }

    /**
     * Acts only when the wrapped object reports that the property was actually removed, so
     * removing a property it does not hold sets no modified flag and sends no notice;
     * BACnetObjectPropertyProxy.remove is the route in.
     */
    private void removeBACnetObjectProperty(BACnetObjectProperty baCnetObjectProperty) {
         if(bacnetObject.removeBACnetObjectProperty(baCnetObjectProperty)) {
            editor.setIsModified();
            validate();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
         }
     }

    /**
     * Puts the reference name on its own line, followed by each property's text in the editor's
     * current language, appended with no separator added here.
     */
    public String getDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append(bacnetObject.getReferenceName()).append("\n");
        for(BACnetObjectProperty baCnetObjectProperty : bacnetObject.getBaCnetObjectProperties()) {
            sb.append(baCnetObjectProperty.getText(editor.getLanguageInfo()));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return displayText;
    }

    private void rebuildDisplayText() {
        displayText = bacnetObject.toString();
    }

    /**
     * Builds a new proxy for each property on every call, and each proxy checks its path when
     * constructed, so the list reflects the state at call time and is not kept in sync afterwards.
     */
    public List<BACnetObjectPropertyProxy> getBACnetProperties() {
        List<BACnetObjectPropertyProxy> list = new ArrayList<BACnetObjectPropertyProxy>();
        for(BACnetObjectProperty baCnetObjectProperty : bacnetObject.getBaCnetObjectProperties()) {
            list.add(getBACnetProperty(baCnetObjectProperty));
        }
        return list;
    }

    public BACnetObjectPropertyProxy getBACnetProperty(BACnetObjectProperty baCnetObjectProperty) {
        return new BACnetObjectPropertyProxy(baCnetObjectProperty);
    }

    /**
     * Like getBACnetProperty, each call returns a new proxy whose path, validity and label are
     * captured from the property at construction.
     */
    public BACnetUnitsPropertyProxy getBACnetUnitsProperty(BACnetObjectProperty baCnetObjectProperty) {
        return new BACnetUnitsPropertyProxy(baCnetObjectProperty);
    }

    public BACnetDefaultValuePropertyProxy getBACnetDefaultValueProperty(BACnetObjectProperty baCnetObjectProperty) {
        return new BACnetDefaultValuePropertyProxy(baCnetObjectProperty);
    }

    /**
     * The proxy reads the network-visible path from this object's wrapped BACnetObject when it is
     * built.
     */
    public BACnetObjectNetworkVisibleProxy getBACnetObjectNetworkVisibleProxy() {
        return new BACnetObjectNetworkVisibleProxy(bacnetObject);
    }

    public BACnetObjectObjectInstanceProxy getBACnetObjectObjectInstanceProxy() {
        return new BACnetObjectObjectInstanceProxy(bacnetObject);
    }

    /**
     * Asks the editor to drop this object from the definition first, then marks the change,
     * revalidates this object and sends a property-change notice.
     */
    public void remove() {
        editor.removeProtocolMappableProperty(this);
        editor.setIsModified();
        validate();
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
    }


    /**
     * Editing handle for a property whose read-only setting is a ConditionalReadOnly; it keeps
     * both the rule and its owning property so that new sub-properties and replacement rules can
     * be applied to that property.
     */
    public class Conditional {
        private ConditionalReadOnly conditionalReadOnly;
        /**
         * Starts true and afterwards reflects only the path of the most recently added
         * sub-property; earlier ones are not rechecked.
         */
        private boolean isValid = true;
        private BACnetObjectProperty baCnetObjectProperty;

        public Conditional(ConditionalReadOnly conditionalReadOnly, BACnetObjectProperty baCnetObjectProperty) {
            this.conditionalReadOnly = conditionalReadOnly;
            this.baCnetObjectProperty = baCnetObjectProperty;
        }

        /**
         * Wraps each sub-property of the rule in a fresh proxy on every call; a rule with no
         * sub-properties yields an empty list.
         */
        public List<ConditionalPropertyProxy> getConditionalProperties() {
            List<ConditionalPropertyProxy> list = new ArrayList<ConditionalPropertyProxy>();
            List<ConditionalReadOnly.Property> propertyList = conditionalReadOnly.getProperties();
            for(ConditionalReadOnly.Property property : propertyList) {
                list.add(new ConditionalPropertyProxy(property, conditionalReadOnly));
            }
            return list;
        }
        /**
         * After an attribute is chosen, promptForValue is called and its result is not used; the
         * value is read back through getValue. The rule is fetched again from the property and
         * cast, so this throws ClassCastException if that property's read-only setting is not
         * conditional. Only the local isValid flag tracks the new path, since validate is not
         * called here.
         */
        public void addConditionalProperty(ImmutableProperty immutableProperty, ProtocolPropertiesInfo interaction) {
            final String attributeName = editor.promptForAttribute(interaction, "value", immutableProperty);
            if(attributeName == null) {
                return;             // attribute not selected
            }
            interaction.promptForValue();
            Path path = new PathInstance(editor.getXPath(immutableProperty), attributeName);
            ConditionalReadOnly.Property property = new ConditionalReadOnly.Property(path, interaction.getValue());
            ConditionalReadOnly conditionalReadOnly = (ConditionalReadOnly)baCnetObjectProperty.getReadOnly();
            conditionalReadOnly.addProperty(property);
            isValid = editor.isValidPath(path);
            editor.setIsModified();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }

        /**
         * A null read-only after the prompt counts as a cancel and leaves the property as it was;
         * otherwise the returned setting replaces the property's whole read-only setting.
         */
        public void editConditional(EditReadOnlyInteraction interaction) {
            interaction.promptForInfo();
            if(interaction.getReadOnly() == null) {
                return;
            }
            baCnetObjectProperty.setReadOnly(interaction.getReadOnly());
            editor.setIsModified();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }

        /**
         * Gives a label such as Conditional : Type ="x", where x is the rule's type value.
         */
        public String toString() {
            return "Conditional : Type =\""+conditionalReadOnly.getTypeValue()+"\"";
        }

        public ConditionalReadOnly getConditionalReadOnly() {
            return conditionalReadOnly;
        }

        public boolean hasError() {
            return !isValid;
        }

        public String getDetails() {
            return toString();
        }

    }

    /**
     * Tree node for one sub-property of a conditional read-only rule; it holds the rule as well as
     * the sub-property so that remove can take the sub-property out of that rule.
     */
    public class ConditionalPropertyProxy implements PropertyNode {
        private ConditionalReadOnly.Property property;
        private ConditionalReadOnly conditionalReadOnly;
        private boolean isValidPath;
        private String propertyText;

        public ConditionalPropertyProxy(ConditionalReadOnly.Property property, ConditionalReadOnly conditionalReadOnly) {
            this.property = property;
            this.conditionalReadOnly = conditionalReadOnly;
            // Validity and label are worked out once here; setPath changes the sub-property's path
            // without refreshing either.
            isValidPath = editor.isValidPath(property.getPath());
            rebuildDisplayText();
        }

        /**
         * Removes the sub-property from the rule given at construction and marks the editor
         * modified, without running the outer validate.
         */
        public void remove() {
            conditionalReadOnly.removeProperty(property);
            editor.setIsModified();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }

        public boolean hasError() {
            return !isValidPath;
        }

        public Path getPath() {
            return property.getPath();
        }

        public void setPath(Path path) {
            property.setPath(path);
        }

        /**
         * A valid path shows as the path text, a dot and the value, so path a/b with value 3 reads
         * a/b.3; an invalid one shows the marker and the path alone.
         */
        private void rebuildDisplayText() {
            if(isValidPath) {
                propertyText = property.getPath().getPath() + "." + property.getValue();
            } else {
                propertyText = "[Invalid Path] " + property.getPath().getPath();
            }
        }

        public String toString() {
            return propertyText;
        }
    }


    /**
     * Tree node for one BACnet object property, giving access to its default value, units and
     * conditional read-only rule, and to editing or removing it.
     */
    public class BACnetObjectPropertyProxy implements PropertyNode {
        private BACnetObjectProperty baCnetObjectProperty;
        /**
         * Starts as the property's own path; setPath replaces this field and rechecks validity
         * against the new path.
         */
        private Path path;
        private boolean isValidPath;
        private String propertyText;

        public BACnetObjectPropertyProxy(BACnetObjectProperty baCnetObjectProperty) {
            this.baCnetObjectProperty = baCnetObjectProperty;
            path = baCnetObjectProperty.getPropertyPath();
            isValidPath = editor.isValidPath(path);
            rebuildDisplayText();
        }

        /**
         * Stores a default-value path built from the chosen attribute and the interaction's
         * display key; it marks the editor modified but does not rebuild this proxy's label or
         * send a notice.
         */
        public void setDefaultValuePath(final ImmutableProperty macroProperty, final ProtocolPropertiesInfo interactionWithValue) {
            final String attributeName = editor.promptForAttribute(interactionWithValue, "value", macroProperty);
            if(attributeName == null) {
                return;             // attribute not selected
            }
            ExtendedPath pathWithDisplayName = new ExtendedPath(editor.getXPath(macroProperty), attributeName, interactionWithValue.getDisplayKey(), null);
            baCnetObjectProperty.setDefaultValuePath(pathWithDisplayName);
            editor.setIsModified();
        }

        /**
         * Same flow as setDefaultValuePath but for the units slot, which hasUnits then reports as
         * present.
         */
        public void setUnitsPath(final ImmutableProperty macroProperty, final ProtocolPropertiesInfo interactionWithValue) {
            final String attributeName = editor.promptForAttribute(interactionWithValue, "value", macroProperty);
            if(attributeName == null) {
                return;             // attribute not selected
            }
            ExtendedPath pathWithDisplayName = new ExtendedPath(editor.getXPath(macroProperty), attributeName, interactionWithValue.getDisplayKey(), null);
            baCnetObjectProperty.setUnitsPath(pathWithDisplayName);
            editor.setIsModified();
        }

        public boolean hasUnits() {
            return baCnetObjectProperty.getUnitsPath() != null;
        }

        public boolean hasDefaultValue() {
            return baCnetObjectProperty.getDefaultValuePath() != null;
        }

        /**
         * Returns null when the read-only setting is plain or absent, since instanceof is false
         * for null, so callers must check the result before use.
         */
        public Conditional getConditional() {
            ReadOnly readOnly = baCnetObjectProperty.getReadOnly();
            if(readOnly instanceof ConditionalReadOnly) {
                return new Conditional((ConditionalReadOnly)readOnly, baCnetObjectProperty);
            }
            return null;
        }

        public BACnetObjectProperty getBaCnetObjectProperty() {
            return baCnetObjectProperty;
        }

        public String toString() {
            return propertyText;
        }

        /**
         * For a valid path the label is the property's localized text, then its default flag and,
         * when a read-only setting exists, its mode, with any conditional rule shown as the word
         * conditional; text T, default true and a conditional rule give T : isDefault="true" :
         * isReadOnly="conditional". An invalid path shows the marker with the property path.
         */
        private void rebuildDisplayText() {
            if(isValidPath) {
                propertyText = baCnetObjectProperty.getText(editor.getLanguageInfo());
                propertyText = propertyText + " : isDefault=\"" + baCnetObjectProperty.isDefault() + "\"";
                if(baCnetObjectProperty.getReadOnly() != null) {
                    String readOnlyText = baCnetObjectProperty.getReadOnly().toString();
                    if(baCnetObjectProperty.getReadOnly() instanceof ConditionalReadOnly) {
                        readOnlyText = "conditional";
                    }
                    propertyText = propertyText + " : isReadOnly=\"" + readOnlyText + "\"";
                }

            } else {
                propertyText = "[Invalid Path] " + baCnetObjectProperty.getPropertyPath().toString();
            }
        }

        public void remove() {
            EditorBACnetObject.this.removeBACnetObjectProperty(baCnetObjectProperty);
        }

        /**
         * Edits path, default flag and read-only mode in one step after two prompts, and either
         * prompt can cancel. When both the old and the new read-only settings are conditional, the
         * old rule's sub-properties are moved onto the new rule before setReadOnly replaces it, so
         * changing the condition keeps the sub-properties already entered. This must happen first,
         * because after setReadOnly the old rule can no longer be reached from the property.
         */
        public void  editBACnetObjectProperty(final ImmutableProperty macroProperty, final ProtocolPropertiesInfo interactionWithValue) {
                final String attributeName = editor.promptForAttribute(interactionWithValue, "value", macroProperty);
                if(attributeName == null) {
                    return;             // attribute not selected
                }
                if(interactionWithValue.promptForInfo(baCnetObjectProperty)) {
                    ExtendedPath pathWithDisplayName = new ExtendedPath(editor.getXPath(macroProperty), attributeName, interactionWithValue.getDisplayKey(), null);
                    baCnetObjectProperty.setPropertyPath(pathWithDisplayName);
                    baCnetObjectProperty.setIsDefault(interactionWithValue.isDefault());
                    if(interactionWithValue.getReadOnly() instanceof ConditionalReadOnly) {
                        ConditionalReadOnly newConditionalReadOnly = (ConditionalReadOnly)interactionWithValue.getReadOnly();
                        if(baCnetObjectProperty.getReadOnly() instanceof ConditionalReadOnly) {
                            ConditionalReadOnly oldConditionalReadOnly = (ConditionalReadOnly)baCnetObjectProperty.getReadOnly();
                            newConditionalReadOnly.setProperties(oldConditionalReadOnly.getProperties());
                        }
                    }
                    baCnetObjectProperty.setReadOnly(interactionWithValue.getReadOnly());
                    editor.setIsModified();
                    validate();
                    editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
                }
        }

        public Path getPath() {
            return path;
        }

        /**
         * Stores and rechecks the new path, revalidates the outer object and rebuilds the label,
         * then has the editor revalidate well-known properties before sending
         * WELL_KNOWN_PROPERTY_CHANGE, so listeners see the updated checks.
         */
        public void setPath(Path path) {
            this.path = path;
            isValidPath = editor.isValidPath(path);
            validate();
            rebuildDisplayText();
            editor.setIsModified();
            editor.validateWellKnownProperties();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
        }

        public boolean hasError() {
            return !isValidPath;
        }
    }

    /**
     * Tree node for a property's units path; its label shows the evaluated units text next to the
     * path.
     */
    public class BACnetUnitsPropertyProxy implements PropertyNode {
        private BACnetObjectProperty baCnetObjectProperty;
        private Path path;
        private boolean isValidPath;
        private String propertyText;

        public BACnetUnitsPropertyProxy(BACnetObjectProperty baCnetObjectProperty) {
            this.baCnetObjectProperty = baCnetObjectProperty;
            path = baCnetObjectProperty.getUnitsPath();
            isValidPath = editor.isValidPath(path);
            rebuildDisplayText();
        }

        public BACnetObjectProperty getBaCnetObjectProperty() {
            return baCnetObjectProperty;
        }

        public String toString() {
            return propertyText;
        }

        /**
         * For a valid path the units path is checked again and evaluated to text through the
         * editor, and a null result falls back to the invalid marker. When the proxy's path is
         * invalid, the marker is shown with the main property path, not the units path.
         */
        private void rebuildDisplayText() {
            if(isValidPath) {
                if(baCnetObjectProperty.getUnitsPath()!= null && editor.isValidPath(baCnetObjectProperty.getUnitsPath())) {
                    String units  = editor.evaluateTextValue(baCnetObjectProperty.getUnitsPath());
                    if(units != null) {
                        propertyText = "Units=\""+units+"\" " + baCnetObjectProperty.getUnitsPath();
                    } else {
                        propertyText = "[Invalid Path] " + baCnetObjectProperty.getUnitsPath();
                    }
                }
            } else {
                propertyText = "[Invalid Path] " + baCnetObjectProperty.getPropertyPath().toString();
            }
        }

        /**
         * Clears the units path, so hasUnits on a property proxy reports false afterwards, and
         * sends a property-change notice.
         */
        public void remove() {
            baCnetObjectProperty.setUnitsPath(null);
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }

        public void  editBACnetObjectProperty() {
            // No action
        }


        public Path getPath() {
            return path;
        }

        /**
         * Follows the same sequence as the property proxy's setPath: store, recheck, outer
         * validate, relabel, mark modified, well-known validation, then the notice.
         */
        public void setPath(Path path) {
            this.path = path;
            isValidPath = editor.isValidPath(path);
            validate();
            rebuildDisplayText();
            editor.setIsModified();
            editor.validateWellKnownProperties();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
        }

        public boolean hasError() {
            return !isValidPath;
        }

        public String getDetails() {
            return toString();
        }
    }

    /**
     * Tree node for a property's default-value path, laid out like the units proxy but reading and
     * clearing the default-value slot.
     */
    public class BACnetDefaultValuePropertyProxy implements PropertyNode {
        private BACnetObjectProperty baCnetObjectProperty;
        private Path path;
        private boolean isValidPath;
        private String propertyText;

        public BACnetDefaultValuePropertyProxy(BACnetObjectProperty baCnetObjectProperty) {
            this.baCnetObjectProperty = baCnetObjectProperty;
            path = baCnetObjectProperty.getDefaultValuePath();
            isValidPath = editor.isValidPath(path);
            rebuildDisplayText();
        }

        public BACnetObjectProperty getBaCnetObjectProperty() {
            return baCnetObjectProperty;
        }

        public String toString() {
            return propertyText;
        }

        /**
         * Shows Default Value= with the evaluated text followed by the path; if the editor
         * evaluates the path to null, the invalid marker with the default-value path is shown
         * instead.
         */
        private void rebuildDisplayText() {
            if(isValidPath) {
                if(baCnetObjectProperty.getDefaultValuePath()!= null && editor.isValidPath(baCnetObjectProperty.getDefaultValuePath())) {
                    String defaultValue  = editor.evaluateTextValue(baCnetObjectProperty.getDefaultValuePath());
                    if(defaultValue != null) {
                        propertyText = "Default Value=\""+defaultValue+"\" " + baCnetObjectProperty.getDefaultValuePath();
                    } else {
                        propertyText = "[Invalid Path] " + baCnetObjectProperty.getDefaultValuePath();
                    }
                }
            } else {
                propertyText = "[Invalid Path] " + baCnetObjectProperty.getPropertyPath().toString();
            }
        }

        /**
         * Clears the slot, so hasDefaultValue turns false, then sends the notice.
         */
        public void remove() {
            baCnetObjectProperty.setDefaultValuePath(null);
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }

        public void  editBACnetObjectProperty() {
            // No action
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
            isValidPath = editor.isValidPath(path);
            validate();
            rebuildDisplayText();
            editor.setIsModified();
            editor.validateWellKnownProperties();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
        }

        public boolean hasError() {
            return !isValidPath;
        }

         public String getDetails() {
            return toString();
        }
    }

    /**
     * Tree node for the object's network-visible path; its label and removal act on the enclosing
     * object's wrapped BACnetObject.
     */
    public class BACnetObjectNetworkVisibleProxy implements PropertyNode {
        private BACnetObject baCnetObject;
        private Path path;
        private boolean isValidPath;
        private String propertyText;

        public BACnetObjectNetworkVisibleProxy(BACnetObject baCnetObject) {
            this.baCnetObject = baCnetObject;
            path = bacnetObject.getNetworkVisiblePath();
            isValidPath = editor.isValidPath(path);
            rebuildDisplayText();
        }

        public BACnetObject getBaCnetObject() {
            return baCnetObject;
        }

        public String toString() {
            return propertyText;
        }

        /**
         * Evaluates the network-visible path to text for the label; both the invalid-path case and
         * the null-evaluation case show the marker with that same path.
         */
        private void rebuildDisplayText() {
            if(isValidPath) {
                if(bacnetObject.getNetworkVisiblePath()!= null && editor.isValidPath(bacnetObject.getNetworkVisiblePath())) {
                    String networkVisible  = editor.evaluateTextValue(bacnetObject.getNetworkVisiblePath());
                    if(networkVisible != null) {
                        propertyText = "Network Visible=\""+networkVisible+"\" " + bacnetObject.getNetworkVisiblePath();
                    } else {
                        propertyText = "[Invalid Path] " + bacnetObject.getNetworkVisiblePath();
                    }
                }
            } else {
                propertyText = "[Invalid Path] " + bacnetObject.getNetworkVisiblePath();
            }
        }

        /**
         * Clears the path, so hasBACnetObjectNetworkVisible turns false, and marks the editor
         * modified before notifying.
         */
        public void remove() {
            bacnetObject.setNetworkVisiblePath(null);
            editor.setIsModified();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
            isValidPath = editor.isValidPath(path);
            validate();
            rebuildDisplayText();
            editor.setIsModified();
            editor.validateWellKnownProperties();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
        }

        public boolean hasError() {
            return !isValidPath;
        }

         public String getDetails() {
            return toString();
        }
    }

    /**
     * Tree node for the object-instance path, built like the network-visible proxy but on the
     * instance slot.
     */
    public class BACnetObjectObjectInstanceProxy implements PropertyNode {
        private BACnetObject baCnetObject;
        private Path path;
        private boolean isValidPath;
        private String propertyText;

        public BACnetObjectObjectInstanceProxy(BACnetObject baCnetObject) {
            this.baCnetObject = baCnetObject;
            path = bacnetObject.getObjectInstancePath();
            isValidPath = editor.isValidPath(path);
            rebuildDisplayText();
        }

        public BACnetObject getBaCnetObject() {
            return baCnetObject;
        }

        public String toString() {
            return propertyText;
        }

        /**
         * Shows Object Instance= with the evaluated text and the path; a path that is invalid or
         * evaluates to null shows the marker with the path instead.
         */
        private void rebuildDisplayText() {
            if(isValidPath) {
                if(bacnetObject.getObjectInstancePath() != null && editor.isValidPath(bacnetObject.getObjectInstancePath())) {
                    String objectInstance  = editor.evaluateTextValue(bacnetObject.getObjectInstancePath());
                    if(objectInstance != null) {
                        propertyText = "Object Instance=\""+objectInstance+"\" " + bacnetObject.getObjectInstancePath();
                    } else {
                        propertyText = "[Invalid Path] " + bacnetObject.getObjectInstancePath();
                    }
                }
            } else {
                propertyText = "[Invalid Path] " + bacnetObject.getObjectInstancePath();
            }
        }

        /**
         * Clears the instance path, so hasBACnetObjectObjectInstance turns false, then marks the
         * editor modified and notifies.
         */
        public void remove() {
            bacnetObject.setObjectInstancePath(null);
            editor.setIsModified();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
            isValidPath = editor.isValidPath(path);
            validate();
            rebuildDisplayText();
            editor.setIsModified();
            editor.validateWellKnownProperties();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_CHANGE);
        }

        public boolean hasError() {
            return !isValidPath;
        }

         public String getDetails() {
            return toString();
        }
    }

     /**
      * Contract for tree nodes that can be removed and carry an error flag; every shown
      * implementation also defines getPath and setPath.
      */
     public interface PropertyNode extends Pathable {
        void remove();
        boolean hasError();
    }
  
    /**
     * Equality depends only on the wrapped BACnetObject, and two null objects count as equal;
     * hashCode matches this by using that object's hash, or 0 for null.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EditorBACnetObject that = (EditorBACnetObject) o;

        return (bacnetObject != null ? bacnetObject.equals(that.bacnetObject) : that.bacnetObject == null);
    }

    @Override
    public int hashCode() {
        return (bacnetObject != null ? bacnetObject.hashCode() : 0);
    }

    /**
     * The editor applies the new reference name, type and instance to this object; the label is
     * then rebuilt, because toString would otherwise keep the old text, before the change is
     * marked and announced.
     */
    public void editBACnetObject(String referenceName, BACnetObjectType bacnetObjectType, int objectInstance, String objectNamePath) {
        editor.editEditorBACnetObject(this, referenceName, bacnetObjectType, objectInstance);
        rebuildDisplayText();
        editor.setIsModified();
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
    }
}
