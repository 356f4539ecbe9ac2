/*
 * Drives the user-facing side of compiling a control program to a file. The compiled serializer
 * calls these methods to report progress, success and blocking errors, to get the value sets to
 * compile, and to ask whether to override validation or how to save the source first. A progress
 * dialog opens in notifySerializationStarted and closes when serialization completes or when
 * errors stop compilation. When errors are shown through the inherited report, this object becomes
 * a canvas post-decorator and the report's interaction: selecting an error stores it and scrolls
 * to it, painting highlights it in yellow, and closing the report removes the decorator.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ErrorDialog;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Acts at once as the compiled serializer's interaction, the error report's selection listener and
 * a canvas decorator, so the three roles share the selectedErrorHolder field.
 */
public class SwingCompileSerializeOutFileInteraction extends BasicSerializeErrorInteraction
        implements CompiledSerializer.CompiledFileSerializerInteraction,
        CompiledSerializer.CompiledToAppropriateFileSerializerInteraction,
        ReportError.Interaction,
        LogicBlockCanvas.Decorator {
    static final Stroke highlightStroke = new BasicStroke(2.0f);

    private BlockingParent blockingParent;
    private InternationalizationLord internationalizationLord;

    /**
     * Program being compiled; it supplies the logic block for the error dialog and the value sets
     * to compile.
     */
    private ControlProgram compiledControlProgram;
    private StatusDisplay statusDisplay;
    private LogicBuilderFileChooser chooser;

    private LogicBlockCanvas logicBlockCanvas;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    private FrameParentHTMLViewer mainFrameParentHTMLViewer;

    /**
     * Set by notifySerializationStarted; it stays null if no start was reported, which is why both
     * closing paths check it first.
     */
    private ProgressDialog progressDialog;
    /**
     * Error currently selected in the error report; null means paintDecorator draws nothing.
     */
    private ErrorHolder selectedErrorHolder;

    public SwingCompileSerializeOutFileInteraction(BlockingParent blockingParent, InternationalizationLord internationalizationLord, ControlProgram compiledControlProgram,
                                                   StatusDisplay statusDisplay, LogicBuilderFileChooser chooser, LogicBlockCanvas logicBlockCanvas,
                                                   ControlProgramViewInfoLord controlProgramViewInfoLord,
                                                   ControlProgramLord controlProgramLord, FrameParentHTMLViewer mainFrameParentHTMLViewer) {
        // getLanguageInfo(Locale) does not use the language passed up here; it asks the
        // internationalization lord on every call.
        super(blockingParent, internationalizationLord.getCurrentApplicationLanguageInfo(), controlProgramLord);
        this.blockingParent = blockingParent;
        this.internationalizationLord = internationalizationLord;
        this.compiledControlProgram = compiledControlProgram;
        this.statusDisplay = statusDisplay;
        this.chooser = chooser;
        this.logicBlockCanvas = logicBlockCanvas;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
    }

    public void notifySerializationStarted(final String informationAboutSerialization) {
        // A new dialog is created on every start, and the field keeps only the latest one.
        progressDialog = SerializationUtilities.createSaveProgressDialog(informationAboutSerialization, blockingParent, languageInfo, "Making_Control_Program_X");
        progressDialog.setTitle(languageInfo.getText("Making_Control_Program"));
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public LanguageInfo getLanguageInfo(Locale locale) {
        return internationalizationLord.getLanguageInfo(locale);
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
        if (progressDialog != null) {
            progressDialog.close();
        }
        super.notifySerializationComplete(controlProgram);
    }

    public void compiledSuccessfully(File file) {
        // The localized pattern gets the file's absolute path as argument {0}, and the result
        // stays in the status bar only temporarily.
        String message = MessageFormat.format(languageInfo.getText("Equipment_successfully_built_t"), new String[]{file.getAbsolutePath()});
        statusDisplay.displayStatusTemporarily(message);
    }

    protected ReportError displayErrorsInternalInsideEventQueueThread(ControlProgram controlProgram) {
        // Adds canvas linking on top of the inherited error report: only when a canvas exists does
        // this object start decorating it and receiving the report's selection events.
        ReportError reportError = super.displayErrorsInternalInsideEventQueueThread(controlProgram);
        if (logicBlockCanvas != null) {
            logicBlockCanvas.addPostDecorator(this);
            reportError.setInteraction(this);
        }
        return reportError;
    }

    public void selectionChanged(JDialog errorDialog, ErrorHolder selectedErrorHolder) {
        // Stored even when null, so deselecting an error clears the yellow highlight on the next
        // paint.
        this.selectedErrorHolder = selectedErrorHolder;
        if (selectedErrorHolder == null) {
            return;
        }
        // The canvas is non-null here because displayErrorsInternalInsideEventQueueThread attaches
        // this interaction only when a canvas exists. The scroll tries to place the error above or
        // below the error dialog's bounds, so the dialog does not cover it.
        logicBlockCanvas.scrollCanvasToError(selectedErrorHolder, errorDialog.getBounds(), ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
    }

    public void dialogClosed() {
        if (logicBlockCanvas != null) {
            // Unregisters the decorator so the canvas stops asking this object to paint after the
            // report closes.
            logicBlockCanvas.removePostDecorator(this);
        }
    }

    public void paintDecorator(final Graphics2D graphics, LogicBlock logicBlock, final float zoomFactor,
                               DirtyRegion dirtyRegion, LanguageInfo languageInfo, final ValueSetIdentifier valueSetIdentifier) {
        if (selectedErrorHolder == null) {
            return;
        }
        // The holder visits the parts of the given logic block that belong to the error, and each
        // one is drawn with a yellow highlight at the current zoom and value set.
        selectedErrorHolder.visit(logicBlock, new ErrorHolder.Visitor() {
            public void visit(Highlightable obj) {
                obj.highlight(graphics, zoomFactor, Color.yellow, valueSetIdentifier);
            }
        });

    }


    public void cannotCompileErrorsExist(final ErrorList errors) {
        // Compilation stops here, so the progress dialog is closed before the errors are shown.
        if (progressDialog != null) {
            progressDialog.close();
        }

        try {
            // invokeAndWait builds and shows the dialog on the event thread and blocks the caller
            // until that is done. It throws if called from the event thread itself, so this method
            // has to be called from another thread. Interruption, or an exception inside the
            // dialog code, is only printed.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ErrorDialog errorDialog = new ErrorDialog(blockingParent.getWindow(), logicBlockCanvas, compiledControlProgram.getLogicBlock(), languageInfo, errors, mainFrameParentHTMLViewer);
                    errorDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean overrideCompileErrors(EquipmentClassification equipmentClassification) {
        String questionMark = "This does not validate rules for " + equipmentClassification.toString(languageInfo) + ". Compile anyway?";
        int choice = JOptionPane.showConfirmDialog(blockingParent.getWindow(), questionMark, "Override Compile Errors?", JOptionPane.YES_NO_OPTION);
        // YES returns true; NO or dismissing the dialog returns false, which refuses the override.
        return choice == JOptionPane.YES_OPTION;
    }

    public void availableControlProgramsChanged() {

    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {

    }

    public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler) {

    }

    public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator) {

    }

    /**
     * Returns true on every call, so saving the source program is always requested.
     */
    public boolean saveSource() {
        return true;
    }

    public FileSerializationService.SerializeOutUnknownInteraction getInteractionToSaveControlProgram(ControlProgram controlProgramToSave) {
        // Creates a fresh save interaction for each program to save, sharing this object's window,
        // language, file chooser and program lord.
        return new SwingSerializeOutUnknownInteraction(blockingParent, languageInfo, false, chooser, getControlProgramLord(), controlProgramToSave, true);
    }

    public Class[] getAllowedSourceSerializers() {
        // Only the native compiled serializer may be used to save the source.
        return new Class[]{NativeCompiledSerializer.class};
    }

    public void sourceControlProgramSaved(File file) {
        // Adds the saved source file to the most-recently-used list.
        controlProgramViewInfoLord.addMostRecentlyUsedFile(file);
    }

    public void warnUserFileNameIsIllegal(String fileName, String reason) {
        // Builds a two-line message: the localized illegal-name text, then the reason passed in,
        // shown through a MultilineLabel.
        StringBuffer warningMessage = new StringBuffer();
        warningMessage.append(languageInfo.getText("file-name-is-illegal"));
        warningMessage.append('\n');
        warningMessage.append(reason);

        MultilineLabel label = new MultilineLabel(warningMessage.toString());
        JOptionPane.showMessageDialog(blockingParent.getWindow(), label);
    }

    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        // Both value-set answers come from the program being compiled, not from the program passed
        // to the completion callbacks.
        return compiledControlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    public List<ValueSetIdentifier> getValueSetIdentifiersToCompile() {
        // Every value set of the compiled program is compiled, not only the default one.
        return compiledControlProgram.getValueSetLord().getValueSetIdentifiers();
    }


}
