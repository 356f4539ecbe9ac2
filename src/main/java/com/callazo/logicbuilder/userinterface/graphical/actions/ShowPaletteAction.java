/*
 * Shows the palette dialog. The dialog is built on the first action from the collaborators given
 * to the constructor, and later actions show that same instance again.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.palette.dialog.PaletteDialog;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class ShowPaletteAction extends InternationalizedAbstractAction
{
    /**
     * Null until the first actionPerformed. After that it is kept and shown again on each action,
     * so its state carries over between openings.
     */
    private PaletteDialog dialog;
    private JFrame parent;
    private InternationalizationLord internationalizationLord;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private PaletteLord paletteLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;
    private ServiceDirector serviceDirector;

    public ShowPaletteAction(JFrame parent, InternationalizationLord internationalizationLord,
                             FrameParentHTMLViewer frameParentHTMLViewer, PaletteLord paletteLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, ServiceDirector serviceDirector)
    {
        // The label and tooltip are resolved with the application language that is current at
        // construction time.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "palette-menu", null, null, "palette-tooltip",
              "palette-accelerator");
        this.parent = parent;
        this.internationalizationLord = internationalizationLord;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.paletteLord = paletteLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.serviceDirector = serviceDirector;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (dialog == null)
        {
            // Every collaborator is passed straight through. These fields are only used here, to
            // build the dialog once.
            dialog = new PaletteDialog(parent, internationalizationLord, frameParentHTMLViewer, paletteLord, controlProgramViewInfoLord, controlProgramUI, serviceDirector);
        }
        dialog.show();
    }
}
