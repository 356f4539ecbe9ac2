/*
 * Models a thermostat control whose appearance and default data path come from the nested Type
 * enum. Setting a type checks it against the runtime class through the type's channels list; an
 * invalid type falls back to ZSSensor. Each type change re-renders the preview, which copies the
 * type's stock image and sizes the boundary to match. Search looks only at the microblock path,
 * and a result's replace writes the edited path back. Type.initResources must run before toString
 * yields display text.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.Previewable;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.InteractiveThermostatCarrierControl;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * InteractiveThermostat
 *
 */
public class InteractiveThermostatControl extends ControlAbstract implements Previewable
{
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";
    //fields
    protected Type type;

    //getter and setter for type
    public Type getType()
    {
        return type;
    }

    /**
     * Passing null throws NullPointerException before any field changes, because isValidType is
     * called on the argument.
     */
    public void setType(Type type)
    {
        // getClass() is the runtime class, so a subclass must be listed by exact class in the
        // type's channels. For example, SPTSensor on a plain InteractiveThermostatControl fails
        // this check and ZSSensor is stored instead.
        if (type.isValidType(getClass()))
        {
            this.type = type;
        }
        else
        {
            this.type = DEFAULT_TYPE;
        }
        // Runs even after a fallback, so the preview image and boundary always match the stored
        // type.
        renderPreview(null);
    }


    public String getName()
    {
        return "interactive-thermostat";
    }

    public ImageIcon getIconForPalette()
    {
        return VbImage.INTERACTIVE_SENSOR_CONTROL.getIcon();
    }

    public String getTitleResourceKey()
    {
        // constant
        return "controls.interactive-thermostat";
    }

    /*
     * Traits associated with this control
     */
    // calculate this only once for all instances of this class.
    private static final Traits allowableTraits = new Traits(257);

    /**
     * ZSSensor is the only constant whose channels list both control classes, so this fallback
     * passes isValidType for either class.
     */
    protected static final Type DEFAULT_TYPE = Type.ZSSensor;

    //constants
    private static final String THERMOSTAT_PRO = "logistat-pro";
    private static final String RS_SENSOR = "rs-sensor";
    private static final String ROOM_CONTROLLER = "room-controller";
    private static final String ZS_SENSOR = "zs-sensor";

    //default paths
    private static final String LstatDefaultPath = "lstat";
    private static final String ZoneTempDefaultPath = "zone_temp";

    /**
     * Creates a new instance of InteractiveThermostat
     */
    public InteractiveThermostatControl()
    {
        // initializeDefaults must run before renderPreview, because renderPreview calls
        // getType().getImage() and would fail on a null type.
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
        renderPreview(null);
    }

    /**
     * initializes controls to their default values. As new fields are added to
     * the control, this method should be updated.
     */
    protected void initializeDefaults()
    {
        type = DEFAULT_TYPE;
        // For the default ZSSensor the starting expression is "zone_temp"; the other types would
        // give "lstat".
        expression = type.getDefaultPath();
    }


