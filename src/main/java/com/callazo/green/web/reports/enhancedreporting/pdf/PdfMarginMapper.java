package com.callazo.green.web.reports.enhancedreporting.pdf;

public class PdfMarginMapper {
	float topMargin;
	float bottomMargin;
	float leftMargin;
	float rightMargin;
	float pixelsPerUnit;
	
	/**
	 * Margin strings must be plain numbers: Float.valueOf throws on null or on text with units.
	 * Getters return each margin times pixelsPerUnit, so 0.5 with 72 gives 36.
	 */
	protected PdfMarginMapper(String topMargin, String bottomMargin, String leftMargin, String rightMargin, float pixelsPerUnit)  {
		this.pixelsPerUnit = pixelsPerUnit;
		this.topMargin = Float.valueOf(topMargin).floatValue();
		this.bottomMargin = Float.valueOf(bottomMargin).floatValue();
		this.leftMargin = Float.valueOf(leftMargin).floatValue();
		this.rightMargin = Float.valueOf(rightMargin).floatValue();
	}

	/**
	 * @return top margin scaled by pixelsPerUnit
	 */
	public float getTopMargin() {
		return topMargin * pixelsPerUnit;
	}

	/**
	 * @return bottom margin scaled by pixelsPerUnit
	 */
	public float getBottomMargin() {
		return bottomMargin * pixelsPerUnit;
	}

	/**
	 * @return left margin scaled by pixelsPerUnit
	 */
	public float getLeftMargin() {
		return leftMargin * pixelsPerUnit;
	}

	/**
	 * @return right margin scaled by pixelsPerUnit
	 */
	public float getRightMargin() {
		return rightMargin * pixelsPerUnit;
	}
	
}
