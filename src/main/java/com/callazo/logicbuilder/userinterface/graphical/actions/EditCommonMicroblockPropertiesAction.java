/*
 * Opens a Swing editor for the properties that microblocks have in common. Each trigger builds a
 * new editor with a fresh MicroblockComparablePropertiesEditor, so neither object is reused
 * between openings. The protected showOnlySelected flag is read at each trigger and passed to the
 * new editor, so changing it affects only editors opened afterwards.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.properties.compare.MicroblockComparablePropertiesEditor;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.compare.MicroblockComparablePropertiesSwingEditor;

import java.awt.event.ActionEvent;

/**
 * <code>EditCommonMicroblockPropertiesAction</code> Edit common microblock properties
 */
@SuppressWarnings({"ClassWithoutConstructor"})
public class EditCommonMicroblockPropertiesAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    private ControlProgramUI controlProgramUI;
    private LanguageInfo languageInfo;
    private Foundation foundation;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    // False by default. Being protected, it can be set by subclasses or same-package code, and the
    // new value takes effect on the next trigger.
    protected boolean showOnlySelected = false;
    private Application application;

    public EditCommonMicroblockPropertiesAction(ControlProgramUI controlProgramUI, LanguageInfo languageInfo, Foundation foundation, Application application, FrameParentHTMLViewer frameParentHTMLViewer) {
        super(languageInfo, "menu-edit-common-properties", "property-compare.gif", null, "edit-common-properties-tooltip", null);
        this.controlProgramUI = controlProgramUI;
        this.languageInfo = languageInfo;
        this.foundation = foundation;
        this.application = application;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
    }


    public void actionPerformed(ActionEvent e) {
        // Nothing is cached: the Swing editor and its comparison editor are built anew on every
        // trigger from the stored collaborators.
        final MicroblockComparablePropertiesSwingEditor swingEditor = new MicroblockComparablePropertiesSwingEditor(application, controlProgramUI, languageInfo, foundation, new MicroblockComparablePropertiesEditor(), frameParentHTMLViewer, showOnlySelected);
        swingEditor.show();
    }
}