    /**
     * "thermostat-type" maps to the Type constant itself, not its value string.
     */
    public HashMap getPreviewValues(Locale locale)
    {
        HashMap previewValues = new HashMap();
        previewValues.put("expression", getMicroblockPath());
        previewValues.put("thermostat-type", getType());
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));
        return previewValues;
    }

    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
    {
        String expression = getMicroblockPath();
        // A null path is skipped, so a control without an expression never reports a match.
        if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive))
        {
            interaction.foundAMatch(new ControlsSearchResult(this, expression, ControlsSearchResult.EXPRESSION_KEY), true);
        }
    }

    /**
     * A Search Result that handles search results from this control
     */
    private class ControlsSearchResult implements SearchResult
    {
        public static final String EXPRESSION_KEY = "editor.microblock";
        private String value; // the expression or property
        private InteractiveThermostatControl control; // the control to which the value refers
        private String key; // determines which value to get from control

        public ControlsSearchResult(InteractiveThermostatControl control, String value, String key)
        {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        public List getControls()
        {
            return Arrays.asList(new InteractiveThermostatControl[]{control});
        }

        public String displayValue(LanguageInfo lookup)
        {
            // Produces text such as "<title> ( '<microblock label>' ) = zone_temp", where both
            // labels are looked up through the given LanguageInfo.
            return lookup.getText(control.getTitleResourceKey())
                    + " ( '" + lookup.getText(key) + "' ) = " + value;
        }

        /**
         * replace a specific String in the micro-block expression
         *
         * @param replaceWhat  the text to replace
         * @param replaceWith
         * @param caseSensitive
         * @return true if the value was replaced, false for an unknown key
         */
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
        {
            // The replacement is applied to the value captured when the match was found, not to
            // the control's current path.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            // EXPRESSION_KEY is the only key this class creates, so every result built by search
            // takes this branch.
            if (key.equals(EXPRESSION_KEY))
            {
                control.setMicroblockPath(newValue);
                return true;
            }
            // there are no others
            return false;
        }
    }

    /**
     * Get the traits for this control.
     *
     * @return the traits for this control.
     */
    public Traits getTraits()
    {
        return allowableTraits;
    }

    public static void initResources(LanguageInfo languageInfo)
    {
        Type.initResources(languageInfo);
    }


    /**
     * method to render the control icon
     *
     * @param view unused
     */
    public void renderPreview(View view)
    {
        // The old image is flushed to release its resources before a new one is built.
        if (previewImage != null)
        {
            previewImage.flush();
        }
        BufferedImage tempStockImage = getType().getImage();
        if (tempStockImage != null)
        {
            // The stock image is copied into a fresh ARGB image of the same size, and the boundary
            // is then set to that size. For example, a 120 by 80 stock image gives a 120 by 80
            // boundary.
            previewImage = new BufferedImage(tempStockImage.getWidth(), tempStockImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = previewImage.getGraphics();
            g.drawImage(tempStockImage, 0, 0, null);
            boundary.setSize(previewImage.getWidth(null), previewImage.getHeight(null));
        }
        else
        {
            // With no stock image, previewImage is not reassigned and keeps the already flushed
            // image, while the boundary shrinks to zero.
            boundary.setSize(0, 0);
        }
    }

    //Nested types definition
    public enum Type
    {
        /**
         * Constants built with the four-argument constructor are valid only for
         * InteractiveThermostatControl. SPTSensor is valid only for the carrier control. RSSensor
         * and SPTSensor share the value "rs-sensor", so getThermostatType returns RSSensor, the
         * earlier constant, for that string.
         */
        ZSSensor("editor.thermostat-type.zs-sensor", ZS_SENSOR, ZoneTempDefaultPath, "controls/zcs_panel_gr.gif", Arrays.asList(new Class[]{InteractiveThermostatControl.class, InteractiveThermostatCarrierControl.class})),
        RSSensor("editor.thermostat-type.rs-sensor", RS_SENSOR, LstatDefaultPath, "controls/rs_logistat_panel_gr.gif"),
        LogistatPro("editor.thermostat-type.logistat-pro", THERMOSTAT_PRO, LstatDefaultPath, "controls/logistat_panel.gif"),
        RoomController("editor.thermostat-type.room-controller", ROOM_CONTROLLER, LstatDefaultPath, "controls/room_controller.jpg"),
        SPTSensor("editor.thermostat-type.spt-sensor", RS_SENSOR, LstatDefaultPath, "controls/rs_logistat_panel_gr_generic.gif", Arrays.asList(new Class[]{InteractiveThermostatCarrierControl.class}));

        //instance variables
        private String displayValue;
        /**
         * displayValue stays null until initResources fills it, so toString returns null before
         * then.
         */
        private String displayResourceKey;
        private String value;
        private String defaultPath;
        private BufferedImage image;
        private List<Class> channels;

        //constructor
        Type(String displayResourceKey, String value, String defaultPath, String imageName)
        {
            this(displayResourceKey, value, defaultPath, imageName, Arrays.asList(new Class[]{InteractiveThermostatControl.class}));
        }

        Type(String displayResourceKey, String value, String defaultPath, String imageName, List<Class> channel)
        {
            this.displayResourceKey = displayResourceKey;
            this.value = value;
            this.defaultPath = defaultPath;
            // Each constant's image is loaded once, when the enum is initialized; getImage may
            // return null, and renderPreview handles that case.
            this.image = InteractiveThermostatControl.loadImage(imageName);
            this.channels = channel;
        }

        //override toString
        public String toString()
        {
            return displayValue;
        }

        //getters
        public String getValue()
        {
            return value;
        }

        public String getDefaultPath()
        {
            return defaultPath;
        }

        public BufferedImage getImage()
        {
            return image;
        }

        public static void initResources(LanguageInfo languageInfo)
        {
            Type[] types = Type.values();
            for (Type type : types)
            {
                // Overwrites the display text of every constant, so calling this again with
                // another language switches all labels.
                type.displayValue = languageInfo.getText(type.displayResourceKey);
            }
        }

        //getters
        public static Type getThermostatType(String value)
        {
            // Scans the constants in declaration order and returns null when no value matches.
            Type[] types = Type.values();
            for (Type type : types)
            {
                if (type.value.equals(value))
                {
                    return type;
                }
            }
            return null;
        }

        /**
         * Returns true for any type's default path, so only "lstat" or "zone_temp" match exactly.
         */
        public static boolean isDefaultPath(String path)
        {
            Type[] types = Type.values();
            for (Type type : types)
            {
                if (type.defaultPath.equals(path))
                {
                    return true;
                }
            }
            return false;
        }

        public static Type[] getValidTypes(Class controlType)
        {
            List<Type> validTypes = new ArrayList<Type>();
            for (Type type : Type.values())
            {
                // List.contains compares Class objects with equals, so a subclass of a listed
                // class is not matched.
                if (type.channels.contains(controlType))
                {
                    validTypes.add(type);
                }
            }
            return validTypes.toArray(new Type[validTypes.size()]);
        }

        public boolean isValidType(Class controlType)
        {
            // Gives the same answer as testing this constant's own channels for controlType, but
            // first builds the full list of valid types.
            List<Type> validTypes = new ArrayList<Type>();
            Collections.addAll(validTypes, getValidTypes(controlType));
            return validTypes.contains(this);
        }


    }
}
