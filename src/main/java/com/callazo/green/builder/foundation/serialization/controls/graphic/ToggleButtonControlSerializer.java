/*
 * Converts a toggle-button control to and from its XML element, covering its binding, editability,
 * lock flag, traits and up to seven state images. serializeIn casts the incoming view and control
 * and reads traits and attributes onto the existing control. It then attaches whichever image
 * children are present, renders a preview and returns that same control object. serializeOut
 * builds a new element named after the control and writes the attributes, then one child per image
 * the control currently holds with its pixel size, then the lock flag and traits. Last, it reports
 * the control's version to the out-serializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ToggleButtonControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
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
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.serializeInImagePath;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.serializeOutImagePath;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.setAttributeValue;

/**
 * Holds no fields, so each call works only on its arguments and one instance can serve any number
 * of toggle buttons.
 */
public class ToggleButtonControlSerializer implements ControlSerializer {
    /**
     * Callers must pass a GraphicView and a ToggleButtonControl, or the casts below throw
     * ClassCastException; parentRegion and lookup are not used by this method.
     */
    @Override
    public Control serializeIn(Element controlElement, View incomingView, InSerializer serializer, Control control,
                               Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView view = (GraphicView) incomingView;
        ToggleButtonControl toggleButtonControl = (ToggleButtonControl) control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        toggleButtonControl.setAssignedTraits(traits);

        control.setLocked(getAttributeValue(controlElement, "is-locked", false));
        toggleButtonControl.setId(getAttributeValue(controlElement, "id"));

        // The XML attribute is named "expression" but feeds the microblock path; serializeOut
        // writes it back under the same name, so both sides must change together.
        toggleButtonControl.setMicroblockPath(getAttributeValue(controlElement, "expression"));
        toggleButtonControl.setProperty(getAttributeValue(controlElement, "property"));
        // Editable flag, written back from isEditable() in serializeOut under the same attribute
        // name.
        toggleButtonControl.setEditable(getAttributeValue(controlElement, "editable", false));

        // Each image child is optional: JDOM's getChild returns null when it is absent, leaving
        // that image unset, and returns only the first match if the tag repeats. The element is
        // decoded by serializeInImagePath, and only its path string is handed to the setter along
        // with the view.
        Element imageElement = controlElement.getChild("up-image", XMLNS);
        if (imageElement != null) {
            toggleButtonControl.setUpImageName(serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("down-image", XMLNS);
        if (imageElement != null) {
            toggleButtonControl.setDownImageName(serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("press-up-image", XMLNS);
        if (imageElement != null) {
            toggleButtonControl.setPressedUpImageName(serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("press-down-image", XMLNS);
        if (imageElement != null) {
            toggleButtonControl.setPressedDownImageName(serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("disabled-up-image", XMLNS);
        if (imageElement != null) {
            toggleButtonControl.setDisabledUpImageName(serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("disabled-down-image", XMLNS);
        if (imageElement != null) {
            toggleButtonControl.setDisabledDownImageName(serializeInImagePath(imageElement).getPath(), view);
        }

        // The mouse-over image is read from "over-image", a tag that differs from the setter name,
        // so keep it in step with the tag written in serializeOut.
        imageElement = controlElement.getChild("over-image", XMLNS);
        if (imageElement != null) {
            toggleButtonControl.setMouseoverImageName(serializeInImagePath(imageElement).getPath(), view);
        }

        // Rendered last so the preview is built after the traits, attributes and every image above
        // have been applied.
        toggleButtonControl.renderPreview(view);
        return toggleButtonControl;
    }

    /**
     * Returns a new element that is not added to parent here; the view must be a GraphicView
     * because its ResourceDirector measures the images.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {
        GraphicView view = (GraphicView) incomingView;
        ToggleButtonControl toggleButtonControl = (ToggleButtonControl) control;

        // The tag is the control's own name rather than a fixed string.
        Element controlElement = new Element(control.getName(), XMLNS);
        setAttributeValue(controlElement, "id", toggleButtonControl.getId());

        setAttributeValue(controlElement, "expression", toggleButtonControl.getMicroblockPath());
        setAttributeValue(controlElement, "property", toggleButtonControl.getProperty());
        setAttributeValue(controlElement, "editable", toggleButtonControl.isEditable());

        setAttributeValue(controlElement, "width", control.getBounds().width);
        setAttributeValue(controlElement, "height", control.getBounds().height);

        // Fetched once and used by every image block below to look up the image by its stored
        // name.
        ResourceDirector resourceDirector = view.getResourceDirector();
        // An image block is written only when the image getter returns non-null. The stored path
        // is derived from the image object through convertFileToLinkedCJVPath, while the size
        // comes from looking up the image name in the resource director. For example, a 64x32
        // image gives width=64 height=32, and when the lookup returns null both are written as 0.
        if (toggleButtonControl.getUpImage() != null) {
            Element upImageElement = new Element("up-image", XMLNS);
            String upImageFilePath = toggleButtonControl.getUpImageName();
            serializeOutImagePath(upImageElement, convertFileToLinkedCJVPath(toggleButtonControl.getUpImage()));
            BufferedImage upImage = resourceDirector.getImageResource(upImageFilePath);
            if (upImage != null) {
                setAttributeValue(upImageElement, "width", upImage.getWidth());
                setAttributeValue(upImageElement, "height", upImage.getHeight());
            }
            else {
                setAttributeValue(upImageElement, "width", 0);
                setAttributeValue(upImageElement, "height", 0);
            }
            controlElement.addContent(upImageElement);
        }

        // Same pattern for the down state; the seven blocks run in a fixed order, which fixes the
        // order of the image children in the output.
        if (toggleButtonControl.getDownImage() != null) {
            Element downImageElement = new Element("down-image", XMLNS);
            String downImageFilePath = toggleButtonControl.getDownImageName();
            serializeOutImagePath(downImageElement, convertFileToLinkedCJVPath(toggleButtonControl.getDownImage()));
            BufferedImage downImage = resourceDirector.getImageResource(downImageFilePath);
            if (downImage != null) {
                setAttributeValue(downImageElement, "width", downImage.getWidth());
                setAttributeValue(downImageElement, "height", downImage.getHeight());
            }
            else {
                setAttributeValue(downImageElement, "width", 0);
                setAttributeValue(downImageElement, "height", 0);
            }
            controlElement.addContent(downImageElement);
        }

        // Pressed states use the "press-" tag prefix that serializeIn looks for.
        if (toggleButtonControl.getPressedUpImage() != null) {
            Element upImageElement = new Element("press-up-image", XMLNS);
            String upImageFilePath = toggleButtonControl.getPressedUpImageName();
            serializeOutImagePath(upImageElement, convertFileToLinkedCJVPath(toggleButtonControl.getPressedUpImage()));
            BufferedImage upImage = resourceDirector.getImageResource(upImageFilePath);
            if (upImage != null) {
                setAttributeValue(upImageElement, "width", upImage.getWidth());
                setAttributeValue(upImageElement, "height", upImage.getHeight());
            }
            else {
                setAttributeValue(upImageElement, "width", 0);
                setAttributeValue(upImageElement, "height", 0);
            }
            controlElement.addContent(upImageElement);
        }

        if (toggleButtonControl.getPressedDownImage() != null) {
            Element downImageElement = new Element("press-down-image", XMLNS);
            String downImageFilePath = toggleButtonControl.getPressedDownImageName();
            serializeOutImagePath(downImageElement, convertFileToLinkedCJVPath(toggleButtonControl.getPressedDownImage()));
            BufferedImage downImage = resourceDirector.getImageResource(downImageFilePath);
            if (downImage != null) {
                setAttributeValue(downImageElement, "width", downImage.getWidth());
                setAttributeValue(downImageElement, "height", downImage.getHeight());
            }
            else {
                setAttributeValue(downImageElement, "width", 0);
                setAttributeValue(downImageElement, "height", 0);
            }
            controlElement.addContent(downImageElement);
        }

        // Disabled states use the "disabled-" tag prefix that serializeIn looks for.
        if (toggleButtonControl.getDisabledUpImage() != null) {
            Element upImageElement = new Element("disabled-up-image", XMLNS);
            String upImageFilePath = toggleButtonControl.getDisabledUpImageName();
            serializeOutImagePath(upImageElement, convertFileToLinkedCJVPath(toggleButtonControl.getDisabledUpImage()));
            BufferedImage upImage = resourceDirector.getImageResource(upImageFilePath);
            if (upImage != null) {
                setAttributeValue(upImageElement, "width", upImage.getWidth());
                setAttributeValue(upImageElement, "height", upImage.getHeight());
            }
            else {
                setAttributeValue(upImageElement, "width", 0);
                setAttributeValue(upImageElement, "height", 0);
            }
            controlElement.addContent(upImageElement);
        }

        if (toggleButtonControl.getDisabledDownImage() != null) {
            Element downImageElement = new Element("disabled-down-image", XMLNS);
            String downImageFilePath = toggleButtonControl.getDisabledDownImageName();
            serializeOutImagePath(downImageElement, convertFileToLinkedCJVPath(toggleButtonControl.getDisabledDownImage()));
            BufferedImage downImage = resourceDirector.getImageResource(downImageFilePath);
            if (downImage != null) {
                setAttributeValue(downImageElement, "width", downImage.getWidth());
                setAttributeValue(downImageElement, "height", downImage.getHeight());
            }
            else {
                setAttributeValue(downImageElement, "width", "0");
                setAttributeValue(downImageElement, "height", "0");
            }
            controlElement.addContent(downImageElement);
        }

        // Written under "over-image", the tag serializeIn reads into setMouseoverImageName.
        if (toggleButtonControl.getMouseoverImage() != null) {
            Element mouseoverImageElement = new Element("over-image", XMLNS);
            String upImageFilePath = toggleButtonControl.getMouseoverImageName();
            serializeOutImagePath(mouseoverImageElement, convertFileToLinkedCJVPath(toggleButtonControl.getMouseoverImage()));
            BufferedImage mouseoverImage = resourceDirector.getImageResource(upImageFilePath);
            if (mouseoverImage != null) {
                setAttributeValue(mouseoverImageElement, "width", mouseoverImage.getWidth());
                setAttributeValue(mouseoverImageElement, "height", mouseoverImage.getHeight());
            }
            else {
                setAttributeValue(mouseoverImageElement, "width", 0);
                setAttributeValue(mouseoverImageElement, "height", 0);
            }
            controlElement.addContent(mouseoverImageElement);
        }

        // Save locked attribute
        setAttributeValue(controlElement, "is-locked", control.isLocked());

        // Traits are handled after the lock flag, from the control's currently assigned list.
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());

        // Record the version of this version bound object
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());
        return controlElement;
    }

}
