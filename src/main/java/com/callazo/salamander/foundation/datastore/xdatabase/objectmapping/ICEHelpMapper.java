package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ICEHelpDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Handles mapping code for the ICEHelp Definition and table objects.
 *
 */
public class ICEHelpMapper {
	
	/**
	 * Extract an IceHelpDef object from a query result.
	 *
	 * @param query
	 * @return an IceHelpDef from the found data.
	 * @throws DatabaseException
	 */
	public static IceHelpDef extractIceHelpDef(final SALCrossDatabase database, final Result query) throws DatabaseException {
		final ICEHelpDefInstance sde = new ICEHelpDefInstance(database);
		sde.setID(query.get(database.iceHelpTable.iceHelpID));
		sde.setICEID(query.get(database.iceHelpTable.iceID));
		sde.setOptionID(query.get(database.iceHelpTable.optionID));
		sde.setResourceID(query.get(database.iceHelpTable.resourceID));
		return sde;
	}
	
	/**
	 * @param database the database
	 * @param locale
	 * @param xHTML the XHTML of the content
	 * @param ice the ICEDef the content is associated with
	 * @param option the OptionDef the content is associated with
	 * @return a newly created IceHelpDef.
	 * @throws DatabaseException
	 */
	public static IceHelpDef createIceHelpDef(final SALCrossDatabase database, final Locale locale, final String xHTML, final ICEDef ice,
											  final OptionDef option) throws DatabaseException {
		final ICEHelpDefInstance iceHelpDef = new ICEHelpDefInstance(database);

		// An option takes precedence: when both are given, only the option is linked and the ICE
		// is ignored; when both are null, neither is linked.
		if (option != null) {
            iceHelpDef.setOption(option);
        }
        else if (ice != null) {
            iceHelpDef.setICE(ice);
        }
	
		// Create a resource that contains the help content and associate it with the new ICEHelp
		final String resourceName = "ice_help_" + Calendar.getInstance().getTimeInMillis();
        // The help XHTML is stored as bytes in the platform default charset, with the generated
        // name as the resource string.
        final ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, resourceName, xHTML.getBytes());
        final long resourceID = resourceDef.getID();
		iceHelpDef.setResourceID(resourceID);

		// The insert must follow setting the resource and the link, because
		// buildInsertOrUpdateExpression reads those fields when building the row.
		add(database, iceHelpDef);
		
		// Update the equipments
		iceHelpDef.incrementEquipmentVersions();
		
