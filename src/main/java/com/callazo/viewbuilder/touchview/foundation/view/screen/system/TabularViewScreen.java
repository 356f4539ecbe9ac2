/*
 * Defines the tabular view system screen: a SystemScreen with the fixed id TABULAR_SCREEN_ID and
 * home, back and alarm buttons. It stores a password level and, through LinkParameters, names
 * TabularViewParameterEditor as the class used to edit it. Its name and preview come from a
 * per-instance language map, falling back to the Tabular View defaults.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TabularViewParameterEditor;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

/**
 * When reading a saved screen, Jackson skips JSON properties that have no matching member instead
 * of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TabularViewScreen extends SystemScreen implements PasswordLevelUser, LinkParameters {
    /**
     * Starts empty, so the Tabular View name and image are used until entries are added.
     */
    private HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();

    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/PIC6_Tabular_View.jpg");
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Tabular View", defaultImage);
    /**
     * Stays NONE until setPasswordLevel is called.
     */
    private PasswordLevel passwordLevel = PasswordLevel.NONE;


    public TabularViewScreen() {
        super(SystemScreenIdentifiers.TABULAR_SCREEN_ID, SystemScreen.DEFAULT_BUTTON_TYPES);
    }

    public TabularViewScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SystemScreenIdentifiers.TABULAR_SCREEN_ID, SystemScreen.DEFAULT_BUTTON_TYPES);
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
     * JsonIgnore leaves the editor class out of the JSON written for this screen.
     */
    @JsonIgnore
    @Override
    public Class getEditClass() {
        return TabularViewParameterEditor.class;
    }
}
