/*
 * Supplies a thin dashed stroke under key "2".
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class ShortDash extends Dash {
	public static String key = "2";
	protected int dash = 3;
	protected int gap = 3;
	
	public Stroke getStroke()
	{
		// Square caps add half the width at each end, so dashes show about 4 on and 2 off; phase 1
		// trims the first dash.
		BasicStroke stroke = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] {dash,gap}, 1);
		return stroke;
	}

	public String getKey() {
		return key;
	}

	public String getName() { return "short dash"; }

}
