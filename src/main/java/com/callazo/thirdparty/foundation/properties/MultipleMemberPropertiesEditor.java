/*
 * Lets a user edit the reference name, display name and symbol of several discovered group members
 * at once. The constructor first collects every member's distinct values into a SettingsInfo. It
 * then pairs each of the three value fields with a boolean SaveFlagField, which starts checked
 * only when all members already share that value. Each value field observes its flag: while the
 * flag is unchecked, the field shows "[Multiple]", is disabled, passes validation and skips
 * saving. saveSettings writes the checked fields into each member in turn, and notifies the
 * grouping editor only if every member saved without an error.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.AbstractCancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroupMember;
import com.callazo.thirdparty.foundation.DiscoveredObjectsGroupingEditor;
import com.callazo.thirdparty.foundation.symbols.Symbol;
import com.callazo.thirdparty.foundation.symbols.SymbolLord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultipleMemberPropertiesEditor extends AbstractCancelablePropertiesEditor<SelfSavingEditorField<DiscoveredObjectGroupMember>>
{
    /**
     * Told about the saved members only after saveSettings succeeds for all of them.
     */
    private DiscoveredObjectsGroupingEditor discoveredObjectsEditor;
    /**
     * Every member that saveSettings writes to; member 0 also supplies each field's starting
     * value.
     */
    private List<DiscoveredObjectGroupMember> members;

    private SaveFlagField referenceNameSaveFlagField;
    private MultipleMemberReferenceNameField referenceNameField;

    private SaveFlagField displayNameSaveFlagField;
    private MultipleMemberDisplayNameField displayNameField;

    private SaveFlagField symbolSaveFlagField;
    private MultipleMemberSymbolField symbolField;

    /**
     * Precondition: members must hold at least one element, because element 0 is read for the
     * initial field values. An empty list throws IndexOutOfBoundsException at the first get(0).
     */
    public MultipleMemberPropertiesEditor(boolean isEditable, SymbolLord symbolLord, List<DiscoveredObjectGroupMember> members, DiscoveredObjectsGroupingEditor discoveredObjectsEditor, LanguageInfo applicationLanguageInfo)
    {
        super(isEditable);

        this.discoveredObjectsEditor = discoveredObjectsEditor;
        this.members = members;
        // One pass over the members. The same snapshot drives both the enabled state of the symbol
        // field and the starting state of each save flag.
        SettingsInfo settingsInfo = getSettingsInfo();

        // Get the object type from the single member but only if they're all the same.
        // We need this in order to get symbols for the field
        BACnetObjectType objectType = null;
        // With mixed object types the type stays null, so the symbol field is built with no type
        // and is disabled below, together with its flag.
        if (settingsInfo.areAllObjectTypesTheSame())
            objectType = members.get(0).getDiscoveredObject().getObjectType();

        // Initialize the fields:
        //  First the display name
        //  Second the reference name
        //  Third the symbols field
        displayNameSaveFlagField = new SaveFlagField(isEditable);
        // The display name field is built first because the reference name field's constructor
        // takes it. Its flag starts checked only when every member has the same display name. For
        // display names "Fan", "Fan", "Pump" the set has two entries, so the flag starts unchecked
        // and the field shows "[Multiple]".
        displayNameField = new MultipleMemberDisplayNameField(isEditable, displayNameSaveFlagField);
        displayNameSaveFlagField.initialize(settingsInfo.areAllDisplayNamesTheSame(), this);
        displayNameField.initialize(members.get(0).getGeneratorObjectInfo().getDisplayName(), this);

        referenceNameSaveFlagField = new SaveFlagField(isEditable);
        referenceNameField = new MultipleMemberReferenceNameField(isEditable, referenceNameSaveFlagField, displayNameField);

        // Editing the symbol needs one shared object type, so both the flag and the field are
        // disabled when types differ.
        symbolSaveFlagField = new SaveFlagField(isEditable && settingsInfo.areAllObjectTypesTheSame());
        symbolField = new MultipleMemberSymbolField(isEditable && settingsInfo.areAllObjectTypesTheSame(), symbolLord, objectType, symbolSaveFlagField, applicationLanguageInfo);

        referenceNameSaveFlagField.initialize(settingsInfo.areAllReferenceNamesTheSame(), this);
        referenceNameField.initialize(members.get(0).getGeneratorObjectInfo().getReferenceName(), this);

        // Even when every member's symbol is equal, mixed object types keep this flag unchecked,
        // so the symbol field stays in its "[Multiple]" state and does not save.
        symbolSaveFlagField.initialize(settingsInfo.areAllSymbolsTheSame() && settingsInfo.areAllObjectTypesTheSame(), this);
        // Member 0's symbol is loaded in every case; it only becomes visible and saveable once the
        // flag is checked.
        symbolField.initializeFromInternalValue(members.get(0).getGeneratorObjectInfo().getSymbol(), this);
    }

    /**
     * Rebuilt from the current members list on each call; the constructor calls it once.
     */
    private SettingsInfo getSettingsInfo()
    {
        SettingsInfo settingsInfo = new SettingsInfo();

        for (DiscoveredObjectGroupMember member : members)
        {
            settingsInfo.handleMember(member);
        }

        return settingsInfo;
    }

    /**
     * Counts distinct values per property by using map keys as a set. Two members share a value
     * when HashMap treats the keys as equal, and a null value counts as one distinct entry.
     */
    private class SettingsInfo
    {
        private Map<String, Void> referenceNames = new HashMap<String, Void>();
        private Map<String, Void> displayNames = new HashMap<String, Void>();
        private Map<Symbol, Void> symbols = new HashMap<Symbol, Void>();
        private Map<BACnetObjectType, Void> objectTypes = new HashMap<BACnetObjectType, Void>();

        /**
         * Adding a value already present leaves the map size unchanged, so duplicates do not count
         * twice.
         */
        private void handleMember(DiscoveredObjectGroupMember member)
        {
            referenceNames.put(member.getGeneratorObjectInfo().getReferenceName(), null);
            displayNames.put(member.getGeneratorObjectInfo().getDisplayName(), null);
            symbols.put(member.getGeneratorObjectInfo().getSymbol(), null);

            objectTypes.put(member.getDiscoveredObject().getObjectType(), null);
        }

        /**
         * True only for exactly one distinct value. With no members all four checks are false, and
         * two members with names "A" and "B" give size 2, hence false.
         */
        public boolean areAllReferenceNamesTheSame()
        {
            return referenceNames.size() == 1;
        }

        public boolean areAllDisplayNamesTheSame()
        {
            return displayNames.size() == 1;
        }

        public boolean areAllSymbolsTheSame()
        {
            return symbols.size() == 1;
        }

        public boolean areAllObjectTypesTheSame()
        {
            return objectTypes.size() == 1;
        }
    }

    public SaveFlagField getReferenceNameSaveFlagField()
    {
        return referenceNameSaveFlagField;
    }

    public MemberReferenceNameField getReferenceNameField()
    {
        return referenceNameField;
    }

    public SaveFlagField getDisplayNameSaveFlagField()
    {
        return displayNameSaveFlagField;
    }

    public MemberDisplayNameField getDisplayNameField()
    {
        return displayNameField;
    }

    public SaveFlagField getSymbolSaveFlagField()
    {
        return symbolSaveFlagField;
    }

    public MemberSymbolField getSymbolField()
    {
        return symbolField;
    }

    /**
     * Members are saved in list order, and the loop stops at the first member whose save returns
     * false; members before it are not revisited. The grouping editor is notified with the whole
     * list only when every member saved. The boolean result is returned to the cancelable editor
     * base.
     */
    protected boolean saveSettings()
    {
        boolean result = true;
        for (DiscoveredObjectGroupMember member : members)
        {
            if (!result)
                break;

            result = save(member);
        }

        if (result)
            discoveredObjectsEditor.fireGroupMembersModified(members);

        return result;
    }

    /**
     * Writes only the fields whose save flag is checked, in the order symbol, reference name,
     * display name. It returns false at the first field that reports an EditorFieldError, so later
     * fields of that member are not written.
     */
    private boolean save(DiscoveredObjectGroupMember member)
    {
        // Saving order
        //    symbol
        //    reference name
        //    display name

        if (symbolSaveFlagField.getValue())
        {
            EditorFieldError error = symbolField.save(member);
            if (error != null)
                return false;
        }

        if (referenceNameSaveFlagField.getValue())
        {
            EditorFieldError error = referenceNameField.save(member);
            if (error != null)
                return false;
        }

        if (displayNameSaveFlagField.getValue())
        {
            EditorFieldError error = displayNameField.save(member);
            if (error != null)
                return false;
        }


        return true;
    }

    /**
     * Checkbox that decides whether its paired value field applies to all members. The paired
     * field registers as an observer on it, so toggling it re-validates and refreshes that field.
     */
    public class SaveFlagField extends BasicBooleanEditorField
    {
        private SelfSavingEditorField<DiscoveredObjectGroupMember> associatedEditorField;

        /**
         * Private, so only this editor creates flags. The constructor passes false here when the
         * editor is not editable, and for the symbol flag also when object types differ.
         */
        private SaveFlagField(boolean isEnabled)
        {
            super(isEnabled);
        }
    }

    /**
     * Reference name field whose behaviour is gated by its save flag; the display name field is
     * handed to the MemberReferenceNameField base.
     */
    private class MultipleMemberReferenceNameField extends MemberReferenceNameField implements EditorField.EditorFieldValueChangeObserver
    {
        private SaveFlagField saveFlagField;

        private MultipleMemberReferenceNameField(boolean editable, SaveFlagField saveFlagField, MultipleMemberDisplayNameField multipleMemberDisplayNameField)
        {
            super(editable, multipleMemberDisplayNameField);
            this.saveFlagField = saveFlagField;
            this.saveFlagField.addEditorFieldValueChangeObserver(this);
        }

        /**
         * Called when the save flag toggles, so the field re-checks its value and the UI redraws
         * it in or out of the "[Multiple]" state.
         */
        public void valueChanged()
        {
            revalidate();
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        /**
         * True while the flag is unchecked, meaning the members keep their own reference names.
         */
        public boolean hasMultipleSelectionsEnabled()
        {
            return !saveFlagField.getValue();
        }

        @Override
        public String getValue()
        {
            if (hasMultipleSelectionsEnabled())
                return "[Multiple]";

            return super.getValue();
        }

        @Override
        public boolean isEnabled()
        {
            if (hasMultipleSelectionsEnabled())
                return false;

            return super.isEnabled();
        }

        /**
         * An unchecked field never reports an error, so a value hidden behind "[Multiple]" cannot
         * block saving.
         */
        @Override
        public EditorFieldError validate(String value)
        {
            if (hasMultipleSelectionsEnabled())
                return null;

            return super.validate(value);
        }

        /**
         * Returns null without writing when unchecked, which save treats as success.
         */
        @Override
        public EditorFieldError save(DiscoveredObjectGroupMember member)
        {
            if (hasMultipleSelectionsEnabled())
                return null;

            return super.save(member);
        }
    }

    /**
     * Same flag gating as the reference name field, applied to the display name.
     */
    private class MultipleMemberDisplayNameField extends MemberDisplayNameField implements EditorField.EditorFieldValueChangeObserver
    {
        private SaveFlagField saveFlagField;

        private MultipleMemberDisplayNameField(boolean editable, SaveFlagField saveFlagField)
        {
            super(editable);
            this.saveFlagField = saveFlagField;
            this.saveFlagField.addEditorFieldValueChangeObserver(this);
        }

        public void valueChanged()
        {
            revalidate();
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        public boolean hasMultipleSelectionsEnabled()
        {
            return !saveFlagField.getValue();
        }

        @Override
        public String getValue()
        {
            if (hasMultipleSelectionsEnabled())
                return "[Multiple]";

            return super.getValue();
        }

        @Override
        public boolean isEnabled()
        {
            if (hasMultipleSelectionsEnabled())
                return false;

            return super.isEnabled();
        }

        @Override
        public EditorFieldError validate(String value)
        {
            if (hasMultipleSelectionsEnabled())
                return null;

            return super.validate(value);
        }

        @Override
        public EditorFieldError save(DiscoveredObjectGroupMember member)
        {
            if (hasMultipleSelectionsEnabled())
                return null;

            return super.save(member);
        }
    }

    /**
     * Symbol field gated the same way; while unchecked it reports a placeholder choice instead of
     * a real symbol.
     */
    private class MultipleMemberSymbolField extends MemberSymbolField implements EditorField.EditorFieldValueChangeObserver
    {
        private SaveFlagField saveFlagField;
        private MemberSymbolField.SymbolChoice multipleChoice;

        private MultipleMemberSymbolField(boolean enabled, SymbolLord symbolLord, BACnetObjectType objectType, SaveFlagField saveFlagField, LanguageInfo applicationLanguageInfo)
        {
            super(enabled, symbolLord, objectType, applicationLanguageInfo);
            this.saveFlagField = saveFlagField;
            saveFlagField.addEditorFieldValueChangeObserver(this);
            // Placeholder choice labelled "[Multiple]" with a null symbol, returned by
            // getCurrentChoice while the flag is unchecked.
            multipleChoice = new MemberSymbolField.SymbolChoice("[Multiple]", null);
        }

        public void valueChanged()
        {
            revalidate();
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        public boolean hasMultipleSelectionsEnabled()
        {
            return !saveFlagField.getValue();
        }

        @Override
        public MemberSymbolField.SymbolChoice getCurrentChoice()
        {
            if (hasMultipleSelectionsEnabled())
                return multipleChoice;

            return super.getCurrentChoice();
        }

        @Override
        public boolean isEnabled()
        {
            if (hasMultipleSelectionsEnabled())
                return false;

            return super.isEnabled();
        }

        /**
         * Unlike the text fields, validation here takes no argument and checks the field's own
         * current choice; it is skipped while unchecked.
         */
        @Override
        protected EditorFieldError validate()
        {
            if (hasMultipleSelectionsEnabled())
                return null;

            return super.validate();
        }

        @Override
        public EditorFieldError save(DiscoveredObjectGroupMember member)
        {
            if (hasMultipleSelectionsEnabled())
                return null;

            return super.save(member);
        }
    }
}
