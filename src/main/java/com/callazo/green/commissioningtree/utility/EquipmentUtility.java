package com.callazo.green.commissioningtree.utility;

import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.XMLUtility;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.core.utility.validate.ObjectInstanceRetriever;
import com.callazo.green.core.utility.validate.ObjectInstanceValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

/**
 * This is a utility class, mainly for equipment node related tasks.
 */
public class EquipmentUtility {
    public enum EQUIPMENT_TYPE {
        BACnet, CCN, CMnet;
    }

    private static VendorId vendorCarrier = new VendorId("carrier");
    static final String CCN_MICROBLOCK_DEFINITION_PREFIX = "m$ccn";
    static final String CCN_DEVICE_DEFINITION_NAME = "m$ccndev";
    private static final String IS_MESSAGE_TYPE = "is-message-type.";
    private static final String PROTOCOL_TYPE = "protocol-type.";
    /**
     * Shared static state. It holds the last is-message-type entry seen by isMessageType, and
     * writeIsMessageTypeToFile removes that entry and then clears it.
     */
    private static String oldFlag = null;
    
    public enum IsMessageType {
        BACnet, CCN, Both, CMnet, Unknown;

        public static IsMessageType getIsMessageType(String prefixedFlag) {
            // Strips the "protocol-type." prefix. Example: "protocol-type.CCN" gives CCN, and any
            // unlisted suffix gives Unknown.
            String flag = prefixedFlag.substring(PROTOCOL_TYPE.length());
            switch (flag) {
                case "BACnet":
                    return BACnet;
                case "CCN":
                    return CCN;
                case "Both":
                    return Both;
                case "CMnet":
                    return CMnet;
                default:
                    return Unknown;
            }
        }
    }


    public static void validateInstanceNumber(CoreEquipmentNode eqNode, int instanceNumber) throws CJException {
        PropertyResource pr = new PropertyResource(eqNode.getSession().getOperator().getUserLocale(), "StaticText");
        ObjectInstanceValidator v = new ObjectInstanceValidator(new ObjectInstanceRetriever());
        // -1 means the instance is below range and 1 means it is above. Any other value passes on
        // to the uniqueness check.
        int rangeValue = v.isObjectInstanceValid(instanceNumber);
        if (rangeValue == -1) {
            throw new CJException(pr.lookup("Object_Instance_Low"));
        } else if (rangeValue == 1) {
            throw new CJException(pr.lookup("Object_Instance_High"));
        }
        if (!v.isObjectInstanceUnique(instanceNumber, eqNode)) {
            throw new CJException(pr.lookup("Object_Instance_Not_Unique"));
        }
    }

    
    /**
     * Checks whether the equipment bundle is valid for the type of equipment node passed in.  Only CCN and non CCN
     * (BACnet or CMnet) are supported.
     * @param equipmentBundle the equipment bundle represented as a File
     * @param equipmentType the type of equipment node being added to
     * @return true if the bundle is valid for the equipment node type
     */
    public static boolean isValidControlProgramForEquipmentType(File equipmentBundle, EQUIPMENT_TYPE equipmentType) {
        boolean valid = false;

        // if the carrier channel isn't licensed, BACnet equipment is accepted without checking the bundle
        if (!License.channelIsSupported(vendorCarrier) && equipmentType == EQUIPMENT_TYPE.BACnet) {
            valid = true;
        } else {
            // otherwise the bundle's message type must be determined and matched against the equipment type
            IsMessageType hasFlag = isMessageType(equipmentBundle);
            if (hasFlag == IsMessageType.Unknown) {
                // need to determine the type by looking into the bundle's contents
                try (EquipmentBundle bundle = new EquipmentBundle(equipmentBundle)) {
                    // This may also write a protocol-type flag into the bundle, so later checks
                    // read the flag instead of the contents.
                    hasFlag = determineMessageTypeWhenIsUnknown(hasFlag, bundle, equipmentBundle);
                } catch (Exception ex) {
                    // Errors leave the type Unknown, and Unknown matches no equipment type, so the
                    // bundle is rejected.
                    CJProduct.logFault("unexpected error", ex);
                }
            }

            // Both is accepted for every equipment type. Any other type must match exactly.
            if (hasFlag == IsMessageType.Both || doMessageTypeAndEquipmentTypeMatch(hasFlag, equipmentType))
                valid = true;
        }
        return valid;
    }

