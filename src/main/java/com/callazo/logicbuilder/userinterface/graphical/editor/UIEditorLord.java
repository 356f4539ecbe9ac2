package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.figures.ConditionalFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddMultiblockEditor;
import com.callazo.logicbuilder.foundation.services.AddPointEditor;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.EllipseEditor;
import com.callazo.logicbuilder.foundation.services.LineEditor;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.RectangleEditor;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.WireEditor;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ContextMenuLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.util.HashMap;

import javax.swing.JFrame;

/**
 * Keeps one shared UIEditorInterpreter for each editor class and hands out the matching
 * interpreter when an editor becomes active. initialize must run before getEditorInterpretor,
 * because it registers for language changes and builds the map from the collaborators it is given.
 * A lookup uses the editor's exact runtime class, binds that editor to the interpreter through
 * setEditor, and returns null when the editor is null or has no mapping. Language changes are
 * pushed to every mapped interpreter, and a single no-op interpreter is also kept for callers.
 */
public class UIEditorLord implements InternationalizationObserver {

    /**
     * Keyed by exact editor class, and each value is one instance reused every time that class is
     * looked up; setEditor rebinds it to the new editor.
     */
    private HashMap<Class, UIEditorInterpreter> editorInterpretors = new HashMap<Class, UIEditorInterpreter>();
    /**
     * Created eagerly and never placed in the map, so languageInfoChanged does not reach it.
     */
    private NoOpUIEditorInterpreter noopUIEditorInterpreter = new NoOpUIEditorInterpreter();

    public void initialize(final JFrame parent, final ControlProgramViewInfoLord controlProgramViewInfoLord,
                           final ControlProgramUI controlProgramUI,
                           final ContextMenuLord contextMenuLord, final KeyStateManager keyStateManager,
                           final DefinitionableAdderAndEditor definitionableAdderAndEditor,
                           final StatusDisplay statusDisplay, final ServiceDirector serviceDirector,
                           final InternationalizationLord internationalizationLord,
                           final MagnetismOption magnetismOption, final PaletteLord paletteLord,
                           final FileChooserAssistant fileChooserAssistant,
                           final PropertyEditorLord propertyEditorLord) {
        // Registration happens before the map is filled; languageInfoChanged reaches only the
        // interpreters already in the map when it runs.
        internationalizationLord.addInternationalizationObserver(this, true);
        // Interpreters receive the language that is current now, and later changes arrive through
        // languageInfoChanged.
        initializeEditorInterpreters(parent, controlProgramViewInfoLord, controlProgramUI, contextMenuLord,
                keyStateManager, definitionableAdderAndEditor, statusDisplay, serviceDirector,
                internationalizationLord.getCurrentApplicationLanguageInfo(), magnetismOption, paletteLord,
                fileChooserAssistant, propertyEditorLord);
    }

