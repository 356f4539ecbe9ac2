/*
 * Reads a symbol file and starts placing its logic on the page the user is viewing. initialize
 * stores the collaborators that every other method reads, so it has to run first. importSymbol
 * reads a file through FileSerializationService, offering only the symbol format. Its result is
 * passed to mergeImportedSymbolWithControlProgram, which asks MergeService for a merge editor
 * aimed at the current logic block and installs that editor's interpreter as the current one.
 * getDescriptionFromFile reads only the stored description, without loading the program.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingMergeInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeInUnknownInteraction;

import java.io.File;

/**
 * Imports a symbol file into the current logic page: the user picks the file, it is read like
 * any control program (without joining the open programs), and a merge editor is started so the
 * symbol's logic follows the mouse until it is placed.
 */
public class ImportSymbolAssistant
{
    private BlockingParent blockingParent;
    private UIEditorLord uiEditorLord;
    private EditorInterpretorLord editorInterpretorLord;
    private EditorInteraction interaction;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private ControlProgramLord controlProgramLord;
    private ServiceDirector serviceDirector;
    private InternationalizationLord internationalizationLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    /**
     * Only stores the references, without checking them. A null passed here surfaces later as a
     * NullPointerException in whichever method first uses that field.
     */
    public void initialize(BlockingParent blockingParent, UIEditorLord uiEditorLord, EditorInterpretorLord editorInterpretorLord,
                           EditorInteraction interaction, LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction,
                           ControlProgramLord controlProgramLord, ServiceDirector serviceDirector,
                           InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord)
    {
        this.blockingParent = blockingParent;
        this.uiEditorLord = uiEditorLord;
        this.editorInterpretorLord = editorInterpretorLord;
        this.interaction = interaction;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.controlProgramLord = controlProgramLord;
        this.serviceDirector = serviceDirector;
        this.internationalizationLord = internationalizationLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    /**
     * @return the description stored in the symbol file, or null when it cannot be read
     */
    public String getDescriptionFromFile(File file)
    {
        // Looks up the registered SymbolSerializer instance through the service director. When
        // none is registered, the method returns null instead of failing.
        SymbolSerializer serializer = serviceDirector.getService(FileSerializationService.class).getSerializerForClass(SymbolSerializer.class);
        return serializer == null ? null : serializer.getDescriptionFromFile(file);
    }

    /**
     * Lets the user choose a symbol file and reads it. Returns null when the user cancels or the
     * file cannot be read.
     */
    public ControlProgram importSymbol(LogicBuilderFileChooser chooser)
    {
        // The language is read once and handed to both the interaction and the serialization call,
        // so the dialogs and the reading step use the same language.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        SwingSerializeInUnknownInteraction serializeInteraction = new SwingSerializeInUnknownInteraction(blockingParent, languageInfo, logicBlockCanvas,
                                                                                                         errorCorrectionInteraction, null, chooser, controlProgramLord);
        // Only SymbolSerializer is listed as a possible format, so files of other kinds are not
        // read through this path. The result, or null, is returned to the caller unchanged.
        return serviceDirector.getService(FileSerializationService.class).serializeInUnknownFileType(new Class[]{SymbolSerializer.class}, languageInfo,
                                                                                                     false, serializeInteraction, internationalizationLord,
                                                                                                     SerializationContext.EndUser);
    }

    /**
     * Starts merging the symbol into the destination's current logic page and makes the merge
     * interpreter current. Returns null when there is no page to merge into or the merge is
     * refused.
     */
    public UIEditorInterpreter mergeImportedSymbolWithControlProgram(final ControlProgram symbol, ControlProgram destination,
                                                                     SwingMergeInteraction swingMergeInteraction)
    {
        // The guard runs before any service is touched. The null that importSymbol returns on
        // cancel can therefore be passed straight in.
        if (symbol == null || destination == null)
            return null;
        // The merge target is the logic block currently shown in the view, not one chosen from
        // destination. The destination supplies only the value sets and the undo lord.
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null)
            return null;

        // The undo/redo label is built on demand for whatever language is asked, so it follows
        // later language changes. A symbol without a file inserts "" as the name.
        CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                String name = symbol.getFile() == null ? "" : symbol.getFile().getName();
                return languageInfo.getText("imported_symbol_undo_redo", new Object[]{name});
            }
        };
        // The symbol's own logic block and value sets are the source of the merge. The
        // destination's value sets and undo lord receive it, with the description above as the
        // undo label. A null editor means MergeService refused the merge.
        MergeEditor editor = serviceDirector.getService(MergeService.class).beginMerge(swingMergeInteraction, symbol, destination,
                symbol.getLogicBlock(), symbol.getValueSetLord(), logicBlock, destination.getValueSetLord(), destination.getUndoLord(),
                destination, interaction, true, description, internationalizationLord.getCurrentApplicationLanguageInfo());
        if (editor == null)
            return null;
        // The interpreter is obtained for this specific editor and only then made current.
        // Returning it gives the caller the same object that is now active.
        UIEditorInterpreter uiEditorInterpreter = uiEditorLord.getEditorInterpretor(editor);
        editorInterpretorLord.setEditorInterpreter(uiEditorInterpreter);
        return uiEditorInterpreter;
    }
}
