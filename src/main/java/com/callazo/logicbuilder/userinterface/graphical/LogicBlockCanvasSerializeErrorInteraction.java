package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;

/**
 * Serialization error interaction of the main window: it shows the errors found while reading
 * or pasting, then repaints the logic canvas so the items the errors point at are drawn with
 * their current state.
 */
public class LogicBlockCanvasSerializeErrorInteraction extends BasicSerializeErrorInteraction
{
    /**
     * May be null; then the completion of a read or paste repaints nothing.
     */
    protected LogicBlockCanvas logicBlockCanvas;

    public LogicBlockCanvasSerializeErrorInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, LogicBlockCanvas logicBlockCanvas,
                                                     ErrorCorrectionInteraction errorCorrectionInteraction, ControlProgramLord controlProgramLord)
    {
        super(blockingParent, languageInfo, errorCorrectionInteraction, controlProgramLord);
        this.logicBlockCanvas = logicBlockCanvas;
    }

    @Override
    public void notifySerializationComplete(ControlProgram controlProgram)
    {
        // The base handling runs first and the repaint follows it. A null canvas is allowed and
        // only skips the repaint.
        super.notifySerializationComplete(controlProgram);
        if (logicBlockCanvas != null)
            logicBlockCanvas.repaint();
    }
}
