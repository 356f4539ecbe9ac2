/*
 * A Spring component that builds header controls. It maps each header aspect type to a control
 * class and a fixed id, then asks the inherited getAppliedControlInstance to build that control
 * for the given TouchView. Screen title, date and time each get their own control class. The eight
 * custom slots all use OptionalLinkImageHeaderControl and differ only by id. Any other aspect
 * type, or null, returns null.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValueFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("UnusedDeclaration")
@Component("pic6TouchViewControlFactory")
public class PIC6TouchViewControlFactory extends SystemTouchViewControlFactory {

    /**
     * Spring injects both dependencies, and they are passed straight to the base factory.
     */
    @Autowired
    public PIC6TouchViewControlFactory(ControlAdapterFactory controlAdapterFactory, TextListValueFactory textListValueFactory) {
        super(controlAdapterFactory, textListValueFactory);
    }

    @Override
    public Control getAppliedHeaderControlInstance(Aspect.Type aspectType, TouchView touchView) {
        // Both stay null when no branch matches, and a null class leads to the null return below.
        Class controlClass = null;
        String controlId = null;

        // The constant is on the left, so a null aspectType fails each comparison instead of
        // throwing.
        if (Aspect.Type.ScreenTitle == aspectType) {
            controlClass = HeaderLabelControl.class;
            controlId = "header1";
        } else if (Aspect.Type.Date == aspectType) {
            controlClass = BACnetHeaderDateControl.class;
            controlId = "header2";
        } else if (Aspect.Type.Time == aspectType) {
            controlClass = BACnetHeaderTimeControl.class;
            controlId = "header3";
        } else if (Aspect.Type.Custom1 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header4";
        } else if (Aspect.Type.Custom2 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header5";
        } else if (Aspect.Type.Custom3 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header6";
        } else if (Aspect.Type.Custom4 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header7";
        } else if (Aspect.Type.Custom5 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header8";
        } else if (Aspect.Type.Custom6 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header9";
        } else if (Aspect.Type.Custom7 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header10";
        } else if (Aspect.Type.Custom8 == aspectType) {
            controlClass = OptionalLinkImageHeaderControl.class;
            controlId = "header11";
        }

        if (controlClass != null) {
            // The instance is cast to TouchViewControlAdapter. The fixed header id is set after
            // construction, replacing any id the built instance had.
            TouchViewControlAdapter control = (TouchViewControlAdapter) getAppliedControlInstance(controlClass, touchView);
            control.setId(controlId);
            return control;
        } else {
            return null;
        }
    }
}
