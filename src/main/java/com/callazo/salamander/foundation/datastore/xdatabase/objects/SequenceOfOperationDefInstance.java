package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provides access to the xDB specific persistence of a Sequence of Operation definition in a known dB schema.
 *
 */
public class SequenceOfOperationDefInstance implements SequenceOfOperationDef
{

    /**
     * The Object which contains all of the dB tables and links to all of the dB Table Objects
     * within a specific SAL dB version
     */
    private SALCrossDatabase database;

    // The column values for one instance of this object

    /**
     * The Read only master ID of the instance
     */
    private long id;

    /**
     * The Link to the ICE definition for this Sequence of Operation, or NULL.
     */
    private Long iceID;

    /**
     * The Type of Sequence of Operation
     */
    private SequenceOfOperationDef.Type type;

    /**
     * The Link to the resource table entry containing the HTML for this sequence.
     */
    private long resourceID;

    /**
     * The optional ID to the Option Definition if this Sequence of Operation is associated with an Option
     */
    private Long optionID;

    /**
     * An optional Identifier for the Sequence of Operation.
     */
    private SequenceIdentifier identifier;

    // implementation of the Instance

    public SequenceOfOperationDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }

    @Override
    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    @Override
    public String getDBTableName()
    {
        return database.sequenceOfOperationTable.tableSchema.getName();
    }

    @Override
    public SequenceOfOperationDef.Type getType()
    {
        return type;
    }

    @Override
    public void setType(Type type)
    {
        this.type = type;
    }

    @Override
    public long getResourceID()
    {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID)
    {
        this.resourceID = resourceID;
    }

    @Override
    public Long getOptionID()
    {
        return optionID;
    }

    @Override
    public void setOptionID(Long optionID)
    {
        this.optionID = optionID;
    }

    @Override
    public OptionDef getOptionDef()
    {
        return OptionMapper.findByID(database, optionID);
    }

    @Override
    public void setOption(OptionDef optionDef)
    {
        this.optionID = optionDef.getID();
    }

    @Override
    public Long getICEID()
    {
        return iceID;
    }

    @Override
    public void setICEID(Long iceID)
    {
        this.iceID = iceID;
    }

    @Override
    public void setICE(ICEDef ice)
    {
        this.iceID = ice.getID();
    }

    @Override
    public ICEDef getICE()
    {
        return ICEMapper.findByID( database, iceID );
    }

    @Override
    public SequenceIdentifier getIdentifier()
    {
        return identifier;
    }

    @Override
    public void setIdentifier(SequenceIdentifier identifier)
    {
        this.identifier = identifier;
    }

    @Override
    public EquipmentDef getEquipment()
    {
        EquipmentDef equipmentDef;
        // Equipment is resolved through the option when one is linked, otherwise through the ICE;
        // with neither linked, getICE() is expected to return null and the call on it would throw.
        OptionDef optionDef = getOptionDef();
        if (optionDef != null)
            equipmentDef = optionDef.getEquipment();
        else
            equipmentDef = getICE().getEquipment();
        return equipmentDef;
    }

    @Override
    public void incrementEquipmentVersions()
    {
        // Follows the same option-first, ICE-second rule as getEquipment, so the versions bumped
        // are those of the equipment that getEquipment reports.
        OptionDef optionDef = getOptionDef();
        if (optionDef != null)
            optionDef.incrementEquipmentVersions();
        else
            getICE().incrementEquipmentVersions();
    }

    /**
     * Saves the SequenceOfOperation in the dB
     */
    @Override
    public void save()
    {
        try
        {
            // A DatabaseException is printed and swallowed, so callers get no signal that the save
            // failed.
            SequenceOfOperationMapper.save(database, this);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the SequenceOfOperation from the dB
     *
     * @return true if the delete succeeded, false otherwise
     */
    @Override
    public boolean delete()
    {
        try
        {
            // Versions are bumped before the rows are removed, while the option or ICE link can
            // still be followed from this object.
            incrementEquipmentVersions();
            // The sequence row goes first and its HTML resource second; a failure on the resource
            // delete leaves the sequence already gone and returns false.
            SequenceOfOperationMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates a new SOC Instance which is a copy of this SOC, but is associated with another ICE
     *
     * @param locale the Locale to be used to store the HTML of the SOC
     * @param iceDef the ICEDef to associate with the new copy of this SOC
     * @param optionDef the OptionDef to associate with the new copy of this SOC
     * @return the new instance of the SOC
     */
    @Override
    public SequenceOfOperationDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef)
    {
        try
        {
            // The copy gets a fresh resource holding this sequence's text for the given locale,
            // plus the same type and identifier; only the ICE and option links change.
            return SequenceOfOperationMapper.createSequenceOfOperationDef(database,
                    locale,
                    getSequenceText(locale),
                    getType(),
                    iceDef,
                    optionDef,
                    getIdentifier());
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            // Null, not an exception, tells the caller the copy failed.
            return null;
        }
    }

    /**
     * Retrieves the body of the SOC
     *
     * @param locale    the locale used for retrieving the text
     * @return the stored text of the SOC
     */
    @Override
    public String getSequenceText(Locale locale)
    {
        final byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());
        // The bytes are decoded with the platform default charset, matching getBytes() in
        // setSequenceText.
        return new String(data);
    }

    /**
     * Updates the body of the SOC
     *
     * @param locale    the locale to used for storing the text
     * @param data      the actual HTML to be stored
     */
    @Override
    public void setSequenceText(Locale locale, String data)
    {
        // Versions are bumped only when the incoming text differs from the stored text; the
        // comparison uses the raw text, before entity conversion.
        if (!data.equals(getSequenceText(locale)))
            incrementEquipmentVersions();
        // Characters are turned into numeric entities before storing, so the stored bytes hold
        // only what the default charset can round-trip.
        data = StringUtility.stringToNumericEntity(data);
        ResourceMapper.setResourceData(database, locale, getResourceID(), data.getBytes() );
    }

    /**
     * Returns the text formatted as HTML for the java script HTML editor.  Escapes single quotes
     * and adds an onclick handler to input tags to support the editor
     * @param locale the Locale to be used to retrieve the HTML for the SOC
     * @return the HTML for the SOC formatted to be used in the javascript editor
     */
    @Override
    public String getTextFormattedForEditor(Locale locale)
    {
        String rawHtml = getSequenceText(locale);
        // Each ' becomes \' so the HTML can sit inside a single-quoted JavaScript string; the
        // replacement literal "\\\\'" yields one backslash in the output.
        rawHtml = rawHtml.replaceAll("'", "\\\\'");
        // Escaping runs before parsing, so the backslashes remain inside the XML text and
        // attribute values.
        return addOnClickHandler(rawHtml);
    }

    /**
     * Adds an onclick handler to input tags to support java script editor
     * @param rawHtml the HTML for the SOC without an onclick handler
     * @return the HTML for the SOC with an onclick handler
     */
    private static String addOnClickHandler(String rawHtml)
    {
        Element root = null;
        try
        {
            InputStream rawHtmlStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);
            root = Dom4JUtility.loadXMLDocument(rawHtmlStream);
        }
        catch (Exception e)
        {
            // A parse failure is only logged; root stays null and the method returns an empty
            // string.
            e.printStackTrace();
        }
        if (root != null)
        {
            // Matches input elements at any depth below the root, not only its direct children.
            final String xpathExpression = "descendant::input";
            List<Element> inputs = Dom4jHelper.selectElementNodes(root, xpathExpression);
            for (Element inputElement : inputs)
                inputElement.addAttribute("onclick", "parent.select( this )");
            // The returned XML includes the root element itself, unlike getSequenceHtml, which
            // emits only its children.
            return root.asXML();

        }
        else
            return "";
    }

    /**
     * Retrieves the Java Script Prompt type HTML for the SOC
     *
     * @param locale the locale used for retrieving the text
     * @return a String containing HTML
     */
    @Override
    public String getSequenceHtml(Locale locale)
    {
        // Repeated string concatenation in the loop is quadratic in the number of child nodes.
        String socHtml = "";
        String rawHtml = getSequenceText(locale);
        InputStream rawHtmlStream = Dom4JUtility.createDOMFriendlyStream(rawHtml);
        // Unlike addOnClickHandler, a parse failure here is not caught, and a null root would
        // throw at nodeIterator().
        Element root = Dom4JUtility.loadXMLDocument(rawHtmlStream);
        Iterator nodes = root.nodeIterator();
        while(nodes.hasNext())
        {
            Node child = (Node)nodes.next();
            // Only element and text children are kept; comments, processing instructions and other
            // node types are dropped.
            if (child.getNodeType() == Node.ELEMENT_NODE)
                socHtml += child.asXML();
            else if (child.getNodeType() == Node.TEXT_NODE)
                socHtml += child.getText();
        }
        return socHtml;
    }

    @Override
    public Element getSequenceAsElement(Locale locale)
    {
        return Dom4JUtility.loadXMLDocumentFromString(getSequenceText(locale));
    }

    /**
     * Creates a text representation of the SequenceOfOperationDef object's data members
     */
    @Override
    public String toString()
    {
        return "id=" + id +
                " iceID=" + iceID+
                " type=" + type +
                " resourceID=" + resourceID +
                " optionID=" + optionID +
                " identifier=" + identifier;
    }

    @Override
    public boolean equals( Object object )
    {
        if (!(object instanceof SequenceOfOperationDef otherObject))
            return false;

        // The identifier is compared by reference with ==, so two equal but distinct
        // SequenceIdentifier objects make this false.
        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID) &&
                otherObject.getType() == type &&
                otherObject.getResourceID() == resourceID &&
                SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID) &&
                otherObject.getIdentifier() == identifier;
    }
}
