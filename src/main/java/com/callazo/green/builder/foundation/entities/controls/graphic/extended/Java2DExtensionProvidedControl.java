/*
 * Adapts a Java2D control definition into a builder control that keeps its size and preview image
 * in step with its properties and style. updateSizeAndPreview first asks the definition's
 * calculators for a size. If that size differs from the current one, it applies the size, reports
 * the self-resize and stops. Otherwise it draws a new ARGB preview at that size. The renderer is
 * called only after the base class has enabled rendering, so until then the preview stays a blank
 * transparent image.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.specification.SelfSizingCalculator;
import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.Java2DControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.PropertyChangeInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupAdapterFactory;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Java2DExtensionProvidedControl
        extends AbstractControlAdapter<Java2DControlDefinition>
{
    public Java2DExtensionProvidedControl(@NotNull Java2DControlDefinition controlDefinition
            , @NotNull ExtensionProvidedControlActuator extensionProvidedControlActuator
            , @NotNull ResourceLookupAdapterFactory resourceLookupAdapterFactory)
    {
        super(controlDefinition, extensionProvidedControlActuator, resourceLookupAdapterFactory);
    }

    @Override
    public void updateSizeAndPreview() {
        // With no change info, only a self-sizing calculator can alter the size; the value-change
        // calculator is skipped.
        updateSizeAndPreview(null);
    }

    @Override
    public void updateSizeAndPreview(@Nullable PropertyChangeInfo changedPropertyThatAffectsSize) {
        ControlStyle style = (ControlStyle)getTrait(Style.class);

        Dimension currentSize = getSize();
        Dimension newSize = handleSelfSizingControl(currentSize, style, changedPropertyThatAffectsSize);

        // The early return skips rendering at the stale size; setSize, on a real change, calls
        // updateSizeAndPreview again with null info, which renders once the calculator agrees with
        // the boundary.
        if (!currentSize.equals(newSize))
        {
            // Note change to newSize may trigger this method again.
            setSize(newSize);
            controlResizedItself();
            return;
        }

        previewImage = new BufferedImage(newSize.width, newSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)previewImage.getGraphics();
        if (isRenderingEnabled()) {
            controlDefinition.getRenderer().renderPreview(graphics, this, newSize, style);
        }
        graphics.dispose();
    }

    private @NotNull Dimension handleSelfSizingControl(Dimension currentSize, ControlStyle style, PropertyChangeInfo changedPropertyThatAffectsSize) {
        SelfSizingCalculator sizeCalculator = controlDefinition.getSizeCalculator();
        if (sizeCalculator != null)
        {
            // A self-sizing calculator takes precedence and is consulted on every update,
            // whichever property changed.
            return sizeCalculator.calculateSize(this, style);
        }
        else if (changedPropertyThatAffectsSize != null && controlDefinition.getValueChangeSizeCalculator() != null)
        {
            return controlDefinition.getValueChangeSizeCalculator().calculateSizeOnPropertyValueChange(changedPropertyThatAffectsSize.getPropertyName(), changedPropertyThatAffectsSize.getNewValue(), this, style);
        }

        return currentSize;
    }
}
