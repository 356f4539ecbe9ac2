/*
 * Maps configuration-text rows between the database table and ConfigurationTextDef objects, and
 * finds the displayed text for an ICE or option. Creation first stores the XHTML as a resource,
 * then inserts a row that holds that resource's ID, an optional option or ICE link and an
 * identifier. Save and insert share one column list built from the definition. Finders build a
 * select over all columns and pass it to selectSingle or selectMultiple, which run it through
 * runQuery and turn each row into a definition with extractConfigurationTextDef.
 * getConfigurationText goes from reference names to an option or ICE and reads the text for a
 * locale.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ConfigurationTextDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ConfigurationTextIdentifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ConfigurationTextMapper {
    /**
     * Builds a definition from the current row of result, so the caller must already have advanced
     * it with next(). Only the IDs and the identifier are read; the text itself stays in the
     * linked resource.
     */
    public static ConfigurationTextDef extractConfigurationTextDef(final SALCrossDatabase database, Result result) throws DatabaseException {
        ConfigurationTextDefInstance configurationTextDef = new ConfigurationTextDefInstance(database);
        configurationTextDef.setID(result.get(database.configurationTextTable.configurationTextID));
        configurationTextDef.setICEID(result.get(database.configurationTextTable.iceID));
        configurationTextDef.setOptionID(result.get(database.configurationTextTable.optionID));
        configurationTextDef.setResourceID(result.get(database.configurationTextTable.resourceID));

        String identifierString = result.get(database.configurationTextTable.identifier);
        // The column holds the toString form that buildInsertOrUpdateExpression writes, and
        // valueOf turns it back into an identifier.
        ConfigurationTextIdentifier identifier = ConfigurationTextIdentifier.valueOf(identifierString);
        configurationTextDef.setIdentifier(identifier);

        return configurationTextDef;
    }

    /**
     * Creates and stores a new configuration text and returns it with its generated ID set. The
     * option link takes precedence over the ICE link: when both are given only the option is
     * attached, and when both are null neither is.
     */
    public static ConfigurationTextDef createConfigurationTextDef(final SALCrossDatabase database, final Locale locale, final String xhtml,
                                                                  final ICEDef ice, final OptionDef option, final ConfigurationTextIdentifier identifier)
            throws DatabaseException {
        ConfigurationTextDefInstance configurationTextDef = new ConfigurationTextDefInstance(database);

        if (option != null) {
            configurationTextDef.setOption(option);
        } else if (ice != null) {
            configurationTextDef.setICE(ice);
        }

        // The text itself is stored as a resource named after the current time
        String string = "configuration_text_" + Calendar.getInstance().getTimeInMillis();
        // getBytes with no argument encodes the XHTML in the platform default charset. The
        // resource must exist first because the row stores its ID.
        ResourceDef observableResourceDef = ResourceMapper.createResourceDef(database, locale, string, xhtml.getBytes());
        long id = observableResourceDef.getID();
        configurationTextDef.setResourceID(id);

        configurationTextDef.setIdentifier(identifier);

        // The insert runs only after the resource ID and identifier are set, because
        // buildInsertOrUpdateExpression reads them for the new row.
        add(database, configurationTextDef);

        // Runs after the insert, so the row already exists when the equipment versions are bumped.
        configurationTextDef.incrementEquipmentVersions();

        return configurationTextDef;
    }

    /**
     * Inserts the row and copies the generated key back onto the definition, so later save or
     * delete calls address this row.
     */
    private static void add(final SALCrossDatabase database, final ConfigurationTextDefInstance definition) throws DatabaseException {
        Number key = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(key.longValue());
    }

    /**
     * Rewrites every mapped column of the row whose ID matches the definition. The ID is not in
     * the set list, so this call does not change it.
     */
    public static void save(final SALCrossDatabase database, final ConfigurationTextDef definition)
            throws DatabaseException {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition))
                .where(database.configurationTextTable.configurationTextID.eq(definition.getID())));
    }

    /**
     * One column list is shared by insert and update. The identifier must be non-null because its
     * toString value is written.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(
            final SALCrossDatabase database,
            final ConfigurationTextDef definition) {
        return new SetExpression[]{
                database.configurationTextTable.iceID.set(definition.getICEID()),
                database.configurationTextTable.optionID.set(definition.getOptionID()),
                database.configurationTextTable.resourceID.set(definition.getResourceID()),
                database.configurationTextTable.identifier.set(definition.getIdentifier().toString())
        };
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.configurationTextTable.tableSchema)
                .where(database.configurationTextTable.configurationTextID.eq(id)));
    }

    /**
     * Returns every row in no set order, or an empty list if the query fails.
     */
    public static List<ConfigurationTextDef> findAll(SALCrossDatabase database) {
        Query query = database.buildSelect(database.configurationTextTable.allColumns());
        return selectMultiple(database, query);
    }

    public static ConfigurationTextDef findByID(SALCrossDatabase database, long id) {
        Query query = database.buildSelect(database.configurationTextTable.allColumns())
                .where(database.configurationTextTable.configurationTextID.eq(id));
        return selectSingle(database, query);
    }

    /**
     * When several rows share the ICE ID, only the first row returned is mapped.
     */
    public static ConfigurationTextDef findByICE(SALCrossDatabase database, long iceID) {
        Query query = database.buildSelect(database.configurationTextTable.allColumns())
                .where(database.configurationTextTable.iceID.eq(iceID));
        return selectSingle(database, query);
    }

    public static ConfigurationTextDef findByOption(SALCrossDatabase database, long optionID) {
        Query query = database.buildSelect(database.configurationTextTable.allColumns())
                .where(database.configurationTextTable.optionID.eq(optionID));
        return selectSingle(database, query);
    }

    public static ConfigurationTextDef findByResource(SALCrossDatabase database, long resourceID) {
        Query query = database.buildSelect(database.configurationTextTable.allColumns())
                .where(database.configurationTextTable.resourceID.eq(resourceID));
        return selectSingle(database, query);
    }

    /**
     * Returns the text for the given locale, or an empty string when no definition is found.
     * Global lookups go through the global ICE and its option by reference name. Otherwise the
     * option is looked up by reference name and equipment name and version, and the ICE is used
     * only when no option matches. An option that is found but has no text definition gives an
     * empty string; it does not fall back to the ICE.
     */
    public static String getConfigurationText(SALCrossDatabase salCrossDatabase, String equipmentReferenceName, String equipmentMajorVersion, String equipmentMinorVersion, String iceReferenceName, String optionReferenceName, Locale locale, boolean isGlobal) {
        String configurationText = "";

        ConfigurationTextDef configurationTextDef;

        if(isGlobal) {
            ICEDef globalICE = ICEMapper.findGlobalICEByReferenceName(salCrossDatabase, iceReferenceName);

            // The option search is limited to the global ICE's ID, so the option name is resolved
            // inside that ICE.
            OptionDef globalIceOption = OptionMapper.findGlobalIceOptionByReferenceName(salCrossDatabase, optionReferenceName, globalICE.getID());
            if (globalIceOption != null) {
                configurationTextDef = globalIceOption.getConfigurationTextDef();
            } else {
                configurationTextDef = globalICE.getConfigurationTextDef();
            }
        } else {
            OptionDef option = OptionMapper.findByReferenceName(salCrossDatabase, optionReferenceName, equipmentReferenceName, equipmentMajorVersion, equipmentMinorVersion);
            if (option != null) {
                configurationTextDef = option.getConfigurationTextDef();
            } else {
                ICEDef ice = ICEMapper.findByReferenceNameAndVersion(salCrossDatabase, iceReferenceName, equipmentReferenceName, equipmentMajorVersion, equipmentMinorVersion);
                configurationTextDef = ice.getConfigurationTextDef();
            }
        }
        if (configurationTextDef != null) {
            configurationText = configurationTextDef.getConfigurationText(locale);
        }
        return configurationText;
    }

    public static List<ConfigurationTextDef> searchByConfigurationText(SALCrossDatabase database, Locale locale, String searchText) {
        throw new RuntimeException("Not implemented yet! This function requires comparing blobs like strings. XDatabase doesn't have this functionality");
    }

    /**
     * Runs the query and maps at most the first row. No row gives null, and so does a
     * DatabaseException, whose trace is printed.
     */
    private static ConfigurationTextDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            ConfigurationTextDef configurationTextDef = database.runQuery(new QueryTask<ConfigurationTextDef>() {
                @Override
                public ConfigurationTextDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (result.next()) {
                        return extractConfigurationTextDef(database, result);
                    }
                    return null;
                }
            });
            return configurationTextDef;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects every row in query order. On a DatabaseException the trace is printed and an
     * immutable empty list is returned, so callers should not add to the result.
     */
    private static List<ConfigurationTextDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            List<ConfigurationTextDef> definitionList = database.runQuery(new QueryTask<List<ConfigurationTextDef>>() {
                @Override
                public List<ConfigurationTextDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<ConfigurationTextDef> configurationTextDefList = new ArrayList<ConfigurationTextDef>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        ConfigurationTextDef definition = extractConfigurationTextDef(database, result);
                        configurationTextDefList.add(definition);
                    }
                    return configurationTextDefList;
                }
            });
            return definitionList;
        } catch (DatabaseException e1) {
            e1.printStackTrace();
        }

        return Collections.emptyList();
    }
}
