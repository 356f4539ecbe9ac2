/*
 * Converts a radio-button control to and from JDOM XML elements. serializeIn fills a control that
 * already exists from the element's attributes, its traits and up to seven optional image-state
 * children, and then re-renders the control's preview. serializeOut builds a new element with the
 * same attribute and child names, plus the bounds size and a pixel size for each image. It then
 * reports the control's version needs to the output serializer. Both methods cast the view to
 * GraphicView and the control to RadioButtonControl, so any other type throws ClassCastException.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.RadioButtonControl;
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

/**
 * Holds no fields, so every call depends only on its arguments and one instance can serve any
 * number of controls.
 */
public class RadioButtonControlSerializer implements ControlSerializer {

    /**
     * Serializes a Control from the specified XML Element and View
     *
     * @param controlElement The controlElement to inSerialize.
     * @param incomingView   The View relative to which the Control might exist.
     * @param serializer     The Serializer in use.
     * @param control        The control that is to be hydrated.
     * @return Returns the Control that was created.
     */
    @Override
    public Control serializeIn(Element controlElement, View incomingView, InSerializer serializer, Control control, Rectangle parentRegion, LanguageInfo languageInfo) {
        // The GraphicView is needed for parsing traits, for setting each image name and for
        // rendering the preview at the end.
        GraphicView view = (GraphicView) incomingView;
        // The control is created by the caller and filled in here, not built by this method; the
        // same instance is returned.
        RadioButtonControl radioButtonControl = (RadioButtonControl) control;

        // Traits are parsed from the element relative to the view and replace whatever traits the
        // control had before.
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        radioButtonControl.setAssignedTraits(traits);
        radioButtonControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
        // "is-locked" and "editable" fall back to false when the attribute is absent, while id,
        // expression, property and radio-index are read with no default passed.
        control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));
        // The "expression" attribute becomes the microblock path, and serializeOut writes
        // getMicroblockPath back under that same name.
        radioButtonControl.setMicroblockPath(CJVSerializer.getAttributeValue(controlElement, "expression"));
        radioButtonControl.setProperty(CJVSerializer.getAttributeValue(controlElement, "property"));
        radioButtonControl.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", false));
        // The "radio-index" attribute is stored as the radio button value and written out again
        // under the same name.
        radioButtonControl.setRadioButtonValue(CJVSerializer.getAttributeValue(controlElement, "radio-index"));

        // Each image state is an optional child in the CJVSerializer.XMLNS namespace. The variable
        // is reused for each lookup, and an absent child leaves that state's image name on the
        // control unchanged.
        org.jdom.Element imageElement = controlElement.getChild("up-image", CJVSerializer.XMLNS);

        if (imageElement != null) {
            // Only the path of the resolved image reference is kept, and it is passed to the
            // setter together with the view.
            radioButtonControl.setUpImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("down-image", CJVSerializer.XMLNS);

        if (imageElement != null) {
            radioButtonControl.setDownImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        }

        // The "press-" children map to the pressed setters, so the XML name and the setter name
        // differ.
        imageElement = controlElement.getChild("press-up-image", CJVSerializer.XMLNS);

        if (imageElement != null) {
            radioButtonControl.setPressedUpImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("press-down-image", CJVSerializer.XMLNS);

        if (imageElement != null) {
            radioButtonControl.setPressedDownImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("disabled-up-image", CJVSerializer.XMLNS);

        if (imageElement != null) {
            radioButtonControl.setDisabledUpImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        }

        imageElement = controlElement.getChild("disabled-down-image", CJVSerializer.XMLNS);

        if (imageElement != null) {
            radioButtonControl.setDisabledDownImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        }

        // The "over-image" child feeds the mouseover state.
        imageElement = controlElement.getChild("over-image", CJVSerializer.XMLNS);

        if (imageElement != null) {
            radioButtonControl.setMouseoverImageName(CJVSerializer.serializeInImagePath(imageElement).getPath(), view);
        }

        // Rendering comes after every setter so that the preview uses the newly read traits,
        // attributes and images.
        radioButtonControl.renderPreview(view); // Re-render based on new data.
        return radioButtonControl;
    }

    /**
     * Serializes a Control given an XML Element and a View
     *
     * @param parent       The Element to which additional elements shall be appended as children
     * @param control      The Control to be outSerialized.
     * @param incomingView The View relative to which the Control should be outSerialized.
     * @param serializer   The Serializer in use.
     * @return Returns the Element that represents the inSerialize of this Control.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {

        // The view supplies the ResourceDirector that is used below to measure each image.
        GraphicView view = (GraphicView) incomingView;
        RadioButtonControl radioButtonControl = (RadioButtonControl) control;

        // The tag name is taken from control.getName() rather than a fixed string.
        Element controlElement = new org.jdom.Element(control.getName(), CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(controlElement, "id", radioButtonControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "expression", radioButtonControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "property", radioButtonControl.getProperty());
        CJVSerializer.setAttributeValue(controlElement, "editable", radioButtonControl.isEditable());
        CJVSerializer.setAttributeValue(controlElement, "radio-index", radioButtonControl.getRadioButtonValue());
        // Only the width and height of the bounds are written, not the position. serializeIn does
        // not read these two attributes back.
        CJVSerializer.setAttributeValue(controlElement, "width", control.getBounds().width);
        CJVSerializer.setAttributeValue(controlElement, "height", control.getBounds().height);
        // One ResourceDirector is fetched once and shared by all seven image blocks.
        ResourceDirector resourceDirector = view.getResourceDirector();

        // Up image

        if (radioButtonControl.getUpImage() != null) {
            // An image child is written only when the control holds an image for that state. Its
            // path comes from the image file through convertFileToLinkedCJVPath, while its size
            // comes from looking up the image name in the ResourceDirector.
            org.jdom.Element upImageElement = new org.jdom.Element("up-image", CJVSerializer.XMLNS);
            String upImageFilePath = radioButtonControl.getUpImageName();
            CJVSerializer.serializeOutImagePath(upImageElement, CJVSerializer.convertFileToLinkedCJVPath(radioButtonControl.getUpImage()));
            BufferedImage upImage = resourceDirector.getImageResource(upImageFilePath);

            // When no resource is found under that name, the size is still written, as width 0 and
            // height 0. For example, an up image whose name is not loaded yields width="0"
            // height="0" rather than missing attributes.
            if (upImage != null) {
                CJVSerializer.setAttributeValue(upImageElement, "width", upImage.getWidth());
                CJVSerializer.setAttributeValue(upImageElement, "height", upImage.getHeight());
            } else {
                CJVSerializer.setAttributeValue(upImageElement, "width", 0);
                CJVSerializer.setAttributeValue(upImageElement, "height", 0);
            }

            // Children are appended in a fixed order: up, down, press-up, press-down, disabled-up,
            // disabled-down, over. This matches the order in which serializeIn looks them up,
            // although lookup by name does not depend on that order.
            controlElement.addContent(upImageElement);
        }

        // Down image

        if (radioButtonControl.getDownImage() != null) {
            // The down state follows the same pattern as the up state: file-based path, name-based
            // size lookup and a 0 size when no resource is found.
            org.jdom.Element downImageElement = new org.jdom.Element("down-image", CJVSerializer.XMLNS);
            String downImageFilePath = radioButtonControl.getDownImageName();
            CJVSerializer.serializeOutImagePath(downImageElement, CJVSerializer.convertFileToLinkedCJVPath(radioButtonControl.getDownImage()));
            BufferedImage downImage = resourceDirector.getImageResource(downImageFilePath);

            if (downImage != null) {
                CJVSerializer.setAttributeValue(downImageElement, "width", downImage.getWidth());
                CJVSerializer.setAttributeValue(downImageElement, "height", downImage.getHeight());
            } else {
                CJVSerializer.setAttributeValue(downImageElement, "width", 0);
                CJVSerializer.setAttributeValue(downImageElement, "height", 0);
            }

            controlElement.addContent(downImageElement);
        }

        // Pressed up image.

        if (radioButtonControl.getPressedUpImage() != null) {
            // The local names are reused from the up block, but here they hold the pressed-up
            // image and its name.
            Element upImageElement = new Element("press-up-image", CJVSerializer.XMLNS);
            String upImageFilePath = radioButtonControl.getPressedUpImageName();
            CJVSerializer.serializeOutImagePath(upImageElement, CJVSerializer.convertFileToLinkedCJVPath(radioButtonControl.getPressedUpImage()));
            BufferedImage upImage = resourceDirector.getImageResource(upImageFilePath);

            if (upImage != null) {
                CJVSerializer.setAttributeValue(upImageElement, "width", upImage.getWidth());
                CJVSerializer.setAttributeValue(upImageElement, "height", upImage.getHeight());
            } else {
                CJVSerializer.setAttributeValue(upImageElement, "width", 0);
                CJVSerializer.setAttributeValue(upImageElement, "height", 0);
            }

            controlElement.addContent(upImageElement);
        }

        // Pressed down image.

        if (radioButtonControl.getPressedDownImage() != null) {
            // The pressed-down image is written under "press-down-image", the name that
            // serializeIn reads.
            Element downImageElement = new Element("press-down-image", CJVSerializer.XMLNS);
            String downImageFilePath = radioButtonControl.getPressedDownImageName();
            CJVSerializer.serializeOutImagePath(downImageElement, CJVSerializer.convertFileToLinkedCJVPath(radioButtonControl.getPressedDownImage()));
            BufferedImage downImage = resourceDirector.getImageResource(downImageFilePath);

            if (downImage != null) {
                CJVSerializer.setAttributeValue(downImageElement, "width", downImage.getWidth());
                CJVSerializer.setAttributeValue(downImageElement, "height", downImage.getHeight());
            } else {
                CJVSerializer.setAttributeValue(downImageElement, "width", 0);
                CJVSerializer.setAttributeValue(downImageElement, "height", 0);
            }

            controlElement.addContent(downImageElement);
        }

        // Disabled up image

        if (radioButtonControl.getDisabledUpImage() != null) {
            // The disabled images follow the same pattern; a missing resource again gives a size
            // of 0 by 0.
            Element upImageElement = new Element("disabled-up-image", CJVSerializer.XMLNS);
            String upImageFilePath = radioButtonControl.getDisabledUpImageName();
            CJVSerializer.serializeOutImagePath(upImageElement, CJVSerializer.convertFileToLinkedCJVPath(radioButtonControl.getDisabledUpImage()));
            BufferedImage upImage = resourceDirector.getImageResource(upImageFilePath);

            if (upImage != null) {
                CJVSerializer.setAttributeValue(upImageElement, "width", upImage.getWidth());
                CJVSerializer.setAttributeValue(upImageElement, "height", upImage.getHeight());
            } else {
                CJVSerializer.setAttributeValue(upImageElement, "width", 0);
                CJVSerializer.setAttributeValue(upImageElement, "height", 0);
            }

            controlElement.addContent(upImageElement);
        }

        // Disabled down image.

        if (radioButtonControl.getDisabledDownImage() != null) {
            // The disabled-down image is written under "disabled-down-image" and is read back into
            // setDisabledDownImageName.
            Element downImageElement = new Element("disabled-down-image", CJVSerializer.XMLNS);
            String downImageFilePath = radioButtonControl.getDisabledDownImageName();
            CJVSerializer.serializeOutImagePath(downImageElement, CJVSerializer.convertFileToLinkedCJVPath(radioButtonControl.getDisabledDownImage()));
            BufferedImage downImage = resourceDirector.getImageResource(downImageFilePath);

            if (downImage != null) {
                CJVSerializer.setAttributeValue(downImageElement, "width", downImage.getWidth());
                CJVSerializer.setAttributeValue(downImageElement, "height", downImage.getHeight());
            } else {
                CJVSerializer.setAttributeValue(downImageElement, "width", 0);
                CJVSerializer.setAttributeValue(downImageElement, "height", 0);
            }

            controlElement.addContent(downImageElement);
        }

        // Mouseover image

        if (radioButtonControl.getMouseoverImage() != null) {
            Element mouseoverImageElement = new Element("over-image", CJVSerializer.XMLNS);
            // Despite its name, upImageFilePath holds the mouseover image name, which is used only
            // for the size lookup.
            String upImageFilePath = radioButtonControl.getMouseoverImageName();
            CJVSerializer.serializeOutImagePath(mouseoverImageElement, CJVSerializer.convertFileToLinkedCJVPath(radioButtonControl.getMouseoverImage()));
            BufferedImage mouseoverImage = resourceDirector.getImageResource(upImageFilePath);

            if (mouseoverImage != null) {
                CJVSerializer.setAttributeValue(mouseoverImageElement, "width", mouseoverImage.getWidth());
                CJVSerializer.setAttributeValue(mouseoverImageElement, "height", mouseoverImage.getHeight());
            } else {
                CJVSerializer.setAttributeValue(mouseoverImageElement, "width", 0);
                CJVSerializer.setAttributeValue(mouseoverImageElement, "height", 0);
            }

            controlElement.addContent(mouseoverImageElement);
        }

        // The lock state is written after the image children are added, and serializeIn reads it
        // with a default of false.
        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());
        // Traits are appended as children after the image elements.
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
        // Passes the control's version information to the output serializer: the version that
        // supports all of its features and the minimum version required to read it.
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());
        // The parent argument is not used, so the returned element is attached only if the caller
        // adds it.
        return controlElement;
    }
}
