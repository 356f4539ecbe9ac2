/*
 * Builds the StandardEditorUtils for one control editor from the control, view, popup menu, helper
 * factory and property assistant it is given.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing.SizeAbstraction;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing.StandardEditorUtilsHelperFactory;

import javax.swing.JPopupMenu;

/**
 * Makes the editor utilities handed to a control editor, sized with the standard component size.
 */
public class EditorUtilsFactory
{
    public StandardEditorUtils create(ExtensionProvidedControlAdapter control,
                                      View view,
                                      JPopupMenu popupMenu,
                                      StandardEditorUtilsHelperFactory standardEditorUtilsHelperFactory,
                                      StandardPropertyAssistant standardPropertyAssistant)
    {
        // The property assistant is passed before the helper factory, the reverse of create's
        // parameter order; each call gets a new SizeAbstraction instance.
        return new StandardEditorUtils(control, view, popupMenu, standardPropertyAssistant,
                                       standardEditorUtilsHelperFactory, new SizeAbstraction());
    }
}
