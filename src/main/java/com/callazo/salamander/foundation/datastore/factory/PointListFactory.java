package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;

import java.util.List;
import java.util.Locale;

/**
 * A Factory to construct a PointList object
 */
public class PointListFactory
{
	/**
	 * Creates a new PointList for the specified equipment & option information
	 *
	 * @param equipmentReferenceName the equipment reference name to load
	 * @param equipmentVersion the equipment version to loads
	 * @param iceReferenceName the ICE reference name to load
	 * @param optionReferenceName the optional option reference name to load
	 * @param salCrossDatabase the Crossband Database
	 * @return a new PointList for the specified equipment & option information
	 */
	public static PointList getPointList(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName,SALCrossDatabase salCrossDatabase)
	{
		// Convenience overload that fixes the locale to English for the point display names.
		return getPointList(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, Locale.ENGLISH, salCrossDatabase);
	}

	/**
	 * Creates a new PointList for the specified equipment & option information
	 *
	 * @param equipmentReferenceName the equipment reference name to load
	 * @param equipmentVersion the equipment version to loads
	 * @param iceReferenceName the ICE reference name to load
	 * @param optionReferenceName the optional option reference name to load
	 * @return a new PointList for the specified equipment & option information
	 */
	public static PointList getPointList(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, Locale locale, SALCrossDatabase salCrossDatabase)
	{
		PointList pointList = new PointList();
		addToPointList(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, pointList, locale, salCrossDatabase);
		return pointList;
	}

	/**
	 * Adds specific equipment & option information to an existing PointList
	 *
	 * @param equipmentReferenceName the equipment reference name to load
	 * @param iceReferenceName the ICE reference name to load
	 * @param optionReferenceName the optional option reference name to load
	 * @param pointList the PointList to add the points to
	 * @param locale The locale for internationalization
	 * @param salCrossDatabase the Crossband Database
	 */
	public static void addToPointList(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, PointList pointList, Locale locale, SALCrossDatabase salCrossDatabase)
	{
		// A null definition adds nothing, leaving pointList unchanged. The points are appended in
		// the definition's order.
		PointListDef pdef = getPointListDef(equipmentReferenceName, equipmentVersion, iceReferenceName, optionReferenceName, salCrossDatabase);
		if (pdef!=null)
		{
			List<PointDef> points = pdef.getPoints();
			for (PointDef pointDef: points)
			{
				String displayName = pointDef.getDisplayName(locale);
				PointType type = pointDef.getType();
				boolean isTrend = pointDef.isTrend();
				boolean isAlarm = pointDef.isAlarm();
				boolean isShowOnGraphic = pointDef.isShowOnGraphic();
				// Only the display name, type and trend, alarm and graphic flags are copied from
				// each point definition.
				pointList.addPoint(displayName, type, isTrend, isAlarm, isShowOnGraphic);
			}
		}
	}

	/**
	 * Returns the appropriate PointListDef for the specified information
	 *
	 * @param equipmentReferenceName the equipment reference name to load
	 * @param iceReferenceName the ICE reference name to load
	 * @param optionReferenceName the optional option reference name to load
     * @return the appropriate PointListDef for the specified information
	 */
	private static PointListDef getPointListDef(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, SALCrossDatabase salCrossDatabase)
	{
		PointListDef pdef = null;
        // The combined version string is split into the major and minor parts used by both lookups
        // below.
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
		// An option's point list takes precedence over the ICE point list. The ICE lookup is also
		// used when the option, or its point list, is not found.
		if (optionReferenceName!=null)
		{
			OptionDef optionDef = OptionMapper.findByReferenceName(salCrossDatabase, optionReferenceName, equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
            if (optionDef != null)
            {
                pdef = optionDef.getPointListDef();
            }
		}

        if(pdef == null)
        {
			// The ICE lookup is assumed to succeed. iceDef is dereferenced without a null check.
			ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(salCrossDatabase, iceReferenceName, equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
			pdef = iceDef.getPointList();
		}
		return pdef;
	}

}
