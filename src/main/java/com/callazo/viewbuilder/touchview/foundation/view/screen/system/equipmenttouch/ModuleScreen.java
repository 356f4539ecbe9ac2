/*
 * Models the module setup system screen as a SystemScreen with a fixed id and the default header
 * buttons, and no password level. The constructors pass the same id and buttons, with or without
 * TouchViewAttributes context. A static attribute map shared by all instances and a fixed "Module
 * Setup" default with a bundled image are exposed through the two protected overrides.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;

import java.util.HashMap;

/**
 * Core module setup screen.
 */
public class ModuleScreen extends SystemScreen {
    private static final Integer SCREEN_ID = 65528;

    /**
     * One map for the whole class, handed out by reference, so every instance sees the same
     * entries.
     */
    private static HashMap<SupportedLanguage, ScreenAttributes> screenAttributesMap = new HashMap<>();
    private static final VbImage defaultImage = new VbImage("/touchview/system_screens/equipment_touch/module_setup_screen.jpg");
    /**
     * Uses defaultImage, which the declaration order of static fields has already initialized.
     */
    private static final ScreenAttributes defaultScreenAttributes = new ScreenAttributes("Module Setup", defaultImage);

    /**
     * Construct the Module Screen
     */
    public ModuleScreen() {
        super(SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    /**
     * Construct the Module Screen using {@link TouchViewAttributes}
     * @param touchViewAttributes to be used as context in construction
     */
    public ModuleScreen(TouchViewAttributes touchViewAttributes) {
        super(touchViewAttributes, SCREEN_ID, DEFAULT_BUTTON_TYPES);
    }

    @Override
    protected ScreenAttributes getDefaultScreenAttributes() {
        return defaultScreenAttributes;
    }

    @Override
    protected HashMap<SupportedLanguage, ScreenAttributes> getScreenAttributesMap() {
        return screenAttributesMap;
    }
}
