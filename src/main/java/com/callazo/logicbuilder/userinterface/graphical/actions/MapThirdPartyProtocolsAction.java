/*
 * Opens a ProtocolMappingTool window for the given UI, language, foundation and HTML viewer. A
 * click first shows a wait cursor and blocks the parent window. It then defers building and
 * showing the tool to a later task on the event thread.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.pmt.ProtocolMappingTool;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class MapThirdPartyProtocolsAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private ControlProgramUI controlProgramUI;
    private LanguageInfo languageInfo;
    private Foundation foundation;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private BlockingParent blockingParent;

    public MapThirdPartyProtocolsAction(ControlProgramUI controlProgramUI, LanguageInfo languageInfo, Foundation foundation,
                                        BlockingParent blockingParent, FrameParentHTMLViewer frameParentHTMLViewer)
    {
        // Uses a bare "empty.gif" icon path and a tooltip key, with no mnemonic or accelerator.
        super(languageInfo, "menu-edit-third-party", "empty.gif", null, "edit-third-party-tooltip", null);
        this.controlProgramUI = controlProgramUI;
        this.languageInfo = languageInfo;
        this.foundation = foundation;
        this.blockingParent = blockingParent;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The cursor and blocking are set before the tool exists; invokeLater lets the current
        // event finish first, so the wait cursor can appear while the tool is being constructed.
        // Neither change is undone in this class.
        this.blockingParent.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.blockingParent.block(true);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The tool receives the same blocking parent that was just blocked.
                ProtocolMappingTool protocolMappingTool = new ProtocolMappingTool(MapThirdPartyProtocolsAction.this.blockingParent,
                                                                                  MapThirdPartyProtocolsAction.this.controlProgramUI,
                                                                                  MapThirdPartyProtocolsAction.this.languageInfo,
                                                                                  MapThirdPartyProtocolsAction.this.foundation,
                                                                                  MapThirdPartyProtocolsAction.this.frameParentHTMLViewer);
                protocolMappingTool.setVisible(true);
            }
        });
    }
}
