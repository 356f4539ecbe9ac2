package com.callazo.salamander.foundation.datastore.factory.database;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;
import com.callazo.salamander.foundation.datastore.factory.xml.XmlSelectionMappingFactory;
import com.callazo.salamander.foundation.project.SelectionMappingManager;

import java.io.ByteArrayInputStream;

import org.dom4j.Element;

/**
 * Class to create an Selection Mapping management object structure from DB.
 */
public class DbSelectionMappingFactory
{

    /**
     * Read selection mapping from DB data and create the management objects.
     *
     * @param equipmentDef the equipment data object
     * @return the Selection mapping manager, or null if the equipment has no selection mapping.
     */
    public static SelectionMappingManager createSelectionMappingManager(EquipmentDef equipmentDef)
    {

        // Only equipment with stored selection mapping data gets a manager; callers must handle
        // the null return.
        SelectionMappingDef selectionMappingDef = equipmentDef.getSelectionMapping();
        if(selectionMappingDef != null)
        {
            // The stored bytes are parsed as an XML document and handed to the XML factory, so
            // database and XML sources build managers the same way.
            byte[] data = selectionMappingDef.getData();

            // getData must not be null here, since it is wrapped directly in a stream.
            Element selectionMappingsRoot = Dom4JUtility.loadXMLDocument(new ByteArrayInputStream(data));
            return XmlSelectionMappingFactory.createSelectionMappingManager(selectionMappingsRoot);
        }
        return null;
    }
}
