/*
 * Represents one configuration text record backed by SALCrossDatabase. The row holds an ICE ID or
 * an option ID, a resource ID and an identifier, while the text itself lives in a per-locale
 * resource reached through ResourceMapper. Related ICE, option and equipment objects are fetched
 * by ID through the mappers on each call, so none are kept on this object. Changing the text, and
 * deleting the record, both bump the version of the owning equipment. Editor formatting and XML
 * access both start from the stored text for a locale.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ConfigurationTextIdentifier;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class ConfigurationTextDefInstance implements ConfigurationTextDef {
    private SALCrossDatabase database;

    private long id;
    /**
     * Public and nullable; getEquipment follows optionID when it is non-null and falls back to
     * iceID otherwise.
     */
    public Long iceID;
    public Long optionID;
    public long resourceID;
    public ConfigurationTextIdentifier identifier;

    public ConfigurationTextDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }
    // Start ConfigurationTextDef Implementation
    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName()
    {
        return database.configurationTextTable.tableSchema.getName();
    }

    @Override
    public Long getICEID() {
        return iceID;
    }

    @Override
    public void setICEID(Long iceID) {
        this.iceID = iceID;
    }

    @Override
    public ICEDef getICE() {
        // Looked up in the database on every call from the current iceID.
        return ICEMapper.findByID(database, iceID);
    }

    @Override
    public void setICE(ICEDef ice) {
        iceID = ice.getID();
    }

    @Override
    public Long getOptionID() {
        return optionID;
    }

    @Override
    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    @Override
    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, optionID);
    }

    @Override
    public void setOption(OptionDef optionDef) {
        optionID = optionDef.getID();
    }

    @Override
    public long getResourceID() {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    @Override
    public ConfigurationTextIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(ConfigurationTextIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public EquipmentDef getEquipment() {
        // The option path takes priority, so a record with both IDs set resolves its equipment
        // through the option.
        if (optionID != null){
            return getOptionDef().getEquipment();
        }
        return getICE().getEquipment();
    }

    // End ConfigurationTextDef Implementation

    @Override
    public void incrementEquipmentVersions(){
        // Equipment may come back null, and then no version is bumped.
        EquipmentDef equipment = getEquipment();
        if (equipment != null) {
            equipment.incrementVersion();
        }
    }

    @Override
    public void save() {
        try {
            ConfigurationTextMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {

        try {
            // Runs before the rows are removed. If either mapper delete throws, the method returns
            // false, and any steps already done stay done.
            incrementEquipmentVersions();

            ConfigurationTextMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ConfigurationTextDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef) {
        try {
            // Copies only the text for the given locale into a new record under the given ICE and
            // option, reusing this record's identifier. It returns null on DatabaseException.
            return ConfigurationTextMapper.createConfigurationTextDef(database, locale, getConfigurationText(locale), iceDef, optionDef, getIdentifier());
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getConfigurationText(Locale locale) {
        byte [] data = ResourceMapper.getResourceData(database, locale, getResourceID());
        // Decodes with the platform default charset, which is the same charset that
        // data.getBytes() uses in setConfigurationText.
        return new String(data);
    }

    @Override
    public void setConfigurationText(Locale locale, String data) {
        // Compares the text as passed in, before entity conversion, against the stored text. The
        // equipment version is bumped only on a difference, and before the write. data must be
        // non-null.
        if (!data.equals(getConfigurationText(locale))){
            incrementEquipmentVersions();
        }
        data = StringUtility.stringToNumericEntity(data);
        ResourceMapper.setResourceData(database, locale, getResourceID(), data.getBytes());
    }

    @Override
    public String getTextFormattedForEditor(Locale locale)
    {
        String rawHtml = getConfigurationText(locale);

        // The Java literal yields the regex replacement backslash-backslash-quote, which inserts a
        // literal backslash before each single quote, so it's becomes it\'s.
        rawHtml = rawHtml.replaceAll("'", "\\\\'");

        return addOnClickHandler( rawHtml );
    }


    @Override
    public Element getTextAsElement(Locale locale)
    {
        // Parses the stored text for this locale as-is, without the quote escaping or onclick
        // handlers added for the editor.
        return Dom4JUtility.loadXMLDocumentFromString( getConfigurationText( locale ) );
    }

    /**
     * Parses the escaped text as XML and adds onclick to every input element below the root, since
     * the descendant axis skips the root itself. For example, <p><input/></p> becomes <p><input
     * onclick="parent.select( this )"/></p>.
     */
    private static String addOnClickHandler(String rawHtml) {
        InputStream inputStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);
        Element root = Dom4JUtility.loadXMLDocument(inputStream);
        String xpathExpression = "descendant::input";
        List<Element> inputs = Dom4jHelper.selectElementNodes( root, xpathExpression);

        for (Element inputElement: inputs) {
            inputElement.addAttribute("onclick", "parent.select( this )");
        }

        return root.asXML();
    }

    @Override
    public String toString() {
        return "id=" + id + " iceID=" + iceID + " optionID=" + optionID +
                " resourceID=" + resourceID + " identifier=" + identifier;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ConfigurationTextDef))
            return false;

        ConfigurationTextDef otherObject = (ConfigurationTextDef) object;
        // Compares the record fields but not the text; identifier is compared by reference with
        // ==.
        return (otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID) &&
                SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID) &&
                otherObject.getResourceID() == resourceID &&
                otherObject.getIdentifier() == identifier );
    }
}
