/*
 * Drives a menu of equipment classifications (compile types) for the active control program. It
 * marks the program's current classification with a check icon and enables the items only when
 * that classification may be changed. setupUI builds one item per classification, each backed by a
 * CompileTypeAction, plus a hidden placeholder that appears checked when the program's
 * classification matches none of them. The program, lock and compile-type callbacks re-run the
 * check marking, the enabling rule or both; the language callback refreshes text and fonts.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.CompileTypeAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public class CompileTypeMenuFacility implements ActiveControlProgramObserver, InternationalizationObserver, CompileTypeService.CompileTypeObserver, LockedControlProgramService.LockedStateObserver {

    private InternationalizedMenu menu;
    /**
     * Holds only the classification items, never the placeholder, so each item's action can be
     * cast to CompileTypeAction.
     */
    private List<JMenuItem> menuItems;
    /**
     * Filled once in setupUI; hasActualChoices reads its size.
     */
    private List<EquipmentClassification> availableClassifications = new ArrayList<EquipmentClassification>();
    /**
     * The same items as menuItems, typed as InternationalizedMenuItem; enableCompileTypeMenuItems
     * walks this list.
     */
    private List<InternationalizedMenuItem> equipmentClassificationMenuItems = new ArrayList<InternationalizedMenuItem>();
    private JMenuItem unknownClassificationMenuItem;
    private ImageIcon checkedImage;
    private ImageIcon emptyImage;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    /**
     * Last state setEnabled wrote to the items. It starts true, and setEnabled skips any call that
     * repeats it.
     */
    private boolean isEnabled = true;


    /**
     * Registers with the language, active-program, locked-state and compile-type sources. It then
     * builds the menu and applies the enabling rule for the current program.
     */
    public CompileTypeMenuFacility(ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord, InternationalizedMenu menu, ServiceDirector serviceDirector, Window parentWindow) {

        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.menu = menu;
        menuItems = new ArrayList<JMenuItem>();
        internationalizationLord.addInternationalizationObserver(this, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);

        LockedControlProgramService lockedControlProgramService = serviceDirector.getService(LockedControlProgramService.class);
        lockedControlProgramService.addLockedStateObserver(this, true);

        CompileTypeService compileTypeService = serviceDirector.getService(CompileTypeService.class);
        compileTypeService.addCompileTypeObserver(this, true);


        setupUI(controlProgramViewInfoLord, internationalizationLord, compileTypeService, parentWindow);
        enableAppropriately();
    }

    /**
     * First sets each item from the rule directly, then re-marks the current classification, then
     * runs enableAppropriately, which writes the items again only when the cached state flips.
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        enableCompileTypeMenuItems(controlProgramViewInfo);
        indicateCurrentCompileType();
        enableAppropriately();
    }

    // reflect in the menu whether the compile type of the control program can be changed
    private void enableCompileTypeMenuItems(ControlProgramViewInfo controlProgramViewInfo) {
        // With no active program this step changes nothing, and enableAppropriately then computes
        // false.
        if (controlProgramViewInfo != null) {
            for (InternationalizedMenuItem menuItem : equipmentClassificationMenuItems) {
                menuItem.setEnabled(equipmentClassificationCanBeChanged(controlProgramViewInfo.getControlProgram()));
            }
        }

    }

    /**
     * Internal application engineers may always change it. Otherwise the program must not be
     * locked from the user, not factory protected by its marker and not editable by key, and it
     * must either not come from one of the five listed creators or not have a protected
     * classification. Example: an unlocked, unprotected, non-key program created by FactoryTool
     * with a PSM classification gives false, but the same program with any other creator gives
     * true.
     */
    public static boolean equipmentClassificationCanBeChanged(ControlProgram controlProgram) {
        if (CJProduct.isInternalApplicationEngineer()) {
            return true;
        }
        String createdBy = controlProgram.getCreatedBy();
        boolean isLocked = controlProgram.isLockedFromUser();
        boolean isFactoryProtected = License.isFactoryProtected(controlProgram.getMarker());
        // Creator names match only exactly, since equals is case-sensitive.
        boolean isCreatedByEquipmentBuilder = createdBy.equals("EquipmentBuilder")
                                            || createdBy.equals("ApplicationBuilder")
                                            || createdBy.equals("CcnAutoDiscover")
                                            || createdBy.equals("OpenUpdate")
                                            || createdBy.equals("FactoryTool");

        return !isLocked && !isFactoryProtected && (!isCreatedByEquipmentBuilder || !isProtectedClassification(controlProgram)) && !controlProgram.isEditableByKey();
    }

    /**
     * Any one of the three classification checks is enough to count as protected.
     */
    private static boolean isProtectedClassification(ControlProgram controlProgram) {
        return controlProgram.getEquipmentClassification().isFromCarrierChannel() || controlProgram.getEquipmentClassification().isPSM() || controlProgram.getEquipmentClassification().isOPT();
    }

    /**
     * Re-marks and re-enables against whichever program is now current.
     */
    public void availableControlProgramsChanged() {
        indicateCurrentCompileType();
        enableAppropriately();
    }

    /**
     * Passes EquipmentClassification's menu lookup the secured LogicBuilder property stored under
     * EquipmentClassification.LICENSE_KEY.
     */
    public static List<EquipmentClassification> getAllEquipmentClassifications(){

        return EquipmentClassification.getAllForMenu(CJProduct.getSecuredProperty(CJProduct.Product.LOGICBUILDER, EquipmentClassification.LICENSE_KEY));

    }

    private void setupUI(ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord, CompileTypeService compileTypeService, Window parentWindow) {

        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        List<EquipmentClassification> allEquipmentClassifications = getAllEquipmentClassifications();
        // availableClassifications is filled before the loop, so hasActualChoices gives the same
        // answer on every pass. With a single classification the items are still built and tracked
        // for marking and enabling, but none is added to the menu.
        availableClassifications.addAll(allEquipmentClassifications);
        for (EquipmentClassification equipmentClassification : allEquipmentClassifications) {
            CompileTypeAction action = new CompileTypeAction(languageInfo, controlProgramViewInfoLord, compileTypeService, equipmentClassification, parentWindow);
            InternationalizedMenuItem menuItem = new InternationalizedMenuItem(action, languageInfo, 3);
            equipmentClassificationMenuItems.add(menuItem);
            menuItems.add(menuItem);
            if (hasActualChoices()) {
                menu.add(menuItem);
            }
        }
        // The placeholder's action does nothing when chosen; it only shows that the program's
        // classification is not among the items. It starts hidden and is always added, after any
        // classification items.
        unknownClassificationMenuItem = new InternationalizedMenuItem(new InternationalizedAbstractAction(languageInfo, EquipmentClassification.UNKNOWN_CLASSIFICATION_RESOURCE_KEY) {
            public void actionPerformed(ActionEvent e) {

            }
        }, languageInfo, 3);
        unknownClassificationMenuItem.setVisible(false);
        menu.add(unknownClassificationMenuItem);

        // The icons are loaded before indicateCurrentCompileType runs, which needs them.
        checkedImage = languageInfo.getImageIcon("check.gif");
        emptyImage = languageInfo.getImageIcon("empty.gif");

        indicateCurrentCompileType();
    }

    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification compileType) {
        indicateCurrentCompileType();
    }

    private void indicateCurrentCompileType() {
        ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
        if (controlProgramViewInfo == null) {
            return;
        }
        // Matching is by identity: each item whose action holds this same classification object
        // gets the check, and every other item gets the empty icon.
        EquipmentClassification equipmentClassification = controlProgramViewInfo.getControlProgram().getEquipmentClassification();
        boolean isRealEquipmentClassification = false;
        for (JMenuItem menuItem : menuItems) {
            CompileTypeAction action = (CompileTypeAction)menuItem.getAction();
            if (action.getEquipmentClassification() == equipmentClassification) {
                menuItem.setIcon(checkedImage);
                isRealEquipmentClassification = true;
            } else {
                menuItem.setIcon(emptyImage);
            }
        }

        // With no match, the placeholder is shown and checked; once a match exists again, it is
        // hidden and reset to the empty icon.
        if (!isRealEquipmentClassification) {
            unknownClassificationMenuItem.setVisible(true);
            unknownClassificationMenuItem.setIcon(checkedImage);
        } else {
            unknownClassificationMenuItem.setVisible(false);
            unknownClassificationMenuItem.setIcon(emptyImage);

        }

    }

    /**
     * The menu refreshes its own text; only the items in menuItems get the new font here.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        menu.languageInfoChanged(languageInfo);

        for (JMenuItem menuItem : menuItems) {
            menuItem.setFont(languageInfo.getFont());
        }
    }

    public void lockedStateChanged(ControlProgram controlProgram) {
        enableAppropriately();
    }

    private void enableAppropriately() {

        // With no active program the items are disabled.
        boolean isEnabled = false;
        ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();

        if (controlProgramViewInfo != null){
            isEnabled = equipmentClassificationCanBeChanged(controlProgramViewInfo.getControlProgram());   
        }

        setEnabled(isEnabled);
    }

    private void setEnabled(boolean isEnabled) {
        // A repeated state returns early, without touching any item.
        if (this.isEnabled == isEnabled) {
            return;
        }

        this.isEnabled = isEnabled;

        for (JMenuItem menuItem : menuItems) {
            menuItem.setEnabled(isEnabled);
        }
    }

    /**
     * True only with two or more classifications; with one, setupUI keeps the items out of the
     * menu.
     */
    public boolean hasActualChoices(){
        return availableClassifications.size() > 1;
    }
}
