package com.callazo.salamander.foundation.datastore.factory.database;

import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class to create ICE object structure from DB.
 */
public class DbICEFactory
{

    /**
     * Creates ICE object structure from DB definitions.
     *
     * @param iceDef                   The ICEDef to build from.
     * @param iceParent                The ICECategory or Equipment to add to.
     * @param salPreferences           The SalPreferences object to use.
     * @return                         The ICE object, or null if the parent is neither.
     */
    public static ICE createICE(ICEDef iceDef, Object iceParent, SalPreferences salPreferences)
    {
        Locale locale = salPreferences.getLocale();

        boolean iceSelected = iceDef.isDefaultSelected();
        boolean iceHidden = iceDef.isHidden();
        boolean breaksZNRules = iceDef.breaksZNRules();
        String iceId = iceDef.getReferenceName();
        String iceName = iceDef.getDisplayName(locale);
        boolean isUseInCtrlSpecBuilder = iceDef.isShowInSpec();
        boolean isUseInEngineering = iceDef.isShowInEngineering();

        ICE ice = null;
        if (iceParent instanceof Equipment equipment)
        {
            // The ICE gets no category here and the final flag is true; its equipment link is set
            // on the next line instead.
            ice = new ICE(null, iceId, iceName, iceSelected, iceHidden, breaksZNRules, isUseInCtrlSpecBuilder, isUseInEngineering, true);
            ice.setEquipment(equipment);
        }
        else if (iceParent instanceof ICECategory)
        {
            // The category is passed as owner and the final flag is false, then the ICE is
            // registered with that category.
            ice = new ICE((ICECategory) iceParent, iceId, iceName, iceSelected, iceHidden, breaksZNRules, isUseInCtrlSpecBuilder, isUseInEngineering, false);
            ((ICECategory) iceParent).addIce(ice);
        }

        // ice stays null when the parent is neither Equipment nor ICECategory, so nothing below
        // runs and null is returned.
        if (ice != null)
        {
            // Add valid logic types to the equipment.
            List<LogicIdentifier> logicIdentifiers = new ArrayList<>();

            LogicDef logicDef = iceDef.getLogic();
            if (logicDef != null)
            {
                // An ICE carries at most one logic definition, so this list holds zero or one
                // identifier.
                logicIdentifiers.add(logicDef.getIdentifier());
                // The list is handed over only when a logic definition exists, so an ICE without
                // logic adds no logic types.
                ice.getEquipment().addLogicTypes(logicIdentifiers);
            }

            // Add valid graphic types to the equipment.
            List<GraphicIdentifier> graphicIdentifiers = new ArrayList<>();

            List<GraphicDef> graphicDefs = iceDef.getGraphicDefs();

            // Graphic definitions are iterated without a null check, so getGraphicDefs must return
            // a list, possibly empty.
            for (GraphicDef graphicDef : graphicDefs)
            {
                graphicIdentifiers.add(graphicDef.getIdentifier());
            }
            // Unlike logic, the list is passed even when empty.
            ice.getEquipment().addGraphicTypes(graphicIdentifiers);

            // Add valid bacview types to the equipment.
            List<BacviewIdentifier> bacviewIdentifiers = new ArrayList<>();

            List<BacviewTextDef> bacviewTextDefs = iceDef.getBacviews();
            // As with graphics, getBacviews must not return null.
            for (BacviewTextDef bacviewTextDef : bacviewTextDefs)
            {
                bacviewIdentifiers.add(bacviewTextDef.getIdentifier());
            }
            ice.getEquipment().addBacviewTypes(bacviewIdentifiers);

            // Add valid program spec types to equipment
            // A single default program spec is defined for this ICE.
            List<ProgramSpecIdentifier> programSpecIdentifiers = new ArrayList<>();

            ProgramSpecDef programSpecDef = iceDef.getProgramSpecDef();
            if (programSpecDef != null)
            {
                programSpecIdentifiers.add(programSpecDef.getIdentifier());
            }
            // Passed even when empty, so equipment always receives a program spec call, with zero
            // or one identifier.
            ice.getEquipment().addProgramSpecTypes(programSpecIdentifiers);

            // Flag configuration text, sequence of operation and points on the equipment when they are present.
            ConfigurationTextDef configurationTextDef = iceDef.getConfigurationTextDef();
            // These flags are only ever set to true here; a missing definition leaves the
            // equipment's existing value unchanged.
            if (configurationTextDef != null)
            {
                ice.getEquipment().setHasConfigurationText(true);
            }

            SequenceOfOperationDef sequenceOfOperationDef = iceDef.getSequenceOfOperation();
            if (sequenceOfOperationDef != null)
            {
                ice.getEquipment().setHasSequenceOfOperations(true);
            }

            PointListDef pointListDef = iceDef.getPointList();
            if (pointListDef != null)
            {
                ice.getEquipment().setHasPoints(true);
            }

            // Set last, after all equipment types have been added.
            ice.setHasEngineeringOptions(iceDef.getHasOption());
        }

        return ice;
    }
}
