/*
 * Edits the properties, reference name and read-only flags of one microblock placed in a logic
 * list, and keeps the undo list, the modified flag, listeners and the on-screen fields in step
 * with each change. Property edits go from setPropertyValue or setPropertyValueFromUser into
 * setPropertyValueInternal. That method validates the value, writes it to the microblock under the
 * current value set, and records an undo memento. It then may refresh connections, notifies
 * listeners, and applies property associations, which set further properties through this same
 * editor into the same compound memento. buildEditorUI must run before the field lookups, the
 * enabling of fields and the post-validation updates can find any fields.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.UserDefinedChoice;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.services.DisplayedFieldService;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.InvalidPropertyError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One editor per microblock instance. Field lookups return nothing until buildEditorUI has filled
 * displayedFields. The nested mementos rebuild a fresh editor like this one to undo a change.
 */
public class MicroblockInstanceDisplayedFieldEditor implements MicroblockDisplayedFieldEditor {
    protected UndoList undoList;
    protected Microblock microblock;
    protected LogicList destinationLogicList; //The logic list the microblock is inside of
    protected LanguageInfo languageInfo;
    protected ValueSetIdentifier valueSetIdentifier;
    /**
     * One linker per editor, handed out as is by getDisplayedFieldLinker.
     */
    protected DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();
    protected DisplayedFieldEditorInfo displayedFieldEditorInfo;
    /**
     * Replaced in the constructor by the microblock's own read-only path list. setReadOnlyProperty
     * edits it and hands it back to the microblock.
     */
    private List<Path> readOnlyProperties = new ArrayList<>();
    private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<>();
    /**
     * Filled once by the first buildEditorUI call. Searched by path for enabling and lookups, and
     * notified as a whole on duplicated-property edits.
     */
    private List<DisplayedField> displayedFields = new ArrayList<>();
    /**
     * Queue of fields whose UI needs one update after the build. It is drained by
     * handlePostInitializationValidation.
     */
    private List<PropertyDisplayedField> postValidationDisplayedFields = new ArrayList<>();
    protected List<EditorDefinitionPiece> editorDefinitionPieces;
    /**
     * Guards against building the displayed fields a second time when buildEditorUI is called
     * again.
     */
    protected boolean hasBuiltEditorUI = false;
    /**
     * While true, property edits skip the change notification to DisplayedFieldService and the
     * property associations.
     */
    private boolean isSerializing = false;
    /**
     * Set by every buildEditorUI call. When false, both association handling and the
     * association-driven enabling of fields return at once.
     */
    private boolean enablePropertyAssociations = true;

