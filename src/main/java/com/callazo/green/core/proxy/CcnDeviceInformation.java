/*
 * Holds a CCN device's bus and element address, router flag, display names and three optional text
 * attributes, and moves them between three forms. toXmlElement and fromXmlElement write and read a
 * CCN-DEVICE child of the proxy XML using the same element names. fromCoreNode reads a live
 * CoreCcnHWDevice during copy. updateCoreNode applies the data during paste to a device already
 * under a BACnet gateway's CCN group. A round trip through XML keeps the address, the router flag
 * and every non-null attribute, and paste only fills attributes that are blank on the target
 * device.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

import org.jdom.Element;

/**
 * Address, display names and descriptive attributes of a CCN device, written to and read from
 * the proxy XML structure.
 *
 * @see com.callazo.green.core.proxy.ProxyEquipmentNode
 */
class CcnDeviceInformation {
    /**
     * Wrapper element; fromXmlElement returns null when the parent has no child with this name.
     */
    private static final String CCN_DEVICE = "CCN-DEVICE";

    private static final String BUS = "CCN-BUS";
    private static final String ELEMENT = "CCN-ELEMENT";
    private static final String MODEL_NUMBER = "CCN-MODEL-NUMBER";
    private static final String MODEL_NAME = "CCN-MODEL-NAME";
    private static final String DESCRIPTION = "CCN-DESCRIPTION";

    /**
     * Written only for routers, with value "true"; when it is absent the flag reads back as false.
     */
    private static final String ROUTER_ATTR = "router";

    /**
     * Required before toXmlElement, which dereferences it without a null check.
     */
    private DisplayNames displayNames;
    /**
     * Together with bus this forms the CcnAddress; for example bus 2 and element 15 give new
     * CcnAddress(2, 15), the key updateCoreNode looks a device up by.
     */
    private int element;
    private int bus;
    String modelNumber;
    String modelName;
    String description;
    boolean router;

    public DisplayNames getDisplayNames() {
        return displayNames;
    }

    public CcnAddress getCcnAddress() {
        return new CcnAddress(bus, element);
    }

    public boolean isCcnRouter() {
        return router;
    }

    public void setCcnRouter(boolean router){
        this.router = router;
    }

    public int getElement() {
        return element;
    }

    public void setElement(int macAddress) {
        this.element = macAddress;
    }

    public int getBus() {
        return bus;
    }

    public void setBus(int networkNumber) {
        this.bus = networkNumber;
    }

    public void setDisplayNames(DisplayNames displayNames) {
        this.displayNames = displayNames;
    }

    public String getModelNumber(){
        return modelNumber;
    }
    public void setModelNumber(String modelNumber){
        this.modelNumber = modelNumber;
    }

    public String getModelName(){
        return modelName;
    }
    public void setModelName(String modelName){
        this.modelName = modelName;
    }

    public String getDescription(){
        return description;
    }
    public void setDescription(String description){
        this.description = description;
    }

