/*
 * Concrete setpoint control that supports the demands option and picks one of three bundled images
 * from the base class's type and demands settings. The images load once with the class. The
 * constructor sets the version and then the base defaults, which size the control from the chosen
 * image.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;

import java.awt.image.BufferedImage;

/**
 * Represents a Setpoint control in a draw file
 *
 */
public class SetpointControl extends SetpointControlBase {

    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";
    private static final BufferedImage ACTUAL_SETPOINT_IMAGE = ControlAbstract.loadImage("controls/cjsetpoint.png");
    private static final BufferedImage ACTUAL_DEMANDS_SETPOINT_IMAGE = ControlAbstract.loadImage("controls/cjsetpoint-demands.png");
    private static final BufferedImage EFFECTIVE_SETPOINT_IMAGE = ControlAbstract.loadImage("controls/cjsetpoint-effective.png");

    @Override
    protected BufferedImage getApplicableImage() {
        // Effective takes priority over demands: an effective setpoint with demands on still shows
        // the effective image. The comparison ignores case, and any other type, including actual,
        // falls through to the actual images.
        if(getSetpointType().equalsIgnoreCase(EFFECTIVE_SETPOINT)) {
            return  EFFECTIVE_SETPOINT_IMAGE;
        } else {
            if(isDemands()) return ACTUAL_DEMANDS_SETPOINT_IMAGE;
            else return ACTUAL_SETPOINT_IMAGE;
        }
    }



    public SetpointControl() {
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }

    /**
     * Returning true lets setIsDemands in the base class take effect.
     */
    @Override
    public boolean hasDemandOption() {
        return true;
    }

}
