/*
 * Adapts a foundation microblock definition to the add-on MicroblockDefinition view, using the
 * control program context for type translation, images and the default value set. Multiblock
 * definitions are reported as custom, and all others by translating the definition name.
 * Edit-order fields become EditOrderProperty objects through the shared factory.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.EditOrderProperty;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockDefinition;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockType;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockTypeImpl;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;

import java.awt.Image;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class MicroblockDefinitionImpl implements MicroblockDefinition {
    /**
     * The name is fully qualified because the implemented add-on interface has the same simple
     * name.
     */
    private com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition microblockDefinition;
    private EditOrderPropertyFactory editOrderPropertyFactory;
    private ControlProgramContext controlProgramContext;

    public MicroblockDefinitionImpl (ControlProgramContext controlProgramContext, com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition microblockDefinition, EditOrderPropertyFactory editOrderPropertyFactory) {
        this.controlProgramContext = controlProgramContext;
        this.microblockDefinition = microblockDefinition;
        this.editOrderPropertyFactory = editOrderPropertyFactory;
    }

    @NotNull
    public MicroblockType getType() {
        // Each call builds a new MicroblockTypeImpl from the context, the type ID and the display
        // name key.
        String defName = getTypeID();
        return new MicroblockTypeImpl(controlProgramContext.getContext(), defName, microblockDefinition.getDisplayNameResourceKey());
    }

    private String getTypeID() {
        // Example: a MultiblockDefinition returns "custom" here without consulting the translator,
        // while any other definition has its definition name passed to the context's translator.
        if (isCustom()) return "custom";
        String definition = microblockDefinition.getDefinitionName();
        return controlProgramContext.getMicroblockDefinitionToTypeTranslator().getTypeFromDefinition (definition);
    }

    public boolean isCustom() {
        return (microblockDefinition instanceof MultiblockDefinition);
    }

    @NotNull
    public Image getPaletteImage() {
        // The menu image key is resolved through the context's user language info.
        return controlProgramContext.getContext().getUserLanguageInfo().getImage(microblockDefinition.getMenuImageResourceKey());
    }

    @NotNull
    public List<EditOrderProperty> getEditOrderProperties() {
        // Produces one property per field, in the definition's order; an empty field list yields
        // an empty list.
        return microblockDefinition.getEditOrderFields()
                .stream()
                .map(this::convert)
                .collect(Collectors.toList());
    }

    private EditOrderProperty convert(EditOrderField editOrderField) {
        // The default value set identifier is read from the context on each conversion, not
        // captured at construction.
        return editOrderPropertyFactory.create(editOrderField, controlProgramContext.getDefaultValueSetIdentifier());
    }

    public boolean showsUpOnPropertyPage() {
        return microblockDefinition.getMicroblockDefinitionFlags().showsUpOnPropertyPage();
    }

    /**
     * Reflection equality compares the wrapped definition, the factory and the context, so
     * wrappers built from the same three are equal.
     */
    @Override public boolean equals(Object that) { return EqualsBuilder.reflectionEquals(this, that); }

    @Override public int hashCode() { return HashCodeBuilder.reflectionHashCode(this); }

    @Override public String toString() { return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE); }
}
