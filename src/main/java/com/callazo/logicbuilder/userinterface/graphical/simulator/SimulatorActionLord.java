/*
 * Creates the simulator's Swing actions once and stores them by their concrete runtime class, so
 * other components can fetch them by class literal. `initialize` must run before `getAction`;
 * before that, every lookup returns null. Run and stop are given references to each other and to
 * the step and fast-forward actions after all four exist. The dependencies each action needs are
 * passed straight from `initialize`'s parameters. Because the key is the exact class, two actions
 * of the same class keep only the last one, and a lookup with a superclass finds nothing.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.ExitSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.FastForwardSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.FindLabelUsagesSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.FindSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.GoToSourceSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.HelpSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.HighlightConnectionSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.RunSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.SetupSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StepIntoMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StepSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StopSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.ToggleDockPropertiesEditorAction;

import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JFrame;

public class SimulatorActionLord {
    /**
     * Keyed by `getClass()` of each stored action, so it matches only exact class literals.
     */
    private HashMap<Class<? extends Object>, Action> actions = new HashMap<Class<? extends Object>, Action>();

    public void initialize(JFrame parent, SimulationEditor simulationEditor, SimulatorUI simulatorUI, SelectionLord selectionLord, ServiceDirector serviceDirector, HTMLViewer htmlViewer, SimulationEditorLord simulationEditorLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord, EditorInteraction interaction, UseDialogEditingInteraction useDialogEditingInteraction, DateTimeChangedObserver dateTimeChangedObserver) {
        // Read once and shared by the actions whose constructors take a `LanguageInfo`.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        addAction(new ExitSimulatorAction(simulatorUI, languageInfo));
        RunSimulatorAction runAction = new RunSimulatorAction(languageInfo, simulationEditorLord);
        StepSimulatorAction stepAction = new StepSimulatorAction(languageInfo, simulationEditorLord);
        StopSimulatorAction stopAction = new StopSimulatorAction(languageInfo, simulationEditorLord);
        FastForwardSimulatorAction fastForwardAction = new FastForwardSimulatorAction(languageInfo, simulationEditorLord);
        ToggleDockPropertiesEditorAction toggleDialogAction = new ToggleDockPropertiesEditorAction(languageInfo, useDialogEditingInteraction);
        // Run and stop each need the other, so the links can only be set after both objects are
        // built.
        runAction.setActions(stopAction, stepAction, fastForwardAction);
        stopAction.setActions(runAction, stepAction, fastForwardAction);
        addAction(runAction);
        addAction(stepAction);
        addAction(stopAction);
        addAction(fastForwardAction);
        addAction(toggleDialogAction);
        // The setup action gets the date/time observer and the editor lord rather than a fixed
        // editor.
        addAction(new SetupSimulatorAction(parent, internationalizationLord, simulationEditorLord, dateTimeChangedObserver));
        addAction(new HelpSimulatorAction(parent, htmlViewer, languageInfo));
        addAction(new FindLabelUsagesSimulatorAction(parent, selectionLord, serviceDirector, controlProgramViewInfoLord, controlProgramUI, internationalizationLord, interaction));
        // Unlike run, step and stop, this action is given the `simulationEditor` object passed in
        // here rather than the lord.
        addAction(new StepIntoMultiblockAction(internationalizationLord.getCurrentApplicationLanguageInfo(), simulationEditor, controlProgramViewInfoLord));

        addAction(new FindSimulatorAction(parent, htmlViewer, serviceDirector, controlProgramViewInfoLord, controlProgramUI, interaction, internationalizationLord));
        addAction(new GoToSourceSimulatorAction(parent, selectionLord, serviceDirector, controlProgramViewInfoLord, controlProgramUI, internationalizationLord, interaction));
        addAction(new HighlightConnectionSimulatorAction(parent, selectionLord, serviceDirector, controlProgramViewInfoLord, controlProgramUI, internationalizationLord));

    }

    private void addAction(Action action) {
        // A second action of the same class replaces the first.
        actions.put(action.getClass(), action);
    }

    /**
     * Returns null for any class that was not registered, or if `initialize` has not run.
     */
    public Action getAction(Class actionClass) {
        return actions.get(actionClass);
    }

}
