package com.callazo.green.common.salamander.ccn;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * CCN (PIC) properties: layering of the values given at equipment, ICE category, ICE and
 * engineering option level, and their XML form in equipment builder requests
 * ("pic-def" holding one "pic-properties" element per entry).
 */
public class CcnPropertiesUtility
{
    public static final String PIC_DEF = "pic-def";
    public static final String PIC_PROPERTIES = "pic-properties";

    private CcnPropertiesUtility()
    {
    }

    /**
     * Lays the layers over each other, later ones first: each value comes from the last layer
     * (equipment, ICE category, ICE, option) that gives a non-empty one. Null layers are skipped;
     * null when all are null.
     */
    public static CcnPicProperties applyOverrides(CcnPicProperties equipment, CcnPicProperties iceCategory,
                                                  CcnPicProperties ice, CcnPicProperties option)
    {
        // Stays null until a non-null layer is seen, so four null layers give null.
        CcnPicProperties result = null;
        // Order matters: later layers are applied last and win. An equipment value survives only
        // where every later layer is null or empty.
        for (CcnPicProperties layer : new CcnPicProperties[]{equipment, iceCategory, ice, option})
        {
            if (layer == null)
                continue;
            if (result == null)
                result = new CcnPicProperties();
            result.setPicType(pick(result.getPicType(), layer.getPicType()));
            result.setTableType(pick(result.getTableType(), layer.getTableType()));
            result.setTableName(pick(result.getTableName(), layer.getTableName()));
            result.setPointName(pick(result.getPointName(), layer.getPointName()));
            result.setData(pick(result.getData(), layer.getData()));
            result.setHashCode(pick(result.getHashCode(), layer.getHashCode()));
            result.setModel(pick(result.getModel(), layer.getModel()));
        }
        return result;
    }

    private static String pick(String current, String override)
    {
        // Null and empty overrides are both ignored, so a later layer can never blank out an
        // earlier value.
        return override != null && override.length() > 0 ? override : current;
    }

    /** Reads the entries of a "pic-def" element; an empty list for null. */
    public static List<CcnPicProperties> getCcnProperties(Element picDefElement)
    {
        List<CcnPicProperties> list = new ArrayList<CcnPicProperties>();
        if (picDefElement == null)
            return list;
        // Only direct pic-properties children are read, in document order.
        for (Object o : picDefElement.elements(PIC_PROPERTIES))
        {
            Element e = (Element) o;
            // Values are passed in the order pic-type, table-type, table-name, point-name, data,
            // hash-code, model.
            list.add(new CcnPicProperties(
                    SalamanderUtility.readPropertyAsString(e, "pic-type"),
                    SalamanderUtility.readPropertyAsString(e, "table-type"),
                    SalamanderUtility.readPropertyAsString(e, "table-name"),
                    SalamanderUtility.readPropertyAsString(e, "point-name"),
                    SalamanderUtility.readPropertyAsString(e, "data"),
                    SalamanderUtility.readPropertyAsString(e, "hash-code"),
                    SalamanderUtility.readPropertyAsString(e, "model")));
        }
        return list;
    }

    /** Adds a "pic-def" element holding the entries to the parent. */
    public static Element addCcnProperties(Element parent, List<CcnPicProperties> properties)
    {
        // The pic-def element is added even for a null or empty list.
        Element picDef = parent.addElement(PIC_DEF);
        if (properties != null)
        {
            for (CcnPicProperties p : properties)
            {
                Element e = picDef.addElement(PIC_PROPERTIES);
                SalamanderUtility.writeProperty(e, "pic-type", p.getPicType());
                SalamanderUtility.writeProperty(e, "table-type", p.getTableType());
                SalamanderUtility.writeProperty(e, "table-name", p.getTableName());
                SalamanderUtility.writeProperty(e, "point-name", p.getPointName());
                SalamanderUtility.writeProperty(e, "data", p.getData());
                SalamanderUtility.writeProperty(e, "hash-code", p.getHashCode());
                SalamanderUtility.writeProperty(e, "model", p.getModel());
            }
        }
        return picDef;
    }
}
