/*
 * Shows an equipment-touch system screen that draws a localized device-ID message over what the
 * superclass paints. The constructor stores the device ID and the text source. The overrides hand
 * back the class-level default attributes and the per-language map. paint first calls the
 * superclass, then draws the label plus ID in a 40-point blue font, centered in the view. The
 * translation, color and font it changes are put back before it returns.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SimulatedDeviceIdHomeScreen extends SystemScreen {
    private final static Integer SCREEN_ID = -99;

    /**
     * Static, so one map is shared by every instance of this class; it starts empty and
     * getScreenAttributesMap returns it as is.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<SupportedLanguage, ScreenAttributes>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/device_id_home_screen.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Simulated Device Id Home", defaultImage);

    private PasswordLevel passwordLevel = PasswordLevel.NONE;

    /**
     * The constructor replaces this without a check, so a null argument would appear as "null" in
     * the painted message.
     */
    private String deviceId = "???";

    private LanguageInfo languageInfo;

    protected static final List<Aspect.Type> BUTTON_TYPES = Arrays.asList(
            Aspect.Type.HomeButton,
            Aspect.Type.BackButton
    );

    public SimulatedDeviceIdHomeScreen(TouchViewAttributes touchViewAttributes, String deviceId, LanguageInfo languageInfo) {
        super(touchViewAttributes, SCREEN_ID, BUTTON_TYPES);
        this.languageInfo = languageInfo;
        this.deviceId = deviceId;
    }


    @Override
    protected ScreenAttributes getDefaultScreenAttributes() {
        return defaultScreenAttributes;
    }

    @Override
    protected HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap() {
        return screenAttributesMap;
    }

    /**
     * Paints the screen and draws the simulated device id message centered in the view.
     */
    @Override
    public void paint(Graphics2D g2d,
                      TouchViewAdapter touchViewAdapter,
                      Point authoringAreaOrigin,
                      BoundsChecker boundsChecker,
                      boolean showErrors) {
        // Runs first so the device-ID text lands on top of whatever the superclass paints.
        super.paint(g2d, touchViewAdapter, authoringAreaOrigin, boundsChecker, showErrors);

        defaultScreenAttributes.getPreviewImage();

        // Label and ID are joined with a single space; languageInfo must be non-null or this line
        // throws.
        String deviceIdMessage = languageInfo.getText("simulator-tool.screen.device-id") + " " + deviceId;
        SupportedLanguage activeLanguage = touchViewAdapter.getActiveLanguage();
        // Keeps the active language's typeface and only scales it to 40 points, so a language with
        // its own font keeps that font here.
        Font activeLanguageFont = activeLanguage.getFont().deriveFont(40f);

        Color oldColor = g2d.getColor();
        Font oldFont = g2d.getFont();
        // Shifts the origin so the centering math below works in view coordinates; the opposite
        // translate at the end undoes it.
        g2d.translate(authoringAreaOrigin.x, authoringAreaOrigin.y);
        g2d.setColor(new Color(17, 112, 255));
        g2d.setFont(activeLanguageFont);
        FontMetrics fm = g2d.getFontMetrics();

        // Passing g2d supplies its font render context, so the measured bounds match what
        // drawString produces.
        Rectangle2D messageBounds = fm.getStringBounds(deviceIdMessage, g2d);

        // Fractional sizes are truncated toward zero, e.g. a width of 301.7 becomes 301.
        int messageWidth = Double.valueOf(messageBounds.getWidth()).intValue();
        int messageHeight = Double.valueOf(messageBounds.getHeight()).intValue();

        // Centers by halving the leftover space, e.g. view width 800 and message width 300 give x
        // = (800 - 300) / 2 = 250; a message wider than the view gives a negative x and is cut off
        // at the left. Height works the same way, e.g. (480 - 48) / 2 = 216.
        int x = (touchViewAdapter.getTouchView().getViewSize().getWidth() - messageWidth) / 2;
        int y = (touchViewAdapter.getTouchView().getViewSize().getHeight() - messageHeight) / 2;

        // drawString puts the text baseline at y, so the glyphs sit above that line rather than
        // below a top-left corner.
        g2d.drawString(deviceIdMessage, x, y);
        g2d.setColor(oldColor);
        g2d.setFont(oldFont);
        // Restores color, font and origin so later painting on the same Graphics2D is neither
        // offset nor restyled.
        g2d.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
    }
}
