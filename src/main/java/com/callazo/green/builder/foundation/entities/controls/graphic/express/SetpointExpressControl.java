package com.callazo.green.builder.foundation.entities.controls.graphic.express;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControlBase;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class SetpointExpressControl extends SetpointControlBase {

	private static String CURRENT_VERSION = "10.0.001";
	private static String MINIMUM_VERSION_REQUIRED = "10.0";

	/**
	 * Instance field initializers run in textual order, but SETPOINT_ICON_IMAGE is static and is
	 * set when the class is initialized, so it is already loaded here.
	 */
	ImageIcon icon = new ImageIcon(SETPOINT_ICON_IMAGE);
	private static final BufferedImage SETPOINT_ICON_IMAGE = ControlAbstract.loadImage("controls/setpoint-express-icon.gif");

	private static final BufferedImage ACTUAL_SETPOINT_IMAGE = ControlAbstract.loadImage("controls/setpoint-actual-express-image.png");
	private static final BufferedImage EFFECTIVE_SETPOINT_IMAGE = ControlAbstract.loadImage("controls/setpoint-effective-express-image.png");

	/**
	 * <p>Returns the applicable image to display to represent the Setpoint Control. The image displayed represents the
	 * type of the setpoint.</p>
	 *
	 * @return the image to display for the setpoint control.
	 */
	@Override
	protected BufferedImage getApplicableImage() {
		// Any type other than "effective" (case ignored) gets the actual image. A null setpoint
		// type would throw here.
		if ( getSetpointType().equalsIgnoreCase("effective"))
		{
			return EFFECTIVE_SETPOINT_IMAGE;
		}
		else
		{
			return ACTUAL_SETPOINT_IMAGE;
		}
	}

	/**
	 * <p>The default constructor that sets the version and initializes the defaults of the control.</p>
	 */
	public SetpointExpressControl() {
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
		initializeDefaults();
	}

	/**
	 * <p>Express setpoint controls never display the demand pointer button.</p>
	 *
	 * @return always false.
	 */
	@Override
	public boolean hasDemandOption() {
		return false;
	}

	/**
	 * <p>Returns the image that is to be displayed in the tool bar for the control.</p>
	 *
	 * @return the control specific image that is to be displayed in the tool bar.
	 */
	@Override
	public ImageIcon getIconForPalette() {
		return icon;
	}

}
