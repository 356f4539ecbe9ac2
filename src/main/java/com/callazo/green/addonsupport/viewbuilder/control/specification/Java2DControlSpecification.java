package com.callazo.green.addonsupport.viewbuilder.control.specification;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;

/**
 * Specification for controls that use the Java2D API for their rendering.
 */
public interface Java2DControlSpecification extends ControlSpecification<ControlInstance<ControlStorage>, ImmutableControlInstance <ControlStorage>> {
    /**
     * Returns the renderer that can render controls of this type.
     */
    Renderer getRenderer();
}
