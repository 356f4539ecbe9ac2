/*
 * Represents one piece of screen text as a row linking a resource ID, an owning screen, and
 * optional ICE, option and equipment IDs, while the text itself lives as per-locale resource bytes
 * reached through ResourceMapper. The linked screen, equipment, ICE and option are fetched again
 * by ID through the mappers on each call using the shared database handle. Any change to the text,
 * and any delete, raises the equipment version by going through the owning screen. Reading back as
 * HTML parses the stored text with dom4j, can tag every input element with an onclick handler, and
 * joins the root's children into one string.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewScreenMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.Node;

public class BacviewTextDefInstance implements BacviewTextDef
    {
    /**
     * Handle given to every mapper and resource call.
     */
    private SALCrossDatabase database;

    private long id;
    private long resourceID;
    /**
     * ICE, option and equipment IDs are boxed Longs so they can be absent; the screen and resource
     * IDs are primitives and default to 0 when unset.
     */
    private Long iceID;
    private Long optionID;
    private Long equipmentID;
    private long bacviewScreenID;
    private BacviewIdentifier identifier;

    public BacviewTextDefInstance( SALCrossDatabase database)
        {
        this.database = database;
        }

    public long getID()
        {
        return id;
        }

    public void setID( long id )
        {
        this.id = id;
        }

    public String getDBTableName()
        {
        return database.bacViewTextTable.tableSchema.getName();
        }

    public Long getICEID()
        {
        return iceID;
        }

    public void setICEID( Long iceID )
        {
        this.iceID = iceID;
        }

    public void setICE(ICEDef ice)
        {
        // Stores only the ID; the ICE is read again through ICEMapper whenever getICE is called.
        iceID = ice.getID();
        }

    public ICEDef getICE()
        {
        // iceID is passed to the mapper as is, so it is null here when no ICE has been linked.
        return ICEMapper.findByID( database, iceID);
        }

    public Long getOptionID()
        {
        return optionID;
        }

    public void setOptionID( Long optionID )
        {
        this.optionID = optionID;
        }

    public OptionDef getOptionDef()
        {
        return OptionMapper.findByID( database, optionID);
        }

    public void setOption(OptionDef optionDef )
        {
        optionID = optionDef.getID();
        }

    public long getResourceID()
        {
        return resourceID;
        }

    public void setResourceID(long resourceID)
        {
        this.resourceID = resourceID;
        }

    public Long getEquipmentID()
        {
        return equipmentID;
        }

    public void setEquipmentID(Long equipmentID)
        {
        this.equipmentID = equipmentID;
        }

    public void setEquipment(EquipmentDef equipmentDef)
        {
        equipmentID = equipmentDef.getID();
        }

    public EquipmentDef getEquipment()
        {
        return EquipmentMapper.findByID(database, equipmentID);
        }

    public long getBacviewScreenID()
        {
        return bacviewScreenID;
        }

    public void setBacviewScreenID(long bacviewScreenID)
        {
        this.bacviewScreenID = bacviewScreenID;
        }

    public BacviewScreenDef getBacviewScreen()
        {
        return BACViewScreenMapper.findByID( database, bacviewScreenID);
        }

    public void setBacviewScreen(BacviewScreenDef bacviewScreenDef)
        {
        this.bacviewScreenID = bacviewScreenDef.getID();
        }

    public BacviewIdentifier getIdentifier()
        {
        return identifier;
        }

    public void setIdentifier(BacviewIdentifier identifier)
        {
        this.identifier = identifier;
        }

    public void save()
        {
        try
            {
            BACViewTextMapper.save( database, this);
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        }

    public boolean delete()
        {
        try
            {
            // The version is raised first, while the owning screen can still be reached through
            // bacviewScreenID; then the text row and after it the resource are deleted. If the
            // resource delete throws, the text row is already gone and false is returned.
            incrementEquipmentVersions();

            BACViewTextMapper.delete( database, id);
            ResourceMapper.delete( database, resourceID);
            return true;
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        return false;
        }

    public BacviewTextDef copy(Locale locale, EquipmentDef equipmentDef, ICEDef iceDef, OptionDef optionDef)
        {

        // An option, when given, overrides equipmentDef with the equipment reached from option to
        // ICE to category; otherwise a given ICE overrides it the same way, and only with neither
        // does the passed equipmentDef count.
        if (optionDef != null)
            equipmentDef = optionDef.getICE().getICECategory().getEquipment();
        else if (iceDef != null)
            equipmentDef = iceDef.getICECategory().getEquipment();


        //Get BACView Screen and check that on the new device it exists.  If not create it.
        BacviewScreenDef copyFromScreenDef = getBacviewScreen();
        // The target screen is matched by name on the target equipment; if none exists, this
        // text's screen is copied there keeping its sort order.
        BacviewScreenDef copyToScreenDef = BACViewScreenMapper.findByScreenName( database, copyFromScreenDef.getScreenName(), equipmentDef.getID());
        if (copyToScreenDef == null)
            {
            copyToScreenDef = copyFromScreenDef.copy(equipmentDef, true);
            }

        try
            {
            // The new entry gets this entry's text for the requested locale only, plus the same
            // identifier; null is returned if creation throws.
            return BACViewTextMapper.createBacviewTextDef( database, locale, getBacviewText(locale), equipmentDef, iceDef, optionDef, copyToScreenDef, getIdentifier());
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        return null;

        }

    public void incrementEquipmentVersions()
        {
        // Goes through the owning screen, which then resolves its equipment, so both rows must
        // exist.
        getBacviewScreen().incrementEquipmentVersions();
        }

    public String getBacviewText(Locale locale)
        {
        String bacviewText = "";

        // Yields an empty string when no resource data exists for the locale; bytes are decoded
        // with the platform default charset, as new String(byte[]) does.
        byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());
        if (data != null)
            {
            bacviewText = new String(data);
            }

        return bacviewText;

        }

    public void setBacviewText(Locale locale, String data)
        {
        // data must be non-null since equals is called on it; the version is raised only when it
        // differs from the text currently stored for that locale.
        if (!data.equals( getBacviewText( locale)))
            {
            incrementEquipmentVersions();
            }
        // The text passes through StringUtility.stringToNumericEntity and is then encoded with the
        // platform default charset before being written under this entry's resource ID.
        data = StringUtility.stringToNumericEntity(data);
        ResourceMapper.setResourceData(database, locale, getResourceID(), data.getBytes());
        }

    public String getBacviewHtml(Locale locale, boolean addOnClickHandlers)
        {
        String bacviewHtml = "";
        String rawHtml = getBacviewText( locale);
        // With handlers on, the text is parsed, edited and serialised once in addOnClickHandler,
        // then parsed again below.
        if( addOnClickHandlers )
            {
            rawHtml = addOnClickHandler( rawHtml );
            }

        InputStream is = Dom4JUtility.createDOMFriendlyStream( rawHtml );
        Element    e   = Dom4JUtility.loadXMLDocument( is );

        // Only the root's direct children are kept: elements as their XML and text nodes as plain
        // text, while other node kinds such as comments are dropped and the root's own tag is left
        // out. Example: a root holding the text "Hi " and <b>x</b> yields "Hi <b>x</b>".
        Iterator itr = e.nodeIterator();
        while (itr.hasNext())
            {
            Node child = (Node) itr.next();
            if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                bacviewHtml += child.asXML();
                }
            else if (child.getNodeType() == Node.TEXT_NODE)
                {
                bacviewHtml += child.getText();
                }
            }
        return bacviewHtml;
        }

    private static String addOnClickHandler(String rawHtml)
        {
        ByteArrayInputStream is = Dom4JUtility.createDOMFriendlyStream( rawHtml );
        Element    root   = Dom4JUtility.loadXMLDocument( is );
        // Every input element at any depth below the root is selected; addAttribute replaces any
        // onclick it already has.
        String      xpathExpression = "descendant::input";
        List<Element> inputs = Dom4jHelper.selectElementNodes( root, xpathExpression );
        for (Element inputElement : inputs)
            {
            // add the onclick attribute
            inputElement.addAttribute( "onclick", "parent.select( this )" );
            }

        // return this altered root node as a String
        return root.asXML();
        }

    public Element getBacviewAsElement(Locale locale)
        {
        // Parses the stored text for the locale straight from the string, without the onclick
        // rewrite or child flattening that getBacviewHtml applies.
        Element element = Dom4JUtility.loadXMLDocumentFromString(getBacviewText(locale));
        return element;
        }

    public String getScreenName(Locale locale)
        {
        // The name comes from the owning screen row, looked up by ID on each call.
        return getBacviewScreen().getScreenName();
        }

    public String toString()
        {
        return "id=" + id +
                " iceID=" + iceID +
                " optionID=" + optionID +
                " resourceID=" + resourceID +
                " equipmentID=" + equipmentID +
                " bacviewScreenID=" + bacviewScreenID +
                " identifier=" + identifier;
        }

    public boolean equals( Object object )
        {
        if (!(object instanceof BacviewTextDef))
            return false;
        BacviewTextDef otherObject = (BacviewTextDef) object;

        // Matches any BacviewTextDef; the nullable ICE, option and equipment IDs go through
        // SALDefinitionUtility.areEqual, while the identifier and primitive IDs use ==.
        return otherObject.getID() == id &&
                otherObject.getIdentifier() == identifier &&
                otherObject.getResourceID() == resourceID &&
                otherObject.getBacviewScreenID() == bacviewScreenID &&
                SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID) &&
                SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID) &&
                SALDefinitionUtility.areEqual(otherObject.getEquipmentID(), equipmentID);
        }
    }
