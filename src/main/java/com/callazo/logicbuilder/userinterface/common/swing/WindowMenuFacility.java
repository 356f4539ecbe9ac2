/*
 * Builds a Window menu with one item per open control program that has view info, and marks the
 * current one with a check icon. It listens to three sources. View-activation events only move the
 * check mark. Program saved, modified-flag and availability events rebuild the whole item list,
 * since each label carries a modified marker. Language changes update the menu text and fonts.
 * menuItems mirrors the items added to the menu, and indicateCurrentView and languageInfoChanged
 * walk it.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public class WindowMenuFacility implements ActiveControlProgramObserver, ControlProgramObserver, InternationalizationObserver {
    // swing stuff
    private InternationalizedMenu menu;
    /**
     * Holds exactly the items that addControlProgramToMenu created, each backed by an
     * ActivateControlProgramAction, which lets indicateCurrentView cast their actions.
     */
    private List<JMenuItem> menuItems;

    // data
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramLord controlProgramLord;

    // images
    private ImageIcon checkedImage;
    private ImageIcon emptyImage;

    /**
     * The order matters. menuItems and both icons must exist before setupUI, because the first
     * rebuild clears the list and sets the icons. languageInfoChanged is called last, so the
     * initial language and fonts are applied once all items exist.
     */
    public WindowMenuFacility(ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, LanguageInfo languageInfo, InternationalizationLord internationalizationLord) {
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramLord = controlProgramLord;
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);

        menuItems = new ArrayList<>();


        checkedImage = languageInfo.getImageIcon("check.gif");
        emptyImage = languageInfo.getImageIcon("resources/toolbar/empty.gif");

        setupUI(languageInfo);
        // Registered after the menu is built, so program events always find a menu to rebuild.
        controlProgramLord.addControlProgramObserver(this, false);

        synchronizeViewsWithMenu();

        internationalizationLord.addInternationalizationObserver(this, true);
        languageInfoChanged(languageInfo);
    }

    public InternationalizedMenu getMenu() {
        return menu;
    }

    private void setupUI(LanguageInfo languageInfo) {
        menu = new InternationalizedMenu(languageInfo, "window-menu", "window-menu-mnemonic");
        synchronizeViewsWithMenu();
    }

    /**
     * Repopulate the Window menu with an item for each of the available
     * control program views.
     */
    private void synchronizeViewsWithMenu() {
        // The rebuild starts from an empty menu and list each time, so items for closed programs
        // disappear and titles or modified markers are refreshed.
        menu.removeAll();
        menuItems.clear();

        // go through all the control program loaded currently
        ControlProgram controlProgram;
        // Iterates a copy from the lord, so the loop does not walk the lord's own collection.
        for (ControlProgram controlProgramLocal : controlProgramLord.getCopyOfControlPrograms()) {
            controlProgram = controlProgramLocal;

            ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getControlProgramViewInfo(controlProgram);
            // Programs with no view info get no menu item.
            if (controlProgramViewInfo == null) {
                continue;
            }

            addControlProgramToMenu(controlProgramViewInfo);
        }

        indicateCurrentView();
    }

    private JMenuItem addControlProgramToMenu(ControlProgramViewInfo controlProgramViewInfo) {
        // ensure we list the title
        String name = controlProgramViewInfo.getControlProgram().getTitle();

        // flag if the program is modified
        if (controlProgramViewInfo.getControlProgram().isModified()) {
            // A modified program titled "Pump" is listed as "Pump *".
            name = name + " *";
        }

        JMenuItem menuItem = new JMenuItem(new ActivateControlProgramAction(controlProgramViewInfoLord, controlProgramViewInfo, name));
        // Takes the menu's current font so new items match the items that languageInfoChanged has
        // already restyled.
        menuItem.setFont(menu.getFont());
        menu.add(menuItem);
        menuItems.add(menuItem);
        return menuItem;
    }

    private void indicateCurrentView() {
        ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

        // find the action that points to this controlProgram
        ActivateControlProgramAction action;
        JMenuItem menuItem;
        for (Object menuItem1 : menuItems) {
            menuItem = (JMenuItem) menuItem1;
            action = (ActivateControlProgramAction) menuItem.getAction();
            // Compares by reference against the current program. Every item gets an icon, either
            // the check or the empty image, so a previous check mark is always cleared.
            if (action.getControlProgram() == currentControlProgram) {
                menuItem.setIcon(checkedImage);
            } else {
                menuItem.setIcon(emptyImage);
            }
        }
    }

    /**
     * Activation changes only which item is current, so the icons are refreshed without rebuilding
     * the items.
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // update the check marks
        indicateCurrentView();
    }


    public void availableControlProgramsChanged() {
        synchronizeViewsWithMenu();
    }

    /**
     * Closing and opening do nothing here. The list is rebuilt only on availability, save and
     * modified-flag events.
     */
    public void controlProgramClosed(ControlProgram controlProgram) {
    }

    public void controlProgramOpened(ControlProgram controlProgram) {
    }

    /**
     * Saving and modified-flag changes rebuild the menu because the " *" marker in each label
     * depends on isModified.
     */
    public void controlProgramSaved(ControlProgram controlProgram) {
        synchronizeViewsWithMenu();
    }

    public void controlProgramModifiedFlagChanged(ControlProgram controlProgram) {
        synchronizeViewsWithMenu();
    }

    /**
     * The menu retranslates its own text. Item labels are program titles, so only their font is
     * updated.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        menu.languageInfoChanged(languageInfo);
        for (Object menuItem1 : menuItems) {
            JMenuItem menuItem = (JMenuItem) menuItem1;
            menuItem.setFont(languageInfo.getFont());
        }
    }

}
