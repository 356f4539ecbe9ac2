/*
 * Renders the logic block currently shown in the view as an image and puts that image on the
 * system clipboard. The block and the value set identifier are both read from the view info lord
 * when the action runs, so the image reflects whatever block is displayed at that moment.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

/**
 * copies control program of current displayed logic block to the windows
 * clipboard as a bitmapped image
 * 
 */
public class CopyControlProgramAction extends InternationalizedAbstractAction {

    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    public CopyControlProgramAction(ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo) {
        super(languageInfo, "copy-control-program-image");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public void actionPerformed(ActionEvent e) {
        controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock block = controlProgramViewInfoLord.getCurrentLogicBlock();
        // The image is rendered from the block together with the value set identifier currently
        // selected in the view; the second argument is passed as null.
        BufferedImage image = Utility.dumpLogicBlockImage(block, null, controlProgramViewInfoLord
                .getCurrentValueSetIdentifier());
        ClipboardAssistant.setClipboard(image);
    }

}
