package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.OnOffAutoOrder;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.Previewable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * The control used to represent an on-off-auto component.
 */
public class OnOffAutoControl extends ControlAbstract implements Previewable {
    /**
     * Both strings are passed to VersionHelper in the constructor, so every new instance starts
     * with this current and minimum version.
     */
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Dial-style OnOffAutoControl.
     */
    public static final String TYPE_DIAL = "dial";
    /**
     * Vertical panel-style OnOffAutoControl.
     */
    public static final String TYPE_VERTICAL_PANEL = "vertical-panel";
    /**
     * Horizontal panel-style OnOffAutoControl.
     */
    public static final String TYPE_HORIZONTAL_PANEL = "horizontal-panel";

    private String type;

    /**
     * Get the on-off-auto control display type.
     * @return one of the TYPE_ values for on-off-auto component types.
     */
    public String getType() {
        return type;
    }

    /**
     * Set the on-off-auto control type.
     * @param type is one of the TYPE_ values for the on-off-auto component types.
     */
    public void setType(String type) {
        this.type = type;
    }

    private boolean useAdvancedPath;

    /**
     * Does this control rely on advanced paths.
     * @return true if using advanced paths.
     */
    public boolean useAdvancedPath() {
        return useAdvancedPath;
    }

    /**
     * Set whether to use advanced paths.
     * @param useAdvancedPath true to use advanced paths.
     */
    public void setUseAdvancedPath(boolean useAdvancedPath) {
        this.useAdvancedPath = useAdvancedPath;
    }

    protected String automaticExpression = "";
    private String automaticProperty;

    /**
     * Gets the automatic input expression.
     * @return  String
     */
    public String getAutomaticExpression() {
        return automaticExpression;
    }

    /**
     * Sets the automatic input expression.
     * @param automaticExpression   The automatic expression to use.
     */
    public void setAutomaticExpression(String automaticExpression) {
        this.automaticExpression = automaticExpression;
    }

    /**
     * Returns the PART_ string to be used with the automatic expression.
     * @return the PART_ string that identifies the property associated with the automatic expression.
     */
    public String getAutomaticProperty() {
        return automaticProperty;
    }

    /**
     * Sets the PART_ string to be used with the automatic expression.
     * @param automaticProperty  the PART_ string that identifies the property to use with the automatic expression.
     */
    public void setAutomaticProperty(String automaticProperty) {
        this.automaticProperty = automaticProperty;
    }

    protected String manualExpression = "";
    private String manualProperty;

    /**
     * Get the manual input expression.
     * @return  String
     */
    public String getManualExpression() {
        return manualExpression;
    }

    /** Sets the manual input expression
     * @param manualExpression  The expression to use for manual mode input.
     */
    public void setManualExpression(String manualExpression) {
        this.manualExpression = manualExpression;
    }

    /**
     * Get the PART_ string representing the manual input property.
     * @return  the PART_ string that identifies the property to apply to the manual expression
     */
    public String getManualProperty() {
        return manualProperty;
    }

    /**
     * Set the PART_ string representing the manual input property.
     * @param manualProperty the Part_ string that identifies the property to apply to the manual mode expression.
     */
    public void setManualProperty(String manualProperty) {
        this.manualProperty = manualProperty;
    }

    private boolean useStateText = false;

    /**
     * Returns whether to use the state text instead of on-off-auto text
     * @return true if using state text, false otherwise
     */
    public boolean getUseStateText() {
        return useStateText;
    }

    /**
     * Sets whether to use state text instead of on-off-auto text.
     * @param useStateText  true to use state text, false to use on-off-auto text
     */
    public void setUseStateText(boolean useStateText) {
        this.useStateText = useStateText;
    }

    /**
     * The default branch of orderPreviewOnOffAutoText also produces this order, so a null-free
     * default keeps previews in active, inactive, auto order.
     */
    private OnOffAutoOrder order = OnOffAutoOrder.ActiveInactiveAuto;

    /**
     * the order that this is being displayed.
     * @return  OnOffAutoOrder
     */
     public OnOffAutoOrder getOrder() {
         return order;
     }

    /**
     * Sets the on-off-auto order.
     * @param order  The on-off-auto order to use.
     */
     public void setOrder(OnOffAutoOrder order) {
         this.order = order;
     }

    /**
     * Returns the name of the OnOffAutoControl. This should not be a longer string.
     * @return the internal name.
     * @see com.callazo.green.builder.foundation.entities.Entity#getName()
     */
    @Override
	public String getName() {
        // The internal name stays "hand-off-auto" even though the class and its resource key use
        // on-off-auto.
        return "hand-off-auto";
    }

