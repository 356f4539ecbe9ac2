/*
 * Menu action that opens the builder's online help page in the shared HTML viewer, with the given
 * frame as its parent.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class HelpAction extends AbstractAction {
    private JFrame parent;
    private FrameParentHTMLViewer frameParentHTMLViewer;

    public HelpAction(JFrame parent, FrameParentHTMLViewer frameParentHTMLViewer, LanguageInfo languageInfo)
    {
        super("Help...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
    }

    public void actionPerformed(ActionEvent e) {
        // The viewer is looked up from its holder on every invocation rather than stored, so a
        // viewer replaced in the holder is picked up.
        frameParentHTMLViewer.getHtmlViewer().displayPageWithAbsoluteAddress("http://docs.example/display/TOOLS/MicroblockBuilder", parent);
    }
}
