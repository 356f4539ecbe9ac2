/*
 * Reads and writes the XML element for a BACview screen link control, which carries link text, an
 * optional function key and a target screen. serializeIn looks up the saved target screen name
 * among the BACview view's screens, so the view must already hold its screens for the link to be
 * set directly. A name with no match is kept on the control as a name instead. serializeOut writes
 * either a previous-screen flag or the target screen's name, never both, and passes the control's
 * version numbers to the output serializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

public class BacviewScreenLinkControlSerializer implements ControlSerializer {

    /**
     * Element name used by serializeOut; it is protected so a subclass can emit a different
     * element name while reusing the rest of this class.
     */
    protected String getElementName() {
        return "bacview-screen-link";
    }

    public Control serializeIn(Element controlElement, View view, InSerializer serializer, Control dstControl, Rectangle documentRectangle, LanguageInfo lookup) {
        BacviewScreenLinkControl control = (BacviewScreenLinkControl) dstControl;

        control.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
        control.setLinkText(CJVSerializer.getAttributeValue(controlElement, "bacview-screen-link"));
        // When the attribute is absent, the default is the int value of the NONE key, so a link
        // saved without a function key loads as NONE.
        int functionKeyInt = CJVSerializer.getAttributeValue(controlElement, "bacview-screen-link-function-key", BacviewConstants.FUNCTION_KEY.NONE.intValue());
        BacviewConstants.FUNCTION_KEY assignedKey = BacviewConstants.getFunctionKeyFromInt(functionKeyInt);
        control.setFunctionKey(assignedKey);
        String linkToScreenName = CJVSerializer.getAttributeValue(controlElement, "bacview-screen-name-linked");
        // The cast requires view to be a BacviewView; any other view type throws a
        // ClassCastException here.
        BacviewScreen linkToScreen = ((BacviewView)view).getScreen(linkToScreenName);
        control.setScreenLinked(linkToScreen);

        //The Link is to a screen that doesn't exist yet
        if(linkToScreen == null)
        	control.setIntendedLinkToScreenName(linkToScreenName);
        
        // Previous-screen links default to false when the attribute is missing.
        control.setPrevScreenLink(CJVSerializer.getAttributeValue(controlElement, "bacview-screen-prev-link", false));

        // Same -1 sentinel as above: the in-error length is restored only when one was saved.
        int inErrorPreviewLength = CJVSerializer.getAttributeValue(controlElement, "in-error-preview-length", -1);
        if (inErrorPreviewLength != -1)
            control.setInError(inErrorPreviewLength);

        // Rendered after the target screen and flags are set, so the preview reflects them.
        control.renderPreview(view);

        return control;
    }

    public Element serializeOut(Element parentElement, Control srcControl, View view, OutSerializer serializer) {
        BacviewScreenLinkControl control = (BacviewScreenLinkControl) srcControl;
        // Built through getElementName, so an override of that method changes the element written
        // here.
        Element controlElement = new Element(getElementName(), CJVSerializer.BACVIEW_NS);

        CJVSerializer.setAttributeValue(controlElement, "id", control.getId());
        CJVSerializer.setAttributeValue(controlElement, "bacview-screen-link", control.getLinkText());
        CJVSerializer.setAttributeValue(controlElement, "bacview-screen-link-function-key", control.getFunctionKey().toString());

        if(control.isPrevScreenLink()) {
            //if the link goes to the prev screen, don't worry about actually 
            //pointing at a screen (even if we actually know which one it is)
            CJVSerializer.setAttributeValue(controlElement, "bacview-screen-prev-link", control.isPrevScreenLink());
        } else if(control.getScreenLinked() != null) {
            // A link that has neither the previous-screen flag nor a linked screen gets no target
            // attribute at all.
            CJVSerializer.setAttributeValue(controlElement, "bacview-screen-name-linked", control.getScreenLinked().getName());
        }
        
        // Set the length of the "in-error" preview element (if applicable)
        if (((BacviewControl) srcControl).inError())
            controlElement.setAttribute("in-error-preview-length", String.valueOf(((BacviewControl) srcControl).getInError()));

        // Passes this control's feature version and minimum required version to the output
        // serializer.
        serializer.setVersionSupportingAllFeatures(srcControl.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(srcControl.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }
}
