/*
 * Maps formatter names used by report columns to AbstractTypeFormatter subclasses and builds a new
 * instance on each request. It does this by reflection, passing the manager's ReportContext to the
 * class's constructor. The static map is filled once when the class loads, and names not in it
 * fall back to CharacterTypeFormatter. The class also holds the noValue marker, the date and time
 * format keys, and a static helper that selects the list-item elements of a named list.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class TypeFormatterManager {

    private static final CJTrace trace = new CJTrace(TypeFormatterManager.class);

    // Maps format identifiers to the class that can handle those data types:
    private static HashMap formatterClassMap;

    protected ReportContext reportContext;
    /**
     * Returned by ShortAlarmTypeFormatter and ScheduleDescriptionTypeFormatter after they write
     * their output straight to the renderer, in place of text.
     */
    public static String noValue = "__NOVALUE__";

    static {
        // Several names share one class: "flat" and "fullpath" both map to LocationTypeFormatter,
        // and the four date and time keys map to DateTimeFormatter. Any class added here needs a
        // public constructor taking only a ReportContext, since createFormatter looks it up that
        // way.
        formatterClassMap = new HashMap();
        formatterClassMap.put("char", CharacterTypeFormatter.class);
        formatterClassMap.put("flat", LocationTypeFormatter.class);
        formatterClassMap.put("displayName", DisplayNameFormatter.class);
        formatterClassMap.put("shortAlarm", ShortAlarmTypeFormatter.class);
        formatterClassMap.put("lockedValue", LockedValueTypeFormatter.class);
        formatterClassMap.put("scheduleDescription", ScheduleDescriptionTypeFormatter.class);
        formatterClassMap.put("effectiveSchedule", EffectiveScheduleFormatter.class);
        formatterClassMap.put("fullpath", LocationTypeFormatter.class);
        formatterClassMap.put("areapath", AreaPathFormatter.class);
        formatterClassMap.put("refpath", ReferenceNamePathFormatter.class);
        formatterClassMap.put("equname", EquipmentNameFormatter.class);
        formatterClassMap.put("calibrationTable", CalibrationTableFormatter.class);
        formatterClassMap.put("designFlows", DesignFlowsFormatter.class);
        formatterClassMap.put("damperMotor", DamperMotorFormatter.class);
        formatterClassMap.put("descriptionDetail", AuditRecordDescriptionDetailFormatter.class);
        formatterClassMap.put("moduleStatusAndColor", ModuleStatusAndColorFormatter.class);
        formatterClassMap.put("alarmMessageFormatter", AlarmMessageFormatter.class);
        formatterClassMap.put("alarmActionFormatter", AlarmActionFormatter.class);
        formatterClassMap.put("trendSampleIntervalFormatter", TrendSampleIntervalFormatter.class);
        formatterClassMap.put("custom_general", CustomGeneralFormatter.class);
        formatterClassMap.put("custom_number", CustomNumberFormatter.class);
        formatterClassMap.put("checkFormatter", CheckFormatter.class);
        // These keys are compile-time String constants, so their values are available here even
        // though they are declared after this block.
        formatterClassMap.put(TypeFormatterManager.DATE_FORMAT, DateTimeFormatter.class);
        formatterClassMap.put(TypeFormatterManager.TIME_FORMAT, DateTimeFormatter.class);
        formatterClassMap.put(TypeFormatterManager.DATE_TIME_FORMAT, DateTimeFormatter.class);
        formatterClassMap.put(TypeFormatterManager.HOUR_MINUTE_FORMAT, DateTimeFormatter.class);
        formatterClassMap.put("net-address-list", NetworkAddressFormatter.class);
        formatterClassMap.put("color", ColorFormatter.class);
        formatterClassMap.put("alarmDetails", AlarmDetailsFormatter.class);
        formatterClassMap.put("alarmDuration", AlarmDurationFormatter.class);
        formatterClassMap.put("validOrError", ValidOrErrorFormatter.class);
        formatterClassMap.put("multiline", MultiLineFormatter.class);
        formatterClassMap.put("downloadOption", DownloadOptionFormatter.class);
        formatterClassMap.put("alarmAck", AlarmAcknowledgeFormatter.class);
    }

    public TypeFormatterManager(ReportContext reportContext){
        this.reportContext = reportContext;
    }

    /**
     * Looks up formatterName and never caches, so every call returns a fresh instance; curColumn
     * is used only in log and error messages.
     */
    public AbstractTypeFormatter createFormatter(ReportColumn curColumn, String formatterName) throws JDOMException, CJException {
        Class formatterClass = (Class) formatterClassMap.get(formatterName);
        AbstractTypeFormatter typeFormatter = null;
        // A null lookup covers both unknown names and a null formatterName; the column is then
        // formatted as plain character data and a line is logged at info level.
        if (formatterClass == null) {
            // This is a hardcoded default. We may not even have a Type
            // associated with this specific parm/enum. Defaulting to natural conversion,
            // via the Character export format:
        	formatterClass = CharacterTypeFormatter.class;
            trace.info("Unrecognized formatter [" + curColumn.getFormatter() + "]: using the default formatter for this column");
        }
        try {
            // Only a public constructor with exactly one ReportContext parameter is found.
            Constructor constructor = formatterClass.getConstructor(ReportContext.class);
            typeFormatter = (AbstractTypeFormatter) constructor.newInstance(reportContext);
            if (typeFormatter == null) {
                throw new CJException("Unable to create formatter instance for format specifier [" +
                        curColumn.getFormatter() + "]");
            }
        } catch (Exception e) {
            // Every reflection failure, such as a missing constructor, a throwing constructor or a
            // class that is not an AbstractTypeFormatter, leaves as a CJException with the cause
            // attached.
            throw new CJException("Unexpected exception while formatting using [" + curColumn.getFormatter() + "] :" , e);
        }
        return typeFormatter;
    }

    public static List getListItems(String listName, Element listElement) throws CJException {
        List listItemList;
        try {
            XPath listItemListXpath = XPath.newInstance("child::list[@name='" + listName + "']/list-item");
            listItemList = listItemListXpath.selectNodes(listElement);
        } catch (JDOMException e) {
            // Only the message is kept; the JDOMException itself is not attached.
            throw new CJException(e.getMessage());
        }
        return listItemList;
    }

    // These strings are not localized...
    public final static String DATE_FORMAT = "date";
    /**
     * These values also serve as map keys above, so changing one changes which column formatter
     * name selects DateTimeFormatter.
     */
    public final static String TIME_FORMAT = "time";
    public final static String DATE_TIME_FORMAT = "datetime";
    public final static String HOUR_MINUTE_FORMAT = "hh:mm";

}
