/*
 * Loads equipment from an equipment file by pulling an equipment selections XML resource out of
 * the control program and offering that element to each library connection. Connections that throw
 * or return null are skipped, and the load fails if none yields equipment. Among the results, one
 * whose connection SAL ID matches the file's sal_id and whose version compares equal is preferred;
 * otherwise the highest version wins. The chosen library version must not compare lower than the
 * version recorded in the file.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.LogicResourceType;
import com.callazo.salamander.api.logic.SalEquipmentException;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.ConnectionInteraction;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class EquipmentFileUtility {

    /**
     * Asks one connection to build equipment from the element, passing getLatestVersion straight
     * through. Any exception is wrapped in a SalEquipmentException naming the element's type
     * attribute and the connection's unique identifier.
     */
    public static Equipment loadEquipmentFromFile(Element equipmentElement, SalConnection connection, boolean getLatestVersion) throws SalException {
        try{
            return connection.getEquipmentFromUserData(equipmentElement, getLatestVersion);
        }
        catch (Exception e)
        {
            throw new SalEquipmentException("Unable to create equipment of type '" + equipmentElement.attributeValue("type") + "' from sal file - " +connection.getConnectionInfo().getUniqueSalIdentifier(),e);
        }
    }

    public static Equipment loadEquipmentFromFile(File equipmentFile, List<SalConnection> connectionList,  LogicRendererAPI logicApi, ConnectionInteraction connectionInteraction) throws SalEquipmentException
    {
        List<Equipment> equipmentList = new ArrayList<Equipment>();
        Equipment equipment;

        Element equipmentElement = loadEquipmentSelectionsFromEquipmentFile(equipmentFile, logicApi);
        // Every connection is tried with getLatestVersion set to true. Failures are swallowed, so
        // one library that cannot build the equipment does not stop the others.
        for (SalConnection salConnection : connectionList)
        {
            try {
                equipment = loadEquipmentFromFile(equipmentElement, salConnection, true);
                if (equipment != null)
                    equipmentList.add(equipment);
            } catch (SalException e) {
                //ignore
            }
        }

        // Reached both when every connection threw and when each returned null.
        if (equipmentList.isEmpty())
        {
            throw new SalEquipmentException(equipmentFile.getName() + " could not be found in the existing libraries.");
        }

        equipment = findBestMatch(equipmentElement, equipmentList, connectionInteraction);

        EquipmentVersion realVersionHandler = Dom4JUtility.getVersionFromPddElement(equipmentElement);
        EquipmentVersion libraryVersionHandler = new EquipmentVersion(equipment.getVersion());

        // Refuses the load when the version read from the file compares greater than the chosen
        // library equipment's version; equal or newer library versions pass.
        if (realVersionHandler.compareTo(libraryVersionHandler) > 0)
        {
            throw new SalEquipmentException("Equipment failed to load! The library contains an older version that is incompatible.");
        }

        return equipment;
    }

    private static Equipment findBestMatch(Element equipmentElement,  List<Equipment> equipmentList, ConnectionInteraction connectionInteraction)
    {
        // sal_id may be absent; then the null check below fails for every entry and selection
        // falls through to the latest version.
        String equipmentSalID = equipmentElement.attributeValue("sal_id");
        String version = Dom4JUtility.getVersionFromPddElement(equipmentElement).getFullVersion();

        // try and find one with the same SalId (If it's original.)
        for (Equipment equipment : equipmentList)
        {
            String connectionSalID = equipment.getConnection().getConnectionInfo().getSalID();

            // A match needs both a case-insensitive SAL ID match and a version that compares
            // equal. A library with the same ID at a different version is not taken here.
            if (equipmentSalID != null && equipmentSalID.equalsIgnoreCase(connectionSalID))
            {
                EquipmentVersion pddVersionHandler = new EquipmentVersion(version);
                EquipmentVersion equipmentVersion = new EquipmentVersion(equipment.getVersion());
                if (pddVersionHandler.compareTo(equipmentVersion) == 0)
                {
                    return equipment;
                }
            }
        }

        // if we couldn't find one with the same SalID...try and get the latest version
        Equipment candidate = getLatestVersion(equipmentList);

        if (candidate == null)
        {
            connectionInteraction.displayMessage("couldnt-find-original-library-warning");
        }
        return candidate;
    }

    /**
     * Keeps the first equipment seen and replaces it only on a strictly greater version, so ties
     * go to the earliest in list order. For example, with A, then a higher B, then C equal to B,
     * the result is B. An empty list gives null.
     */
    private static Equipment getLatestVersion(List<Equipment> equipmentList)
    {
        Equipment candidate = null;
        for(Equipment equipment : equipmentList)
        {
            if (candidate == null)
            {
                candidate = equipment;
            }
            else
            {
                EquipmentVersion candidateVersionHandler = new EquipmentVersion(candidate.getVersion());
                EquipmentVersion equipmentVersion = new EquipmentVersion(equipment.getVersion());
                if (equipmentVersion.compareTo(candidateVersionHandler) > 0)
                {
                    candidate = equipment;
                }
            }
        }
        return candidate;
    }

    /**
     * Opens the file as a control program and searches its EquipmentBuilderInternal resources for
     * the equipment selections entry, returning the element parsed from its bytes.
     */
    private static Element loadEquipmentSelectionsFromEquipmentFile(File equipmentFile, LogicRendererAPI logicApi) throws SalEquipmentException {
        // Get a descriptor for the control program.
        ControlProgramDescriptor controlProgramDescriptor = logicApi.openControlProgram(equipmentFile);

        List<String> resourceKeys = controlProgramDescriptor.getResources(LogicResourceType.EquipmentBuilderInternal);
        for (String resourceKey : resourceKeys)
        {
            if ("equipmentbuilder/equipment_selections.xml".equals(resourceKey))
            {
                byte[] resourceBytes = controlProgramDescriptor.getResource(resourceKey);
                // A matching key with null bytes is skipped rather than failing at once; if no
                // later key matches, the loop ends and the exception below is thrown.
                if (resourceBytes != null)
                {
                    return Dom4JUtility.loadXMLDocumentFromString(new String(resourceBytes));
                }
            }
        }
        // Reached when the selections resource is absent or has no bytes, which is reported as the
        // file having been edited elsewhere.
        throw new SalEquipmentException("The file " + equipmentFile.getName() + " was edited in another application and cannot be loaded.");
    }

}
