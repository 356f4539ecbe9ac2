/*
 * Treats a tree node as equipment when it is in category 2105344 and the equipment node reports it
 * is attached to a device, and sends visitors to their equipment callbacks. It also reads the
 * equipment definition name from the underlying node. Subclasses can relax the validity test while
 * keeping the rest of the behaviour.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EquipmentImpl extends LocationBase {
    protected EquipmentImpl(){
    }

    private EquipmentImpl(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitEquipment(this);
    }

    @Nullable
    @Override
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitEquipment(parent, this);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.equipmentType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // The && means the CoreEquipmentNode cast runs only after the category test passes; nodes
        // in the category but not attached to a device are rejected.
        return node.isInCategory(2105344) && ((CoreEquipmentNode)node).isAttachedToDevice();
    }

    @Override
    @NotNull
    protected EquipmentImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        return new EquipmentImpl(context, tree, node);
    }


    @Nullable
    public String getEquipmentDefinitionName() {
        final CoreNode cn = getNode();
        // The assertion is checked only when assertions are enabled; otherwise a node outside the
        // category fails at the cast instead.
        assert cn.isInCategory(2105344);
        // May be null, as the annotation states.
        return ((CoreEquipmentNode)cn).getDefinitionName();
    }
}
