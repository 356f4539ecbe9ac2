/*
 * Builds the engineering options of one ICE on a piece of equipment from its stored option
 * definitions, in definition order. Each option gets its reference name, display name for the
 * locale, default flag, owning ICE name and ZN rules flag, plus content flags copied from the
 * definition. An option starts selected exactly when it is the default, and an unknown ICE yields
 * an empty list.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.EngineeringOption;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class EngineeringOptionFactory
{
    public static List<EngineeringOption> getEngineeringOptions(String equipmentReferenceName, String version, String iceReferenceName, Locale locale, SALCrossDatabase crossDatabase)
    {
        List<EngineeringOption> engineeringOptions = new Vector<EngineeringOption>();
        EquipmentVersion equipmentVersion = new EquipmentVersion(version);

        // The ICE is matched on its own reference name together with the equipment reference name
        // and the major and minor version, so the same ICE name under a different equipment
        // version can resolve to another definition or to none.
        ICEDef ice = ICEMapper.findByReferenceNameAndVersion(crossDatabase, iceReferenceName, equipmentReferenceName, equipmentVersion.getMajorVersion(), equipmentVersion.getMinorVersion());

        if (ice != null)
        {
            List<OptionDef> iceOptions = ice.getOptions();

            for (OptionDef option : iceOptions)
            {
                String  referenceName     = option.getReferenceName();
                String  name              = option.getDisplayName(locale);
                boolean defaultSelection  = option.isDefault();
                boolean breaksZNRules     = option.breaksZNRules();
                boolean selected          = false;
                
                // The owner stored on each option is the ICE reference name passed in, not a value
                // read from the option definition.
                EngineeringOption eo = new EngineeringOption(referenceName, name, defaultSelection, iceReferenceName, breaksZNRules);
                
                // Mark the booleans that determine what to show in the option's tree
                eo.setHasPointList(option.hasPointList());
                eo.setHasSequenceOfOperation(option.hasSequenceOfOperation());
                eo.setHasConfigurationText(option.hasConfigurationText());
                eo.setHasHelpText(option.hasHelpText());
                eo.setHasProgramSpec(option.hasProgramSpec());
                eo.setHasLogic(option.hasLogic());
                eo.setHasGraphic(option.hasGraphic());
                eo.setHasBacview(option.hasBacview());
                eo.setHasBacviewAlarm(option.hasBacviewAlarm());
                
                // Select the Option as long as the default selection boolean is true
                selected = defaultSelection;
                // selected is simply a copy of defaultSelection: a default option starts selected
                // and any other option starts unselected.
                eo.setSelected(selected);
                
                engineeringOptions.add(eo);
            }
        }

        return engineeringOptions;
    }
}