		return iceHelpDef;
	}
	
	/**
	 * Add the given ICEHelpDef to database.
	 * 
	 * @param iceHelpDef
	 * @param database
	 * @throws DatabaseException
	 */
	private static void add(final SALCrossDatabase database, final ICEHelpDefInstance iceHelpDef) throws DatabaseException {
		// The generated key from the insert becomes the object's ID so that later saves and
		// deletes can find this row.
		final Number id = database.insert(buildInsertOrUpdateExpression(database, iceHelpDef));
		iceHelpDef.setID(id.longValue());
	}

	/**
	 * Save the given iceHelpDef to the database.
	 * 
	 * @param database
	 * @param iceHelpDef
	 * @throws DatabaseException
	 */
	public static void save(final SALCrossDatabase database, final IceHelpDef iceHelpDef) throws DatabaseException {
		Update update =
			database.buildUpdate(buildInsertOrUpdateExpression(database, iceHelpDef)).where(database.iceHelpTable.iceHelpID.eq(iceHelpDef.getID()));
		database.execute(update);
	}
	
	/**
	 * Build the set of expressions for an insert or update statement.
	 * 
	 * @param iceHelpDef
	 * @return an array of set expressions to set the values of this IceHelpDef in the database.
	 */
	@SuppressWarnings("unchecked")
	private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, final IceHelpDef iceHelpDef) {
		// Shared by insert and update; a field added to IceHelpDef is not persisted unless its
		// column is listed here.
		return new SetExpression[] {
			database.iceHelpTable.iceID.set(iceHelpDef.getICEID()),
			database.iceHelpTable.optionID.set(iceHelpDef.getOptionID()),
			database.iceHelpTable.resourceID.set(iceHelpDef.getResourceID())
		};
	}
	
	/**
	 * Given a IceHelpID number, delete the corresponding IceHelpDef object from the database
	 * 
	 * @param database
	 * @param iceHelpID, the ID of the IceHelpDef object that is to be deleted
	 * @throws DatabaseException
	 */
	public static void delete(final SALCrossDatabase database, final long iceHelpID) throws DatabaseException {
		Update delete = database.buildDelete(database.iceHelpTable.tableSchema).where(database.iceHelpTable.iceHelpID.eq(iceHelpID));
		database.execute(delete);
	}
	
	/**
	 * @param database
	 * @return all of the IceHelpDef objects in the ICEHelp table.
	 */
	public static List<IceHelpDef> findAll(final SALCrossDatabase database) {
		Query query = database.buildSelect(database.iceHelpTable.allColumns());
		return selectMultiple(database, query);
	}

    public static IceHelpDef findByID(final SALCrossDatabase database, final long ID) {
        final Query query = database.buildSelect(database.iceHelpTable.allColumns()).where(database.iceHelpTable.iceHelpID.eq(ID));
        return selectSingle(database, query);
    }

	/**
	 * Find the IceHelpDef object for the given iceID.
	 * 
	 * @param iceID the ICE ID
	 * @return the IceHelpDef with the given iceID or null if not found
	 */
	public static IceHelpDef findByICEID(final SALCrossDatabase database, final long iceID) {
		// If several help rows share this ICE ID, only the first returned is used.
		final Query query = database.buildSelect(database.iceHelpTable.allColumns())
																			.where(database.iceHelpTable.iceID.eq(iceID));
		return selectSingle(database, query);
	}

	/**
	 * Find the IceHelpDef object for the given optionID.
	 * 
	 * @param optionID the ICE option ID
	 * @return the IceHelpDef with the given optionID or null if not found
	 */
	public static IceHelpDef findByOptionID(final SALCrossDatabase database, final long optionID) {
		final Query query = database.buildSelect(database.iceHelpTable.allColumns())
																			.where(database.iceHelpTable.optionID.eq(optionID));
		return selectSingle(database, query);
	}

	/**
	 * Finds the IceHelpDef with the given resourceID
	 * 
	 * @param resourceID
	 * @return the corresponding IceHelpDef or null if not found
	 */
	public static IceHelpDef findByResourceID(final SALCrossDatabase database, final long resourceID) {
		final Query query = database.buildSelect(database.iceHelpTable.allColumns())
																			.where(database.iceHelpTable.resourceID.eq(resourceID));
		return selectSingle(database, query);
	}

    /**
	 * Returns the XHTML content that corresponds to the given data.
	 * 
	 * @param database
	 * @param equipmentReferenceName the equipment reference name
	 * @param equipmentMajorVersion the equipment major version
	 * @param equipmentMinorVersion the equipment minor version
	 * @param iceReferenceName the ICE reference name
	 * @param optionReferenceName the ICE option reference name
	 * @param locale
	 * @param isGlobal true if the content is for a global ICE, false otherwise
	 * @return the XHTML content that corresponds to the given data
	 */
	public static String getIceHelp(final SALCrossDatabase database, final String equipmentReferenceName, final String equipmentMajorVersion,
	                                final String equipmentMinorVersion, final String iceReferenceName, final String optionReferenceName,
	                                final Locale locale, final boolean isGlobal) {
		String iceHelpContent = "";
		IceHelpDef iceHelp;
		
		// For a global ICE the lookup ignores the equipment name and versions and searches the
		// global structure only; the ICE must exist, since its ID is read without a null check.
		if (isGlobal) {
			// first, attempt to find a IceHelpDef in the global ICE/Option structure
			final ICEDef globalICE = ICEMapper.findGlobalICEByReferenceName(database, iceReferenceName);
			final OptionDef option =
				OptionMapper.findGlobalIceOptionByReferenceName(database, optionReferenceName, globalICE.getID());
			// Help attached to the matching option wins; otherwise the ICE's own help is used.
			if (option != null) {
				iceHelp = option.getIceHelpDef();
			} else {
				iceHelp = globalICE.getIceHelpDef();
			}
		} else {
			// first, attempt to find a IceHelpDef using the given equipment reference name and version, and option reference name
			final OptionDef option =
				OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, equipmentMajorVersion, equipmentMinorVersion);
			
			if (option != null) {
				iceHelp = option.getIceHelpDef();
			} else {
				// When no option matches, the ICE is looked up by name within the given equipment
				// version and is dereferenced without a null check.
				final ICEDef ice = ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName,
						equipmentMajorVersion, equipmentMinorVersion);
				iceHelp = ice.getIceHelpDef();
			}
		}

		// An empty string, not null, is returned when no help definition is found.
		if (iceHelp != null) {
			iceHelpContent = iceHelp.getHelpText(locale);
		}

		return iceHelpContent;
	}
	
	/**
	 * @param database
	 * @param query
	 * @return a single IceHelpDef object based on the given query.
	 */
	private static IceHelpDef selectSingle(final SALCrossDatabase database, final Query query) {
		try {
			return database.runQuery(new QueryTask<IceHelpDef>() {
				@Override
				public IceHelpDef execute(final DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					final Result result = databaseReadAccess.execute(query);
					// Only the first row is read, so one help definition comes back even when
					// several rows match.
					if (result.next()) return extractIceHelpDef(database, result);
					else return null;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		// Reached only after a printed database error, so callers see null for both a failure and
		// no match.
		return null;
	}
	
	/**
	 * @param database
	 * @param query
	 * @return a list of IceHelpDef objects from the given query
	 */
	private static List<IceHelpDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		try {
			return database.runQuery(new QueryTask<List<IceHelpDef>>() {
				@Override
				public List<IceHelpDef> execute(final DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					final List<IceHelpDef> iceHelpDefs = new ArrayList<>();
					final Result result = databaseReadAccess.execute(query);
					while (result.next()) {
						final IceHelpDef iceHelpDef = extractIceHelpDef(database, result);
						iceHelpDefs.add(iceHelpDef);
					}
					return iceHelpDefs;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		// An empty immutable list signals a database error here, which callers cannot tell from no
		// rows.
		return Collections.emptyList();
	}
}
