/*
 * Debug action that rebuilds the receptacles and cached images of each microblock in the view's
 * current logic block for the current value set, then repaints the canvas once.
 */
package com.callazo.logicbuilder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;

public class RefreshMicroblockImageCacheAction
        extends AbstractAction
{

    private LogicBlockCanvas logicBlockCanvas;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;

    public RefreshMicroblockImageCacheAction(LogicBlockCanvas logicBlockCanvas, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord)
    {
        super("Refresh MB Images");
        this.logicBlockCanvas = logicBlockCanvas;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only the top-level microblocks of the current logic block are visited; elements of the
        // raw iterator are cast to MicroblockInstance, so each must be one.
        Iterator iterator = controlProgramViewInfoLord.getCurrentLogicBlock().getLogicList().getMicroblocks().iterator();
        MicroblockInstance microblockInstance;
        while (iterator.hasNext())
        {
            microblockInstance = (MicroblockInstance) iterator.next();
            microblockInstance.updateReceptaclesAndImageCache(controlProgramViewInfoLord.getCurrentValueSetIdentifier());
        }
        // A single repaint after the loop shows all the refreshed images together.
        logicBlockCanvas.repaint();
    }

}