    /**
     * Read the IsMessageType of the protocol-type.<BACnet | CCN | Both | CMnet> flag on the bundle file, if present.
     * An old is-message-type.<something> flag found on the way is remembered so it can be replaced.
     * @param equipmentBundle File pointing to the equipment bundle
     * @return IsMessageType for the equipmentBundle
     */
    private static IsMessageType isMessageType(File equipmentBundle) {
        IsMessageType isMessageType = IsMessageType.Unknown;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(equipmentBundle))) {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                String entryName = entry.getName();
                if (entryName.startsWith(IS_MESSAGE_TYPE)) {
                    // Recorded even when no protocol-type entry follows, so a later write still
                    // removes it.
                    oldFlag = entryName;
                }
                if (entryName.startsWith(PROTOCOL_TYPE)) {
                    isMessageType = IsMessageType.getIsMessageType(entryName);
                    // The first protocol-type entry wins. Entries after it are not read.
                    break;
                }
                entry = zis.getNextEntry(); // continue looking for the flag
            }
            IOUtils.closeQuietly(zis);
        } catch (Exception ex) {
            // ignore and return the default; a missing or unreadable flag leaves the type Unknown
        }
        return isMessageType;
    }

    /**
     * The equipment bundle is of an unknown message type.  Look into the bundle contents in order to determine the
     * message type.
     * @param equipmentBundle the message type known so far
     * @param bundle the equipment bundle to inspect
     * @param file the bundle file the determined type is written to
     * @return the determined message type, or Unknown if it could not be determined
     */
     static IsMessageType determineMessageTypeWhenIsUnknown(IsMessageType equipmentBundle, EquipmentBundle bundle, File file) {
        // Order matters here: CCN microblocks with a PSM or normal classification give Both,
        // before the CCN-only check. CMnet is checked only when there is no classification, and
        // everything else falls back to BACnet.
        if (equipmentBundle == IsMessageType.Unknown) {
            EquipmentClassification equipmentClassification = getEquipmentClassificationFromInfoXml(bundle);

            try {
                boolean hasCcnMicroblocks = programContainsMicroblock(bundle, CCN_MICROBLOCK_DEFINITION_PREFIX);

                if (hasCcnMicroblocks && isPsmOrNormal(equipmentClassification)) {
                    equipmentBundle = IsMessageType.Both;
                } else if (hasCcnMicroblocks && !isBACnetEquipment(equipmentClassification)) {
                    equipmentBundle = IsMessageType.CCN;
                } else if (equipmentClassification == null && isCMnetEquipment(bundle)) {
                    equipmentBundle = IsMessageType.CMnet;
                } else {
                    equipmentBundle = IsMessageType.BACnet;
                }

                // Stores the result as an empty "protocol-type.<type>" entry so the contents need
                // not be inspected again.
                writeIsMessageTypeToFile(file, equipmentBundle);
            } catch (Exception ex) {
                // A failure while reading or classifying the contents reports Unknown.
                equipmentBundle = IsMessageType.Unknown;
            }
        }
        return equipmentBundle;
    }

    /**
     * Get the root element for the info.xml file.  From the root element, get the equipment classification, if present.
     * @param bundle to get info.xml file
     * @return equipment classification
     */
    private static EquipmentClassification getEquipmentClassificationFromInfoXml(EquipmentBundle bundle) {
        EquipmentClassification equipmentClassification = null;
        EntryInputStreamInfo eisi = bundle.getEntry("source/info.xml");

        if (eisi != null) {
            Element root = getRootElementForEntry(eisi);
            // An unreadable info.xml yields no classification, the same as a missing one.
            if (root == null) return null;

            Element equipmentClassificationElement = root.getChild("equipment_classification");
            if (equipmentClassificationElement != null) { // might be null, so check before we attempt to get the value.
                String eqClassValue = equipmentClassificationElement.getAttributeValue("value");
                equipmentClassification = EquipmentClassification.getEquipmentClassificationFromValue(eqClassValue);
            }
        }
        return equipmentClassification;
    }

    public static boolean isCcnDeviceMicroblockInEquipment(File equipmentBundle) {
        try(EquipmentBundle bundle =new EquipmentBundle(equipmentBundle) ) {
            return programContainsMicroblock(bundle, CCN_DEVICE_DEFINITION_NAME);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The equipment bundle entry contains blocks.  Check whether any block's definition contains the given name.
     * @param bundle to read blocks from
     * @param definitionNameContains microblock identifier
     * @return true if the microblock identifier is found in a block, false otherwise.  Always returns false if we are unable to parse the block.
     */
    private static boolean programContainsMicroblock(EquipmentBundle bundle, String definitionNameContains) throws Exception {
        EntryInputStreamInfo eisi = bundle.getEquipmentEntry();
        Element root = getRootElementForEntry(eisi);

        if (root == null) return false;

        Element blocksElement = getBlocksElement(root);
        if (blocksElement == null) return false;

        for (Object microBlock : blocksElement.getChildren()) {
            Element microBlockElement = (Element) microBlock;
            // Names are lowercased before the match, so the prefixes must be lowercase. A block
            // without a definition attribute throws NullPointerException.
            String defName = microBlockElement.getAttributeValue("definition").toLowerCase();

            if (defName.contains(definitionNameContains)) {
                return true;
            }
        }

        return false;
    }

    private static Element getBlocksElement(Element root) {
        // Accepts either an upper or lower case DIR tag, but not a mix of the two.
        List<Element> dirElements = root.getChildren("DIR");
        if (dirElements.isEmpty()) {
            dirElements = root.getChildren("dir");
        }

        for (Element dirElement : dirElements) {
            // A DIR without reference-name throws NullPointerException here.
            String ref = dirElement.getAttributeValue("reference-name").toLowerCase();
            if (ref.equals("blocks")) {
                return dirElement;
            }
        }

        return null;
    }

    /**
     * Checks whether the equipment classification is PSM or normal.
     * @param equipmentClassification PSM or normal are valid
     * @return equipment is a PSM or normal, return true, false otherwise (also when null)
     */
    private static boolean isPsmOrNormal(EquipmentClassification equipmentClassification) {
        boolean isPsmOrNormal = false;
        if (equipmentClassification != null) {
            isPsmOrNormal = (equipmentClassification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL ||
                    equipmentClassification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM);
        }
        return isPsmOrNormal;
    }

    private static boolean isBACnetEquipment(EquipmentClassification equipmentClassification) {
        boolean isBACnet = false;
        if (equipmentClassification != null) {
            isBACnet = equipmentClassification.isBACnetEquipment();
        }
        return isBACnet;
    }

    private static boolean isCMnetEquipment(EquipmentBundle bundle) throws Exception{
        EntryInputStreamInfo eisi = bundle.getEquipmentEntry();
        Element gcpElement = getRootElementForEntry(eisi);

        if (gcpElement == null) return false;

        String gcpType = gcpElement.getAttributeValue("gcp-type");

        if (gcpType != null){
            if (gcpType.toLowerCase().equals("cequ")){
                return true;
            }
        }

        return false;
    }

    private static void writeIsMessageTypeToFile(File file, IsMessageType messageType) {
        ZippedFile zippedFile = null;
        try {
            zippedFile = new ZippedFile(file);
            ByteArrayInputStream bais = new ByteArrayInputStream(new byte[0]);
            zippedFile.addEntry(PROTOCOL_TYPE + messageType.name(), bais);
            if (oldFlag != null) {
                zippedFile.removeEntry(oldFlag);
                oldFlag = null;
            }
            zippedFile.commit();
        } catch (Exception e) { // failures writing the flag are ignored

        } finally {
            IOUtils.closeQuietly(zippedFile);
        }
    }

    private static boolean doMessageTypeAndEquipmentTypeMatch(IsMessageType hasFlag, EQUIPMENT_TYPE equipmentType) {
        boolean match = false;

        if ((hasFlag == IsMessageType.BACnet && equipmentType == EQUIPMENT_TYPE.BACnet) ||
                (hasFlag == IsMessageType.CMnet && equipmentType == EQUIPMENT_TYPE.CMnet) ||
                (hasFlag == IsMessageType.CCN && equipmentType == EQUIPMENT_TYPE.CCN)) {
            match = true;
        }

        return match;
    }

    /**
     * Read the InputStream for the provided equipment bundle entry and return the Element root object
     * @param eisi EntryInputStreamInfo to read entry
     * @return Element for the root of the object
     */
    private static Element getRootElementForEntry(EntryInputStreamInfo eisi) {
        try {
            // Any parse or read failure returns null. Callers treat null as "not found".
            Document doc = XMLUtility.loadDocument(eisi.inputStream);
            return doc.getRootElement();
        } catch (Exception e) {
            // ignore
        }
        return null;
    }


    public static Map<String, String> getEquipmentIconsUrls() {
        Map<String, String> map = new LinkedHashMap<>();
        // A LinkedHashMap keeps icons in the order they are available.
        getEquipmentIconsUrls(null, map);
        return map;
    }

    public static void getEquipmentIconsUrls(@Nullable String selectedIcon, Map<String, String> map) {
        boolean added = false;
        List<EquipmentIconUtility.EquipmentIcon> icons = EquipmentIconUtility.getAvailableEquipmentIcons();
        Icon.checkForDefaultIcons();
        for (EquipmentIconUtility.EquipmentIcon iconsObject : icons) {
            String iconFileName = iconsObject.getImageName();
            if (!Icon.hasAltIconFile(iconFileName)) {
                // Alternate icon files are created on demand the first time an icon is listed.
                Icon.createAltIconFile(iconFileName, iconsObject.getImage());
            }
            map.put(iconFileName, Icon.getAltIconUrl(iconFileName));
            if (iconFileName.equals(selectedIcon)) {
                added = true;
            }
        }
        // A selected icon that is not among the available ones is still added, at the end, so it
        // remains shown.
        if (!added && selectedIcon != null) {
            map.put(selectedIcon, Icon.getAltIconUrl(selectedIcon));
        }
    }


}
