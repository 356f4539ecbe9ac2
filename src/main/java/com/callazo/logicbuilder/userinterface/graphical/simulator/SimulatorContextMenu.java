/*
 * Builds the simulator's right-click menu from actions owned by `SimulatorActionLord`, which must
 * be initialized first. `initialize` makes one internationalized menu item for each of four
 * actions and registers each for language updates. `getPopupMenu` clears and refills the same
 * `JPopupMenu` on every call, based on the focused object. A multiblock gets step-into, and a
 * secure one only for the control program owner. A label gets find-usages, go-to-source and
 * highlight, and a wire gets the last two. Any other focus, or none, gives an empty menu.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockHelper;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.FindLabelUsagesSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.GoToSourceSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.HighlightConnectionSimulatorAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.actions.StepIntoMultiblockAction;

import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class SimulatorContextMenu {
    private JPopupMenu menu;
    /**
     * Keyed by each action's runtime class, which matches the class literals used in
     * `getPopupMenu` because `SimulatorActionLord` stores actions under their runtime class.
     */
    private HashMap<Object, InternationalizedMenuItem> menuItems;
    private InternationalizationLord internationalizationLord;
    private SimulatorActionLord simulatorActionLord;

    public SimulatorContextMenu(SimulatorActionLord simulatorActionLord, InternationalizationLord internationalizationLord) {
        this.simulatorActionLord = simulatorActionLord;
        this.internationalizationLord = internationalizationLord;
    }

    /**
     * Must run before `getPopupMenu`, which otherwise has no menu or item map to use.
     */
    public void initialize() {
        menu = new JPopupMenu();
        menuItems = new HashMap<Object, InternationalizedMenuItem>();
        createMenuItem(simulatorActionLord.getAction(StepIntoMultiblockAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());
        createMenuItem(simulatorActionLord.getAction(FindLabelUsagesSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());
        createMenuItem(simulatorActionLord.getAction(GoToSourceSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());
        createMenuItem(simulatorActionLord.getAction(HighlightConnectionSimulatorAction.class), internationalizationLord.getCurrentApplicationLanguageInfo());
    }

    private InternationalizedMenuItem createMenuItem(Action action, LanguageInfo languageInfo) {
        // An action missing from `SimulatorActionLord` only prints a message, and no item is
        // stored for its class.
        if (action == null) {
            System.out.println("no action!");
            return null;
        }
        // The cast requires every action here to be an `InternationalizedAbstractAction`; any
        // other type throws `ClassCastException`.
        InternationalizedMenuItem menuItem = new InternationalizedMenuItem((InternationalizedAbstractAction) action, languageInfo, 3);
        // Registering the item lets it follow later language changes.
        internationalizationLord.addInternationalizationObserver(menuItem, true);
        menuItems.put(action.getClass(), menuItem);
        return menuItem;
    }

    public JPopupMenu getPopupMenu(SelectionLord selectionLord) {
        // The same menu object is reused, so items from the previous selection must be removed
        // before new ones are added.
        menu.removeAll();
        Selectable object = selectionLord.getFocusedObject();
        if (object != null) {
            if (object instanceof Multiblock) {
                Multiblock multiblock = (Multiblock) object;
                // A secure multiblock offers step-into only when the current user owns the control
                // program.
                if (!multiblock.isSecure() || SecureMicroblockHelper.INSTANCE.isControlProgramOwner()) {
                    addMenuItem(menu, StepIntoMultiblockAction.class);
                }
            } else if (object instanceof Label) {
                addMenuItem(menu, FindLabelUsagesSimulatorAction.class);
                addMenuItem(menu, GoToSourceSimulatorAction.class);
                addMenuItem(menu, HighlightConnectionSimulatorAction.class);
            } else if (object instanceof Wire) {
                addMenuItem(menu, GoToSourceSimulatorAction.class);
                addMenuItem(menu, HighlightConnectionSimulatorAction.class);
            }
        }
        return menu;
    }

    /**
     * Adds the item prepared in `initialize` for the given action class.
     */
    private void addMenuItem(JPopupMenu menu, Class actionClass) {
        InternationalizedMenuItem menuItem = menuItems.get(actionClass);
        menu.add(menuItem);
    }


}
