/*
 * Represents one BACview alarm definition row and persists it through BACViewAlarmMapper. An alarm
 * is linked to an option or an ICE by nullable ids, and the owning equipment is reached through
 * the option when getOption returns one, otherwise through the ICE. The display name is not a
 * field: it lives in the resource store keyed by resourceID and a locale, so reads and writes of
 * it go straight to ResourceMapper. A change to the locale, alarm id, description or horn flag,
 * and a delete, bump the owning equipment's version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.util.Locale;

public class BacviewAlarmDefInstance implements BacviewAlarmDef
{
    private SALCrossDatabase database;

    private long id;
    private Locale locale;
    private String alarmId;
    private String description;
    boolean useHorn;
    /**
     * iceID and optionID are boxed so that null can mean no link; hasICEID and hasOptionID test
     * exactly that.
     */
    private Long iceID;
    private Long optionID;
    /**
     * Key of the display-name resource; delete removes that resource along with the alarm row.
     */
    private long resourceID;
    private BacviewIdentifier identifier;

//***********************************************************************************************************

    // CONSTRUCTOR
    public BacviewAlarmDefInstance (SALCrossDatabase database)
    {
        this.database = database;
    }

    /**
     * Gets the unique ID for this alarm definition in the database.
     * @return                   database id
     */
    @Override
    public long getID()
    {
        return id;
    }

    /**
     * Sets the unique ID for this alarm definition in the database.
     * @param id                    database id
     */
    public void setID (long id)
    {
        this.id = id;
    }

    /**
     * Get the name of the SAL table that this object maps to
     *
     * @return                      table name
     */
    @Override
    public String getDBTableName()
    {
        return database.bacViewAlarmTable.tableSchema.getName ();
    }

    /**
     * Gets the Locale associated with this alarm definition.
     *
     * @return                      locale
     */
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Sets the Locale associated with this alarm definition.
     *
     * @param locale                locale
     */
    public void setLocale (Locale locale)
    {
        this.locale = locale;
    }

    @Override
    public String getAlarmId()
    {
        return alarmId;
    }

    @Override
    public void setAlarmId(String alarmId)
    {
        this.alarmId = alarmId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public boolean isHorn()
    {
        return useHorn;
    }

    @Override
    public void setHorn(boolean horn)
    {
        useHorn = horn;
    }

    @Override
    public ICEDef getICE()
    {
        // Each call does a fresh lookup by iceID; no ICE object is held.
        return ICEMapper.findByID(database, iceID);
    }

    @Override
    public void setICE(ICEDef iceDef)
    {
        iceID = iceDef.getID();
    }

    @Override
    public void setICEID(long id)
    {
        iceID = id;
    }

    @Override
    public Long getICEID()
    {
        return iceID;
    }

    @Override
    public boolean hasICEID()
    {
        return iceID != null;
    }

    @Override
    public OptionDef getOption()
    {
        return OptionMapper.findByID(database, optionID);
    }

    @Override
    public void setOption(OptionDef optionDef)
    {
        optionID = optionDef.getID();
    }

    @Override
    public void setOptionID(long id)
    {
        optionID = id;
    }

    @Override
    public Long getOptionID()
    {
        return optionID;
    }

    @Override
    public boolean hasOptionID()
    {
        return optionID != null;
    }

    @Override
    public BacviewIdentifier getIdentifier()
    {
        return identifier;
    }

    @Override
    public void setIdentifier(BacviewIdentifier identifier)
    {
        this.identifier = identifier;
    }

    @Override
    public String getDisplayName (Locale locale)
    {
        // The name is read for the locale passed in, not the locale field, so one alarm can carry
        // a name per locale.
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    @Override
    public void setDisplayName (Locale locale, String displayName)
    {
        // The value goes to ResourceMapper at once rather than into a field of this object.
        ResourceMapper.setResourceString(database, locale,getResourceID(), displayName);
    }

    @Override
    public BacviewAlarmDef copy (Locale locale, ICEDef iceDef, OptionDef optionDef)
    {
        try
        {
            // The copy takes this alarm's id string, horn flag, identifier and its display name in
            // the given locale, linked to the new ICE and option; the description is not passed,
            // and a DatabaseException yields null.
            return BACViewAlarmMapper.createBacviewAlarmDef(database, locale, getAlarmId(), getDisplayName(locale), isHorn(), iceDef, optionDef, getIdentifier());
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public void save()
    {
        try
        {
            BACViewAlarmMapper.save(database, this);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete()
    {
        try
        {
            // The version is bumped before anything is removed; if the alarm row is deleted but
            // removing the resource then throws, the row is already gone and false is still
            // returned.
            incrementEquipmentVersions();
            BACViewAlarmMapper.delete (database, id);
            ResourceMapper.delete (database, resourceID);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
        }
        return false;
    }

    @Override
    public void update (Locale locale, String alarmId, String description, boolean horn)
    {
        // The comparison runs against the current values before the setters below overwrite them;
        // any single difference bumps the version once.
        if (shouldUpdateEquipmentVersion (locale, alarmId, description, horn))
        {
            incrementEquipmentVersions ();
        }
        setLocale (locale);
        setAlarmId (alarmId);
        setDescription (description);
        setHorn (horn);
        save ();
    }

    @Override
    public EquipmentDef getEquipment()
    {
        EquipmentDef equipmentDef;
        // getOption can run twice here, each a separate mapper query; when it gives null the ICE's
        // equipment is used.
        if (getOption() != null)
        {
            equipmentDef = getOption().getEquipment();
        }
        else
        {
            equipmentDef = getICE().getEquipment();
        }
        return equipmentDef;
    }

    @Override
    public void setResourceID (long resourceID)
    {
        this.resourceID = resourceID;
    }

    @Override
    public long getResourceID()
    {
        return resourceID;
    }

    @Override
    public void incrementEquipmentVersions ()
    {

        // Same precedence as getEquipment: the option when present, otherwise the ICE.
        OptionDef optionDef = getOption ();
        if (optionDef != null)
        {
            optionDef.incrementEquipmentVersions ();
        }
        else
        {
            getICE ().incrementEquipmentVersions ();
        }
    }

    private boolean shouldUpdateEquipmentVersion (Locale locale, String alarmId, String description, boolean horn)
    {

        // Precondition: locale, alarmId and description must be non-null since equals is called on
        // them. Example: an unchanged locale, alarm id and description with horn going from false
        // to true reaches the last check and returns true.
        if (!locale.equals(getLocale()))
        {
            return true;
        }

        if (!alarmId.equals(getAlarmId()))
        {
            return true;
        }

        if (!description.equals(getDescription()))
        {
            return true;
        }

        if (horn != isHorn())
        {
            return true;
        }

        return false;
    }

    @Override
    public String toString ()
    {
        // The display name is not in this text, since it is held in the resource store rather than
        // in a field.
        return "id=" + id +
                ", locale=" + locale +
                ", alarmId='" + alarmId + '\'' +
                ", description='" + description + '\'' +
                ", useHorn=" + useHorn +
                ", iceID=" + iceID +
                ", optionID=" + optionID +
                ", resourceID=" + resourceID +
                ", identifier=" + identifier;

    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof BacviewAlarmDef otherDefinition))
            return false;

        // The display names are compared in this object's locale, so each call queries the
        // resource store for both objects; the description and locale fields themselves are not
        // compared, and the identifier uses ==.
        return (otherDefinition.getID() == id) &&
                (otherDefinition.isHorn() == useHorn) &&
                (otherDefinition.getResourceID() == resourceID) &&
                (otherDefinition.getIdentifier() == identifier) &&
                (SALDefinitionUtility.areEqual(otherDefinition.getAlarmId(), alarmId)) &&
                (SALDefinitionUtility.areEqual(otherDefinition.getDisplayName(locale), getDisplayName(locale))) &&
                (SALDefinitionUtility.areEqual(otherDefinition.getICEID(), iceID)) &&
                (SALDefinitionUtility.areEqual(otherDefinition.getOptionID(), optionID));
    }
}
