/*
 * Imports a symbol file into the control program being edited. Each click builds a fresh
 * ImportSymbolAssistant and reuses one file chooser. The chooser is handed to the assistant inside
 * a SwingWorker. The imported program is then merged into the current one through a
 * SwingMergeInteraction, and the editor interpreter that comes back is told where the mouse
 * pointer is. The chooser and the merge interaction are built on first use and kept in fields for
 * later clicks. Nothing happens unless both a current control program and a current logic block
 * exist.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EditorInterpretorLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.ImportSymbolAssistant;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.FileDescriptionInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingMergeInteraction;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Holds the collaborators that each click passes on to the assistant, the chooser and the merge
 * interaction; being Enableable lets EnableDisableLord switch it on and off.
 */
public class ImportSymbolAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private BlockingParent blockingParent;
    private UIEditorLord uiEditorLord;
    private EditorInterpretorLord editorInterpretorLord;
    private EditorInteraction interaction;
    private FileChooserAssistant fileChooserAssistant;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramLord controlProgramLord;
    private ControlProgramUI controlProgramUI;
    private ServiceDirector serviceDirector;
    private InternationalizationLord internationalizationLord;
    /**
     * Built lazily in the worker's finished step and reused by later imports; building it needs
     * the blocking parent's window.
     */
    private SwingMergeInteraction swingMergeInteraction;
    /**
     * Built on the first click and reused by every later click.
     */
    private LogicBuilderFileChooser chooser;

    /**
     * The constructor leaves chooser and swingMergeInteraction null; both are made on demand.
     */
    public ImportSymbolAction(BlockingParent blockingParent, UIEditorLord uiEditorLord, EditorInterpretorLord editorInterpretorLord,
                              EditorInteraction interaction, ControlProgramViewInfoLord controlProgramViewInfoLord,
                              ControlProgramLord controlProgramLord, ControlProgramUI controlProgramUI, ServiceDirector serviceDirector,
                              InternationalizationLord internationalizationLord, FileChooserAssistant fileChooserAssistant,
                              LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction)
    {
        // Keys and icon are resolved with the application language current at construction time;
        // the two nulls leave out a tooltip and an accelerator.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "menu-insert-symbol", "resources/toolbar/empty.gif",
              "paste-from-mnemonic", null, null);
        this.blockingParent = blockingParent;
        this.uiEditorLord = uiEditorLord;
        this.editorInterpretorLord = editorInterpretorLord;
        this.interaction = interaction;
        this.fileChooserAssistant = fileChooserAssistant;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramLord = controlProgramLord;
        this.controlProgramUI = controlProgramUI;
        this.serviceDirector = serviceDirector;
        this.internationalizationLord = internationalizationLord;
    }

    /**
     * Returns right after starting the worker, so the import completes later in finished().
     */
    public void actionPerformed(ActionEvent e)
    {
        final ControlProgram currentControlProgram = this.controlProgramViewInfoLord.getCurrentControlProgram();
        final LogicBlock currentLogicBlock = this.controlProgramViewInfoLord.getCurrentLogicBlock();
        // Both must exist before importing, and the program read here is the merge target even if
        // the view changes while the import runs.
        if(currentControlProgram == null || currentLogicBlock == null)
        {
            return;
        }
        // A new assistant per click, initialized before use; both the worker and the chooser's
        // description callback use it.
        final ImportSymbolAssistant importSymbolAssistant = new ImportSymbolAssistant();
        importSymbolAssistant.initialize(this.blockingParent, this.uiEditorLord, this.editorInterpretorLord,
                                         this.interaction, this.logicBlockCanvas, this.errorCorrectionInteraction, this.controlProgramLord,
                                         this.serviceDirector, this.internationalizationLord, this.controlProgramViewInfoLord);
        if(this.chooser == null)
        {
            this.chooser = new LogicBuilderFileChooser(FileTypeConstants.Symbol, this.internationalizationLord.getCurrentApplicationLanguageInfo(), this.fileChooserAssistant);
            // The callback captures the assistant of the click that created the chooser, so later
            // clicks keep describing files through that first assistant.
            this.chooser.setFileDescriptionInteraction(new FileDescriptionInteraction()
            {
                public String getDescription(File file)
                {
                    return importSymbolAssistant.getDescriptionFromFile(file);
                }

                // Descriptions in the chooser are read-only.
                public boolean isEditable()
                {
                    return false;
                }
            });
        }

        // the file is chosen and read off the event thread; merging happens back on it
        SwingWorker worker = new SwingWorker()
        {
            // Hands the chooser to the assistant, which returns the imported control program or
            // null; that result is what getValue() yields in finished().
            public Object construct()
            {
                return importSymbolAssistant.importSymbol(ImportSymbolAction.this.chooser);
            }

            public void finished()
            {
                ControlProgram importedControlProgram = (ControlProgram)getValue();
                // A null import ends the action without touching the current program.
                if(importedControlProgram == null)
                {
                    return;
                }
                if(ImportSymbolAction.this.swingMergeInteraction == null)
                {
                    ImportSymbolAction.this.swingMergeInteraction =
                            new SwingMergeInteraction(ImportSymbolAction.this.blockingParent.getWindow(),
                                                      ImportSymbolAction.this.controlProgramUI,
                                                      ImportSymbolAction.this.controlProgramViewInfoLord,
                                                      ImportSymbolAction.this.serviceDirector,
                                                      ImportSymbolAction.this.internationalizationLord);
                }
                // Merges into the program captured at click time, not whatever is current now; a
                // null interpreter means there is nothing further to place.
                UIEditorInterpreter uiEditorInterpreter = importSymbolAssistant.mergeImportedSymbolWithControlProgram(importedControlProgram, currentControlProgram, ImportSymbolAction.this.swingMergeInteraction);
                if(uiEditorInterpreter == null)
                {
                    return;
                }
                // The pointer's screen location is converted to the canvas's control program
                // coordinates and fed in as a mouse move, so the interpreter reacts to where the
                // pointer already is instead of waiting for the next real movement.
                PointerInfo pointerInfo = MouseInfo.getPointerInfo();
                Point point = ImportSymbolAction.this.controlProgramUI.getLogicBlockCanvas().convertPointFromScreenToControlProgramCoordinates(pointerInfo.getLocation());
                uiEditorInterpreter.mouseMoved(point, false);
            }
        };
        // Starts the background step; actionPerformed does not wait for it.
        worker.start();
    }

}
