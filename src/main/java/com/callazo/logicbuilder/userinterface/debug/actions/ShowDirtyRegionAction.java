/*
 * Toggles the canvas's painting of its dirty-region outline: each invocation reads the current
 * setting and enables the opposite.
 */
package com.callazo.logicbuilder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.event.ActionEvent;

public class ShowDirtyRegionAction
        extends InternationalizedAbstractSynchronizedAction
{
    private LogicBlockCanvas logicBlockCanvas;

    public ShowDirtyRegionAction(LanguageInfo languageInfo, LogicBlockCanvas logicBlockCanvas)
    {
        super(languageInfo, "show-dirty-region");
        this.logicBlockCanvas = logicBlockCanvas;
    }

    public void actionPerformed(ActionEvent e)
    {
        logicBlockCanvas.enablePaintingDirtyRegionOutline(!logicBlockCanvas.isPaintingDirtyRegionOutlineEnabled());
    }

    /**
     * Returns the same string as the resource key passed to the constructor.
     */
    public Object getSelectionID()
    {
        return "show-dirty-region";
    }

}