    /**
     * The icon to use for the OnOffAutoControl in the palette.
     * @return the icon.
     * @see com.callazo.green.builder.foundation.entities.Entity#getIconForPalette()
     */
    @Override
	public ImageIcon getIconForPalette() {
        return VbImage.ON_OFF_AUTO_CONTROL.getIcon();
    }

    /**
     * The resource key for the title of the on-off-auto component.
     * @return the key
     * @see com.callazo.green.builder.foundation.entities.Entity#getTitleResourceKey()
     */
    @Override
	public String getTitleResourceKey() {
        return "controls.on-off-auto";
    }

    private static final Traits allowableTraits;
    static
    {
        // Built once and shared by every instance, since getTraits returns this same object.
        allowableTraits = new Traits( 257 );
    }

    @Override
	public Traits getTraits()
    {
        return allowableTraits;
    }

    /**
     * Create a on-off-auto component, setting defaults.
     */
    public OnOffAutoControl() {
        version = new VersionHelper(CURRENT_VERSION,MINIMUM_VERSION_REQUIRED);
        // Runs after the version is set so that a new control always starts as a dial whose
        // automatic and manual properties are "present_value".
        initializeDefaults();
    }

    /**
     * Initialize the control to default values.
     */
    private void initializeDefaults() {
        expression = "";
        type = TYPE_DIAL;
        editable = true;
        useAdvancedPath = false;
        automaticExpression = "";
        automaticProperty = "present_value";
        manualExpression = "";
        manualProperty = "present_value";
    }

    /** {@inheritDoc} */
    @Override
	public HashMap getPreviewValues(Locale locale) {
        // The map is rebuilt on every call, so it reflects the field values at the time of the
        // call.
        HashMap previewValues = new HashMap();
        previewValues.put("expression", getMicroblockPath());
        previewValues.put("editable", isEditable());
        previewValues.put("on-off-auto-type", getType());
        previewValues.put("use-advanced-path", useAdvancedPath());
        previewValues.put("automatic-expression", getAutomaticExpression());
        previewValues.put("automatic-property", getAutomaticProperty());
        previewValues.put("manual-expression", getManualExpression());
        previewValues.put("manual-property", getManualProperty());
        previewValues.put("style", entityTraitDirector.getTrait(Style.class));
        return previewValues;
    }

    /**
     * Search for instances of the <code>forWhat</code> string in this control.
     * <p>Results should be handed to <code>interaction</code>, but only <code>interaction</code>
     * is permitted to change anything in this control. If we change something of
     * our own accord, the default content will always be used, ignoring the user's established content.
     * @param view          The view to search.
     * @param forWhat       The string to search for.
     * @param caseSensitive true for a case sensitive search.
     * @param interaction   Communicates results of the search back to the user, and does any needed editing.
     */
    @Override
	public void search( View view, String forWhat, boolean caseSensitive, SearchInteraction interaction ) {
        // Each field is checked on its own, so one control can report up to five matches for a
        // single search.
        String value = getMicroblockPath();
        if( value != null && SearchUtils.isMatch( value, forWhat, caseSensitive ) )
        {
            // These key strings must equal the constants in ControlsSearchResult; otherwise
            // replace matches none of them and returns false.
            SearchResult searchResult = new ControlsSearchResult(this, value, "editor.microblock");
            interaction.foundAMatch( searchResult, true );
        }

        value = getAutomaticExpression();
        if ( value != null && SearchUtils.isMatch( value, forWhat, caseSensitive ) ){
            SearchResult searchResult = new ControlsSearchResult(this, value, "editor.auto-expression");
            interaction.foundAMatch( searchResult, true );
        }

        value = getAutomaticProperty();
        if ( value != null && SearchUtils.isMatch( value, forWhat, caseSensitive ) ){
            SearchResult searchResult = new ControlsSearchResult(this, value, "editor.auto-property");
            interaction.foundAMatch( searchResult, true );
        }

        value = getManualExpression();
        if ( value != null && SearchUtils.isMatch( value, forWhat, caseSensitive ) ){
            SearchResult searchResult = new ControlsSearchResult(this, value, "editor.manual-expression");
            interaction.foundAMatch( searchResult, true );
        }

        value = getManualProperty();
        if ( value != null && SearchUtils.isMatch( value, forWhat, caseSensitive ) ){
            SearchResult searchResult = new ControlsSearchResult(this, value, "editor.manual-property");
            interaction.foundAMatch( searchResult, true );
        }
    }

