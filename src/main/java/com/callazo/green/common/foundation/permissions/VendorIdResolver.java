/*
 * Sets a marker's supported vendors from XML metadata inside a serialized entry, choosing the
 * reader by source type. Control programs are read from source/info.xml, and a carrier-channel
 * equipment classification marks them "carrier". Graphics are read from info.xml, and the internal
 * view type "ExpressArea" marks them "carrier". Any exception while reading sets "alc". Every
 * other outcome leaves the marker as it was.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;

import org.jdom.Element;

public class VendorIdResolver {

    public static void resolve(DataInputter dataInputter, SourceType sourceType, Marker markerSpec) {
        // Source types other than control program and graphic leave the marker unchanged.
        if (SourceType.ControlProgram.equals(sourceType)) resolveEquipment(dataInputter, markerSpec);
        else if (SourceType.Graphic.equals(sourceType)) resolveGraphic(dataInputter, markerSpec);
    }

    public static void resolveEquipment(DataInputter dataInputter, Marker markerSpec) {
        try {
            EntryInputStreamInfo infoEntryInfo = dataInputter.getInputStream("source/info.xml");
            // A missing entry, document or element leaves the vendors as they were.
            if (infoEntryInfo != null) {
                Element info;
                info = JDomUtility.readXMLEntry(infoEntryInfo.inputStream);
                if (info != null) {
                    Element eqClassElem = info.getChild("equipment_classification");
                    if (eqClassElem != null) {
                        String eqClassValue = eqClassElem.getAttributeValue("value");
                        EquipmentClassification eq = EquipmentClassification.getEquipmentClassificationFromValue(eqClassValue);
                        if (eq.isFromCarrierChannel()) markerSpec.setSupportedVendors(new SupportedVendors("carrier"));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading, parsing or classifying assigns "alc" instead.
            markerSpec.setSupportedVendors(new SupportedVendors("alc"));
        }
    }

    public static void resolveGraphic(DataInputter dataInputter, Marker markerSpec) {
        try {
            EntryInputStreamInfo infoEntryInfo = dataInputter.getInputStream("info.xml");
            // The entry is used without a null check, so a null from getInputStream throws,
            // reaches the catch and yields "alc".
            Element info = JDomUtility.readXMLEntry(infoEntryInfo.inputStream);
            if (info != null) {
                Element  infoElement = info.getChild("internal-view-type");
                if (infoElement != null) {
                    String value = infoElement.getAttributeValue("value");
                    // Calling equals on the literal keeps a missing attribute from throwing.
                    if ("ExpressArea".equals(value)) markerSpec.setSupportedVendors(new SupportedVendors("carrier"));
                }
            }
        } catch (Exception e) {
            markerSpec.setSupportedVendors(new SupportedVendors("alc"));
        }
    }
}