    /**
     * The undo list, the destination logic list and the value set identifier are kept for every
     * later edit. A null logic list or value set identifier makes construction fail with a
     * RuntimeException before the read-only paths are read.
     */
    public MicroblockInstanceDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, UndoList undoLord, Microblock microblock, LogicList destinationLogicList, ValueSetIdentifier valueSetId, List<EditorDefinitionPiece> editorDefinitionPieces) {
        this.displayedFieldEditorInfo = displayedFieldEditorInfo;
        this.undoList = undoLord;
        this.microblock = microblock;
        this.destinationLogicList = destinationLogicList;
        if (this.destinationLogicList == null){
            throw new RuntimeException("DestinationLogicList cannot be null!");
        }
        this.valueSetIdentifier = valueSetId;
        if (this.valueSetIdentifier == null){
            throw new RuntimeException("ValueSetIdentifier cannot be null!");
        }
        this.editorDefinitionPieces = editorDefinitionPieces;
        // Takes the microblock's list in place of the empty one from the field initializer, so
        // hasReadOnlyProperty reflects the microblock's state.
        readOnlyProperties = microblock.getReadOnlyPropertyPaths();
    }

    @Override
    public String getDisplayName(LanguageInfo languageInfo) {
        // Looks up the localized name through the definition's resource key in the given language.
        return languageInfo.getText(microblock.getDefinition().getDisplayNameResourceKey());
    }

    @Override
    public void buildEditorUI(DisplayedFieldFactory.Interaction interaction) {
        // The single-argument form always turns property associations on.
        buildEditorUI(interaction, true);
    }

    /**
     * Later calls still update enablePropertyAssociations, re-run the enabling and drain the
     * post-validation queue, even though the fields are not rebuilt.
     */
    public void buildEditorUI(DisplayedFieldFactory.Interaction interaction, boolean enablePropertyAssociations) {
        if (!hasBuiltEditorUI) { // The displayed fields are only built once.
            displayedFields.addAll(new DisplayedFieldFactory().build(this, editorDefinitionPieces, valueSetIdentifier,
                    interaction,
                    displayedFieldEditorInfo.getLockedFromUser(),
                    displayedFieldEditorInfo.getDesignTimeEnabled(),
                    displayedFieldEditorInfo.getEquipmentClassification()));
        }
        hasBuiltEditorUI = true;
        this.enablePropertyAssociations = enablePropertyAssociations;
        // Runs after the fields exist, because enabling looks up displayed fields by path and
        // finds none before the build.
        enableFieldsAppropriately();
        handlePostInitializationValidation();
    }

    @Override
    public Evaluator getEvaluator() {
        return microblock;
    }

    @Override
    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    @Override
    public void paintPreview(Graphics2D graphics, Rectangle bounds) {
        //Translate it so the microblock is centered within the bounds
        Rectangle microblockBounds = microblock.getBounds();
        Point location = microblock.getLocation();

        // Centers the block's own size in the target. For example, bounds 200 wide and a block 50
        // wide give an offset of 100 - 25 = 75.
        int xOffsetToCenter = bounds.width / 2 - microblockBounds.width / 2;
        int yOffsetToCenter = bounds.height / 2 - microblockBounds.height / 2;
        // Subtracting the offset from the block's location gives the shift to apply. A block at x
        // = 300 gives x = 225, so translating by -225 draws it at 75, centered in the 200-wide
        // area.
        int x = location.x - xOffsetToCenter;
        int y = location.y - yOffsetToCenter;
        graphics.translate(-x, -y);
        microblock.paint(graphics, 1, null, valueSetIdentifier);
        // Undoes the translation so the caller's Graphics2D is left as it was found.
        graphics.translate(x, y);
    }

    /**
     * This interface is used to return the microblock associated with the displayed field
     * editor. ONLY for use when this DisplayedFieldEditor is an instance editor.
     */
    @Override
    public UserDisplayable getUserDisplayable() {
        return microblock;
    }

    @Override
    public Definition getDefinition() {
        return microblock.getDefinition();
    }

    @Override
    public PropertyInfo getPropertyInfo(Path propertyPath) {
        // Casts the definition to MicroblockDefinition, so the microblock's definition must be of
        // that type. The lookup passes true as its second argument.
        return ((MicroblockDefinition) microblock.getDefinition()).getPropertyInfo(propertyPath, true);
    }

    @Override
    public String getPropertyValue(Path path) {
        // Reads the value in this editor's current value set, which setPropertyValueInternal may
        // have switched to the microblock's default set.
        return microblock.getPropertyValue(path, valueSetIdentifier);
    }

    /**
     * @param pathToProperty The path to the property
     * @param newValue       The new value to set the property to
     * @return Return a DisplayedFieldError if there is one.
     */
    @Override
    public DisplayedFieldError setPropertyValue(Path pathToProperty, String newValue) {
        // Resolves the property info from the path and uses change type 1. A path with no property
        // info ends as an InvalidPropertyError.
        return setPropertyValue(getPropertyInfo(pathToProperty), pathToProperty, newValue, 1);
    }

    @Override
    public DisplayedFieldError setPropertyValue(PropertyInfo propertyInfo, Path pathToProperty, String value, int changeType) {
        // Passes no displayed field, so the value-set override check in setPropertyValueInternal
        // is skipped and the current value set is kept.
        return setPropertyValueFromUser(null, propertyInfo, pathToProperty, value, changeType); // displayedField null as this isn't ever false overridable.
    }

    /**
     * Call this function when setting the property after a field edit by a user.
     *
     * @param displayedField Instance of the DisplayedField calling this function
     * @param pathToProperty Path to the property
     * @param newValue       The new value to set this property to
     * @return DisplayedFieldError if there is one.
     */
    @Override
    public DisplayedFieldError setPropertyValueFromUser(final DisplayedField displayedField, final PropertyInfo propertyInfo, final Path pathToProperty, final String newValue, int changeType) {
        return setPropertyValueInternal(displayedField, propertyInfo, pathToProperty, newValue, changeType, undoList);
    }


    /**
     * Steps run in a fixed order: validate, write, record the memento, refresh the structure,
     * notify listeners, mark modified, then associations and duplicated fields. A validation error
     * does not stop the write. It is only returned. An error from the microblock's own setter is
     * returned only when validation found none. The undoList parameter, not the field, receives
     * the memento, which lets callers aim the change at another list.
     */
    DisplayedFieldError setPropertyValueInternal(final DisplayedField displayedField, final PropertyInfo propertyInfo, final Path pathToProperty, final String newValue, int changeType, final UndoList undoList) {
        DisplayedFieldError error;
        if (propertyInfo == null) {
            error = new InvalidPropertyError(pathToProperty);
            return error;
        }

        final String oldValue = getPropertyValue(pathToProperty);
        // An unchanged value returns before validation, the write, the memento and every
        // notification, so a no-op edit leaves no undo step. Two nulls do not count as equal here
        // and go through the full path.
        if (oldValue != null && newValue != null && oldValue.equals(newValue)) {//If old value == newValue no need to waste time doing the validation
            error = null;
            return error;
        }
        // Validation may add the new value as a user-defined choice as a side effect. See validate
        // below.
        error = validate(propertyInfo, pathToProperty, newValue);
        if (displayedField != null && !displayedField.isValueSetOverridable()) {
            // Assigns the field, not a local, so this and every later edit through this editor use
            // the default value set.
            valueSetIdentifier = microblock.getDefaultValueSetIdentifier();
        }
        if (valueSetIdentifier == null) {
            // A missing value set skips the write entirely and replaces any validation error with
            // InternalError. The memento and the notifications that follow still run.
            error = new InternalError(oldValue);
        } else {
            SetPropertyInfo info = new SetPropertyInfo(pathToProperty, newValue, valueSetIdentifier);
            DisplayedFieldError errorFromSetting = microblock.setPropertyValue(info);
            if (errorFromSetting != null) {
                if (error == null) {
                    error = errorFromSetting;
                }
            }
        }

        // Built after the write but with the old value captured earlier, so the memento can
        // restore it. It also records the value set in use at this moment.
        EditPropertyCompoundMemento compoundMemento = createMemento(propertyInfo, pathToProperty, oldValue, newValue, changeType, undoList);

        // Bit 4 of changeType requests a structural refresh. A property that requires updates
        // forces it, so change type 1 becomes 1 | 4 = 5. The widened value is also what
        // setModified receives below.
        if (propertyInfo.requiresUpdateUponChange()) {
            changeType |= 4;
        }
        if ((changeType & 4) != 0) {
            // Refreshes the block's receptacles and image first, because connections are rebuilt
            // against them in the next step.
            microblock.updateReceptaclesAndImageCache(valueSetIdentifier);
            ConnectionAssistant.breakAndRemakeConnections(microblock, destinationLogicList);
            displayedFieldEditorInfo.getEditorInteraction().needsRepainting(null);//Repaint the logic list underneath the dialog.
        }
        if (!propertyChangeListeners.isEmpty()) {
            notifyPropertyChangeListeners(microblock, pathToProperty, valueSetIdentifier, newValue);
        }
        // Marks the owner modified with the possibly widened change type, whether or not an error
        // is returned.
        displayedFieldEditorInfo.getModifiable().setModified(true, changeType);
        if (!isSerializing) {
            notificationFromDisplayedFieldOfChange();
            if (compoundMemento != null) {
                // Passes the memento that now holds this edit, so the associated edits join the
                // same compound undo step as the edit that triggered them.
                handlePropertyAssociations(pathToProperty, newValue, compoundMemento, oldValue);
            }
        }
        // Runs even while serializing, since it only refreshes the displayed fields.
        handleDuplicatedEditorProperties(pathToProperty);

        return error;
    }

    /**
     * Protected so a subclass can supply its own memento. Returning null from an override skips
     * property associations in setPropertyValueInternal.
     */
    protected EditPropertyCompoundMemento createMemento(PropertyInfo propertyInfo, Path pathToProperty, String oldValue, String newValue, int changeType, UndoList undoList) {
        return new EditPropertyCompoundMemento(undoList, new EditPropertyMemento(propertyInfo, destinationLogicList, valueSetIdentifier, pathToProperty, oldValue, newValue, changeType, displayedFieldEditorInfo, microblock));
    }

    /**
     * Only the "value" attribute of a property is checked. Other attributes return no error and
     * never touch the choices. A rule error is replaced by NotAChoiceError when the value is also
     * not a valid choice.
     */
    private DisplayedFieldError validate(PropertyInfo propertyInfo, Path pathToProperty, String newValue) {
        DisplayedFieldError error;
        DisplayedFieldRule rule = null;
        Choices choices = null;
        if (pathToProperty.getAttribute().equals("value")) {
            rule = propertyInfo.getDisplayedFieldRule();
            choices = propertyInfo.getChoices();
        }

        error = null;
        if (rule != null) {
            error = rule.validate(newValue, propertyInfo.getEditorType());
        }

        if (choices != null) {
            Choice existingChoice = choices.getChoice(newValue);
            if (existingChoice == null) {
                // With user-editable choices an unknown value is accepted and added to the
                // property's shared choices. This happens even when the rule rejected it.
                if (choices.isUserEditable()) {
                    //add as a choice
                    choices.addChoice(new UserDefinedChoice(newValue, newValue, true));//Add it to PropertyInfo choices
                } else {
                    // Not a valid choice
                    error = new NotAChoiceError(microblock, pathToProperty, newValue);
                }
            }
        }

        return error;
    }

    /**
     * Groups one property edit with the edits its property associations make. It reports the
     * single edit's text as the description of the whole group.
     */
    public class EditPropertyCompoundMemento extends CompoundMemento {
        private EditPropertyMemento editPropertyMemento;

        private EditPropertyCompoundMemento(UndoList undoList, final EditPropertyMemento editPropertyMemento) {
            super(undoList, new CompoundMemento.Description() {
                @Override
                public String getDescription(LanguageInfo languageInfo) {
                    return editPropertyMemento.getDescription(languageInfo);
                }
            });
            this.editPropertyMemento = editPropertyMemento;
            // The triggering edit is added first, ahead of any associated edits added later
            // through setAssociatedProperties.
            add(editPropertyMemento);
        }


        @Override
        public String getDescription(LanguageInfo languageInfo) {
            return editPropertyMemento.getDescription(languageInfo);
        }
    }

    /**
     * Each association decides from the edited path, the new and previous values and the evaluator
     * which further properties to set. An empty or null result sets nothing.
     */
    private void handlePropertyAssociations(Path pathToProperty, String newValue, CompoundMemento compoundMemento, String previousValue) {
        if (!enablePropertyAssociations) {
            return;
        }
        List<PropertyAssociation> associations = ((MicroblockDefinition) microblock.getDefinition()).getPropertyAssociations();
        if (associations == null) {
            return;
        }
        for (PropertyAssociation propertyAssociation : associations) {
            // Associations run one after another, so a later association sees the property values
            // already changed by an earlier one.
            List<PropertyAssociationLink> propertiesToSet = propertyAssociation.activate(pathToProperty, newValue, getEvaluator(), valueSetIdentifier, isSerializing, previousValue);
            setAssociatedProperties(compoundMemento, propertiesToSet);
        }
    }

    private void setAssociatedProperties(CompoundMemento compoundMemento, List<PropertyAssociationLink> propertiesToSet) {
        if (propertiesToSet == null) {
            return;
        }
        for (PropertyAssociationLink propertyAssociationLink : propertiesToSet) {
            // Each link sets its property through this editor into the shared compound memento. It
            // then adjusts the editable state of the fields showing that path.
            propertyAssociationLink.setProperty(this, compoundMemento);
            enableFieldAppropriately(propertyAssociationLink);
        }
    }

    /**
     * When the edited path is one the definition lists as duplicated, every displayed field is
     * told to refresh. A path listed twice would refresh them twice.
     */
    private void handleDuplicatedEditorProperties(Path pathToProperty) {
        for (Path path : microblock.getMicroblockDefinition().getDuplicatedEditorProperties()) {
            if (path.equals(pathToProperty)) { // This property need to update other editor properties
                for (DisplayedField displayedField : displayedFields) {
                    displayedField.notificationOfDisplayedFieldChange();
                }
            }
        }
    }

    /**
     * Returned when no value set is available. It reports the old value, since the new one was
     * never written.
     */
    private class InternalError implements DisplayedFieldError {
        private String value;

        public InternalError(String value) {
            this.value = value;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            // Fixed English text, not looked up through the language info.
            return "Internal Error occured setting property value '" + value + "'. Missing default value set.";
        }
    }

    /**
     * A property change listener can be added to listen for any property change. Be sure to remove once you are done listening!
     *
     * @param propertyChangeListener
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        // Listeners are kept in a plain list, so adding the same listener twice makes it fire
        // twice per change.
        propertyChangeListeners.add(propertyChangeListener);
    }

    /**
     * A property change listener can be added to listen for any property change. Be sure to remove once you are done listening!
     *
     * @param propertyChangeListener
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        // List.remove drops only the first matching entry, so one call undoes one add.
        propertyChangeListeners.remove(propertyChangeListener);
    }

    /**
     * A property change listener can be added to listen for any property change. Be sure to remove once you are done listening!
     */
    @Override
    public void removeAllPropertyChangeListeners() {
        propertyChangeListeners.clear();
    }

    /**
     * Called after the write, with the microblock as the edited object and the value set the write
     * used.
     */
    private void notifyPropertyChangeListeners(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier, String value) {
        for (PropertyChangeListener propertyChangeListener : propertyChangeListeners) {
            propertyChangeListener.propertyChanged(editedObject, path, valueSetIdentifier, value);
        }
    }

    /**
     * Inner class, so isInsideGroup checks the groupings of the logic list of the editor that
     * created this instance. Only this editor can create one, since the constructor is private.
     */
    public class SetPropertyInfo {

        private Path pathToProperty;
        private ValueSetIdentifier valueSetIdentifier;
        private String value;

        private SetPropertyInfo(Path pathToProperty, String value, ValueSetIdentifier valueSetIdentifier) {
            this.pathToProperty = pathToProperty;
            this.value = value;
            this.valueSetIdentifier = valueSetIdentifier;
        }

        public Path getPathToProperty() {
            return pathToProperty;
        }

        public String getValue() {
            return value;
        }

        public ValueSetIdentifier getValueSetIdentifier() {
            return valueSetIdentifier;
        }

        /**
         * Returns true if the microblock passed is in the groupings of the logic list this editor edits.
         *
         * @param microblock The microblock, most times this will be the microblock belonging to the property which is being set
         * @return True if the microblock passed is within the groupings, false otherwise.
         */
        public boolean isInsideGroup(Microblock microblock) {
            return destinationLogicList.getGroupings().contains(microblock);
        }
    }

    /**
     * Returned by validate when the value is not among non-editable choices. It keeps the
     * microblock and path only for the toString text.
     */
    private class NotAChoiceError implements DisplayedFieldError {
        private Microblock microblock;
        private Path pathToProperty;
        private String value;

        public NotAChoiceError(Microblock microblock, Path pathToProperty, String value) {
            this.microblock = microblock;
            this.pathToProperty = pathToProperty;
            this.value = value;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            // The localized pattern gets the rejected value as its first argument through
            // MessageFormat.
            String pattern = languageInfo.getText("0_is_not_a_valid_choice");
            return MessageFormat.format(pattern, value);
        }

        @Override
        public String toString() {
            // English text naming the value, the path and the block's reference and definition
            // names, not localized like getMessage.
            return "'" + value + "' is not a valid choice for " + pathToProperty + " on microblock " + microblock.getReferenceName() + "(" + microblock.getDefinitionName() + ")";
        }
    }

    /**
     * EditPropertyMemento is used to change the value of an editor property.
     */
    private static class EditPropertyMemento implements Memento {
        private PropertyInfo propertyInfo;
        private ValueSetIdentifier valueSetIdentifier;
        private Path path;
        private String oldValue;
        private String newValue;
        private Microblock microblock;
        private LogicList destinationLogicList;
        private int changeType;
        private Choice oldChoice;
        private Choice newChoice;
        private DisplayedFieldEditorInfo displayedFieldEditorInfo;


        /**
         * Looks up the choices for both values now, so the description can show localized choice
         * text later. Values with no matching choice fall back to the raw string.
         */
        public EditPropertyMemento(PropertyInfo propertyInfo, LogicList destinationLogicList, ValueSetIdentifier valueSetIdentifier, Path path, String oldValue, String newValue, int changeType, DisplayedFieldEditorInfo displayedFieldEditorInfo, Microblock microblock) {
            this.propertyInfo = propertyInfo;
            this.destinationLogicList = destinationLogicList;
            this.changeType = changeType;
            this.valueSetIdentifier = valueSetIdentifier;
            this.path = path;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.displayedFieldEditorInfo = displayedFieldEditorInfo;
            this.microblock = microblock;
            if (propertyInfo.getChoices() != null) {
                this.oldChoice = propertyInfo.getChoices().getChoice(oldValue);
                this.newChoice = propertyInfo.getChoices().getChoice(newValue);
            }
        }

        @Override
        public void restore(UndoList undoLord, final Modifiable modifiable) {
            // Works on a copy of the editor info bound to the given modifiable, so the restored
            // edit marks that owner modified.
            DisplayedFieldEditorInfo newDisplayedFieldEditorInfo = displayedFieldEditorInfo.clone(modifiable);
            MicroblockInstanceDisplayedFieldEditor editor = new MicroblockInstanceDisplayedFieldEditor(newDisplayedFieldEditorInfo, undoLord, microblock, destinationLogicList, valueSetIdentifier, microblock.getDefinition().getEditorDefinitionPieces());
            // Reapplies the old value through the normal edit path with the same change type.
            // Structural refreshes, listeners and associations run again, and the new editor
            // records its own memento on undoLord.
            editor.setPropertyValue(propertyInfo, path, oldValue, changeType);
        }


        @Override
        public String getDescription(LanguageInfo languageInfo) {
            String oldValueText;
            if (oldChoice != null) {
                oldValueText = oldChoice.toString(languageInfo);
            } else {
                oldValueText = oldValue;
            }
            String newValueText;
            if (newChoice != null) {
                newValueText = newChoice.toString(languageInfo);
            } else {
                newValueText = newValue;
            }
            // Localized pattern filled with the block's reference name, the property's reference
            // name and the old and new texts, in that order.
            return languageInfo.getText("Changed-microblock-0-property-1-from-2-to-3", microblock.getReferenceName(), propertyInfo.getReferenceName(), oldValueText, newValueText);
        }
    }

    @Override
    public void notificationOfDisplayedFieldChange(Definitionable changedObject) {
        // Compares by identity, so a change to any other object, even an equal one, is ignored.
        if (changedObject != microblock) { //Only changes to this editor's microblock are relevant
            return;
        }
        Iterator<DisplayedField> iterator = displayedFields.iterator();
        while (iterator.hasNext()) {
            DisplayedField displayedField = iterator.next();
            displayedField.notificationOfDisplayedFieldChange();
        }

    }

    /**
     * Some displayed fields cause instances to change in appearance, size, or other factors. This requires messaging the
     * DisplayedFieldService.
     */
    @Override
    public void notificationFromDisplayedFieldOfChange() {
        // Passes this editor and the microblock so the service can react to size or appearance
        // changes.
        DisplayedFieldService.notifyDisplayedFieldChanged(this, microblock);
    }

    /**
     * A reference name is a special case of a field. It is special in that it is not a property, however every instance has it.
     * As such, it has been wired into the displayed field editor itself.
     *
     * @param newReferenceName The new reference name you want to change it to
     * @return DisplayedFieldError with the error message if there is one.
     */
    @Override
    public DisplayedFieldError setReferenceName(String newReferenceName) {
        // Records the rename on this editor's own undo list.
        return setReferenceName(newReferenceName, undoList);
    }

    public DisplayedFieldError setReferenceName(String newReferenceName, UndoList undoList) {
        // Compares before lowercasing. A name that differs from the current one only by case
        // passes this check and is still lowercased, written and recorded as a rename. A null name
        // fails here with a NullPointerException.
        if (newReferenceName.equals(microblock.getReferenceName())) {
            return null;
        }
        newReferenceName = newReferenceName.toLowerCase();
        // Validated with the shared reference-name rule and no editor type. A rejected name leaves
        // the microblock, the undo list and the modified flag untouched.
        DisplayedFieldError displayedFieldError = MicroblockReferenceNameDisplayedField.referenceNameRule.validate(newReferenceName, null);
        if (displayedFieldError != null) {
            return displayedFieldError;
        }
        String oldReferenceName = microblock.getReferenceName();
        microblock.setReferenceName(newReferenceName);
        // Added straight to the undo list, not wrapped in a compound memento as property edits
        // are.
        undoList.add(new EditReferenceNameMemento(oldReferenceName, newReferenceName, microblock));
        displayedFieldEditorInfo.getModifiable().setModified(true, 3);

        notificationFromDisplayedFieldOfChange();

        return null;
    }

    /**
     * A reference name is a special case of a field. It is special in that it is not a property, however every instance has it.
     * As such, it has been wired into the displayed field editor itself.
     *
     * @return The current reference name
     */
    @Override
    public String getReferenceName() {
        return microblock.getReferenceName();
    }

    /**
     * Undo step for a rename. Each restore records the inverse rename, so undo and redo alternate.
     */
    class EditReferenceNameMemento implements Memento {

        private String oldReferenceName;
        private String newReferenceName;
        private Microblock microblock;
        private String description;

        public EditReferenceNameMemento(String oldReferenceName, String newReferenceName, Microblock microblock) {
            this.oldReferenceName = oldReferenceName;
            this.newReferenceName = newReferenceName;
            this.microblock = microblock;
            this.description = "Changed reference name from " + oldReferenceName + " to " + newReferenceName;
        }

        @Override
        public void restore(UndoList undoLord, final Modifiable modifiable) {
            // Built before the name changes back, with old and new swapped, so the redo step
            // reapplies the name being undone.
            Memento memento = new EditReferenceNameMemento(newReferenceName, oldReferenceName, microblock);
            microblock.setReferenceName(oldReferenceName);
            modifiable.setModified(true, Modifiable.STRUCTURAL_CHANGE);
            // Passes no editor, since none exists during restore.
            DisplayedFieldService.notifyDisplayedFieldChanged(null, microblock);
            undoLord.add(memento);
        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            // Returns fixed English text unless setDescription replaced it. The language argument
            // is ignored.
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    @Override
    public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece piece) {
        // Every piece is edited by this same editor.
        return this;
    }

    @Override
    public DisplayedFieldLinker getDisplayedFieldLinker() {
        return displayedFieldLinker;
    }

    @Override
    public PropertyDisplayedField getPropertyDisplayedField(Path path) {
        // Returns the first field shown for the path, or null if none.
        // getAllPropertyDisplayedFields returns every match.
        for (DisplayedField displayedField : displayedFields) {
            if (displayedField instanceof PropertyDisplayedField) {
                PropertyDisplayedField propertyDisplayedField = (PropertyDisplayedField) displayedField;
                if (propertyDisplayedField.getPropertyPath().equals(path)) {
                    return propertyDisplayedField;
                }
            }
        }
        return null;
    }

    /**
     * A path may be shown by several fields. Enabling uses this list so that all of them change
     * together.
     */
    public List<PropertyDisplayedField> getAllPropertyDisplayedFields(Path path) {
        List<PropertyDisplayedField> matchingDisplayedFields = new ArrayList<>();
        for (DisplayedField displayedField : displayedFields) {
            if (displayedField instanceof PropertyDisplayedField) {
                PropertyDisplayedField propertyDisplayedField = (PropertyDisplayedField) displayedField;
                if (propertyDisplayedField.getPropertyPath().equals(path)) {
                    matchingDisplayedFields.add(propertyDisplayedField);
                }
            }
        }
        return matchingDisplayedFields;
    }

    @Override
    public boolean hasReadOnlyProperty(Path propertyPath) {
        return readOnlyProperties.contains(propertyPath);
    }


    @Override
    public void setReadOnlyProperty(Path propertyPath, boolean isReadOnly) {
        // Marking read-only acts only when the path is not already listed, so repeated calls add
        // no duplicate undo steps.
        if (isReadOnly) {
            if (!readOnlyProperties.contains(propertyPath)) {
                readOnlyProperties.add(propertyPath);
                microblock.setReadOnlyPropertyPaths(readOnlyProperties);
                displayedFieldEditorInfo.getModifiable().setModified(true, Modifiable.PROPERTY_CHANGE);
                // Stores the previous state: marking read-only records false, and clearing records
                // true.
                undoList.add(new SetReadOnlyMemento(propertyPath, !isReadOnly, microblock));
            }
        } else {
            // Clearing always hands the list back, marks the owner modified and records an undo
            // step, even when the path was not read-only.
            readOnlyProperties.remove(propertyPath);
            microblock.setReadOnlyPropertyPaths(readOnlyProperties);
            displayedFieldEditorInfo.getModifiable().setModified(true, Modifiable.PROPERTY_CHANGE);
            undoList.add(new SetReadOnlyMemento(propertyPath, !isReadOnly, microblock));
        }
    }

    /**
     * Inner class, so restore reuses the creating editor's info, logic list and value set.
     */
    private class SetReadOnlyMemento implements Memento {
        private Path propertyPath;
        private boolean wasReadOnly;
        private Microblock microblock;

        private SetReadOnlyMemento(Path propertyPath, boolean wasReadOnly, Microblock microblock) {
            this.propertyPath = propertyPath;
            this.wasReadOnly = wasReadOnly;
            this.microblock = microblock;
        }

        @Override
        public void restore(UndoList undoLord, Modifiable modifiable) {
            // A fresh editor rereads the microblock's read-only paths, then reapplies the stored
            // state. Its setReadOnlyProperty records the inverse step on undoLord.
            MicroblockInstanceDisplayedFieldEditor editor = new MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, undoLord, microblock, destinationLogicList, valueSetIdentifier, microblock.getDefinition().getEditorDefinitionPieces());
            editor.setReadOnlyProperty(propertyPath, wasReadOnly);
        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            // wasReadOnly true means this step clears the read-only flag again.
            if (wasReadOnly) {
                return "Marked property as editable";
            }
            return "Marked property as read only";
        }
    }

    /**
     * Returns the first reference-name field among the built fields, or null before buildEditorUI.
     */
    public MicroblockReferenceNameDisplayedField getTestReferenceNameDisplayedField() {
        for (DisplayedField displayedField : displayedFields) {
            if (displayedField instanceof MicroblockReferenceNameDisplayedField) {
                return (MicroblockReferenceNameDisplayedField) displayedField;
            }
        }
        return null;
    }

    /**
     * If a ControlProgramPropertyValidation has been set in the Editor Definition then this will check for uniqueness on this.
     *
     * @return An error if the reference name the user has entered is a duplicate.
     */
    @Override
    public DisplayedFieldError validateGlobalReferenceName() {
        // With no validation object set, every reference name counts as unique.
        if (displayedFieldEditorInfo.getControlProgramPropertyValidation() == null) {
            return null;
        }
        return displayedFieldEditorInfo.getControlProgramPropertyValidation().validateGlobalReferenceName(microblock);
    }

    /**
     * If a ControlProgramPropertyValidation has been set in the Editor Definition then this will check for uniqueness on this.
     *
     * @param propertyPath the path to the property
     * @return An error if the property value the user has entered is a duplicate.
     */
    @Override
    public DisplayedFieldError validateGlobalProperty(Path propertyPath) {
        // With no validation object set, every property value counts as unique.
        if (displayedFieldEditorInfo.getControlProgramPropertyValidation() == null) {
            return null;
        }
        return displayedFieldEditorInfo.getControlProgramPropertyValidation().validateGlobalProperty(microblock, propertyPath);
    }

    /**
     * Because the editor is given the compound memento as its undo list, all edits made through it
     * collect into one undo step. The new editor starts with no built fields, no listeners and
     * serializing off.
     */
    public PropertyDisplayedFieldEditor createBatchEditor(CompoundMemento.Description description) {
        CompoundMemento compoundMemento = new CompoundMemento(undoList, description);
        return new MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, compoundMemento, microblock, destinationLogicList, valueSetIdentifier, editorDefinitionPieces);
    }

    /**
     * While serializing, setting a property skips the change notification and the handling of property associations.
     *
     * @param serializing A boolean - will be true if we are currently serializing a microblock, false if otherwise.
     */
    @Override
    public void setSerializing(boolean serializing) {
        isSerializing = serializing;
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    /**
     * Gathers the links from every association before applying any of them. A null list from one
     * association is skipped, not treated as the end of the work.
     */
    public void enableFieldsAppropriately() {
        if (!enablePropertyAssociations) {
            return;
        }
        List<PropertyAssociation> associations = ((MicroblockDefinition) microblock.getDefinition()).getPropertyAssociations();
        if (associations == null) {
            return;
        }

        List<PropertyAssociationLink> allPropertyAssociationLinks = new ArrayList<>();
        for (PropertyAssociation propertyAssociation : associations) {
            List<PropertyAssociationLink> propertyAssociationLinks = propertyAssociation.enableFieldsAppropriately(getEvaluator(), valueSetIdentifier);
            if (propertyAssociationLinks == null) {
                continue;
            }
            allPropertyAssociationLinks.addAll(propertyAssociationLinks);
        }
        enableFieldsAppropriately(allPropertyAssociationLinks);
    }

    private void enableFieldsAppropriately(List<PropertyAssociationLink> propertyAssociationLinks) {
        for (PropertyAssociationLink propertyAssociationLink : propertyAssociationLinks) {
            enableFieldAppropriately(propertyAssociationLink);
        }
    }

    private void enableFieldAppropriately(PropertyAssociationLink propertyAssociationLink) {
        // Every field showing the link's path is updated, not only the first.
        List<PropertyDisplayedField> displayedFieldList = getAllPropertyDisplayedFields(propertyAssociationLink.getPath());
        for (PropertyDisplayedField propertyDisplayedField : displayedFieldList) {
            DisplayedField.DisplayedFieldUIInteraction uiInteraction = propertyDisplayedField.getDisplayedFieldUIInteraction();
            // Fields with no UI interaction are skipped, and links that ask to ignore enabling
            // leave the editable state as it is.
            if (uiInteraction != null && !propertyAssociationLink.ignoreEnable()) {
                uiInteraction.setEditable(propertyAssociationLink.enableField());
            }
        }
    }


    /**
     * Empties the queue in the order fields were added, so each queued field is updated at most
     * once per enqueue. The loop re-checks emptiness, so fields queued during an update are
     * processed too.
     */
    private void handlePostInitializationValidation() {
        while (!postValidationDisplayedFields.isEmpty()) {
            PropertyDisplayedField displayedField = postValidationDisplayedFields.remove(0);
            if (displayedField.getDisplayedFieldUIInteraction() != null) {
                displayedField.getDisplayedFieldUIInteraction().update();
            }
        }
    }

    public void addPostValidationDisplayedField(PropertyDisplayedField propertyDisplayedField) {
        postValidationDisplayedFields.add(propertyDisplayedField);
    }

    @Override
    public void validate(PropertyDisplayedField propertyDisplayedField) {
        // A null field is ignored before the owner is marked modified.
        if (propertyDisplayedField == null){
            return;
        }
        // Marks the owner modified with a property change before the field's UI refreshes.
        displayedFieldEditorInfo.getModifiable().setModified(true, Modifiable.PROPERTY_CHANGE);
        if (propertyDisplayedField.getDisplayedFieldUIInteraction() != null) {
            propertyDisplayedField.getDisplayedFieldUIInteraction().update();
        }
    }

    @Override
    public boolean isShown(ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload payload) {
        // Decided by the piece's own conditional info from the payload. This editor's state plays
        // no part.
        return conditionallyShownPiece.getConditionallyShownInfo().isShown(payload);
    }
}
