/*
 * Models one equipment definition stored in a SALCrossDatabase. Scalar settings are held in fields
 * and written back through EquipmentMapper.save, while every child collection (schematics, ICE
 * categories, graphics, logics, screens, files and mappings) is fetched fresh from its mapper on
 * each call, keyed by this object's id. Display names are not fields: they live in a resource
 * store reached through resourceID and a locale. copy creates a new equipment row and then asks
 * each child to copy itself onto it, rebuilding ICE links last. delete removes children first and
 * the equipment row and its resource strings last.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AttachmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewScreenMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentTouchMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GlobalICEReferenceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LonMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ParseFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PermissionsMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SchematicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SelectionMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.EquipmentClassification;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EquipmentDefInstance implements EquipmentDef
{
    /**
     * Shared handle passed to every mapper call; set once by the constructor and never replaced.
     */
    private SALCrossDatabase database;
    private String referenceName;
    private String majorVersion;
    private String minorVersion;
    /**
     * Only the category key is kept; the category object is looked up on demand by
     * getEquipmentCategory.
     */
    private long equipmentCategoryID;
    private long sortOrder;
    private boolean showInSpec;
    private boolean showInEngineering;
    private String icon;
    private boolean publish;
    /**
     * Row key used as the foreign key in every child lookup, delete and version update, so it must
     * be set before any of those calls.
     */
    private long id;
    /**
     * Key into the resource store that holds one display name per locale for this equipment.
     */
    private long resourceID;
    private boolean useUnitaryNaming;
    private String restriction;
    private int equipmentClassification; // stores value of EquipmentClassification.getValue()

    /**
     * Not part of the interface; the loader or creator assigns the row key here once the row
     * exists.
     */
    public void setID(long id)
    {
        this.id = id;
    }

    @Override
    public long getID()
    {
        return id;
    }

    /**
     * Only the database is set; strings start null, numbers zero and flags false until a mapper or
     * the setters fill them.
     */
    public EquipmentDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }

    @Override
    public String getReferenceName()
    {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }

    @Override
    public String getMajorVersion()
    {
        return majorVersion;
    }

    @Override
    public void setMajorVersion(String majorVersion)
    {
        this.majorVersion = majorVersion;
    }

    @Override
    public String getMinorVersion()
    {
        return minorVersion;
    }

    @Override
    public void setMinorVersion(String minorVersion)
    {
        this.minorVersion = minorVersion;
    }

    @Override
    public EquipmentCategoryDef getEquipmentCategory()
    {
        // Queried on every call with no caching, so it follows any later change to
        // equipmentCategoryID.
        return EquipmentCategoryMapper.findByID(database, equipmentCategoryID);
    }

    @Override
    public String getEquipmentCategoryReferenceName()
    {
        EquipmentCategoryDef equipmentCategory = getEquipmentCategory();
        // Returns null when no category is found for the stored key.
        if (equipmentCategory != null) return getEquipmentCategory().getReferenceName();
        return null;
    }

    @Override
    public void setEquipmentCategory(EquipmentCategoryDef equipmentCategory)
    {
        // Keeps just the category's ID; the object itself is not retained.
        this.equipmentCategoryID = equipmentCategory.getID();
    }

    @Override
    public void setEquipmentCategoryID(long id)
    {
        equipmentCategoryID = id;
    }

    @Override
    public long getEquipmentCategoryID()
    {
        return equipmentCategoryID;
    }

    @Override
    public long getSortOrder()
    {
        return sortOrder;
    }

    @Override
    public void setSortOrder(long sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean isShowInSpec()
    {
        return showInSpec;
    }

    @Override
    public void setShowInSpec(boolean showInSpec)
    {
        this.showInSpec = showInSpec;
    }

    @Override
    public boolean isShowInEngineering()
    {
        return showInEngineering;
    }

    @Override
    public void setShowInEngineering(boolean showInEngineering)
    {
        this.showInEngineering = showInEngineering;
    }

    @Override
    public String getIcon()
    {
        return icon;
    }

    @Override
    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    @Override
    public boolean isMarkedForZN() {
      // Compares the stored int with the constant's getValue(); any other stored classification
      // gives false.
      return EquipmentClassification.ZN.getValue() == equipmentClassification;
    }

    @Override
    public boolean isPublish()
    {
        return publish;
    }

    @Override
    public void setPublish(boolean publish)
    {
        this.publish = publish;
    }

    @Override
    public String getRestriction()
    {
        return restriction;
    }

    @Override
    public void setRestriction(String restriction)
    {
        this.restriction = restriction;
    }

    @Override
    public void setPublish(boolean publish, boolean includeChildren)
    {
        // The flag is set in memory before the save below, so the saved row carries the new value.
        setPublish(publish);
        // When cascading, each ICE category receives the same flag and includeChildren, letting it
        // pass the change further down.
        if (includeChildren)
        {
            List<ICECategoryDef> iceCategoryList = getICECategories();
            for (ICECategoryDef iceCategoryDef : iceCategoryList)
            {
                iceCategoryDef.setPublish(publish, includeChildren);
            }
        }
        // The equipment row is saved whether or not children were included; a DatabaseException is
        // printed and swallowed, so the in-memory flag keeps the new value even if the row did
        // not.
        try
        {
            EquipmentMapper.save(database, this);
        } catch (DatabaseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        // Read from the resource store for the given locale using resourceID, so the result
        // depends on resourceID being set.
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    @Override
    public void setDisplayName(Locale locale, String displayName)
    {
        // Unlike the other setters this writes straight to the resource store and needs no later
        // save.
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
    }

    @Override
    public void setResourceID(long resourceID)
    {
        this.resourceID = resourceID;
    }

    @Override
    public long getResourceID()
    {
        return resourceID;
    }

    @Override
    public String getDBTableName() {
        // The table name is used by delete as the parent type when finding source-control entries.
        return database.equipmentTable.getName();
    }

    @Override
    public EquipmentDef copy(Locale locale, EquipmentCategoryDef equipmentCategoryDef, String displayName, String referenceName, String majorVersion, String minorVersion, boolean copySortOrder)
    {
        // The new sort order is either copied unchanged or, when copySortOrder is false, chosen by
        // SALDefinitionUtility to be unique within the target category's equipment list.
        long sortOrder = getSortOrder();
        if (!copySortOrder)
        {
            sortOrder = SALDefinitionUtility.getUniqueSortOrder(equipmentCategoryDef.getEquipmentList());
        }
        EquipmentDef copiedEquipmentDef;
        try
        {
            // The new row takes the given names, versions and category, and copies the remaining
            // scalar settings from this equipment. If creation fails, null is returned and no
            // children are copied.
            copiedEquipmentDef = EquipmentMapper.createEquipment(database, referenceName, locale, displayName, majorVersion, minorVersion, equipmentCategoryDef, sortOrder, isShowInSpec(), isShowInEngineering(), getIcon(), isPublish(), this.useUnitaryNaming, getRestriction(), getEquipmentClassification());
        } catch (DatabaseException e)
        {
            e.printStackTrace();
            return null;
        }
        // Each child list is read from this equipment and every item copies itself onto the new
        // one; the lists come from mappers keyed by this id, so the new rows do not appear in
        // them.
        List<SchematicDef> schematicDefs = getSchematics();
        for (SchematicDef schematicDef : schematicDefs)
        {
            schematicDef.copy(copiedEquipmentDef);
        }
        List<BacviewFileDef> bacviewFileDefs = getBacviewFiles();
        for (BacviewFileDef bacviewFileDef : bacviewFileDefs)
        {
            bacviewFileDef.copy(copiedEquipmentDef);
        }
        List<AttachmentDef> attachmentDefs = getAttachments();
        for (AttachmentDef attachmentDef : attachmentDefs)
        {
            attachmentDef.copy(copiedEquipmentDef);
        }
        List<ParseFileDef> parseFileDefs = getParseFiles();
        for (ParseFileDef parseFileDef : parseFileDefs)
        {
            parseFileDef.copy(copiedEquipmentDef);
        }
        List<EquipmentTouchDef> equipmentTouchDefs = getEquipmentTouches();
        for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefs)
        {
            equipmentTouchDef.copy(copiedEquipmentDef);
        }
        List<DriverUsageDef> driverUsageDefs = getDriverUsages();
        for (DriverUsageDef driverUsageDef : driverUsageDefs)
        {
            driverUsageDef.copy(copiedEquipmentDef);
        }
        //copy graphics
        List<GraphicDef> graphicList = getGraphics();
        // Graphics and logics are null-checked before copying.
        if (graphicList != null)
        {
            for (GraphicDef graphicDef : graphicList)
            {
                graphicDef.copy(copiedEquipmentDef, null, null);
            }
        }
        //copy logics
        List<LogicDef> logicList = getLogics();
        if (logicList != null)
        {
            for (LogicDef logicDef : logicList)
            {
                logicDef.copy(copiedEquipmentDef, null, null);
            }
        }
        //bacview screens, delete any that the new equipment already has, then copy existing ones
        List<BacviewScreenDef> defaultScreens = copiedEquipmentDef.getBacviewScreens();
        // Any screens the new equipment already has are deleted before the copy loop, so only
        // screens copied from this equipment remain.
        for (BacviewScreenDef defaultScreenDef : defaultScreens)
        {
            defaultScreenDef.delete();
        }
        List<BacviewScreenDef> screenList = getBacviewScreens();
        if (screenList != null)
        {
            for (BacviewScreenDef bacviewScreenDef : screenList)
            {
                bacviewScreenDef.copy(copiedEquipmentDef, true);
            }
        }
        //copy bacview text
        List<BacviewTextDef> bacviewTextDefs = getBacviews();
        for (BacviewTextDef bacviewTextDef : bacviewTextDefs)
        {
            bacviewTextDef.copy(locale, copiedEquipmentDef, null, null);
        }
        // CCN properties are found by related object rather than by a list getter; at most one is
        // copied, and only when present.
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
        if (ccnPropertiesDef != null)
        {
            ccnPropertiesDef.copy(copiedEquipmentDef);
        }
        List<ICECategoryDef> iceCategories = getICECategories();
        for (ICECategoryDef iceCategoryDef : iceCategories)
        {
            // ICE categories are copied before links because the link step below finds the copied
            // ICEs by reference name on the new equipment.
            iceCategoryDef.copy(locale, copiedEquipmentDef, true);
        }
        //LinkDef, done at this level to ensure we get all ICEs for any possible link
        List<ICEDef> iceDefs = getICEs();
        for (ICEDef iceDef : iceDefs)
        {
            List<LinkDef> linkDefs = iceDef.getLinks();
            for (LinkDef linkDef : linkDefs)
            {
                // Both ends of each link are looked up by reference name within the new
                // equipment's ID; for example, a link from ICE "A" to ICE "B" here is copied as a
                // link between the new equipment's "A" and "B".
                ICEDef copiedLinkFromIce = ICEMapper.findICEByReferenceNameAndEquipmentID(database, iceDef.getReferenceName(), copiedEquipmentDef.getID());
                ICEDef copiedLinkToIce = ICEMapper.findICEByReferenceNameAndEquipmentID(database, linkDef.getLinkTo().getReferenceName(), copiedEquipmentDef.getID());
                linkDef.copy(copiedLinkFromIce, copiedLinkToIce);
            }
        }
        // Global ICE references are fetched straight from the mapper by id, the same query
        // getGlobalICEReferences runs.
        List<GlobalICEReferenceDef> globalICEReferenceDefs = GlobalICEReferenceMapper.findByEquipmentID(database, id);
        for (GlobalICEReferenceDef globalICEReferenceDef : globalICEReferenceDefs)
        {
            globalICEReferenceDef.copy(copiedEquipmentDef);
        }

        SelectionMappingDef selectionMapping = getSelectionMapping();
        // A selection mapping is optional and is copied only when one is found.
        if (selectionMapping != null) selectionMapping.copy(copiedEquipmentDef);

        List<LonMappingDef> lonMappingDefs = getLonMappings();
        for (LonMappingDef lonMappingDef : lonMappingDefs)
        {
            lonMappingDef.copy(copiedEquipmentDef);
        }

        return copiedEquipmentDef;
    }

    @Override
    public void incrementVersion()
    {
        // The version string is today's date as eight digits (year, month, day). It is written
        // through the mapper by id; the fields of this instance are not changed.
        String version = getVersionForToday();
        EquipmentMapper.setVersion(database, id, version);
    }

    /**
     * Static so that update and other callers can stamp a date version without holding an
     * instance.
     */
    public static String getVersionForToday() {
        return StringUtility.getCurrentDate("yyyyMMdd");
    }

    @Override
    public boolean isDeprecated()
    {
        // Always false for this class.
        return false;
    }

    @Override
    public List<GlobalICEReferenceDef> getGlobalICEReferences()
    {
        return GlobalICEReferenceMapper.findByEquipmentID(database, id);
    }

    @Override
    public void update(String referenceName, String majorVersion, String minorVersion, String displayName, Locale locale, long sortOrder, boolean showInSpec, boolean showInEngineering, String icon, boolean publish, boolean publishChildren, boolean useUnitaryNaming, String restriction, int equipmentClassification)
    {
        // Decided before any setter runs, because the check compares the incoming values with the
        // current ones. If any tracked value differs, the minor version becomes today's date and
        // the caller's minorVersion is ignored; otherwise the caller's minorVersion is kept. Sort
        // order, the show flags and publish do not trigger a new version.
        if (shouldUpdateEquipmentVersion(referenceName, majorVersion, displayName, locale, icon, useUnitaryNaming, restriction, equipmentClassification))
        {
            setMinorVersion(EquipmentDefInstance.getVersionForToday());
        } else
        {
            setMinorVersion(minorVersion);
        }
        setReferenceName(referenceName);
        setMajorVersion(majorVersion);
        // The display name is written to the resource store at once, before the row is saved.
        setDisplayName(locale, displayName);
        setSortOrder(sortOrder);
        setShowInSpec(showInSpec);
        setShowInEngineering(showInEngineering);
        setIcon(icon);
        // This call saves the row with the values set so far and may cascade publish to ICE
        // categories; the final save writes the fields set after it.
        setPublish(publish, publishChildren);
        setUseUnitaryNaming(useUnitaryNaming);
        setRestriction(restriction);
        setEquipmentClassification(equipmentClassification);
        save();
    }

    /**
     * Checks each value in turn and returns true at the first difference. For example, if only the
     * icon changed, the reference name, major version and display name checks pass and the icon
     * check returns true. The display name is compared with the current resource string for the
     * given locale.
     */
    private boolean shouldUpdateEquipmentVersion(String referenceName, String majorVersion, String displayName, Locale locale, String icon, boolean useUnitaryNaming, String restriction, int equipmentClassification)
    {
        if (!referenceName.equals(getReferenceName()))
        {
            return true;
        } else if (!majorVersion.equals(getMajorVersion()))
        {
            return true;
        } else if (!displayName.equals(getDisplayName(locale)))
        {
            return true;
        } else if (!icon.equals(getIcon()))
        {
            return true;
        } else if (useUnitaryNaming != isUseUnitaryNaming())
        {
            return true;
        } else if (!restriction.equals(getRestriction()))
        {
            return true;
        } else if (equipmentClassification != getEquipmentClassification())
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public void save()
    {
        try
        {
            EquipmentMapper.save(database, this);
        } catch (DatabaseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete()
    {
        // Starts true and is cleared whenever a child delete reports false; deletion continues
        // through the remaining children rather than stopping at the first failure.
        boolean result = true;
        try
        {
            //delete ICECategories
            for (ICECategoryDef iceCategoryDef : getICECategories())
            {
                if (!iceCategoryDef.delete()) result = false;
            }
            //delete schematics
            List<SchematicDef> schematicDefs = getSchematics();
            for (SchematicDef schematicDef : schematicDefs)
            {
                // The return values of schematic, bacview file, screen, global reference,
                // permission, selection mapping and lon mapping deletes are not checked, so they
                // do not affect result.
                schematicDef.delete();
            }
            //delete bacviewFiles
            List<BacviewFileDef> bacviewFileDefs = getBacviewFiles();
            for (BacviewFileDef bacviewFileDef : bacviewFileDefs)
            {
                bacviewFileDef.delete();
            }

            //delete graphics
            for (GraphicDef graphicDef : getGraphics())
            {
                if (!graphicDef.delete()) result = false;
            }
            //delete Logics
            for (LogicDef logicDef : getLogics())
            {
                if (!logicDef.delete()) result = false;
            }
            //delete attachments
            List<AttachmentDef> attachments = getAttachments();
            for (AttachmentDef attachmentDef : attachments)
            {
                if (!attachmentDef.delete()) result = false;
            }
            //delete parsefiles
            List<ParseFileDef> parseFilesDefs = getParseFiles();
            for (ParseFileDef parseFileDef : parseFilesDefs)
            {
                if (!parseFileDef.delete()) result = false;
            }
            //delete equipmenttouches
            List<EquipmentTouchDef> equipmentTouchDefs = getEquipmentTouches();
            for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefs)
            {
                if (!equipmentTouchDef.delete()) result = false;
            }
            //delete driverusages
            List<DriverUsageDef> driverUsageDefs = getDriverUsages();
            for (DriverUsageDef driverUsageDef : driverUsageDefs)
            {
                if (!driverUsageDef.delete()) result = false;
            }
            //delete ccnproperties
            CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
            if (ccnPropertiesDef != null && !ccnPropertiesDef.delete()) result = false;

            List<BacviewScreenDef> screens = getBacviewScreens();
            if (screens != null)
            {
                for (BacviewScreenDef bacviewScreenDef : screens)
                {
                    bacviewScreenDef.delete();
                }
            }

            //delete any sourcecontrol
            List<SourceControlDef> sourceControlDefs = SourceControlMapper.findAllByParent(database, getID(), getDBTableName());
            for (SourceControlDef sourceControlDef : sourceControlDefs)
            {
                if (!sourceControlDef.delete()) result = false;
            }

            //delete globalicereferences
            List<GlobalICEReferenceDef> globalIceReferences = GlobalICEReferenceMapper.findByEquipmentID(database, this.id);
            for (GlobalICEReferenceDef globalIceReference : globalIceReferences)
            {
                globalIceReference.delete();
            }

            //delete permissions
            List<PermissionsDef> permissionsDefs = getAllPermissions();
            for (PermissionsDef permissionsDef : permissionsDefs)
            {
                permissionsDef.delete();
            }

            //delete selection mapping
            SelectionMappingDef selectionMapping = getSelectionMapping();
            if (selectionMapping != null)
            {
                selectionMapping.delete();
            }

            //delete lonmappings
            List<LonMappingDef> lonMappingDefs = getLonMappings();
            for (LonMappingDef lonMappingDef : lonMappingDefs)
            {
                lonMappingDef.delete();
            }

            //delete equipment
            EquipmentMapper.delete(database, id);

            //delete resources
            ResourceMapper.delete(database, this.resourceID);
        } catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public List<SchematicDef> getSchematics()
    {
        // This and the other list getters query their mapper on every call; nothing is cached on
        // the instance.
        return SchematicMapper.findByEquipmentID(database, id);
    }

    @Override
    public SchematicDef getSchematic(SchematicIdentifier identifier)
    {
        return SchematicMapper.findByEquipmentIDAndSchematicIdentifier(database, id, identifier);
    }

    @Override
    public List<BacviewFileDef> getBacviewFiles()
    {
        return BACViewFileMapper.findByEquipmentID(database, id);
    }

    @Override
    public BacviewFileDef getBacviewFile(BacviewFileIdentifier identifier)
    {
        List<BacviewFileDef> bacviewFileDefs = getBacviewFiles();
        for (BacviewFileDef bacviewFileDef : bacviewFileDefs)
        {
            // Identifiers are compared with ==, so a match needs the same instance; the first
            // match is returned and null when none matches.
            if (bacviewFileDef.getIdentifier() == identifier) return bacviewFileDef;
        }
        return null;
    }

    @Override
    public List<EquipmentTouchDef> getEquipmentTouches()
    {
        return EquipmentTouchMapper.findByEquipmentID(database, id);
    }

    @Override
    public EquipmentTouchDef getEquipmentTouch(EquipmentTouchIdentifier identifier)
    {
        List<EquipmentTouchDef> equipmentTouchDefs = getEquipmentTouches();
        for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefs)
        {
            if (equipmentTouchDef.getIdentifier() == identifier) return equipmentTouchDef;
        }
        return null;
    }

    @Override
    public List<ICECategoryDef> getICECategories()
    {
        return ICECategoryMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<ICECategoryDef> getICECategories(SalPreferences salPreferences)
    {
        // The UI type picks the query: ADMIN returns every category, ENGINEERING only those shown
        // in engineering, and SPEC only those shown in spec. Any other value falls through to
        // null.
        switch (salPreferences.getUiType())
        {
            case ADMIN ->
            {
                return ICECategoryMapper.findByEquipmentID(database, id);
            }
            case ENGINEERING ->
            {
                return ICECategoryMapper.findByEquipmentIDAndShowInEngineering(database, id);
            }
            case SPEC ->
            {
                return ICECategoryMapper.findByEquipmentIDAndShowInSpec(database, id);
            }
        }
        return null;
    }

    @Override
    public List<AttachmentDef> getAttachments()
    {
        return AttachmentMapper.findByEquipment(database, id);
    }

    @Override
    public SelectionMappingDef getSelectionMapping()
    {
        return SelectionMappingMapper.findByEquipment(database, id);
    }

    @Override
    public PermissionsDef getPermissions(PermissionsFileType fileType)
    {
        return PermissionsMapper.findByEquipmentIDAndFileType(database, id, fileType);
    }

    @Override
    public List<PermissionsDef> getAllPermissions()
    {
        return PermissionsMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<LonMappingDef> getLonMappings()
    {
        return LonMappingMapper.findByEquipment(database, id);
    }

    @Override
    public List<BacviewTextDef> getBacviews()
    {
        return BACViewTextMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<BacviewScreenDef> getBacviewScreens()
    {
        // The mapper returns the screens sorted, and copy and delete walk them in that order.
        return BACViewScreenMapper.findByEquipmentIDSorted(database, id);
    }

    @Override
    public BacviewTextDef getBacview(BacviewScreenDef bacviewScreenDef)
    {
        // The text is found by this equipment's id together with the given screen's ID.
        return BACViewTextMapper.findByEquipmentAndScreenID(database, id, bacviewScreenDef.getID());
    }

    /**
     * Returns ALL ICEs associated with this equipment
     */
    @Override
    public List<ICEDef> getICEs()
    {
        // Unlike getICEs(SalPreferences), this queries by equipment id with no category or
        // preference filter.
        return ICEMapper.findICEByEquipmentID(database, id);
    }

    @Override
    public List<ICEDef> getICEs(SalPreferences salPreferences)
    {
        // Gathers ICEs category by category: categories are filtered by the preferences, and each
        // category filters its own ICEs with the same preferences, so the result keeps category
        // order.
        List<ICEDef> iceList = new ArrayList<ICEDef>();
        List<ICECategoryDef> iceCategoryDefs = getICECategories(salPreferences);
        for (ICECategoryDef iceCategoryDef : iceCategoryDefs)
        {
            iceList.addAll(iceCategoryDef.getICE(salPreferences));
        }
        return iceList;
    }

    @Override
    public ICEDef getICE(String referenceName)
    {
        List<ICEDef> ices = getICEs();
        for (ICEDef iceDef : ices)
        {
            // Matching ignores case and the first match wins; a null name always returns null.
            if (referenceName != null && referenceName.equalsIgnoreCase(iceDef.getReferenceName()))
            {
                return iceDef;
            }
        }
        return null;
    }

    @Override
    public List<OptionDef> getOptions()
    {
        return OptionMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<GraphicDef> getGraphics()
    {
        return GraphicMapper.findAllByEquipmentID(database, id);
    }

    @Override
    public GraphicDef getGraphic(GraphicIdentifier identifier)
    {
        List<GraphicDef> graphicDefs = getGraphics();
        for (GraphicDef graphicDef : graphicDefs)
        {
            // Same == identity match as getBacviewFile: first match or null.
            if (graphicDef.getIdentifier() == identifier) return graphicDef;
        }
        return null;
    }

    @Override
    public List<LogicDef> getLogics()
    {
        return LogicMapper.findByEquipmentID(database, id);
    }

    @Override
    public LogicDef getLogic(LogicIdentifier identifier)
    {
        List<LogicDef> logicDefs = getLogics();
        for (LogicDef logicDef : logicDefs)
        {
            // Same == identity match: the first logic whose identifier is this instance, or null.
            if (logicDef.getIdentifier() == identifier) return logicDef;
        }
        return null;
    }

    @Override
    public List<ParseFileDef> getParseFiles()
    {
        return ParseFileMapper.findByEquipmentID(database, id);
    }

    @Override
    public ParseFileDef getParseFile(ParseFileIdentifier identifier)
    {
        List<ParseFileDef> parseFileDefs = getParseFiles();
        for (ParseFileDef parseFileDef : parseFileDefs)
        {
            // Same == identity match: the first parse file whose identifier is this instance, or
            // null.
            if (parseFileDef.getIdentifier() == identifier) return parseFileDef;
        }
        return null;
    }

    @Override
    public List<DriverUsageDef> getDriverUsages()
    {
        return DriverUsageMapper.findByEquipmentID(database, id);
    }

    @Override
    public boolean isUseUnitaryNaming()
    {
        return useUnitaryNaming;
    }

    @Override
    public void setUseUnitaryNaming(boolean useUnitaryNaming)
    {
        this.useUnitaryNaming = useUnitaryNaming;
    }

  @Override
  public int getEquipmentClassification() {
    return equipmentClassification;
  }

  @Override
  public void setEquipmentClassification(int equipmentClassification) {
    this.equipmentClassification = equipmentClassification;
  }

  @Override
    public String toString()
    {
        // Lists every stored field, but not the display name, which lives in the resource store.
        return ("id=" + id +
                " referenceName='" + referenceName + '\'' +
                " equipmentCategoryID=" + equipmentCategoryID +
                " resourceID=" + resourceID +
                " majorVersion='" + majorVersion + '\'' +
                " minorVersion='" + minorVersion + '\'' +
                " sortOrder=" + sortOrder +
                " showInSpec=" + showInSpec +
                " showInEngineering=" + showInEngineering +
                " icon='" + icon + '\'' +
                " publish=" + publish +
                " unitaryNaming=" + useUnitaryNaming +
                " restriction=" + restriction +
                " equipmentClassification=" + equipmentClassification);
    }

  @Override
    public boolean equals(Object object)
    {
        // Accepts any EquipmentDef, not only this class, and returns false for null. Equality
        // covers every stored field, numbers with == and strings through
        // SALDefinitionUtility.areEqual; the display name is not compared.
        if (!(object instanceof EquipmentDef otherObject)) return false;
        return otherObject.getID() == this.id
                && otherObject.getResourceID() == this.resourceID
                && otherObject.getEquipmentCategoryID() == this.equipmentCategoryID
                && otherObject.getSortOrder() == this.sortOrder
                && otherObject.isShowInSpec() == this.showInSpec
                && otherObject.isShowInEngineering() == this.showInEngineering
                && otherObject.isPublish() == this.publish
                && otherObject.isUseUnitaryNaming() == this.useUnitaryNaming
                && SALDefinitionUtility.areEqual(otherObject.getReferenceName(), this.referenceName)
                && SALDefinitionUtility.areEqual(otherObject.getMajorVersion(), this.majorVersion)
                && SALDefinitionUtility.areEqual(otherObject.getMinorVersion(), this.minorVersion)
                && SALDefinitionUtility.areEqual(otherObject.getIcon(), this.icon)
                && SALDefinitionUtility.areEqual(otherObject.getRestriction(), this.restriction)
                && SALDefinitionUtility.areEqual(otherObject.getEquipmentClassification(), this.equipmentClassification);
    }
}
