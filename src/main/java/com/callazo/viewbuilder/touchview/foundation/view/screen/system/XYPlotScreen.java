/*
 * Defines the X-Y plot system screen: a SystemScreen with the fixed id XYPLOT_SCREEN_ID, home,
 * back and alarm buttons, and a stored password level. Its name and preview come from a
 * per-instance language map with an X-Y Plot default, and LinkParameters names
 * XYPlotParameterEditor as its edit class.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.XYPlotParameterEditor;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

/**
 * Has no JsonIgnoreProperties annotation, so how unknown properties are handled on reading depends
 * on the mapper's own setting.
 */
public class XYPlotScreen extends SystemScreen implements PasswordLevelUser, LinkParameters {
    /**
     * Starts empty, so the X-Y Plot name and image are used until entries are added.
     */
    private HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/PIC6_XYPlot.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("X-Y Plot", defaultImage);
    /**
     * Stays NONE until setPasswordLevel is called.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;


    public XYPlotScreen() {
        super(SystemScreenIdentifiers.XYPLOT_SCREEN_ID, SystemScreen.DEFAULT_BUTTON_TYPES);
    }

    public XYPlotScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SystemScreenIdentifiers.XYPLOT_SCREEN_ID, SystemScreen.DEFAULT_BUTTON_TYPES);
    }

    @Override
    public void setPasswordLevel(PasswordLevel pl) {
        this.passwordLevel = pl;
    }

    @Override
    public PasswordLevel getPasswordLevel() {
        return passwordLevel;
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
     * JsonIgnore keeps the editor class out of the serialized screen.
     */
    @Override
    @JsonIgnore
    public Class getEditClass() {
        return XYPlotParameterEditor.class;
    }
}
