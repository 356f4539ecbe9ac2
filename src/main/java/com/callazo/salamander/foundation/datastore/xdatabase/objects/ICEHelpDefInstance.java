package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEHelpMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Help entry for one ICE or option; the help text itself lives in a separate resource row,
 * referenced by resourceID and stored per locale.
 */
public class ICEHelpDefInstance implements IceHelpDef {
    private final SALCrossDatabase database;

    private long id;
    private long resourceID;
    private Long iceID;
    private Long optionID;

    public ICEHelpDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.iceHelpTable.tableSchema.getName();
    }

    public Long getICEID() {
        return iceID;
    }

    /**
     * Set the ICE ID for this ICE help object.
     *
     * @param iceID ICE ID to set
     * @see #setICE(com.callazo.salamander.foundation.datastore.definitions.ICEDef)
     */
    public void setICEID(Long iceID) {
        this.iceID = iceID;
    }


    /**
     * Set the ICE for this ICE help object.
     *
     * @param ice ICE object to set
     */
    public void setICE(ICEDef ice) {
        this.iceID = ice.getID();
    }

    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    public Long getOptionID() {
        return optionID;
    }

    /**
     * Set the option ID for this ICE help object.
     *
     * @param optionID option ID to set
     * @see #setOption(com.callazo.salamander.foundation.datastore.definitions.OptionDef)
     */
    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, optionID);
    }

    public void setOption(OptionDef optionDef) {
        this.optionID = optionDef.getID();
    }

    public long getResourceID() {
        return resourceID;
    }

    /**
     * Set the resource ID for this ICE help object.
     *
     * @param resourceID resource ID to set
     * @see #setHelpText(java.util.Locale, String) 
     */
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * The option takes precedence over the ICE; if optionID and iceID are both null, getICE() is
     * looked up with a null ID.
     */
    public EquipmentDef getEquipment() {
        if (optionID != null) {
            OptionDef optionDef = getOptionDef();
            return optionDef == null ? null : optionDef.getEquipment();
        }

        ICEDef ice = getICE();
        return ice == null ? null : ice.getEquipment();
    }

    /**
     * Any change to help text changes the owning equipment, so its version is bumped whenever one
     * is found.
     */
    public void incrementEquipmentVersions() {
        EquipmentDef equipment = getEquipment();

        if (equipment != null) {
            equipment.incrementVersion();
        }
    }

    public void save() {
        try {
            ICEHelpMapper.save(database, this);
        } catch (DatabaseException e) {
            // TODO Throw a SAL appropriate exception
            e.printStackTrace();
        }
    }

    /**
     * Delete this help bean and any resources owned.
     *
     * @return <code>true</code> if successful
     */
    public boolean delete() {
        // The equipment version is bumped before the rows are removed, because after deletion the
        // owning option or ICE can no longer be reached from this object.
        try {
            incrementEquipmentVersions();
            ICEHelpMapper.delete(database, id);
            // The help row is deleted before its resource; if the resource delete fails, the
            // method returns false but the help row is already gone.
            ResourceMapper.delete(database, resourceID);

            return true;
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copy this help object to an ICE/Option.
     *
     * @param toICE    destination ICE
     * @param toOption destination option
     * @return IceHelpDef
     */
    public IceHelpDef copy(Locale locale, ICEDef toICE, OptionDef toOption) {
        // Only the text for the given locale is copied; other locales of the resource are not
        // carried over to the new entry.
        try {
            return ICEHelpMapper.createIceHelpDef(database, locale, getHelpText(locale), toICE, toOption);
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This will return the help html raw from the database.
     *
     * @param locale language of help object
     * @return String containing html data stored in the database
     */
    public String getHelpText(Locale locale) {
        // Bytes are decoded with the platform default charset, matching the getBytes() call in
        // setHelpText.
        byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());
        return new String(data);
    }

    /**
     * Update the help text for the given locale.
     *
     * @param locale   language of the help text
     * @param helpText help text to set
     */
    public void setHelpText(Locale locale, String helpText) {
        // The version is bumped only when the text really differs, and the comparison is made
        // against the stored text before it is entity-encoded.
        if (!helpText.equals(getHelpText(locale)))
            incrementEquipmentVersions();

        // Characters are stored as numeric entities so the stored bytes survive the
        // default-charset round trip.
        helpText = StringUtility.stringToNumericEntity(helpText);
        ResourceMapper.setResourceData(database, locale, getResourceID(), helpText.getBytes());
    }

    /**
     * Each ' becomes \' so the text can sit inside a single-quoted script string; the replacement
     * "\\\\'" yields a literal backslash and quote.
     */
    public String getTextFormattedForEditor(Locale locale) {
        String rawHtml = getHelpText(locale);
        // Escape single quotes with a backslash
        return rawHtml.replaceAll("'", "\\\\'");
    }

    /**
     * Drops the root wrapper and joins only its child elements (as XML) and text nodes; comments
     * and other node types are discarded.
     */
    public String getConfigTextHtml(Locale locale) {
        String socHtml = "";
        String rawHtml = getHelpText(locale);

        InputStream inputStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);

        Element root = Dom4JUtility.loadXMLDocument(inputStream);

        // The nodes are read straight off the parsed root, so the text must parse as a document
        // with a single root element.
        Iterator nodes = root.nodeIterator();
        while (nodes.hasNext()) {
            Node child = (Node) nodes.next();

            if (child.getNodeType() == Node.ELEMENT_NODE)
                socHtml = socHtml + child.asXML();
            else if (child.getNodeType() == Node.TEXT_NODE)
                socHtml = socHtml + child.getText();
        }

        return socHtml;
    }

    public Element getTextAsElement(Locale locale) {
        return Dom4JUtility.loadXMLDocumentFromString(getHelpText(locale));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id);
        sb.append(" iceID=").append(iceID);
        sb.append(" optionID=").append(optionID);
        sb.append(" resourceID=").append(resourceID);

        return sb.toString();
    }

    /**
     * Determine whether or not this help object is equal to the object passed.
     *
     * @param o object to compare
     * @return <code>true</code> if equal to object passed
     */
    public boolean equals(Object o) {
        // Equality covers the IDs only, not the help text; hashCode is not overridden to match.
        if (!(o instanceof IceHelpDef)) return false;

        IceHelpDef otherObject = (IceHelpDef) o;

        return ((otherObject.getID() == id) &&
                (SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID)) &&
                (SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID)) &&
                otherObject.getResourceID() == resourceID);
    }
}
