/*
 * Sets the current logic block view to a fixed zoom factor and re-centres the canvas on the
 * selection. Each instance holds one factor, which also serves as its selection identifier and,
 * formatted as a percentage, as its menu text. On action the factor is written to the logic block
 * view info, pushed to the program UI, and the canvas then scrolls so the smallest rectangle
 * around the selection is centred.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.common.view.LogicBlockViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ZoomAction extends InternationalizedAbstractSynchronizedAction {

    /**
     * Boxed so it can be null before the constructor assigns it; getText checks for that.
     */
    private Float zoomFactor;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;

    public ZoomAction(float zoomFactor,
                      String mnemonicResourceKey,
                      final ControlProgramViewInfoLord controlProgramViewInfoLord,
                      ControlProgramUI controlProgramUI,
                      LanguageInfo languageInfo) {
        // No text resource key is given; the label is set below from the factor.
        super(languageInfo, null);
        // Assigns the mnemonic key directly to the field inherited from the superclass.
        this.mnemonicResourceKey = mnemonicResourceKey;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.zoomFactor = zoomFactor;
        // Runs after zoomFactor is assigned, so the label shows the real percentage.
        setText(getText(languageInfo));
    }

    public void actionPerformed(ActionEvent e) {
        if (controlProgramViewInfoLord.getCurrentControlProgram() == null) {
            return;
        }
        // Only the control program is checked for null; the current view info and logic block are
        // used without further checks.
        LogicBlockViewInfo logicBlockViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo().getCurrentViewInfo();
        logicBlockViewInfo.setZoomFactor(zoomFactor);
        controlProgramUI.setZoomFactor(logicBlockViewInfo);
        Rectangle selectionBounds = controlProgramViewInfoLord.getCurrentLogicBlock().getSelectionLord().calculateSmallestRectangle(false);
        // The scroll happens after the new zoom reaches the UI, so the centring uses the new
        // scale.
        LogicBlockCanvas canvas = controlProgramUI.getLogicBlockCanvas();
        canvas.scrollToCenterRectangle(selectionBounds);
    }

    /**
     * Multiplies the factor by 100 and formats it with at least two integer digits and no
     * fraction, then appends the localized percent sign: 0.5 gives "50", 1.5 gives "150", 0.05
     * gives "05".
     */
    public String getText(LanguageInfo languageInfo) {
        if (zoomFactor == null) {
            return "";
        }
        NumberFormat formatter = new DecimalFormat("00");
        String text = formatter.format(zoomFactor * 100.0F);
        String percentSign = languageInfo.getText("percent-sign");
        return text + percentSign;
    }

    /**
     * Returns the factor itself, so actions with different factors report different identifiers.
     */
    public Object getSelectionID() {
        return zoomFactor;
    }
}
