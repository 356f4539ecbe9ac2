/*
 * Static entry points for control program queries, mostly passing straight through to
 * ControlProgramHelper, plus two pieces of local logic. One builds driver choice lists; the other
 * collects every equipment node and linked occurrence that uses a definition. A choice is a
 * ControlProgramChoice carrying a name and a phantom flag. A current program missing from the
 * available names is still added to the list, so a choice field can show what the node holds.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.commissioningtree.ControlProgramHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.fields.AbstractControlProgramField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ControlProgramService
{
    public static String getCurrentDefinitionName(final CoreNode definitionedNode)
    {
        return ControlProgramHelper.getCurrentDefinitionName(definitionedNode);
    }

    /**
     * This overload uses a filter that accepts every file, so no program is filtered out.
     */
    public static List<ControlProgramHelper.ControlProgramInfo> getAvailableControlPrograms(final CoreDataSession session)
    {
        return getAvailableControlPrograms(session, new FileFilter()
        {
            @Override
            public boolean accept(final File pathname)
            {
                return true;
            }
        });
    }

    public static List<ControlProgramHelper.ControlProgramInfo> getAvailableControlPrograms(final CoreDataSession session, final FileFilter fileFilter)
    {
        return ControlProgramHelper.getAvailableControlPrograms(session, fileFilter);
    }

    public static List<String> getPhantomEquipment(final CoreDataSession session)
    {
        return ControlProgramHelper.getPhantomEquipment(session);
    }

    /**
     * Returns the first available choice whose name exactly equals currentChoice. When none
     * matches, including for an empty list, it returns a new choice for that name with the phantom
     * flag false.
     */
    public static AbstractControlProgramField.ControlProgramChoice createControlProgramChoice(final String currentChoice, final List<AbstractControlProgramField.ControlProgramChoice> availableControlProgramChoices)
    {
        for (final AbstractControlProgramField.ControlProgramChoice controlProgramChoice : availableControlProgramChoices)
        {
            if (controlProgramChoice.getControlProgramName().equals(currentChoice))
                return controlProgramChoice;
        }

        return new AbstractControlProgramField.ControlProgramChoice(currentChoice, false);
    }

    public static enum EquipmentType
    {
        BACnet,
        CMnet,
        CCN,
        Unknown
    }

    /**
     * Builds the driver choice list from the driver names matching the filter, sorted with
     * StringWithNumbersComparator in the system locale. Every listed driver gets the phantom flag
     * false.
     */
    public static List<AbstractControlProgramField.ControlProgramChoice> getAvailableDriverChoices(String filter, String currentDefinitionName, boolean currentIsPhantom)
    {
        if(filter == null || filter.equals("")) filter = "*";  // make sure we do NOT get a null filter, and that its at least matching everything
        List<AbstractControlProgramField.ControlProgramChoice> availableDriverChoices = new ArrayList<AbstractControlProgramField.ControlProgramChoice>();

        // The raw List from getAvailableDrivers holds names that are cast to String in the loop
        // below.
        final List driverNames = CoreHWDevice.getAvailableDrivers(filter);
        Collections.sort(driverNames, new StringWithNumbersComparator(LanguageManager.getSystemLocale()));

        Iterator iterator = driverNames.iterator();

        boolean containsCurrent = false;
        while (iterator.hasNext())
        {
            String driverFileName = (String) iterator.next();
            availableDriverChoices.add(new AbstractControlProgramField.ControlProgramChoice(driverFileName, false));
            // An exact, case-sensitive match decides whether the current definition is already in
            // the list.
            if (driverFileName.equals(currentDefinitionName))
            {
                containsCurrent = true;
            }
        }

        // The missing current program goes first and is marked system-assigned when it is not
        // phantom. Example: "drvX" missing from ["a", "b"] gives ["drvX", "a", "b"]; a null
        // current name adds nothing.
        if (!containsCurrent && currentDefinitionName != null)
        {
            AbstractControlProgramField.ControlProgramChoice currentChoice =
                    new AbstractControlProgramField.ControlProgramChoice(currentDefinitionName, currentIsPhantom);
            currentChoice.setSystemAssigned(!currentIsPhantom);
            availableDriverChoices.add(0, currentChoice);
        }
        return availableDriverChoices;
    }

    public static List<CoreEquipmentNode> getControlProgramUsageList(final CoreDataSession session, final String controlProgram)
    {
        return ControlProgramHelper.getControlProgramUsageList(session, controlProgram);
    }

    public static List<CoreEquipmentNode> getControlProgramUsageList(final CoreDataSession session, final CoreEquipmentNode controlProgram)
    {
        return ControlProgramHelper.getControlProgramUsageList(session, controlProgram);
    }


    /**
     * For each equipment node using definitionName, the node is added, followed by whatever
     * findInAllTrees returns for it with false. The result keeps usage-list order and is empty
     * when nothing uses the definition.
     */
    public static List<CoreNode> getAllNodesAndLinksWithDefinition(final CoreDataSession session, final String definitionName)
    {
        final List<CoreNode> usages = new ArrayList<CoreNode>();
        final List<CoreEquipmentNode> equipmentNodes = getControlProgramUsageList(session, definitionName);
        for(CoreEquipmentNode coreEquipmentNode : equipmentNodes)
        {
            // the equipment node itself
            usages.add(coreEquipmentNode);

            // any links to that node
            final List<CoreNode> equipmentInOtherTrees = SiteBuilderUtility.findInAllTrees(coreEquipmentNode, session, false);
            usages.addAll(equipmentInOtherTrees);
        }

        return usages;
    }

}
