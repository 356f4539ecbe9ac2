/*
 * Supplies the event template and category for bit alarms, both taken from the event record's
 * alert id. The template name is the alert id itself, and its node is looked up under
 * #eventtemplates/bacnet; if that fails, the record is switched to alert_auto. The category comes
 * from the "<alertId>.category" alert property, but only if a node of that name exists under the
 * event-categories node. Otherwise the alert id's first letter picks general alarm or general
 * message, and anything else gives "unknown". Flag getters and setters throw
 * UnsupportedOperationException, and the static getAllBitCategories opens and closes its own
 * session.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class CMnetBitAdapter extends EventAdapter {
    /**
     * Shared by all instances; every log call is guarded by trace.general, so message strings are
     * only built when general tracing is on.
     */
    private final static CJTrace trace = new CJTrace(CMnetBitAdapter.class);

    protected CMnetBitAdapter(CoreDataSession session, CoreEventRecord record) {
        super(session, record);
    }

    /**
     * Used only when there is no event record to take an alert id from.
     */
    protected String getDefaultTemplate() {
        return "cmnet_unknown";
    }

    /**
     * Both alarm-source methods defer to the record-based lookups, so the two paths always agree.
     */
    protected String getTemplateFromAlarmSource() {
        return getTemplate();
    }

    protected String getCategoryFromAlarmSource() {
        return getCategory();
    }

    /**
     * The alert id is returned unchanged as the template name, so "A12" maps to a node named
     * "A12".
     */
    protected String getTemplate() {
        if (eventRecord != null) {
            String strEventTemplate = eventRecord.getAlertId();
            return strEventTemplate;
        } else {
            if (trace.general)
                trace.info("Template for bit alarm " + alarmSource + " is unknown. Using default.");
            return getDefaultTemplate();
        }
    }

    /**
     * The name is appended to the path with no escaping, so a name holding path syntax can make
     * evalToNode throw and lead to the fallback.
     */
    protected CoreNode getTemplateNode(String templateRefName) {
        try {
            return session.getRoot().evalToNode("#eventtemplates/bacnet/" + templateRefName);
        } catch (CoreExpressionException e) {
            // template not found, fall back to the generic alert template
            CoreNode tmp = session.getExpectedNode("#eventtemplates/bacnet/alert_auto");
            // Rewrites the record's template so that its stored name matches the alert_auto node
            // actually returned.
            if (eventRecord != null) eventRecord.setTemplate("alert_auto");
            return tmp;
        }
    }

    /**
     * Resolution order: a valid category property, then the alert id's first letter, then the
     * literal "unknown".
     */
    protected String getCategory() {

        if (eventRecord != null) {
            String strEventTemplate = eventRecord.getAlertId();
            try {
                //first, check to see if there's a category defined for this event
                Properties alertInfo = EventFieldCode.getLatestAlertProperties();
                String key = strEventTemplate + ".category";
                String val = alertInfo.getProperty(key);
                if (val != null) {
                    // The value is lowercased before the node check, but the property key keeps
                    // the alert id's own case.
                    val = val.toLowerCase();

                    // With no alarm source there is no session to check the value against, so it
                    // is logged and the prefix rule is used.
                    if (alarmSource == null) {
                        if (trace.general)
                            trace.info("Alarm source is null so we can't look up for matching category for " + val + ". Defaulting to standard template for " + strEventTemplate + ". Event info=" + eventRecord.getMessageText());
                    } else if (alarmSource.getSession().getExpectedNode(RefName.EVENT_CATEGORIES).hasChild(val))
                        return val.toLowerCase();

                }
            } catch (IOException e) {
            }

            // Example with no usable property: "A301" and "a301" give the general-alarm category,
            // "M7" gives general message, and "X9" falls through to "unknown".
            if (strEventTemplate.toLowerCase().startsWith("a")) return RefName.EVENT_CAT_GENERAL_ALARM.toString();
            if (strEventTemplate.toLowerCase().startsWith("m")) return RefName.EVENT_CAT_GENERAL_MESSAGE.toString();
        }

        if (trace.general) trace.info("Category for bit alarm " + alarmSource + " is unknown.");
        return "unknown";
    }

    /**
     * The result always starts with the general-message and general-alarm categories. Distinct
     * lowercase category property values that exist as category nodes are appended after them.
     */
    public static List getAllBitCategories() {
        List categories = new ArrayList(2);
        categories.add(RefName.EVENT_CAT_GENERAL_MESSAGE.toString());
        categories.add(RefName.EVENT_CAT_GENERAL_ALARM.toString());
        // Kept outside the try so the finally block can close it; it stays null if opening fails.
        CoreDataSession session = null;
        try {

            Properties alertInfo = EventFieldCode.getLatestAlertProperties();

            session = CoreDataSession.open();
            CoreNode templateBase = session.getExpectedNode(RefName.EVENT_CATEGORIES);

            // Every property key is scanned, but only keys ending in ".category" contribute.
            Iterator iter = alertInfo.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (key.endsWith(".category")) {
                    String val = alertInfo.getProperty(key);
                    if (val != null) {
                        val = val.toLowerCase();
                        // Values "Fire" and "fire" both become "fire" and are added once; values
                        // with no category node are skipped.
                        if (!categories.contains(val) && templateBase.hasChild(val)) {
                            categories.add(val);
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (CoreDatabaseException e) {
            // On a session failure the list built so far is still returned.
            CJProduct.logFault("Cannot create session", e);
        } finally {
            // Closing in finally releases the session on every exit path, including the caught
            // exceptions.
            if (session != null) session.close();
        }

        return categories;
    }

    public CoreNode getEventValuesNode(CoreEventRecord record) {
        return null;
    }

    /**
     * Dereferences eventRecord with no null check, so a record must be present, unlike in
     * getTemplate.
     */
    public String getSourceName() {
        return eventRecord.getAlertId();
    }

    public String getSourceNameForRAFilter() {
        // localized display name for bit alarm sources
        Locale systemLocale = LanguageManager.getSystemLocale();
        PropertyResource langResource = new PropertyResource(systemLocale, "StaticText");
        return langResource.lookup("bit_alarm_source_name");
    }

    /**
     * Alarm and return notes use the same placeholder token.
     */
    public String getDesignerAlarmNotes() {
        return "$FIELD_MESSAGE$";
    }

    public String getDesignerReturnNotes() {
        return "$FIELD_MESSAGE$";
    }

    /**
     * For the enabled and critical flags, the matching ...Configurable method returns false.
     * Callers that check it first can avoid these exceptions.
     */
    public boolean isAlarmEnabled() {
        throw new UnsupportedOperationException("Cannot determine \"Alarm Enabled\" for bit alarms");
    }

    public boolean isReturnEnabled() {
        throw new UnsupportedOperationException("Cannot determine \"Return Enabled\" for bit alarms");
    }

    public boolean isCritical() {
        throw new UnsupportedOperationException("Cannot determine \"Critical\" for bit alarms");
    }

    /**
     * The acknowledge flags have no configurable check, so these calls always throw.
     */
    public boolean doesAlarmNeedAck() {
        throw new UnsupportedOperationException("Cannot determine \"Alarm Needs Ack\" for bit alarms");
    }

    public boolean doesReturnNeedAck() {
        throw new UnsupportedOperationException("Cannot determine \"Return Needs Ack\" for bit alarms");
    }

    public boolean setReturnNeedsAck(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Return Needs Ack\" for bit alarms");
    }

    public boolean setAlarmNeedsAck(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Alarm Needs Ack\" for bit alarms");
    }

    public boolean isAlarmEnabledConfigurable() {
        return false;
    }

    public void setAlarmEnabled(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Alarm Enabled\" for bit alarms");
    }

    public boolean isReturnEnabledConfigurable() {
        return false;
    }

    public void setReturnEnabled(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Return Enabled\" for bit alarms");
    }

    public boolean isCriticalConfigurable() {
        return false;
    }

    public boolean setCritical(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Critical\" for bit alarms");
    }
}
