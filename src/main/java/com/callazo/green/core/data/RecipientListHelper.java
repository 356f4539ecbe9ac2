/*
 * Navigates a BACnet device's recipient list in the core tree, where two naming schemes exist for
 * the same data. Each getter checks for one child name and otherwise asks for the other, reading
 * from whichever is present. findMyRecipientList locates the list and findOrCreateFirstChild gets
 * or makes its first member. The remaining methods walk from that member to its recipient, device,
 * address, network number and MAC address.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.access.AccessType;

public class RecipientListHelper {
    private final CoreBACnetHWDevice device;

    public RecipientListHelper(CoreBACnetHWDevice device) {
        this.device = device;
    }

    /**
     * The path is driver, then ncs if present. Under nc1 the child is recipient_list; otherwise it
     * is recipient_List directly on that node, and the capital L marks the other scheme.
     */
    public CoreNode findMyRecipientList() throws CoreNotFoundException {
        CoreNode ncObject = device.getChild("driver");
        if (ncObject.hasChild("ncs")) {
            ncObject = ncObject.getChild("ncs");
        }

        if (ncObject.hasChild("nc1")) {
            return ncObject.getChild("nc1").getChild("recipient_list");        // WinPMD uses "recipient_list" for this kind of object
        }

        return ncObject.getChild("recipient_List");        // XD uses "recipient_List" for this kind of object
    }

    public CoreNode getRecipient(CoreNode member) throws CoreNotFoundException {
        return member.getChild("recipient");
    }

    /**
     * Returns the member's own value, or, when that is null, the value of its recipient_type
     * child; the result is null if neither gives one.
     */
    public String getChoice(CoreNode recipientMember) {
        String value = recipientMember.getValueString();
        if (value == null && recipientMember.hasChild("recipient_type")) {
            value = recipientMember.getExpectedChild("recipient_type").getValueString();
        }

        return value;
    }

    public CoreNode getRecipientDevice(CoreNode recipient) throws CoreNotFoundException {
        if (recipient.hasChild("device")) {
            return recipient.getChild("device");
        } else {
            return recipient.getChild("recipient_device");
        }
    }

    public CoreNode getRecipientAddress(CoreNode recipient) throws CoreNotFoundException {
        if (recipient.hasChild("address")) {
            return recipient.getChild("address");
        } else {
            return recipient.getChild("recipient_address");
        }
    }

    public CoreNode getNetworkNode(CoreNode addressNode) throws CoreNotFoundException {
        if (addressNode.hasChild("net")) {
            return addressNode.getChild("net");
        } else {
            return addressNode.getChild("network_number");
        }
    }

    public int getNetwork(CoreNode addressNode) throws CoreNotFoundException {
        if (addressNode.hasChild("net")) {
            return addressNode.getChild("net").asUnsigned().getValue(0);
        } else {
            return addressNode.getChild("network_number").asUnsigned().getValue(0);
        }
    }

    public CoreNode getMacAddressNode(CoreNode addressNode) throws CoreNotFoundException {
        if (addressNode.hasChild("addr")) {
            return addressNode.getChild("addr");
        } else {
            return addressNode.getChild("mac_address");
        }
    }

    /**
     * A null or empty address string gives null rather than an empty array; otherwise
     * CJIO.stringToByteArray converts it.
     */
    public byte[] getMacAddress(CoreNode addressNode) throws CoreNotFoundException {
        String address;
        if (addressNode.hasChild("addr")) {
            address = addressNode.getChild("addr").getValueString();
        } else {
            address = addressNode.getChild("mac_address").getValueString();
        }

        if (address == null || address.isEmpty()) {
            return null;
        }

        return CJIO.stringToByteArray(address);
    }

    /**
     * G5LIST lists are searched by PGID attribute "0", and if none is found and createNew is true,
     * member0 is created with PGID 0. Other lists use the child named member. With createNew
     * false, either branch returns null when no first member exists.
     */
    public CoreNode findOrCreateFirstChild(CoreNode recipientList, boolean createNew) throws CoreNotFoundException {
        CoreNode member = null;

        // WinPMD Profile creates children of recipient_list with automatically-generated names "member0" and "member1"
        // as distinguished by the PGID attribute. When trying to locate also search not by name.
        if (AccessType.ACCESS_TYPE_G5LIST.equals(recipientList.getAccess().getTypeAsEnum())) {
            CoreNode member0 = null;
            try {
                member0 = recipientList.getChildByAttribute(CoreEquipmentNode.PGID, "0");
            } catch (CoreNotFoundException e) {
                if (createNew) {
                    member0 = recipientList.createNewChild("member0");
                    member0.setIntAttribute(CoreNode.PGID, 0);
                    // Both creating branches flag the list through setParNeedsWriting after adding
                    // a member; lookups alone leave it untouched.
                    recipientList.setParNeedsWriting(true);
                }
            }
            return member0;
        }

        // XD Profile names children of recipient lists.
        String childName = "member";
        if (!recipientList.hasChild(childName)) {
            if (createNew) {
                recipientList.createNewChild(childName);
                recipientList.setParNeedsWriting(true);
            } else {
                return null;
            }
        }
        return recipientList.getChild(childName);
    }

}
