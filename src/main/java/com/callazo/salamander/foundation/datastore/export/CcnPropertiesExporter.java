/*
 * Copies the seven fields of one CCN properties definition onto attributes of a ccn_properties
 * element: table type, table name, point name, data, PIC type, hash code and model. A null
 * definition returns null.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;

import org.dom4j.Element;

/**
 * This class is responsible for exporting CCN properties from the Datastore.
 */
public class CcnPropertiesExporter implements DataStoreConstants {

    /**
     * The export settings are accepted but not read.
     */
    public Element export(CcnPropertiesDef ccnPropertiesDef, ExportSettings exportSettings) {
        Element propertiesRoot = null;

        if (ccnPropertiesDef != null) {
            propertiesRoot = Dom4JUtility.createDocument("ccn_properties");
            propertiesRoot.addAttribute("table_type", ccnPropertiesDef.getTableType());
            propertiesRoot.addAttribute("table_name", ccnPropertiesDef.getTableName());
            propertiesRoot.addAttribute("point_name", ccnPropertiesDef.getPointName());
            propertiesRoot.addAttribute("data", ccnPropertiesDef.getData());
            // Unlike the auto-discovery export, the PIC type keeps its stored case here.
            propertiesRoot.addAttribute("pic_type", ccnPropertiesDef.getPicType());
            propertiesRoot.addAttribute("hash_code", ccnPropertiesDef.getHashCode());
            propertiesRoot.addAttribute("model", ccnPropertiesDef.getModel());
        }
        return propertiesRoot;
    }
}
