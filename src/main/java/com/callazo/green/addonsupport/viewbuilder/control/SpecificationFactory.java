package com.callazo.green.addonsupport.viewbuilder.control;

import com.callazo.green.addonsupport.viewbuilder.control.specification.Java2DControlSpecification;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Renderer;

import org.jetbrains.annotations.NotNull;

/**
 * Creates control specifications for an add-on's ControlProvider.
 */
public interface SpecificationFactory
{
    /**
     * Returns a {@link Java2DControlSpecification} specification for a {@link Control} implemented in HTML (JavaScript) and
     * Java2D. The caller is responsible for listing the files needed for this implementation in the add-on descriptor file.
     *
     *
     * @param controlUid    the globally unique ID of the control, typically the UUID generated when creating this Control.
     * @param controlName   the human-readable naem of the Control (must be unique within the Add-on)
     * @param htmlClass     an HTML-based control implementation class name
     * @param overSample    the oversampling factor
     * @param renderer      Java2D based rendered class name
     * @return a completely-defined control specification based on the input data
     */
    Java2DControlSpecification createHTMLAndJava2DControl(@NotNull String controlUid, @NotNull String controlName, @NotNull String htmlClass,
                                                          int overSample, @NotNull Renderer renderer);

}
