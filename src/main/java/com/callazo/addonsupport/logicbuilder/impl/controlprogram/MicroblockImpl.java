/*
 * Wraps one foundation microblock as an API Microblock. Reads go straight to the wrapped object.
 * Property writes go through a displayed-field editor from cpContext, which validates the new
 * value; a rejected value is put back before InvalidValueException is thrown. Property names are
 * matched in lowercase and resolved to definition Paths through a PathLocator from the factory
 * helper, except the reference name, which has its own branch. A block counts as custom when it is
 * a multiblock, and only custom blocks expose inner logic or allow a receptacle refresh.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.InvalidValueException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItemType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.UnknownPropertyException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockDefinition;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Receptacle;
import com.callazo.addonsupport.logicbuilder.impl.ReceptacleImpl;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MicroblockImpl extends LogicItemImpl implements Microblock {
    /**
     * Reserved property name handled apart from the definition's paths; callers' names are
     * lowercased first, so "Reference Name" also matches it.
     */
    private static final String REFERENCE_NAME_PROP = "reference name";

    /**
     * Fully qualified because the simple name Microblock here means the API interface this class
     * implements.
     */
    private final com.callazo.logicbuilder.foundation.microblock.Microblock microblock;
    private MicroblockImplFactoryHelper microblockImplFactoryHelper;

    public MicroblockImpl(ControlProgramContext cpContext, com.callazo.logicbuilder.foundation.microblock.Microblock microblock, LogicBlock logicBlock, MicroblockImplFactoryHelper microblockImplFactoryHelper) {
        super(microblock, microblock, cpContext, logicBlock);
        this.microblock = microblock;
        this.microblockImplFactoryHelper = microblockImplFactoryHelper;
    }

    @NotNull
    @Override
    public MicroblockDefinition getMicroblockDefinition() {
        checkValid();
        // Builds a new definition wrapper on every call, so two calls return different objects.
        return microblockImplFactoryHelper.createMicroblockDefinition(cpContext, microblock);
    }

    @Override
    @NotNull
    public MicroblockType getType() {
        checkValid();
        // Custom blocks get the type id "custom" whatever their definition name; the display name
        // key always comes from the wrapped block.
        String defName = getTypeID();
        return new MicroblockTypeImpl(cpContext.getContext(), defName, microblock.getDisplayNameKey());
    }

    public String getTypeID() {
        checkValid();
        // The custom check comes first, so a multiblock never reaches the definition-to-type
        // translator.
        if(isCustom(microblock)) return "custom";
        String definition = microblock.getDefinitionName();
        return cpContext.getMicroblockDefinitionToTypeTranslator().getTypeFromDefinition(definition);
    }

    @Override
    @NotNull
    public String getReferenceName() {
        checkValid();
        return microblock.getReferenceName();
    }



    @Override
    public void setReferenceName(@NotNull String newReferenceName) throws InvalidValueException {
        checkValid();
        try {
            // Routing through setPropertyValue applies the same editability check, editor
            // validation and rollback as any other property.
            setPropertyValue(REFERENCE_NAME_PROP, newReferenceName);
        }
        catch (UnknownPropertyException e) {
            // The reference-name branch of setPropertyValue does no path lookup, so this exception
            // is not expected; it is rethrown unchecked with the definition name.
            throw new RuntimeException("Internal error! Microblock missing reference name property! " + microblock.getDefinitionName());
        }
    }

    @Override
    public long getUniqueId() {
        return microblock.getUniqueID();
    }

    @Override
    public boolean hasProperty(String propertyName) {
        // Rebuilds the whole name list on each call, and the match is case-sensitive, unlike
        // getPropertyValue, which lowercases its argument.
        return getPropertyNames().contains(propertyName);
    }

    @NotNull
    @Override
    public List<String> getPropertyNames() {
        checkValid();
        ExternalNameCollector externalNameCollector = new ExternalNameCollector(microblock.getMicroblockDefinition());
        // The caller gets a read-only view, so it cannot change the collected names.
        return Collections.unmodifiableList(externalNameCollector.getExternalNames());
    }

    @Override
    @NotNull
    public String getPropertyValue(@NotNull String propertyName) throws UnknownPropertyException {
        checkValid();
        // Lowercasing makes lookups ignore case, e.g. "Gain" and "GAIN" both resolve as "gain".
        propertyName = propertyName.toLowerCase();
        // The reference name is tested before any path lookup because it is not found through the
        // definition's paths.
        if (propertyName.equals(REFERENCE_NAME_PROP))
        {
            return microblock.getReferenceName();
        }
        Path path = getPathForExternalName(propertyName);
        if (path == null)
        {
            throw new UnknownPropertyException("Property named '" + propertyName + "' is unknown");
        }
        // Values are read for the control program's default value set.
        return microblock.getPropertyValue(path, cpContext.getDefaultValueSetIdentifier());
    }

    private Path getPathForExternalName(String externalName) {
        // Creates a new PathLocator for every lookup; callers treat a null result as an unknown
        // property.
        return microblockImplFactoryHelper.createPathLocator(microblock).findPathForExternalNameFromPieces(externalName);
    }

    @Override
    public void setPropertyValue(@NotNull String propertyName, @NotNull String value) throws UnknownPropertyException, InvalidValueException {
        // The editability check runs before the validity check, so a read-only program is rejected
        // even for a valid block.
        cpContext.verifyControlProgramIsEditable();
        checkValid();
        propertyName = propertyName.toLowerCase();
        // One editor object is cast to either editor interface depending on the property, so the
        // editor cpContext returns must implement whichever one is used.
        final DisplayedFieldEditor editor = cpContext.createDisplayedFieldEditor(microblock, logicBlock.getLogicList());
        if (propertyName.equalsIgnoreCase(REFERENCE_NAME_PROP))
        {
            setReferenceNameViaEditor(value, (MicroblockDisplayedFieldEditor) editor);
        }
        else
        {
            setRegularPropertyViaEditor(propertyName, value, (PropertyDisplayedFieldEditor) editor);
        }
    }

    private void setReferenceNameViaEditor(@NotNull String value, MicroblockDisplayedFieldEditor editor) throws InvalidValueException {
        // The old name is captured before the change so it can be restored when the editor reports
        // an error.
        String oldReferenceName = editor.getReferenceName();
        final DisplayedFieldError error = editor.setReferenceName(value);
        if (error != null)
        {
            // The result of the restoring call is ignored; the first error's message, in English,
            // becomes the exception text.
            editor.setReferenceName(oldReferenceName);
            throw new InvalidValueException(error.getMessage(cpContext.getContext().getEnglishLanguageInfo()));
        }
    }

    private void setRegularPropertyViaEditor(@NotNull String propertyName, @NotNull String value, PropertyDisplayedFieldEditor editor) throws UnknownPropertyException, InvalidValueException {
        Path path = getPathForExternalName(propertyName);
        if (path == null)
        {
            throw new UnknownPropertyException("Property named '" + propertyName + "' is unknown");
        }
        // Captured before any inversion or edit; this stored value, not the caller's value, is
        // what a failed edit puts back.
        String oldValue = microblock.getPropertyValue(path, cpContext.getDefaultValueSetIdentifier());
        // For a field displayed as reversed, a boolean value is stored inverted: "true" becomes
        // "false" and "false" becomes "true". Other values go through unchanged.
        if (reversePropertyValue(path, editor, value)) {
            value = Boolean.parseBoolean(value) ? Boolean.FALSE.toString() : Boolean.TRUE.toString();
        }
        // A null result means the editor accepted the value; anything else is an error to report.
        final DisplayedFieldError error = editor.setPropertyValue(path, value);
        if (error != null)
        {
            editor.setPropertyValue(path, oldValue);
            throw new InvalidValueException(error.getMessage(cpContext.getContext().getEnglishLanguageInfo()));
        }
    }

    /**
     * Returns true only when the value is "true" or "false" and the field's editor hint is Boolean true;
     * the editor UI is built first because the displayed field and its hint are read from it.
     */
    private Boolean reversePropertyValue(Path path, PropertyDisplayedFieldEditor editor, String value) {
        // parseBoolean accepts only "true" in any case, and the second test adds "false" in any
        // case; e.g. "yes" returns FALSE without building the editor UI.
        if(Boolean.parseBoolean(value) || Boolean.FALSE.toString().equalsIgnoreCase(value)) {
            editor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter());
            if (editor.getPropertyDisplayedField(path).getEditorHint() instanceof Boolean) {
                Boolean isReversed = (Boolean) editor.getPropertyDisplayedField(path).getEditorHint();
                return isReversed == null ? Boolean.FALSE : isReversed;
            }
        }
        return Boolean.FALSE;

    }

    @Override
    public boolean isCustom() {
        checkValid();
        return isCustom(microblock);
    }

    private static boolean isCustom(com.callazo.logicbuilder.foundation.microblock.Microblock microblock) {
        // Custom means the wrapped block is a multiblock; the Multiblock casts below rely on this.
        return microblock.isMultiblock();
    }

    public ControlProgramContext getCpContext() {
        return cpContext;
    }

    public com.callazo.logicbuilder.foundation.microblock.Microblock getSource() {
        checkValid();
        return microblock;
    }

    @NotNull
    @Override
    public Logic getInnerLogic() {
        checkValid();
        // Checks run in order: custom, then whether the contents may be edited (secured blocks are
        // refused), and only then is a new Logic wrapper built.
        if(!isCustom()) {
            throw new UnsupportedOperationException("Cannot getInnerLogic() unless isCustom() returns true");
        }
        if(!cpContext.canEditContents((Multiblock) microblock)) {
            throw new UnsupportedOperationException("This custom microblock is secured and cannot be stepped into.");
        }
        // The returned logic refreshes this block's receptacles when symbols or microblocks are
        // appended to it.
        return microblockImplFactoryHelper.createLogicImpl(cpContext, (Multiblock) microblock);
    }

    @Override
    public void refreshCustomMicroblock() {
        if(!isCustom()) {
            throw new UnsupportedOperationException("Cannot call refreshCustomMicroblock() unless isCustom() returns true");
        }
        // Recomputes the receptacles from the inner logic, with the control program as the
        // modifiable and the default value set.
        microblockImplFactoryHelper.updateMultiblockReceptacles((Multiblock) microblock, cpContext.getControlProgram(), cpContext.getDefaultValueSetIdentifier());
    }

    @Override
    public boolean equals(Object o) {
        checkValid();
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // The getClass check above guarantees this cast succeeds.
        MicroblockImpl that = (MicroblockImpl) o;

        // Two wrappers are equal when they wrap equal foundation blocks, and hashCode uses the
        // same object, so both stay consistent.
        return microblock.equals(that.microblock);
    }

    @Override
    public int hashCode() {
        checkValid();
        return microblock.hashCode();
    }

    @Override
    public @Nullable ProtocolMapper getProtocolMapper(@NotNull String... protocolAndOption) {
        checkValid();
        // The first element is the protocol short name; an empty array fails with
        // ArrayIndexOutOfBoundsException, and matching is case-sensitive.
        final String shortName = protocolAndOption[0];
        if(shortName.equals("n2")) {
            return microblockImplFactoryHelper.createSimpleProtocolMapperImpl(this, MetaContextID.N2);
        }
        if(shortName.equals("modbus")) {
            return microblockImplFactoryHelper.createSimpleProtocolMapperImpl(this, MetaContextID.MODBUS);
        }
        if(shortName.equals("lon")) {
            // For "lon" the optional second element is an index, left null when absent; any
            // further elements are ignored.
            String index = null;
            if(protocolAndOption.length > 1) {
                index = protocolAndOption[1];
            }
            return microblockImplFactoryHelper.createLonMicroblockProtocolMapperImpl(this, index);
        }
        // Unrecognised protocol names return null rather than throwing.
        return null;
    }




    @Override
    public List<Receptacle> getInputReceptacles() {
        // Each call returns a new list of new ReceptacleImpl wrappers, so changes to the list
        // don't reach the block.
        return microblock.getInputReceptacles().stream()
                .map(ReceptacleImpl::new)
                .collect(Collectors.toList());
    }

    @Override
    public List<Receptacle> getOutputReceptacles() {
        return microblock.getOutputReceptacles().stream()
                .map(ReceptacleImpl::new)
                .collect(Collectors.toList());
    }

    @Override
    public LogicItemType getItemType() {
        return LogicItemType.MICROBLOCK;
    }

    @Override
    public LogicList getSingleItemLogicList() {
        // A logic list holding only this block, for operations that expect a list.
        return new LogicListInstance(microblock);
    }
}
