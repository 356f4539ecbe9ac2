/*
 * Converts slider controls between their in-memory form and XML elements in the CJV namespace.
 * serializeIn fills a caller-supplied SliderControl from an element's traits, attributes and up to
 * five optional image children, then renders a preview once every image is set. serializeOut goes
 * the other way: it builds a new element named after the control, writes the same scalar
 * attributes plus the control's bounds, and adds each present image as a child that records its
 * linked path and pixel size. It then writes the lock flag and the traits, and reports the
 * control's version requirements to the output serializer. Both methods cast the incoming view to
 * GraphicView and the control to SliderControl, so they serve only graphic views holding slider
 * controls.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.SliderControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.jdom.Element;

import static com.callazo.green.builder.foundation.serialization.CJVSerializer.XMLNS;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.convertFileToLinkedCJVPath;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.getAttributeValue;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.serializeOutImagePath;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.setAttributeValue;

/**
 * Stateless serializer for slider controls. Each call works only on its arguments, so one instance
 * can serve any number of controls.
 */
public class SliderControlSerializer implements ControlSerializer
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Control serializeIn(Element controlElement,
                               View incomingView,
                               InSerializer serializer,
                               Control control,
                               Rectangle parentRegion,
                               LanguageInfo lookup)
    {
        // Both casts throw ClassCastException if the caller passes a non-graphic view or a control
        // that is not a SliderControl.
        GraphicView view = (GraphicView) incomingView;
        SliderControl sliderControl = (SliderControl) control;

        // Traits are read from the same element and assigned before any scalar attribute is
        // applied.
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        sliderControl.setAssignedTraits(traits);

        sliderControl.setId(getAttributeValue(controlElement, "id"));
        // Here and for "editable" and "vertical", false is passed as the default, so an element
        // without the attribute yields an unlocked, read-only, horizontal slider.
        control.setLocked(getAttributeValue(controlElement, "is-locked", false));
        sliderControl.setMicroblockPath(getAttributeValue(controlElement, "expression"));
        sliderControl.setProperty(getAttributeValue(controlElement, "property"));
        sliderControl.setEditable(getAttributeValue(controlElement, "editable", false));
        sliderControl.setVerticalOrientation(getAttributeValue(controlElement, "vertical", false));
        // The range, tick interval and snap delta are handed to the setters in whatever form
        // getAttributeValue returns; no range check is made here, so a minimum above the maximum
        // is accepted as read.
        sliderControl.setMinimumRange(getAttributeValue(controlElement, "desired-minimum"));
        sliderControl.setMaximumRange(getAttributeValue(controlElement, "desired-maximum"));
        sliderControl.setTickInterval(getAttributeValue(controlElement, "tick-interval"));
        sliderControl.setSlideByIncrement(getAttributeValue(controlElement, "snap-delta"));

        // Each image child is optional. When getChild finds no matching child in the CJV namespace
        // it returns null, and that image is left untouched on the control.
        Element imageElement = controlElement.getChild("bar-image", CJVSerializer.XMLNS);
        if (imageElement != null)
            sliderControl.setBarImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        // One local is reused for all five lookups; each branch reads it right after its own
        // getChild, so earlier values never leak into later checks.
        imageElement = controlElement.getChild("control-image", CJVSerializer.XMLNS);
        if (imageElement != null)
            sliderControl.setSlideControlImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        imageElement = controlElement.getChild("tick-image", CJVSerializer.XMLNS);
        if (imageElement != null)
            sliderControl.setTickImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        imageElement = controlElement.getChild("minimum-end-image", CJVSerializer.XMLNS);
        if (imageElement != null)
            sliderControl.setMinimumEndImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        imageElement = controlElement.getChild("maximum-end-image", CJVSerializer.XMLNS);
        if (imageElement != null)
            sliderControl.setMaximumEndImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);

        // Now that all the images are set, make sure we render a preview now.
        sliderControl.renderPreview(view);

        // Returns the same instance passed in as control, now populated, rather than a new object.
        return sliderControl;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public org.jdom.Element serializeOut(Element parent,
                                         Control control,
                                         View incomingView,
                                         OutSerializer serializer)
    {
        GraphicView view = (GraphicView) incomingView;
        SliderControl sliderControl = (SliderControl) control;
        // The element takes its tag from control.getName(), so the tag written is whatever name
        // the control reports, placed in the CJV namespace.
        org.jdom.Element controlElement = new org.jdom.Element(control.getName(), CJVSerializer.XMLNS);

        setAttributeValue(controlElement, "id", sliderControl.getId());
        setAttributeValue(controlElement, "expression", sliderControl.getMicroblockPath());
        setAttributeValue(controlElement, "property", sliderControl.getProperty());
        // The attribute names match those read in serializeIn, so these values survive a write
        // followed by a read.
        setAttributeValue(controlElement, "editable", sliderControl.isEditable());
        setAttributeValue(controlElement, "vertical", sliderControl.getVerticalOrientation());
        setAttributeValue(controlElement, "desired-minimum", sliderControl.getMinimumRange());
        setAttributeValue(controlElement, "desired-maximum", sliderControl.getMaximumRange());
        setAttributeValue(controlElement, "tick-interval", sliderControl.getTickInterval());
        setAttributeValue(controlElement, "snap-delta", sliderControl.getSlideByIncrement());
        // Width and height come from the control's current bounds. For a 200 by 24 slider, the
        // element gets width="200" and height="24".
        setAttributeValue(controlElement, "width", control.getBounds().width);
        setAttributeValue(controlElement, "height", control.getBounds().height);

        // The resource director turns each stored image name into a loaded image so that its pixel
        // dimensions can be written next to its path.
        ResourceDirector resourceDirector = view.getResourceDirector();
        Element imgElement;
        String filePath;
        BufferedImage image;

        // An image child is written only when the control holds the image object itself. The path
        // comes from that object through convertFileToLinkedCJVPath, while the size comes from the
        // image loaded under the stored name.
        if (sliderControl.getBarImage() != null)
        {
            imgElement = new Element("bar-image", XMLNS);
            filePath = sliderControl.getBarImageName();
            serializeOutImagePath(imgElement, convertFileToLinkedCJVPath(sliderControl.getBarImage()));
            image = resourceDirector.getImageResource(filePath);
            setAttributeValue(imgElement, "width", image.getWidth());
            setAttributeValue(imgElement, "height", image.getHeight());
            controlElement.addContent(imgElement);
        }

        // The slider knob image follows the same pattern under the tag "control-image", the tag
        // serializeIn reads into the slide control image.
        if (sliderControl.getSlideControlImage() != null)
        {
            imgElement = new Element("control-image", XMLNS);
            filePath = sliderControl.getSlideControlImageName();
            serializeOutImagePath(imgElement, convertFileToLinkedCJVPath(sliderControl.getSlideControlImage()));
            image = resourceDirector.getImageResource(filePath);
            setAttributeValue(imgElement, "width", image.getWidth());
            setAttributeValue(imgElement, "height", image.getHeight());
            controlElement.addContent(imgElement);
        }

        // Tick marks use the same steps as the bar image, under "tick-image".
        if (sliderControl.getTickImage() != null)
        {
            imgElement = new Element("tick-image", XMLNS);
            filePath = sliderControl.getTickImageName();
            serializeOutImagePath(imgElement, convertFileToLinkedCJVPath(sliderControl.getTickImage()));
            image = resourceDirector.getImageResource(filePath);
            setAttributeValue(imgElement, "width", image.getWidth());
            setAttributeValue(imgElement, "height", image.getHeight());
            controlElement.addContent(imgElement);
        }

        // The two end-cap images follow in fixed order: minimum end, then maximum end.
        if (sliderControl.getMinimumEndImage() != null)
        {
            imgElement = new Element("minimum-end-image", XMLNS);
            filePath = sliderControl.getMinimumEndImageName();
            serializeOutImagePath(imgElement, convertFileToLinkedCJVPath(sliderControl.getMinimumEndImage()));
            image = resourceDirector.getImageResource(filePath);
            setAttributeValue(imgElement, "width", image.getWidth());
            setAttributeValue(imgElement, "height", image.getHeight());
            controlElement.addContent(imgElement);
        }

        if (sliderControl.getMaximumEndImage() != null)
        {
            imgElement = new Element("maximum-end-image", XMLNS);
            filePath = sliderControl.getMaximumEndImageName();
            serializeOutImagePath(imgElement, convertFileToLinkedCJVPath(sliderControl.getMaximumEndImage()));
            image = resourceDirector.getImageResource(filePath);
            setAttributeValue(imgElement, "width", image.getWidth());
            setAttributeValue(imgElement, "height", image.getHeight());
            controlElement.addContent(imgElement);
        }

        // The lock flag is written after the image children, under the same "is-locked" name that
        // serializeIn reads.
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());

        // The version this control needs is pushed into the shared serializer, so the saved
        // document can carry the versions required to read every control in it.
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        // Returns the new element; this method does not add it to parent.
        return controlElement;
    }

}
