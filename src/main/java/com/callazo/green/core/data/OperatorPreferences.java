/*
 * Holds one operator's preferences, loaded from the children of the operator node's "preferences"
 * path and keyed by each child's reference name. Callers read values as typed strings, and writes
 * only update entries that already exist, marking them as changed. toClientJSObjects emits the
 * preferences that are flagged for the client as JavaScript assignments. storeClientPreferences
 * applies a map of submitted values, and unloadPreferences writes the changed values back to the
 * database and commits the session. The ignore_trivial_errors key is fixed when the object is
 * built and is never read from the map.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Represents a collection of operator preferences. */
public class OperatorPreferences
{
    private static final CJTrace trace = new CJTrace(OperatorPreferences.class);

    /**
     * Matches true, false and decimal numbers with an optional exponent, such as -12, 3.5 and
     * 1e-3. Values that match are emitted unquoted for the numeric and boolean preference types.
     */
    private static final Pattern JS_LITERAL = Pattern.compile("true|false|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");


    /** Represents a single operator preference. */
    public class Preference
    {
        private short type;
        private String value;
        /**
         * Starts as true but is cleared in the constructor unless the node's INDIRECTLY_SAVED
         * attribute is present and true.
         */
        private boolean isClient = true;
        private boolean changed = false;

        public Preference(CoreNode node)
        {
            type = node.getNodeType();
            value = node.getValueString();

            // The torn-view preference is never sent to the client, whatever its attribute says.
            if (!node.hasAttribute(CoreNode.INDIRECTLY_SAVED) || !node.getBooleanAttribute(CoreNode.INDIRECTLY_SAVED) || "lvl5_torn_view".equals(node.getReferenceName()))
                isClient = false;
        }

        /** Converts a preference value to a JavaScript string. */
        public String toJS()
        {
            // Types 401, 403 and 404 emit a matching literal as is, so "12.5" becomes 12.5 and
            // "true" becomes true, while "abc" becomes 'abc'. A null value returns null, which
            // StringBuffer.append writes as the text null.
            switch(type)
            {
                case 401:
                case 403:
                case 404:
                    if (value == null || JS_LITERAL.matcher(value).matches())
                        return value;
                    return quotedJS();
                default:
                    return quotedJS();
            }
        }

        private String quotedJS()
        {
            // Escapes backslashes first, so the escapes added later are not doubled; for example,
            // O'Brien becomes 'O\'Brien'. Angle brackets become \x3C and \x3E so that a value
            // containing </script> cannot end an enclosing script block. A null value yields
            // 'null'.
            return "'" + (value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3C").replace(">", "\\x3E")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")) + "'";
        }

        /** Converts a preference value to a string. */
        public String toString()
        {
            return value;
        }
        
        public void fromString(String val)
        {
            // The comparison ignores case, so a change in case alone is neither stored nor marked
            // as changed.
            if (!value.equalsIgnoreCase(val))
            {
                value = val;
                changed = true;
            }
        }

        public boolean getIsClient()
        {
            return isClient;
        }
        
