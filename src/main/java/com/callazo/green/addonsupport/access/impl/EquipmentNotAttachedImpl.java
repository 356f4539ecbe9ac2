package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

// accepts equipment whether or not it is attached to a device
public class EquipmentNotAttachedImpl extends EquipmentImpl {

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // Same category as EquipmentImpl but drops the attachment check.
        return node.isInCategory(2105344);
    }
}