    /**
     * Adds a CCN-DEVICE child under elem holding the router attribute, display names, element and
     * bus numbers as decimal text, and whichever of the three text attributes are non-null.
     */
    public void toXmlElement(Element elem){
        Element ccnDeviceElement = JDomHelper.addChild(elem, CCN_DEVICE);
        if (isCcnRouter())
            ccnDeviceElement.setAttribute(ROUTER_ATTR, String.valueOf(true));
        getDisplayNames().toXmlElement(ccnDeviceElement);
        JDomHelper.addChildWithText(ccnDeviceElement, ELEMENT, Integer.toString(getElement()));
        JDomHelper.addChildWithText(ccnDeviceElement, BUS, Integer.toString(getBus()));
        // Null attributes get no child element, and JDOM's getChildTextTrim returns null for a
        // missing child, so fromXmlElement reads them back as null.
        if (getModelNumber()!=null)
            JDomHelper.addChildWithText(ccnDeviceElement, MODEL_NUMBER, getModelNumber());
        if (getModelName()!=null)
            JDomHelper.addChildWithText(ccnDeviceElement, MODEL_NAME, getModelName());
        if (getDescription()!=null)
            JDomHelper.addChildWithText(ccnDeviceElement, DESCRIPTION, getDescription());
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static CcnDeviceInformation fromXmlElement(final Element parentElement) {
        final Element ccnDeviceElement = parentElement.getChild(CCN_DEVICE);
        if (ccnDeviceElement == null)
            return null;

        final CcnDeviceInformation ccnDeviceInformation = new CcnDeviceInformation();

        // Any attribute value other than exactly "true", including a missing attribute, gives
        // false.
        ccnDeviceInformation.setCcnRouter("true".equals(ccnDeviceElement.getAttributeValue(ROUTER_ATTR)));
        ccnDeviceInformation.setDisplayNames(DisplayNames.fromXmlElement(ccnDeviceElement));
        // Integer.valueOf throws NumberFormatException when ELEMENT or BUS is missing or not a
        // decimal integer, so both children are required in the XML.
        ccnDeviceInformation.setElement(Integer.valueOf(ccnDeviceElement.getChildTextTrim(ELEMENT)));
        ccnDeviceInformation.setBus(Integer.valueOf(ccnDeviceElement.getChildTextTrim(BUS)));
        // Text is trimmed; an absent child yields null rather than an empty string.
        ccnDeviceInformation.setModelNumber(ccnDeviceElement.getChildTextTrim(MODEL_NUMBER));
        ccnDeviceInformation.setModelName(ccnDeviceElement.getChildTextTrim(MODEL_NAME));
        ccnDeviceInformation.setDescription(ccnDeviceElement.getChildTextTrim(DESCRIPTION));

        return ccnDeviceInformation;
    }

    /**
     * Builds the same data straight from the device node during copy, using the context to copy
     * the display names.
     */
    public static CcnDeviceInformation fromCoreNode(CoreCcnHWDevice ccnDevice, CopyContextImpl context) throws CopyException {
        final CcnDeviceInformation ccnDeviceInformation = new CcnDeviceInformation();

        ccnDeviceInformation.setCcnRouter(ccnDevice.isRouter());
        ccnDeviceInformation.setDisplayNames(DisplayNames.copy(context, ccnDevice));
        ccnDeviceInformation.setElement(ccnDevice.getElementNumber());
        ccnDeviceInformation.setBus(ccnDevice.getBusNumber());
        ccnDeviceInformation.setModelNumber(ccnDevice.getAttribute(CoreNode.MODEL_NUMBER));
        ccnDeviceInformation.setModelName(ccnDevice.getAttribute(CoreNode.MODEL_NAME));
        ccnDeviceInformation.setDescription(ccnDevice.getAttribute(CoreNode.DESCRIPTION));

        return ccnDeviceInformation;
    }

    /**
     * Gets or creates the gateway's CCN group, then looks up a device at this bus/element address
     * and fills only its blank model number, model name and description. Display names and the
     * router flag are not applied here. If no device exists at the address the method returns
     * without changes, although the group has already been ensured. It throws PasteException only
     * when no CcnProxyHelper is registered.
     */
    public void updateCoreNode(CoreBACnetHWDevice devNode, PasteContextImpl context) throws PasteException {
        //Add CCN device info if parent is a BACnet gateway that is responsible for CCN devices
        final ProxyEquipmentNode.CcnProxyHelper ccnGroupAndDeviceFinder = ProxyEquipmentNode.getCcnProxyHelper();
        if (ccnGroupAndDeviceFinder == null)
            throw new PasteException("CCN Group Finder not registered with ProxyEquipmentNode!");
        //get or create the child CCN Group of the gateway
        CoreCcnGroup ccnGroup = ccnGroupAndDeviceFinder.ensureCcnGroup(devNode);
        //try to find existing CCN device at address
        try {
            CoreCcnHWDevice ccnDevice = ccnGroup.findCcnDeviceAtAddress(getCcnAddress());
            //fill in only the attributes the existing device lacks

            setAttributeIfMissing(ccnDevice, CoreNode.MODEL_NUMBER, getModelNumber());
            setAttributeIfMissing(ccnDevice, CoreNode.MODEL_NAME, getModelName());
            setAttributeIfMissing(ccnDevice, CoreNode.DESCRIPTION, getDescription());

        } catch (CoreNotFoundException unused) {
            //no device at this address, nothing to update
        }
    }

    /**
     * If the value of a string attribute is not set and a new value is provided, then set it.
     *
     * @param node node to set attribute on
     * @param attr the attribute to set
     * @param value the new value of the attribute
     */
    private void setAttributeIfMissing(CoreNode node, NodeAttribute attr, String value) {
        // For example, an original of "" or null with value "RTU" sets "RTU"; an original of "AHU"
        // is left alone; a null value never changes anything.
        try {
            final String original = node.getAttribute(attr);
            final boolean notSet = (original == null) || original.isEmpty();
            if (notSet && value != null) {
                node.setAttribute(attr, value);
            }
        } catch (CJDataValueException e) {
            // leave the attribute unchanged
        }
    }
}
