/*
 * Holds builder preferences as key-value properties backed by one preferences file. restore
 * replaces the in-memory set from the file when the file exists. The typed getters read from that
 * set, with fixed defaults for missing keys. setPropertyValue changes only memory, and save writes
 * the set back. File errors in either direction are swallowed.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.BuilderConstants;
import com.callazo.green.common.PropertyFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PreferencesContainer {

    /**
     * Starts empty, so before restore every getter returns its default.
     */
    private Properties preferences = new Properties();

    private File prefFile = BuilderConstants.VIEWBUILDER_PREFERENCES_FILE;

    /**
     * Kept only so callers can get it back through getPreferencesDirector.
     */
    private PreferencesDirector preferencesDirector;

    public PreferencesDirector getPreferencesDirector() {
        return preferencesDirector;
    }

    public PreferencesContainer(PreferencesDirector preferencesDirector) {
        this.preferencesDirector = preferencesDirector;
    }

    /**
     * A missing file leaves the current set untouched. A successful load replaces the whole set,
     * dropping unsaved values set earlier.
     */
    public void restore() {
        try {
            if (prefFile.exists()) {
                preferences = PropertyFileUtils.loadPropertyFile(prefFile);
            }
        } catch (IOException e) {
            // ignored, current preferences are kept
        }
    }

    /**
     * Writes the in-memory set to the file. A failure is not reported to the caller.
     */
    public void save() {
        try {
            PropertyFileUtils.updatePropertyFile(prefFile, preferences);
        } catch (IOException e) {
            // ignored
        }
    }

    public Object getPropertyValue(String key) {
        return preferences.get(key);
    }

    /**
     * Missing keys give the empty string rather than null.
     */
    public String getPropertyValueString(String key) {
        Object value = preferences.get(key);
        if (value != null) {
            return value.toString();
        } else {
            return "";
        }
    }

    /**
     * Missing keys read as false. Boolean.valueOf ignores case, so "TRUE" gives true, and any
     * other text, such as "yes", gives false.
     */
    public boolean getPropertyValueBoolean(String key) {
        Object value = preferences.get(key);
        if (value == null)
            value = "false";
        return (Boolean.valueOf(value.toString()));
    }

    /**
     * Missing, non-numeric and out-of-int-range values all give -1, so a stored -1 looks the same
     * as a missing key. For example, "12" gives 12, while "abc" or "99999999999" gives -1.
     */
    public int getPropertyValueInteger(String key) {
        try {
            Object value = preferences.get(key);
            if (value == null) {
                value = "-1";
            }
            return (new Integer(value.toString()));
        } catch (NumberFormatException e) {
        }
        return -1;
    }

    /**
     * Changes memory only. Call save to write it to the file.
     */
    public void setPropertyValue(String key, Object value) {
        preferences.put(key, value);
    }


    //keys
    public static final String CONTROL_PROPERTIES_WINDOW_TRANSPARENCY_ENABLED_KEY = "control-properties-window-transparency-enabled";
    public static final String CONTROL_PROPERTIES_WINDOW_TRANSPARENCY_DELAY_KEY = "control-properties-window-transparency-delay";
    public static final String TOOL_PROPERTIES_WINDOW_TRANSPARENCY_ENABLED_KEY = "tool-properties-window-transparency-enabled";
    public static final String TOOL_PROPERTIES_WINDOW_TRANSPARENCY_DELAY_KEY = "tool-properties-window-transparency-delay";
    public static final String TOOL_PROPERTIES_RASTER_TOLERANCE_KEY = "tool-properties-raster-tolerance";
    public static final String SYSTEM_WINDOW_TRANSPARENCY_ENABLED_KEY = "system-window-transparency-enabled";
    public static final String SYSTEM_WINDOW_TRANSPARENCY_DELAY_KEY = "system-window-transparency-delay";
    public static final String IMAGE_AND_SYMBOL_PANEL_REFRESH_DELAY_KEY = "image-and-symbol-panel-refresh-delay";
    public static final String SHOW_WORKSPACE_KEY = "show-work-space";
    public static final String DEFAULT_LOCALE_LANGUAGE = "default-locale-language";
    public static final String DEFAULT_LOCALE_COUNTRY = "default-locale-country";
    public static final String TOUCH_DISPLAY_ATTRIBUTES_LIST = "touch-display-attributes-list";
    /**
     * This key is separate from TOUCH_DISPLAY_ATTRIBUTES_LIST, so each holds its own value.
     */
    public static final String TOUCH_DISPLAY_ATTRIBUTES_LIST_V2 = "touch-display-attributes-list-v2";
    public static final String PRIMARY_TOUCH_DISPLAY_ATTRIBUTES = "primary-touch-display-attributes";
    public static final String EQUIPMENT_TOUCH_CREATION_EDITOR_DEFAULTS = "equipment-touch-creation-editor-defaults";
    public static final String SYSTEM_TOUCH_CREATION_EDITOR_DEFAULTS = "system-touch-creation-editor-defaults";
    public static final String RETAIN_REV_HISTORY_ON_SAVE_AS = "retain-rev-history-on-save-as";
}
