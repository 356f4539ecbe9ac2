/*
 * Serves CCN pic properties, data source names and discoverable equipment from the pool of SAL
 * connections built by EquipmentBuilderSalConnection. The constructor opens the pool at once, so a
 * new instance is ready for queries, and closeConnection closes it. The property, data source,
 * open and close calls are synchronized on the instance, while the equipment listing is not.
 */
package com.callazo.salamander.common.sal;

import com.callazo.green.common.salamander.EquipmentItem;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.equipmentbuilder.CcnPicPropertiesConnection;
import com.callazo.salamander.api.service.SalamanderEquipmentItem;
import com.callazo.salamander.foundation.connection.FileConnectionPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class CcnPropertiesQuery implements CcnPicPropertiesConnection {
    /**
     * Wraps the file connection pool; every query reaches the pool through its getConnection
     * result.
     */
    private SalConnection connection;

    public CcnPropertiesQuery() throws SalException {
        connection = new EquipmentBuilderSalConnection();
        openConnection();
    }

    public synchronized List<CcnPicProperties> getCcnProperties(String picType, Locale locale) {
        return connection.getConnection().getCcnPropertiesFromPicType(picType, locale);
    }

    public synchronized void openConnection() throws SalException {
        connection.openConnection();
    }

    public synchronized void closeConnection() throws SalException {
        connection.closeConnection();
    }

    /**
     * Returns null instead of a list when the wrapper holds no pool.
     */
    public synchronized List<String> getDataSources() {

        if (connection.getConnection() != null)
            return connection.getConnection().getDataSources();
        return null;
    }


    /**
     * Merges the equipment of each pooled connection, in pool order, into one list.
     */
    public List<SalamanderEquipmentItem> getDiscoverableEquipment() {
        List<SalamanderEquipmentItem> equipmentItems = new ArrayList<SalamanderEquipmentItem>();
        FileConnectionPool pool = connection.getConnection();
        for (com.callazo.salamander.foundation.connection.SalConnection salConnection : pool.getConnections())
            equipmentItems.addAll(getAvailableEquipment(salConnection));
        return equipmentItems;
    }

    /**
     * Builds one item per discoverable element. Restriction and major version default to empty
     * strings when the attribute is absent. The version shown combines major and minor through
     * EquipmentVersion. Whether the version appears in the menu is read once per connection. Any
     * exception ends the loop and returns the items built so far, so a failing connection
     * contributes part or none of its equipment.
     */
    private List<EquipmentItem> getAvailableEquipment(com.callazo.salamander.foundation.connection.SalConnection connection) {
        List<EquipmentItem> equipments = new ArrayList<EquipmentItem>();
        try {
            List<Element> equipment = connection.getDiscoverableEquipment();
            boolean showVersionInMenu = connection.getConnectionInfo().shouldShowEquipmentVersionInMenu();
            for (Element anEquipment : equipment) {
                String picType = anEquipment.attributeValue("pic_type");
                String referenceName = anEquipment.attributeValue("reference_name");
                String displayName = anEquipment.attributeValue("display_name");
                String restriction = anEquipment.attributeValue("restriction", "");
                String majorVersion = anEquipment.attributeValue("major_version", "");
                String minorVersion = anEquipment.attributeValue("version");

                EquipmentVersion versionHandler = new EquipmentVersion(majorVersion, minorVersion);
                String version = versionHandler.getFullVersion();
                equipments.add(new EquipmentItem(referenceName, displayName, version, picType, showVersionInMenu, restriction));
            }
        }
        catch (Exception e) {
        }
        return equipments;
    }
}
