/*
 * Holds the registry of property roles. Each static constant is built by passing the shared list
 * to its constructor, and the constructors shown in this package append themselves, so the list
 * fills in declaration order while the class initializes. get searches that list by key, ignoring
 * case. listAllWellKnownProperties returns a sorted copy. Nothing in this class removes entries.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WellKnownPropertyConstants {

    /**
     * This field must stay declared above the constants. Static fields initialize in textual
     * order, so moving it below them would pass null to every constructor and make class
     * initialization fail with NullPointerException.
     */
    private static List<WellKnownProperty> constants = new ArrayList<WellKnownProperty>();

    /**
     * Does a linear search on getName, ignoring case, and returns the first match or null. A null
     * or unknown name yields null, since equalsIgnoreCase(null) is false. Calling get forces class
     * initialization first, so the list is full before the search runs. Example: get("Object-ID")
     * returns OBJECT_ID unless an earlier entry also has the key object-id.
     */
    public static WellKnownProperty get(String _propertyName)
    {
        WellKnownProperty wellKnownProperty = null;

        // The loop stops as soon as an entry passes the name check, so a later entry never
        // overwrites a found match.
        for(Iterator<WellKnownProperty> iterator = constants.iterator(); iterator.hasNext() && wellKnownProperty == null;)
        {
            wellKnownProperty = iterator.next();
            // A non-match resets the variable to null. That keeps the loop going, and it makes the
            // method return null when no entry matches.
            if (!wellKnownProperty.getName().equalsIgnoreCase(_propertyName))
            {
                wellKnownProperty = null;
            }
        }
        return wellKnownProperty;
    }

    /**
     * Declaration order sets registration order. That order decides which role get returns when
     * keys are shared, and the order of roles with equal labels in the sorted listing.
     */
    public final static WellKnownProperty DISPLAY_NAME = new DisplayNameWellKnownProperty(constants);
    public final static WellKnownProperty DESCRIPTION = new DescriptionWellKnownProperty(constants);
    public final static WellKnownProperty PROPERTY_PAGE_TEXT = new PropertyPageTextWellKnownProperty(constants);
    public final static WellKnownProperty HIDDEN_PROPERTY_PAGE_TEXT = new HiddenPropertyPageTextWellKnownProperty(constants);
    public final static WellKnownProperty EDIT_PRIVILEGE = new EditPrivilegeWellKnownProperty(constants);
    public final static WellKnownProperty OBJECT_ID = new ObjectIDWellKnownProperty(constants);
    public final static WellKnownProperty OBJECT_NAME = new ObjectNameWellKnownProperty(constants);
    public final static WellKnownProperty DATE = new DateWellKnownProperty(constants);
    public final static WellKnownProperty TIME = new TimeWellKnownProperty(constants);
    public final static WellKnownProperty SCHEDULE_CATEGORY = new ScheduleCategoryWellKnownProperty(constants);
    public final static WellKnownProperty IONumber = new IONumberWellKnownProperty(constants);
    public final static WellKnownProperty TREND_ENABLE = new TrendEnableWellKnownProperty(constants);
    public final static WellKnownProperty IS_ALARM_SOURCE = new IsAlarmSourceWellKnownProperty(constants);
    public final static WellKnownProperty ALARM_ENABLED = new AlarmEnabledWellKnownProperty(constants);
    public final static WellKnownProperty ALARM_HIGH_LIMIT_ENABLED = new AlarmHighLimitEnabledWellKnownProperty(constants);
    public final static WellKnownProperty ALARM_LOW_LIMIT_ENABLED = new AlarmLowLimitEnabledWellKnownProperty(constants);
    public final static WellKnownProperty NETWORK_VISIBLE = new NetworkVisibleEnabledWellKnownProperty(constants);
    public final static WellKnownProperty POTENTIAL_ALARM_SOURCE = new PotentialAlarmSourceWellKnownProperty(constants);
    public final static WellKnownProperty RETURN_TO_NORMAL = new ReturnToNormalWellKnownProperty(constants);
    public final static WellKnownProperty FAULT_ENABLE = new FaultEnableWellKnownProperty(constants);
    public final static WellKnownProperty UNITS = new UnitsWellKnownProperty(constants);
    public final static WellKnownProperty ALARM_TEXT = new AlarmTextWellKnownProperty(constants);
    public final static WellKnownProperty ALARM_RETURN_TO_NORMAL_TEXT = new AlarmReturnToNormalWellKnownProperty(constants);
    public final static WellKnownProperty ACTIVE_TEXT = new ActiveTextWellKnownProperty(constants);
    public final static WellKnownProperty INACTIVE_TEXT = new InactiveTextWellKnownProperty(constants);
    public final static WellKnownProperty IO_TYPE = new IOTypeWellKnownProperty(constants);
    public final static WellKnownProperty LOCKED = new LockedWellKnownProperty(constants);
    public final static WellKnownProperty POLARITY = new PolarityWellKnownProperty(constants);
    public final static WellKnownProperty SENSOR_TYPE = new SensorTypeWellKnownProperty(constants);
    public final static WellKnownProperty ACTUATOR_TYPE = new ActuatorTypeWellKnownProperty(constants);
    public final static WellKnownProperty INTERVAL_ENABLE = new IntervalEnableWellKnownProperty(constants);
    public final static WellKnownProperty LOCKED_VALUE = new LockedValueWellKnownProperty(constants);
    public final static WellKnownProperty EXPANDER_NUMBER = new ExpanderNumberWellKnownProperty(constants);
    public final static WellKnownProperty SAMPLE_INTERVAL = new SampleIntervalWellKnownProperty(constants);
    public final static WellKnownProperty TREND_BUFFER_SIZE = new TrendBufferSizeWellKnownProperty(constants);
    public final static WellKnownProperty HISTORICAL_TRENDING_ENABLE = new HistoricalTrendingEnableWellKnownProperty(constants);
    public final static WellKnownProperty DAYS_TO_KEEP_HISTORICAL_TRENDS = new DaysToKeepHistoricalTrendsWellKnownProperty(constants);
    public final static WellKnownProperty RNET_ENABLED = new RnetEnabledWellKnownProperty(constants);
    public final static WellKnownProperty INTRINSIC_RNET_TAG = new IntrinsicRnetTagWellKnownProperty(constants);
    public final static WellKnownProperty RNET_DISPLAY_ORDER = new RnetDisplayOrderWellKnownProperty(constants);
    public final static WellKnownProperty COV_ENABLE = new CovEnableWellKnownProperty(constants);
    /**
     * A new role must be constructed here with the constants list to be found by get or listed. A
     * role built with any other list is invisible to both methods.
     */
    public final static WellKnownProperty COV_INCREMENT = new CovIncrementWellKnownProperty(constants);

    /**
     * Copies the registry before sorting, so the shared list keeps the registration order that get
     * relies on. Roles are sorted by their toString label, ignoring case, and Collections.sort is
     * stable. Example: the labels Locked, buffer-size and Units sort as buffer-size, Locked,
     * Units.
     */
    public static List<WellKnownProperty> listAllWellKnownProperties()
    {
        List<WellKnownProperty> propertyList = new ArrayList<WellKnownProperty>(constants);

        Collections.sort( propertyList, new Comparator<WellKnownProperty>()
        {
            public int compare(WellKnownProperty _p1, WellKnownProperty _p2)
            {
                // Labels can differ from keys; for example, schedule-category sorts by its label,
                // Time Clock Schedule Category.
                return _p1.toString().compareToIgnoreCase(_p2.toString());
            }
        });
        return propertyList;
    }
}
