package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.api.service.SalamanderEquipmentItem;
import com.callazo.salamander.api.service.SalamanderService;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.FileConnection;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Static factory that builds equipment menus either from the cross database or from an XML menu
 * definition. Every group and item is created through the one shared SalamanderService.
 */
public class MenuFactory implements PDDConstants
{
    /**
     * Resolved once when the class loads, so every menu built by this class goes through the same
     * service instance.
     */
    private static final SalamanderService salamanderService = SalamanderServiceProvider.instance().provide();

    /**
     * Gets the equipment menu
     * @param salCrossDatabase the Crossband Database
     * @param sp the Salamander preference
     * @param showVersionOnMenu true if version is displayed on menu item; false otherwise.
     * @return List of the equipment menu
     */
    public static List<SalamanderEquipmentGroup> getEquipmentMenu(SALCrossDatabase salCrossDatabase,
                                                                  SalPreferences sp,
                                                                  boolean showVersionOnMenu)
    {
        List<SalamanderEquipmentGroup> equipmentGroupList = new Vector<SalamanderEquipmentGroup>();
        Locale locale = sp.getLocale();
        // A null ClassificationSet means no category filtering, because showCategoryOnMenu treats
        // null as "every category is allowed".
        loadEquipmentMenu(equipmentGroupList, null, locale, salCrossDatabase, sp, showVersionOnMenu);
		// Only the SPEC UI gets the "Custom Equipment" entry. It is added after the database
		// groups so it can join an existing "miscellaneous" group rather than duplicate it.
		if(sp.getUiType() == SalPreferences.UiType.SPEC)
        	addCustomEquipment(equipmentGroupList);
        return equipmentGroupList;
    }

    /**
     * Gets the equipment menu
     * @param salCrossDatabase the Crossband Database
     * @param cs the classification set
     * @param locale the language Locale
     * @param sp the Salamander preference
     * @param showVersionOnMenu true if version is displayed on menu item; false otherwise.
     * @return List of the equipment menu
     */
    public static List<SalamanderEquipmentGroup> getEquipmentMenu(SALCrossDatabase salCrossDatabase,
                                                                  ClassificationSet cs,
                                                                  Locale locale,
                                                                  SalPreferences sp,
                                                                  boolean showVersionOnMenu)
    {
        List<SalamanderEquipmentGroup> equipmentGroupList = new Vector<SalamanderEquipmentGroup>();
        loadEquipmentMenu(equipmentGroupList, cs, locale, salCrossDatabase, sp, showVersionOnMenu);
        // Same SPEC-only step as the other overload. An empty or null classification set still
        // shows all categories.
        if(sp.getUiType() == SalPreferences.UiType.SPEC)
    		addCustomEquipment(equipmentGroupList);
        return equipmentGroupList;
    }

    /**
     * Populates menu list by equipment category
     * @param equipmentGroupList the List to populate
     * @param cs the ClassificationSet
     * @param locale the language Locale
     * @param salCrossDatabase the Crossband Database
     * @param sp the Salamander preference
     * @param showVersionOnMenu true if version is displayed on menu item; false otherwise.
     */
    private static void loadEquipmentMenu(List<SalamanderEquipmentGroup> equipmentGroupList,
                                          ClassificationSet cs,
                                          Locale locale,
                                          SALCrossDatabase salCrossDatabase,
                                          SalPreferences sp,
                                          boolean showVersionOnMenu)
    {
        List<EquipmentCategoryDef> categories;
        // Internal connections only list published categories. External connections list every
        // category.
        if (salCrossDatabase.getSal().isInternal())
            categories = EquipmentCategoryMapper.findAllPublishedSorted(salCrossDatabase);
        else
            categories = EquipmentCategoryMapper.findAllSorted(salCrossDatabase);

        for (EquipmentCategoryDef categoryDef: categories)
        {
            // Categories with no equipment for these preferences are skipped entirely. A shown
            // category can still end up as an empty group if none of its equipment passes the
            // publish check below.
            if (showCategoryOnMenu(categoryDef, cs, sp))
            {
                String menuName = categoryDef.getDisplayName(locale);
                List<SalamanderEquipmentItem> equipmentItemList = new Vector<SalamanderEquipmentItem>();
                List<EquipmentDef> equipmentList = categoryDef.getEquipment(sp);
                for (EquipmentDef equipmentDef: equipmentList)
                {
                    // On an internal connection an item needs its publish flag set. On an external
                    // connection every item is listed regardless of that flag.
                    if ( isInternalAndPublished(salCrossDatabase, equipmentDef) || isExternal(salCrossDatabase)) {
                    	populateEquipmentMenuItem(locale, showVersionOnMenu, equipmentItemList, equipmentDef);
                    }
                }
                String menuReference = categoryDef.getReferenceName();
                SalamanderEquipmentGroup group = salamanderService.createEquipmentGroup(menuReference, menuName, equipmentItemList);
                equipmentGroupList.add(group);
            }
        }

    }