    /**
     * Remembers which field matched and its value at search time, so a later replace can write the
     * new text back to that same field.
     */
    private class ControlsSearchResult implements SearchResult {
        public static final String EXPRESSION_KEY = "editor.microblock";
        public static final String AUTO_EXPRESSION_KEY = "editor.auto-expression";
        public static final String AUTO_PROPERTY_KEY = "editor.auto-property";
        public static final String MANUAL_EXPRESSION_KEY = "editor.manual-expression";
        public static final String MANUAL_PROPERTY_KEY = "editor.manual-property";

        private String value;
        private OnOffAutoControl control;
        private String key;

        public ControlsSearchResult(OnOffAutoControl control, String value, String key) {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        public List getControls() {
            return Arrays.asList( new Control[] { control } );
        }

        public String displayValue(LanguageInfo lookup) {
            return lookup.getText( control.getTitleResourceKey() ) + " ( '" + lookup.getText( key ) + "' ) = " + value;
        }

        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // The replacement is applied to the value captured when the match was found, not to
            // the field's current value.
            String newValue = SearchUtils.replace( value, replaceWhat, replaceWith, caseSensitive );
            if ( key.equals( EXPRESSION_KEY ) ) {
                control.setMicroblockPath( newValue );
                return true;
            } else if ( key.equals( AUTO_EXPRESSION_KEY ) ) {
                control.setAutomaticExpression( newValue );
                return true;
            } else if ( key.equals( AUTO_PROPERTY_KEY ) ) {
                control.setAutomaticProperty( newValue );
                return true;
            } else if ( key.equals( MANUAL_EXPRESSION_KEY ) ) {
                control.setManualExpression( newValue );
                return true;
            } else if ( key.equals( MANUAL_PROPERTY_KEY ) ) {
                control.setManualProperty( newValue );
                return true;
            }
            // Reached only for a key that is not one of the five field keys, and then nothing is
            // changed.
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
	public void renderPreview(View view) {
        // Releases the old image's resources before one of the render methods replaces it.
        if (previewImage != null) {
            previewImage.flush();
        }
        
        // A null or unrecognised type falls through to the dial preview.
        if(TYPE_HORIZONTAL_PANEL.equals(type)) {
            renderHorizontalPreview(view.getLanguageInfo());
        }
        else if(TYPE_VERTICAL_PANEL.equals(type)) {
            renderVerticalPreview(view.getLanguageInfo());
        }
        else {
            renderDialPreview(view.getLanguageInfo());
        }
    }

    private void renderDialPreview(LanguageInfo languageInfo) {
        // Fixed 136x50 canvas; the text positions below are placed around a dial drawn at (56,
        // 20).
        previewImage = new BufferedImage(136, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)previewImage.getGraphics();

        // draw the dial
        Image background = languageInfo.getImage("controls/hand-off-auto-dial-background.gif");
        graphics.drawImage(background, 56, 20, null);

        // draw the text
        Font font = new Font("Arial", Font.PLAIN, 12);
        graphics.setFont(font);

        List<String> onOffAutoTextOrder = orderPreviewOnOffAutoText("on", "off", "auto");

        graphics.setColor(new Color(168, 168, 168));
        // Right-justified at x=53, so the first label ends just left of the dial at x=56.
        drawRightJustifiedText(graphics, onOffAutoTextOrder.get(0), 53, 25);

        // Centred at x=68, above the dial.
        drawCenterJustifiedText(graphics, onOffAutoTextOrder.get(1), 68, 13);

        // The last label in the order is drawn in green, marking it as the selected position.
        graphics.setColor(new Color(0, 254, 0));
        graphics.drawString(onOffAutoTextOrder.get(2), 83, 25);

        graphics.dispose();

        // The control's bounds follow the preview image, so the dial control is not resizable
        // through its image.
        boundary.setSize(previewImage.getWidth(null), previewImage.getHeight(null));
    }

    private void renderHorizontalPreview(LanguageInfo languageInfo) {
        previewImage = new BufferedImage(103, 26, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)previewImage.getGraphics();

        // draw the background
        Image background = languageInfo.getImage("controls/hand-off-auto_horizontal-background.gif");
        graphics.drawImage(background, 0, 0, null);

        // draw the text
        Font font = new Font("Arial", Font.PLAIN, 12);
        graphics.setFont(font);

        List<String> onOffAutoTextOrder = orderPreviewOnOffAutoText("HAND", "OFF", "AUTO");

        graphics.setColor(new Color(14, 116, 14));
        // Labels and separators are laid out left to right with a 1-pixel gap after each. With a
        // 30-pixel first label: separator at x=34, second label at x=37.
        int x = 3;
        int width = drawLeftJustifiedText(graphics, onOffAutoTextOrder.get(0), x, 16);
        x+=width+1;
        width = drawSeparator(graphics, x, 4);
        x+=width+1;
        width = drawLeftJustifiedText(graphics, onOffAutoTextOrder.get(1), x, 16);
        x+=width+1;
        width = drawSeparator(graphics, x, 4);
        x+=width+1;
        // The last label is drawn in green, like the dial's selected position.
        graphics.setColor(new Color(0, 254, 0));
        drawLeftJustifiedText(graphics, onOffAutoTextOrder.get(2), x, 16);

        graphics.dispose();

        boundary.setSize(previewImage.getWidth(null), previewImage.getHeight(null));
    }

    /**
     * Draws two adjacent 16-pixel vertical lines in two grey shades and restores the caller's
     * colour, so text drawn afterwards keeps its colour. Returns the 2 pixels it used.
     */
    private int drawSeparator(Graphics2D graphics, int x, int y) {
        Color originalColor = graphics.getColor();

        graphics.setColor(new Color(78, 78, 78));
        graphics.drawLine(x, y, x, y+15);

        x++;

        graphics.setColor(new Color(96, 96, 96));
        graphics.drawLine(x, y, x, y+15);

        graphics.setColor(originalColor);

        return 2;
    }
    private void renderVerticalPreview(LanguageInfo languageInfo) {
        previewImage = new BufferedImage(63, 57, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)previewImage.getGraphics();

        // draw the background
        Image background = languageInfo.getImage("controls/hand-off-auto_vertical-background.gif");
        graphics.drawImage(background, 0, 0, null);

        // draw the text
        Font font = new Font("Arial", Font.PLAIN, 12);
        graphics.setFont(font);

        List<String> onOffAutoTextOrder = orderPreviewOnOffAutoText("Hand", "Off", "Auto");

        // The vertical panel draws all three labels in the same grey at fixed rows 18, 32 and 48.
        graphics.setColor(new Color(168, 168, 168));
        graphics.drawString(onOffAutoTextOrder.get(0), 9, 18);
        graphics.drawString(onOffAutoTextOrder.get(1), 9, 32);
        graphics.drawString(onOffAutoTextOrder.get(2), 9, 48);

        graphics.dispose();

        boundary.setSize(previewImage.getWidth(null), previewImage.getHeight(null));
    }

    private void drawRightJustifiedText(Graphics2D graphics, String text, int x, int y) {
        Rectangle2D bounds = graphics.getFont().getStringBounds(text, graphics.getFontRenderContext());
        // The width is truncated to an int, so the text can end up to one pixel right of x.
        int realX = x - (int)bounds.getWidth();

        graphics.drawString(text, realX, y);
    }

    private void drawCenterJustifiedText(Graphics2D graphics, String text, int x, int y) {
        Rectangle2D bounds = graphics.getFont().getStringBounds(text, graphics.getFontRenderContext());
        // Half the width is truncated, so odd widths shift the text by at most one pixel.
        int halfWidth = (int)(bounds.getWidth() / 2);
        int realX = x - halfWidth;

        graphics.drawString(text, realX, y);
    }

    private int drawLeftJustifiedText(Graphics2D graphics, String text, int x, int y) {
        Rectangle2D bounds = graphics.getFont().getStringBounds(text, graphics.getFontRenderContext());
        
        graphics.drawString(text, x, y);

        // Returns the truncated width so the caller can advance x past the text.
        return (int)bounds.getWidth();
    }

    /**
     * Returns the three labels in display order for the current order setting. For example,
     * InactiveAutoActive with ("on", "off", "auto") gives ["off", "auto", "on"].
     */
    private List<String> orderPreviewOnOffAutoText(String activeText, String inactiveText, String autoText) {
        List<String> text = new ArrayList<String>();

        switch(order) {
            default:
                // already in this order
                text.add(activeText);
                text.add(inactiveText);
                text.add(autoText);
                break;
            case ActiveAutoInactive:
                text.add(activeText);
                text.add(autoText);
                text.add(inactiveText);
                break;
            case InactiveActiveAuto:
                text.add(inactiveText);
                text.add(activeText);
                text.add(autoText);
                break;
            case InactiveAutoActive:
                text.add(inactiveText);
                text.add(autoText);
                text.add(activeText);
                break;
            case AutoActiveInactive:
                text.add(autoText);
                text.add(activeText);
                text.add(inactiveText);
                break;
            case AutoInactiveActive:
                text.add(autoText);
                text.add(inactiveText);
                text.add(activeText);
                break;
        }

        return text;
    }
}