    /**
     * Builds one interpreter per editor class; running it again replaces every entry with new
     * instances.
     */
    private void initializeEditorInterpreters(final JFrame parent, final ControlProgramViewInfoLord controlProgramViewInfoLord,
                                              final ControlProgramUI controlProgramUI,
                                              final ContextMenuLord contextMenuLord,
                                              final KeyStateManager keyStateManager,
                                              final DefinitionableAdderAndEditor definitionableAdderAndEditor,
                                              final StatusDisplay statusDisplay, final ServiceDirector serviceDirector,
                                              final LanguageInfo languageInfo, final MagnetismOption magnetismOption,
                                              final PaletteLord paletteLord, final FileChooserAssistant fileChooserAssistant,
                                              final PropertyEditorLord propertyEditorLord) {
        // The microblock and multiblock adders each get their own AddMicroblockUIEditorInterpreter
        // instance rather than sharing one.
        associateEditorWithEditorInterpretor(AddMicroblockEditor.class,
                new AddMicroblockUIEditorInterpreter(keyStateManager, definitionableAdderAndEditor, statusDisplay,
                        languageInfo));
        associateEditorWithEditorInterpretor(AddMultiblockEditor.class,
                new AddMicroblockUIEditorInterpreter(keyStateManager, definitionableAdderAndEditor, statusDisplay,
                        languageInfo));
        associateEditorWithEditorInterpretor(AddWireEditor.class,
                new AddWireUIEditorInterpreter(controlProgramUI, keyStateManager, definitionableAdderAndEditor,
                        statusDisplay, languageInfo));
        associateEditorWithEditorInterpretor(AddLabelEditor.class, new AddLabelUIEditorInterpreter(keyStateManager,
                definitionableAdderAndEditor, statusDisplay, languageInfo, propertyEditorLord));
        associateEditorWithEditorInterpretor(AddImageEditor.class,
                new AddImageUIEditorInterpreter(parent, controlProgramUI, statusDisplay, languageInfo,
                        controlProgramViewInfoLord, keyStateManager, magnetismOption, fileChooserAssistant));
        associateEditorWithEditorInterpretor(AddRectangleEditor.class,
                new AddRectangleUIEditorInterpreter(controlProgramUI, keyStateManager, definitionableAdderAndEditor,
                        statusDisplay, languageInfo, magnetismOption, paletteLord));
        // The conditional-figure adder reuses the rectangle-adding interpreter type, again as a
        // separate instance.
        associateEditorWithEditorInterpretor(ConditionalFigureDefinition.AddConditionalFigureEditor.class,
                new AddRectangleUIEditorInterpreter(controlProgramUI, keyStateManager, definitionableAdderAndEditor,
                        statusDisplay, languageInfo, magnetismOption, paletteLord));
        associateEditorWithEditorInterpretor(AddEllipseEditor.class,
                new AddEllipseUIEditorInterpreter(controlProgramUI, keyStateManager, definitionableAdderAndEditor,
                        statusDisplay, languageInfo, magnetismOption, paletteLord));
        associateEditorWithEditorInterpretor(AddLineEditor.class,
                new AddLineUIEditorInterpreter(controlProgramUI, keyStateManager, definitionableAdderAndEditor,
                        statusDisplay, languageInfo, magnetismOption, paletteLord));
        associateEditorWithEditorInterpretor(AddArcEditor.class,
                new AddArcUIEditorInterpreter(controlProgramUI, keyStateManager, definitionableAdderAndEditor,
                        statusDisplay, languageInfo, magnetismOption, paletteLord));
        // Unlike the other add interpreters, the point adder is given no StatusDisplay.
        associateEditorWithEditorInterpretor(AddPointEditor.class,
                new AddPointUIEditorInterpreter(controlProgramUI, keyStateManager, definitionableAdderAndEditor,
                        languageInfo, magnetismOption, paletteLord));
        associateEditorWithEditorInterpretor(AddTextEditor.class,
                new AddTextUIEditorInterpreter(keyStateManager, definitionableAdderAndEditor, statusDisplay,
                        languageInfo, magnetismOption, paletteLord, propertyEditorLord));
        // This is the registration that makes MoveUIEditorInterpreter's setEditor cast to
        // ReroutingMoveEditor.
        associateEditorWithEditorInterpretor(ReroutingMoveEditor.class,
                new MoveUIEditorInterpreter(keyStateManager, languageInfo, magnetismOption));
        // Constructing this interpreter registers it with the SelectionService, so it starts
        // receiving selection events right away.
        associateEditorWithEditorInterpretor(SelectionEditor.class,
                new SelectionUIEditorInterpreter(controlProgramUI, contextMenuLord, controlProgramViewInfoLord,
                        keyStateManager, serviceDirector, languageInfo));
        associateEditorWithEditorInterpretor(RectangleEditor.class,
                new EditRectangleUIEditorInterpreter(controlProgramUI, keyStateManager, languageInfo, magnetismOption));
        associateEditorWithEditorInterpretor(EllipseEditor.class,
                new EditEllipseUIEditorInterpreter(controlProgramUI, keyStateManager, languageInfo, magnetismOption));
        associateEditorWithEditorInterpretor(LineEditor.class,
                new EditLineUIEditorInterpreter(languageInfo, magnetismOption));
        associateEditorWithEditorInterpretor(WireEditor.class,
                new EditWireUIInterpreter(controlProgramUI, languageInfo));
        associateEditorWithEditorInterpretor(MergeEditor.class,
                new MergeUIEditorInterpreter(controlProgramUI, keyStateManager, serviceDirector,
                        controlProgramViewInfoLord, languageInfo, magnetismOption, false));
    }

    private void associateEditorWithEditorInterpretor(final Class editorClass, final UIEditorInterpreter editorInterpretor) {
        // A second put for the same class silently replaces the earlier interpreter.
        editorInterpretors.put(editorClass, editorInterpretor);
    }

    public UIEditorInterpreter getEditorInterpretor(final DefinitionableEditor editorObject) {
        if (editorObject == null) {
            return null;
        }
        // The lookup uses the exact runtime class, so a subclass of a mapped editor finds no
        // interpreter and the method returns null.
        final UIEditorInterpreter editorInterpretor = editorInterpretors.get(editorObject.getClass());
        if (editorInterpretor != null) {
            // Binding happens on every lookup, so the returned interpreter serves the editor just
            // passed and drops whichever editor it served before.
            editorInterpretor.setEditor(editorObject);
        } else {
            // An unmapped editor is only reported on standard output, and callers receive null.
            System.out.println("No Editor Interpretor for " + editorObject);
        }
        return editorInterpretor;
    }

    public NoOpUIEditorInterpreter getNoopUIEditorInterpreter() {
        return noopUIEditorInterpreter;
    }

    public void languageInfoChanged(final LanguageInfo languageInfo) {
        // let all of the editor interpretors know so they can update languages if they need to
        for (UIEditorInterpreter uiEditorInterpreter : editorInterpretors.values()) {
            uiEditorInterpreter.languageInfoChanged(languageInfo);
        }
    }

}
