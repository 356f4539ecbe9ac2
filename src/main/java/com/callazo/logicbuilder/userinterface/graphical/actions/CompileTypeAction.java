/*
 * Sets the current control program's equipment classification to the one this action was built
 * for, through a CompileTypeService. When triggered, it reads the current program from the view
 * lord and applies the classification unless a confirmation is needed and refused. Confirmation is
 * asked only when three things hold: the classification would actually change, the program's
 * creator is the string "EquipmentBuilder", and the target is the PSM or carrier classification.
 * The public constructor supplies a Swing OK/Cancel warning as the confirmation, while the
 * package-private one accepts any BooleanSupplier.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JOptionPane;

/**
 * Action that is compile type specific.
 */
public class CompileTypeAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {

    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final CompileTypeService compileTypeService;
    private final EquipmentClassification equipmentClassification;
    /**
     * Decides whether a guarded classification change goes ahead; true applies it, false leaves
     * the program as it was.
     */
    private final BooleanSupplier confirmChangeSupplier;



    /**
     * Builds the action with a confirmation that shows a modal warning over parentWindow, whose
     * text is the "ec_change_warning" entry filled with the translated display name of this
     * classification.
     */
    public CompileTypeAction(LanguageInfo languageInfo,
                             ControlProgramViewInfoLord controlProgramViewInfoLord,
                             CompileTypeService compileTypeService,
                             EquipmentClassification equipmentClassification,
                             final Window parentWindow)
    {
       this( languageInfo,
             controlProgramViewInfoLord,
             compileTypeService,
             equipmentClassification,
             ()->
             {
                final String msg = languageInfo.getText("ec_change_warning",languageInfo.getText(equipmentClassification.getDisplayNameKey()));
                // Only the OK button counts as consent, so Cancel or closing the dialog yields
                // false.
                return JOptionPane.showConfirmDialog(parentWindow,msg, languageInfo.getText("Warning"),JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION;
             }
       );
    }

    CompileTypeAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, CompileTypeService compileTypeService, EquipmentClassification equipmentClassification, BooleanSupplier confirmChangeSupplier) {
        // The classification's display-name key is the base action's text key, so each
        // classification gets its own translated entry.
        super(languageInfo, equipmentClassification.getDisplayNameKey());
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.compileTypeService = compileTypeService;
        this.equipmentClassification = equipmentClassification;
        this.confirmChangeSupplier = confirmChangeSupplier;
    }

    public EquipmentClassification getEquipmentClassification()
    {
        return equipmentClassification;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // The tests short-circuit from left to right, so the dialog can only appear after the
        // first two fail. Example: the program is PSM, this action is CARRIER and the creator is
        // "EquipmentBuilder", so the dialog is shown and Cancel skips the update. Choosing the
        // same classification again still calls the service.
        if((controlProgram.getEquipmentClassification() == equipmentClassification)||
           !createdByEquipmentBuilder(controlProgram)||
            confirmClassificationChange()) {
            compileTypeService.setEquipmentClassification(controlProgram, equipmentClassification);
        }
    }

    private boolean createdByEquipmentBuilder(final ControlProgram controlProgram)
    {
        // Exact, case-sensitive match; equals is called on the literal, so a null creator gives
        // false.
        return "EquipmentBuilder".equals(controlProgram.getCreatedBy());
    }

    private boolean confirmClassificationChange()
    {
        // Only PSM and carrier targets need consent, and any other target is accepted without
        // asking.
        if((EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM == equipmentClassification)||
                (EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER == equipmentClassification))
        {
            return confirmChangeSupplier.getAsBoolean();
        }
        else {
            return true;
        }
    }
}