        public boolean hasChanged()
        {
            return changed;
        }
    }
    
    private Map preferences = new Hashtable();
    /**
     * Computed once, when the object is built: "true" outside design mode and "false" inside it.
     */
    private String ignoreTrivialErrors = Boolean.toString(!CoreApp.isInDesignMode());

    public static final String LVL5_MAXIMIZED = "lvl5_maximized";
    
    public static final String LVL5_EVENT_VIEW = "lvl5_event_view";
    
    public static final String LVL5_SCHEDULE_CATEGORY = "lvl5_schedule_category";
    
    public static final String LVL5_TORN_VIEW = "lvl5_torn_view";

    public static final String LVL5_AUTO_COLLAPSE = "lvl5_auto_collapse";
    public static final String LVL5_AUTO_LOGOUT = "lvl5_auto_logout";
    public static final String LVL5_WARNING_ALARM = "lvl5_warning_alarm";
    public static final String LVL5_WARNING_ALARM_URL = "lvl5_warning_alarm_url";
    public static final String LVL5_CRITICAL_ALARM = "lvl5_critical_alarm";
    public static final String LVL5_CRITICAL_ALARM_URL = "lvl5_critical_alarm_url";

    public static final String LVL5_EVENT_CAT_DBID = "lvl5_event_cat_dbid";
    public static final String LVL5_EVENT_CAT_SELECT = "lvl5_event_cat_select";

    public static final String STARTLOCATION = "startlocation";
    public static final String STARTPAGE = "startpage";
    public static final String LOCALE = "locale";
    public static final String IGNORE_TRIVIAL_ERRORS = "ignore_trivial_errors";

    public static final String EVAL_PATH = "preferences";

    public String getStringValue(String key)
    {
        // This key bypasses the map entirely, so setStringValue cannot change what is returned for
        // it.
        if("ignore_trivial_errors".equals(key))
            return ignoreTrivialErrors;

        final Object value = preferences.get(key);
        return value == null ? null : value.toString();
    }
    
    public boolean getBooleanValue(String key)
    {
        // Boolean.valueOf returns false for a missing key or for any text other than "true",
        // ignoring case.
        return Boolean.valueOf(getStringValue(key));
    }

    public int getIntValue(String key)
    {
        // Throws NumberFormatException for a missing key or a non-integer value.
        return Integer.parseInt(getStringValue(key));
    }
    
    public double getDoubleValue(String key)
    {
        // A missing key makes parseDouble throw NullPointerException; text that is not a number
        // throws NumberFormatException.
        return Double.parseDouble(getStringValue(key));
    }

    public void setStringValue(String key, String value)
    {
        // Unknown keys are only logged; new preferences are never created here.
        Preference pref = (Preference)preferences.get(key);
        if(pref == null)
        {
            String msg = "preference " + key + " does not exist";
            trace.error(msg);
        }
        else
        {
            String currentValue = pref.toString();
            // A preference whose current value is null is never updated, and an equal value leaves
            // the changed flag unset.
            if (currentValue != null && !currentValue.equals(value))
            {
                pref.fromString(value);
                // The map already holds this same Preference object, so this put only replaces the
                // entry with itself.
                preferences.put(key, pref);
            }
        }
    }

    public void setBooleanValue(String key, boolean value)
    {
        setStringValue(key, Boolean.toString(value));
    }

    /**
     * Put a value into the collection for a known key.
     * @param key the key
     * @param value the value
     */
    public void setIntValue(String key, int value)
    {
        setStringValue(key, Integer.toString(value));
    }

    public void setDoubleValue(String key, double value)
    {
        setStringValue(key, Double.toString(value));
    }

    public static OperatorPreferences getOperatorPreferences(CoreNode operatorNode)
    {
        if(trace.verbose) trace.info("getting preferences for operator " + operatorNode.getReferenceName());
        OperatorPreferences newPrefs = new OperatorPreferences();
        // A missing preferences path leaves the collection empty rather than failing.
        newPrefs.loadPreferences(operatorNode);
        return newPrefs;
    }

    private void loadPreferences(CoreNode operatorNode)
    {
        try
        {
            CoreNode prefsNode = operatorNode.evalToNode(EVAL_PATH);
            Iterator iter = prefsNode.getChildren().iterator();
            while(iter.hasNext())
            {
                CoreNode child = (CoreNode)iter.next();
                // Children that share a reference name overwrite each other, and the last one
                // iterated wins.
                preferences.put(child.getReferenceName(), new Preference(child));
            }
        }
        catch(CoreExpressionException ex)
        {
            CJProduct.logFault("Preference not found in database.  ", ex);
        }
    }

    public String toClientJSObjects()
    {
        if(trace.verbose) trace.info("translating preferences to JavaScript objects");
        
        StringBuffer buff = new StringBuffer();
        buff.append("var preferences = new Object();\r\n");
        // Hashtable iteration order is unspecified, so the order of the emitted lines can vary.
        // Keys are written unescaped as property names.
        Iterator it = preferences.keySet().iterator();
        while(it.hasNext())
        {
            String currentKey = (String) it.next();
            Preference pref = (Preference) preferences.get(currentKey);
            if (pref.getIsClient())
            {
                buff.append("preferences.");
                buff.append(currentKey);
                buff.append(" = ");
                buff.append(pref.toJS());
                buff.append(";\r\n");
            }
        }
        return buff.toString();
    }

    public void storeClientPreferences(Map newPrefs)
    {
        // Locks the preferences map for the whole batch of updates. setStringValue does not take
        // this lock itself.
        synchronized(preferences)
        {
            Iterator it = newPrefs.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next(); 
                setStringValue((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    public void unloadPreferences(final CoreDataSession session) {
        try {
            final CoreNode preferencesNode = session.getOperator().getNode(session).evalToNode(EVAL_PATH);
            synchronized(preferencesNode) {
                // Writing the keys in sorted order makes the sequence of updates the same on every
                // run.
                final List sortedKeys = new ArrayList(preferences.keySet());
                Collections.sort(sortedKeys);
                for (Iterator iter = sortedKeys.iterator(); iter.hasNext();) {
                    final String key = (String)iter.next();
                    final Preference preference = (Preference)preferences.get(key);
                    // Only values that have been altered since loading are written back; a
                    // preference that has no database child is skipped.
                    if (preference.hasChanged()) {
                        try {
                            final CoreNode prefNode = preferencesNode.getChild(key);
                            prefNode.setValueString(preference.toString());
                        }
                        catch(CoreNotFoundException e) {
                            // Ignore.  These preferences are apparently not in the database yet.
                        }
                    }
                }
                // The session is committed once, after all changed values have been written.
                preferencesNode.getSession().commit();
            }
        }
        catch(CoreNotFoundException e) { /* Ignore exception. */ }
        catch(CoreExpressionException e) { /* Ignore exception. */ }
    }
}
