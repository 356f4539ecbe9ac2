/*
 * A concrete control specification that fixes both type parameters to control instances over
 * ControlStorage and adds a Renderer to the inherited settings, as Java2DControlSpecification
 * requires. Everything else, such as properties, sizing, palette placement and feature flags,
 * comes from AbstractControlSpecification. The renderer is supplied once at construction and has
 * no setter.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Java2DControlSpecification;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Renderer;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyConverter;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditorCreator;

import org.jetbrains.annotations.NotNull;

public class StandardJava2DControlSpecification extends AbstractControlSpecification<ControlInstance<ControlStorage>, ImmutableControlInstance<ControlStorage>>
        implements Java2DControlSpecification {
        /**
         * Assigned only in the constructor, so the renderer stays the same for the life of the
         * specification.
         */
        private Renderer renderer;

    /**
     * Passes the shared arguments to the abstract constructor, which also adds the "graphic" view,
     * and then stores the renderer.
     */
    public StandardJava2DControlSpecification(@NotNull String definitionID,
                                              @NotNull String title,
                                              @NotNull String currentControlVersion,
                                              int currentFileVersion,
                                              @NotNull Renderer renderer,
                                              @NotNull ControlPropertiesDefinition controlPropertiesDefinition,
                                              @NotNull ControlEditorCreator controlEditorCreator,
                                              @NotNull StandardPropertyConverter standardPropertyConverter) {
        super(definitionID, title, currentControlVersion, currentFileVersion, controlPropertiesDefinition, controlEditorCreator, standardPropertyConverter);
        this.renderer = renderer;
    }

    /**
     * Returns the renderer given to the constructor.
     */
    @Override
    public Renderer getRenderer() {
        return renderer;
    }
}
