/*
 * Builds the simulator window's menu bar once, during construction, from actions that the supplied
 * action lord looks up by class. setupUI adds four menus in a fixed order: options, edit, run and
 * help. Every item is wrapped in an internationalized menu item and registered with the
 * internationalization lord so its text follows language changes. The dock-properties toggle is
 * the one check box item; it is bound to the given synchronization group and starts selected.
 * Callers take the finished bar from getMainMenuBar.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBoxMenuItem;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.ExitSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.FindSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.HelpSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.RunSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.SetupSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StepSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StopSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.ToggleDockPropertiesEditorAction;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class SimulatorMenuLord
{
    /**
     * Assigned only by setupUI, which the constructor calls, so it is non-null once construction
     * has finished.
     */
    private JMenuBar mainMenuBar;

    private InternationalizationLord internationalizationLord;
    private LanguageInfo applicationLanguageInfo;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramLord controlProgramLord;
    private boolean running = false;

    public JMenuBar getMainMenuBar()
    {
        return mainMenuBar;
    }

    /**
     * The fields are assigned before setupUI runs because the menu builders read
     * internationalizationLord and applicationLanguageInfo; calling setupUI first would
     * dereference null fields.
     */
    public SimulatorMenuLord(SimulatorActionLord actionLord, InternationalizationLord internationalizationLord, LanguageInfo applicationLanguageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, SynchronizationGroup synchronizationGroup)
    {
        this.internationalizationLord = internationalizationLord;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramLord = controlProgramLord;

        setupUI(actionLord, synchronizationGroup);
    }

    private void setupUI(SimulatorActionLord actionLord, SynchronizationGroup synchronizationGroup)
    {
        mainMenuBar = new JMenuBar();
        // Only the file menu needs the synchronization group, because it holds the synchronized
        // check box item.
        mainMenuBar.add(createFileMenu(actionLord, synchronizationGroup));
        mainMenuBar.add(createEditMenu(actionLord));
        mainMenuBar.add(createRunMenu(actionLord));
        mainMenuBar.add(createHelpMenu(actionLord));
    }

    private JMenu createFileMenu(SimulatorActionLord actionLord, SynchronizationGroup synchronizationGroup)
    {
        // The second key argument is null here, while createEditMenu passes "edit-menu-mnemonic"
        // in that position.
        InternationalizedMenu result = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "options-simulator-menu", null);
        addMenuItem(result, actionLord.getAction(SetupSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());
        // The action registered for ToggleDockPropertiesEditorAction must be an
        // InternationalizedAbstractSynchronizedAction, or this cast throws ClassCastException.
        // This item gets the constructor-supplied applicationLanguageInfo, whereas the other items
        // get the lord's current language info.
        InternationalizedCheckBoxMenuItem menuItem = addCheckBoxMenuItem(result, (InternationalizedAbstractSynchronizedAction) actionLord.getAction(ToggleDockPropertiesEditorAction.class), applicationLanguageInfo, synchronizationGroup);
        // The toggle starts checked regardless of the action's own state.
        menuItem.setSelected(true);

        // The separator keeps Exit apart from the setup and toggle entries.
        result.addSeparator();

        addMenuItem(result, actionLord.getAction(ExitSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());

        return result;
    }

    private JMenu createEditMenu(SimulatorActionLord actionLord)
    {
        InternationalizedMenu result = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "edit-menu", "edit-menu-mnemonic");

        addMenuItem(result, actionLord.getAction(FindSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());

        return result;
    }

    private JMenu createRunMenu(SimulatorActionLord actionLord)
    {
        InternationalizedMenu result = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "run-simulator-menu", null);

        addMenuItem(result, actionLord.getAction(RunSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());
        addMenuItem(result, actionLord.getAction(StepSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());
        // The separator sets Stop apart from Run and Step.
        result.addSeparator();
        addMenuItem(result, actionLord.getAction(StopSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());

        return result;
    }

    private JMenu createHelpMenu(SimulatorActionLord actionLord)
    {
        // The help menu uses a four-argument constructor with the stored applicationLanguageInfo.
        InternationalizedMenu result = new InternationalizedMenu(applicationLanguageInfo, "help-menu", "help-menu-mnemonic", null);
        // The help menu is the only menu registered as an observer itself, so its title follows
        // language changes; the other menus register only their items.
        internationalizationLord.addInternationalizationObserver(result, true);

        addMenuItem(result, actionLord.getAction(HelpSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());

        return result;
    }

    /**
     * Each action must be an InternationalizedAbstractAction, or the cast throws
     * ClassCastException. The item is registered as a language observer before it is added to the
     * menu. The returned item is ignored by every caller shown.
     */
    private InternationalizedMenuItem addMenuItem(JMenu startMenu, Action action, LanguageInfo languageInfo)
    {
        InternationalizedMenuItem result = new InternationalizedMenuItem((InternationalizedAbstractAction) action, languageInfo, 3);

        internationalizationLord.addInternationalizationObserver(result, true);

        startMenu.add(result);

        return result;
    }

    /**
     * Check box counterpart of addMenuItem. It passes the synchronization group through, so the
     * item's checked state is shared with the group, and it is registered for language changes in
     * the same way.
     */
    private InternationalizedCheckBoxMenuItem addCheckBoxMenuItem(JMenu startMenu,
                                                                  InternationalizedAbstractSynchronizedAction action,
                                                                  LanguageInfo languageInfo,
                                                                  SynchronizationGroup synchronizationGroup)
    {
        InternationalizedCheckBoxMenuItem result = new InternationalizedCheckBoxMenuItem(action, languageInfo, 1, synchronizationGroup);

        internationalizationLord.addInternationalizationObserver(result, true);

        startMenu.add(result);

        return result;
    }

}
