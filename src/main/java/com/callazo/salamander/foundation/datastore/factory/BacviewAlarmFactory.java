/*
 * Builds BacviewAlarm objects either from stored alarm definitions, resolving each display name
 * for a given locale, or from dom4j elements read from XML. Both list builders keep the input
 * order and return a new list, which is empty for an empty input.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.project.BacviewAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class BacviewAlarmFactory
{
    public static List<BacviewAlarm> createBacviewAlarmsFromDefinitions(Locale locale, List<BacviewAlarmDef> bacviewAlarmDefs)
    {
        List<BacviewAlarm> bacviewAlarms = new ArrayList<BacviewAlarm>();

        for (BacviewAlarmDef bacviewAlarmDef : bacviewAlarmDefs)
        {
            bacviewAlarms.add(createBacviewAlarmFromDefinition(locale, bacviewAlarmDef));
        }

        return bacviewAlarms;
    }

    public static BacviewAlarm createBacviewAlarmFromDefinition(Locale locale, BacviewAlarmDef bacviewAlarmDef)
    {
        return new BacviewAlarm(bacviewAlarmDef.getAlarmId(),
                                bacviewAlarmDef.getDisplayName(locale),
                                bacviewAlarmDef.isHorn());
    }

    public static List<BacviewAlarm> createBacviewAlarmsFromXML(List<Element> bacviewAlarmElements)
    {
        List<BacviewAlarm> bacviewAlarms = new ArrayList<BacviewAlarm>();

        for (Element bacviewAlarmElement : bacviewAlarmElements)
        {
            String alarmId     = bacviewAlarmElement.attributeValue("alarm_id");
            // The description attribute fills the same constructor slot that definitions fill with
            // a localized display name, so XML alarms carry text that no locale resolved.
            String description = bacviewAlarmElement.attributeValue("description");
            // Boolean.parseBoolean gives true only for the text true in any case, so a missing
            // use_horn attribute, or a value such as yes, turns the horn off.
            boolean useHorn    = Boolean.parseBoolean(bacviewAlarmElement.attributeValue("use_horn"));

            BacviewAlarm bacviewAlarm = new BacviewAlarm(alarmId, description, useHorn);
            bacviewAlarms.add(bacviewAlarm);
        }

        return bacviewAlarms;
    }
}