    /**
     * Creates and adds item to the list of equipment MenuItems
     *
     * @param locale the Locale
     * @param showVersionOnMenu true if version is displayed on menu item; false otherwise.
     * @param equipmentItemList the list of equipment MenuItems
     * @param equipmentDef the equipment specification definition
     */
    private static void populateEquipmentMenuItem(Locale locale, boolean showVersionOnMenu,
                                                  List<SalamanderEquipmentItem> equipmentItemList,
                                                  EquipmentDef equipmentDef)
    {
        String equipReference = equipmentDef.getReferenceName();
        String equipName = equipmentDef.getDisplayName(locale);
        // The version string shown on the item is built from the definition's major and minor
        // parts, whether or not showVersionOnMenu is set. The flag is only passed along to the
        // item.
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());
        String equipVersion = versionHandler.getFullVersion();
        String restriction = equipmentDef.getRestriction();
        // Equipment without a reference name is dropped, because the reference name is what
        // identifies the item.
        if(showEquipmentOnMenu(equipReference))
        {
            SalamanderEquipmentItem item = salamanderService.createEquipmentItem(equipReference, equipName, equipVersion, showVersionOnMenu, restriction);
            equipmentItemList.add(item);
        }
    }

    /**
     * Returns true if we are in the external version of the application
     * @param salCrossDatabase the Crossband Database
     * @return true if we are in the external version of the application
     */
    private static boolean isExternal(SALCrossDatabase salCrossDatabase)
    {
        return !salCrossDatabase.getSal().isInternal();
    }

    /**
     * Returns true if we are in the internal version of the application, and the equipment is published
     * @param salCrossDatabase the Crossband Database
     * @param equipmentDef the Equipment Definition to evaluate
     * @return true if we are in the internal version of the application, and the equipment is published
     */
    private static boolean isInternalAndPublished(SALCrossDatabase salCrossDatabase, EquipmentDef equipmentDef)
    {
        return salCrossDatabase.getSal().isInternal() && equipmentDef.isPublish();
    }

    /**
     * Gets true if a category menu should be displayed.
     * @param categoryDef the EquipmentCategory definition
     * @param cs the ClassificationSet
     * @param sp SalPreferences based on the ui type
     * @return true if a category menu should be displayed. False otherwise.
     */
    private static boolean showCategoryOnMenu(EquipmentCategoryDef categoryDef, ClassificationSet cs, SalPreferences sp)
    {
        // Calls getEquipment(sp) again. The loop in loadEquipmentMenu repeats the same call, so
        // the list is fetched twice per category.
        boolean hasEquipment = categoryDef.getEquipment(sp).size() != 0;
        boolean isInClassificationSet = true;
        // Classification membership is matched on the category reference name, case-sensitively.
        // An empty set counts as no filter.
        if(cs != null && !cs.getClassifications().isEmpty())
            isInClassificationSet = cs.getClassifications().contains(categoryDef.getReferenceName());
        return hasEquipment && isInClassificationSet;
    }

    /**
     * True if the equipment has a reference name
     * @param equipmentType the equipment reference name
     * @return true if the equipment reference name is not null
     */
    private static boolean showEquipmentOnMenu(String equipmentType)
    {
        return equipmentType != null;
    }

    /**
     * Populates the equipment menu with "Custom Equipment".
     *
     * @param equipmentGroupList the List of MenuGroups to populate.
     */
    public static void addCustomEquipment(List<SalamanderEquipmentGroup> equipmentGroupList)
    {
        List<SalamanderEquipmentItem> equipmentItemList = new Vector<SalamanderEquipmentItem>();
        SalamanderEquipmentItem customItem = salamanderService.createEquipmentItem("custom", // Reference name
                                                                                  "Custom Equipment", // Display name
                                                                                  null, // Version
                                                                                  false, // Show version
                                                                                  "");
        equipmentItemList.add(customItem);
        // Matched case-insensitively, so a database group named "Miscellaneous" in any casing
        // receives the custom item. A new group is created only when none exists.
        SalamanderEquipmentGroup miscellaneous = findEquipmentGroup("miscellaneous", equipmentGroupList);
        if(miscellaneous != null) {
            // In this branch equipmentItemList is discarded. The item goes straight into the
            // existing group.
            miscellaneous.addMenuItem(customItem);
        }
        else{
            miscellaneous = salamanderService.createEquipmentGroup("miscellaneous", "Miscellaneous", equipmentItemList);
            equipmentGroupList.add(miscellaneous);
        }
    }

    /**
     * Gets the equipment menu from xml definition
     * @param fileConnection the FileConnection
     * @param menuElement the Equipment_Menu
     * @param uiType the UiType.
     * @return the equipment menu
     */
    public static List<SalamanderEquipmentGroup> getEquipmentMenuFromDefinition(FileConnection fileConnection, Element menuElement,
                                                                                SalPreferences.UiType uiType)
    {
        List<SalamanderEquipmentGroup> equipmentGroupList = new Vector<SalamanderEquipmentGroup>();
        boolean showVersionInMenu = fileConnection.getConnectionInfo().shouldShowEquipmentVersionInMenu();
        // A null menu element yields an empty list. The ClassificationSet overload has no such
        // guard.
        if(menuElement != null){
            List<Element> menuGroupElementList = menuElement.elements("menugroup");
            for(Element menuGroupElement : menuGroupElementList){
                List<Element> menuItemElementList = menuGroupElement.elements("menuitem");
                List<SalamanderEquipmentItem> equipmentItemList = createMenuItems(menuItemElementList, uiType, showVersionInMenu);
                // Groups whose items were all filtered out by UI type are left out. The group
                // attributes are only read for groups that will be kept.
                if(equipmentItemList.size() > 0) {
                    String menuGroupDisplayName = menuGroupElement.attributeValue("display_name");
                    String menuGroupReferenceName = menuGroupElement.attributeValue("reference_name");
                    ConnectionInfo connectionInfo = fileConnection.getConnectionInfo();
                    // This overload of createEquipmentGroup also takes the connection's SAL ID.
                    // The database-built menu does not pass it.
                    SalamanderEquipmentGroup equipmentGroup = salamanderService.createEquipmentGroup(connectionInfo.getSalID(), menuGroupReferenceName,
                                                                                                     menuGroupDisplayName, equipmentItemList);
                    equipmentGroupList.add(equipmentGroup);
                }
            }
        }
        return equipmentGroupList;
    }

    /**
     * Gets the equipment menu from Equipment Definition
     * @param fileConnection the FileConnection
     * @param menuElement the Equipment_Menu
     * @param cs the ClassificationSet for specified connection
     * @param locale the Locale
     * @param uiType the UiType.
     * @return the equipment menu
     */
    public static List<SalamanderEquipmentGroup> getEquipmentMenuFromDefinition(FileConnection fileConnection, Element menuElement,
                                                                                ClassificationSet cs, Locale locale, SalPreferences.UiType uiType)
    {
       List<SalamanderEquipmentGroup> equipmentGroupList = new Vector<SalamanderEquipmentGroup>();
        boolean showVersionInMenu = fileConnection.getConnectionInfo().shouldShowEquipmentVersionInMenu();
        // menuElement and cs must both be non-null here, since neither is checked.
        List<Element> menuGroupElementList = menuElement.elements("menugroup");
        for(Element menuGroupElement:menuGroupElementList){
            List<Element> menuItemElementList = menuGroupElement.elements("menuitem");
            List<SalamanderEquipmentItem> equipmentItemList = createMenuItems(menuItemElementList, uiType, showVersionInMenu);
            if(equipmentItemList.size() > 0) {

                String menuGroupDisplayName = menuGroupElement.attributeValue("display_name");
                String menuGroupReferenceName = menuGroupElement.attributeValue("reference_name");

                // Unlike the database menu, an empty classification set hides every group, because
                // membership is always required. The locale parameter is never used.
                if(cs.getClassifications().contains(menuGroupReferenceName)){
                    ConnectionInfo connectionInfo = fileConnection.getConnectionInfo();
                    SalamanderEquipmentGroup equipmentGroup = salamanderService.createEquipmentGroup(connectionInfo.getSalID(), menuGroupReferenceName, menuGroupDisplayName,
                                                                                                     equipmentItemList);
                    equipmentGroupList.add(equipmentGroup);
                }
            }
        }
        return equipmentGroupList;
    }

    /**
     * Creates equipment menu item specified xml element
     * @param menuItemElements Menu Item Element
     * @param uiType Selected UiType
     * @param showVersionInMenu Shows equipment version in menu display name when true
     * @return the created equipment menu item
     */
    public static List<SalamanderEquipmentItem> createMenuItems(List<Element> menuItemElements, SalPreferences.UiType uiType, boolean showVersionInMenu)
    {
         List<SalamanderEquipmentItem> equipmentItemList = new ArrayList<SalamanderEquipmentItem>();
        for(Element menuItemElement:menuItemElements){
            String menuItemDisplayName = menuItemElement.attributeValue("display_name");
            String menuItemReferenceName = menuItemElement.attributeValue("reference_name");
            // Major version defaults to "" when the attribute is absent. The minor part comes from
            // the "version" attribute and may be null.
            EquipmentVersion versionHandler = new EquipmentVersion(menuItemElement.attributeValue("major_version", ""),
                                                  menuItemElement.attributeValue("version"));
            String menuItemVersion = versionHandler.getFullVersion();
            // A missing or unrecognised attribute parses as false, so the item is hidden from that
            // UI unless the flag is explicitly "true".
            boolean showInEngineering = Boolean.parseBoolean(menuItemElement.attributeValue("show_in_engineering"));
            boolean showInSpec = Boolean.parseBoolean(menuItemElement.attributeValue("show_in_spec"));
            String restriction = menuItemElement.attributeValue("restriction", "");

            // ADMIN counts as both SPEC and ENGINEERING, so it sees an item flagged for either
            // one. Any other UI type sees no XML items.
            boolean handlesSpec = uiType == SalPreferences.UiType.SPEC || uiType == SalPreferences.UiType.ADMIN;
            boolean handlesEngineering = uiType == SalPreferences.UiType.ENGINEERING || uiType == SalPreferences.UiType.ADMIN;
            if((handlesSpec && showInSpec) || (handlesEngineering && showInEngineering)){
                SalamanderEquipmentItem item = salamanderService.createEquipmentItem(menuItemReferenceName, menuItemDisplayName,
                        menuItemVersion, showVersionInMenu, restriction);
                equipmentItemList.add(item);
            }
        }
        return equipmentItemList;
    }


    /**
     * Finds an equipment group by reference name, ignoring case
     * @param referenceName the group reference name to look for
     * @param equipmentGroups the groups to search
     * @return the matching group, or null if none matches
     */
    private static SalamanderEquipmentGroup findEquipmentGroup(String referenceName, List<SalamanderEquipmentGroup> equipmentGroups)
    {
        // A null reference name never matches. Group reference names that are null are skipped
        // safely by equalsIgnoreCase.
        if(referenceName != null) {
            for (SalamanderEquipmentGroup equipmentGroup : equipmentGroups) {
                if(referenceName.equalsIgnoreCase(equipmentGroup.getReferenceName())){
                    return equipmentGroup;
                }
            }
        }
        return null;
    }
}
