/*
 * Reports progress and warnings while a control program is read in by the native or the other
 * import serializer, on top of the canvas-aware error handling it inherits. The first start
 * notification creates a progress dialog, and later ones only update that dialog's description.
 * Completion closes the dialog and then hands over to the superclass.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;
import com.callazo.logicbuilder.userinterface.graphical.ImportEiwWarningDialog;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvasSerializeErrorInteraction;

public class SwingOpenInteraction extends LogicBlockCanvasSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction, XeikonSerializer.XeikonInSerializerInteraction {

    private BlockingParent blockingParent;

    private ImportChoicesInteraction importChoicesInteraction;
    /**
     * Stored by the constructor but never read by this class.
     */
    private boolean addToControlProgramLord;
    private ProgressDialog progressDialog;


    public SwingOpenInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, boolean addToControlProgramLord, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ImportChoicesInteraction importChoicesInteraction, ControlProgramLord controlProgramLord) {
        super(blockingParent, languageInfo, logicBlockCanvas, errorCorrectionInteraction, controlProgramLord);
        this.blockingParent = blockingParent;
        this.addToControlProgramLord = addToControlProgramLord;
        this.importChoicesInteraction = importChoicesInteraction;
    }

    public void notifySerializationStarted(final String informationAboutSerialization) {
        // Reusing the one dialog keeps a single progress window when a start is reported more than
        // once.
        if (progressDialog == null) {
            progressDialog = SerializationUtilities.createOpenProgressDialog(informationAboutSerialization, blockingParent, languageInfo);
        } else {
            String description = SerializationUtilities.formatOpeningControlProgramMessage(informationAboutSerialization, languageInfo);
            progressDialog.setDescription(description);
        }
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
        // Null if no start was reported before completion.
        if (progressDialog != null) {
            progressDialog.close();
        }
        super.notifySerializationComplete(controlProgram);
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public void showEiwImportWarning() {
        // Hands the import-choices interaction to the warning dialog, together with the parent
        // window and this interaction's language.
        ImportEiwWarningDialog importEiwWarningDialog = new ImportEiwWarningDialog(blockingParent.getWindow(), importChoicesInteraction , languageInfo);
        importEiwWarningDialog.showWarningMessage();
    }

}
