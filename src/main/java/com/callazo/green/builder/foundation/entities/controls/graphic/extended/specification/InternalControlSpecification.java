/*
 * Adds to the public ControlSpecification the parts that only the builder uses: the properties
 * definition, a replaceable control editor creator, upgrade tasks keyed by an integer, and the
 * default style builder. AbstractControlSpecification provides the implementation.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification;

import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.specification.ControlSpecification;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.style.StandardStyleBuilder;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditorCreator;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalControlSpecification<C extends ControlInstance, IC extends ImmutableControlInstance> extends ControlSpecification<C, IC> {

    @NotNull
    ControlPropertiesDefinition getControlPropertiesDefinition();

    void setControlEditorCreator(@NotNull ControlEditorCreator controlEditorBuilder);

    @NotNull
    ControlEditorCreator getControlEditorCreator();

    /**
     * Must not return null. The abstract implementation returns an empty map until a non-null map
     * is set.
     */
    @NotNull
    Map<Integer, SingleVersionUpgradeTask> getAllUpgradeTasks();

    /**
     * Null is allowed here; AbstractControlSpecification then keeps its current map instead of
     * clearing it.
     */
    void setAllUpgradeTasks(@Nullable Map<Integer, SingleVersionUpgradeTask> upgradeTasks);

    /**
     * Null when no default style has been defined.
     */
    @Nullable
    StandardStyleBuilder getDefaultStyleBuilder();
}
