package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.jsp.PageContext;

/**
 * Draws a progress bar.
 */
public class TagProgressBar extends TagBase {
	private final static CJTrace trace = new CJTrace(TagProgressBar.class);

	/**
	 * These indices follow the base parameters filled by initBaseParamNames. The array of 12 must
	 * stay one longer than the highest index.
	 */
	protected static final int INDEX_WIDTH = 9;
	protected static final int INDEX_HEIGHT = 10;
	protected static final int INDEX_CONTROL_CODE = 11;

	private static String[] paramNames = new String[12];
	private static OutputEngineer jsEngineer;
	private static OutputEngineer controlEngineer;

	static {
		BaseTagHelper.initBaseParamNames(paramNames);
		paramNames[INDEX_WIDTH] = "width";
		paramNames[INDEX_HEIGHT] = "height";
		paramNames[INDEX_CONTROL_CODE] = "controlcode";
	}

	public TagProgressBar() {
		// Each tag gets its own value array sized from paramNames. Adding an index means growing
		// paramNames as well.
		tagHelper.setParameterValueArray(new String[paramNames.length]);
	}

	public TagProgressBar(PageContext pageContext) {
		this.pageContext = pageContext;
		tagHelper.setParameterValueArray(new String[paramNames.length]);
	}

	/**
	 * Sets the width attribute for the progress bar.
	 * 
	 * @param s width setting
	 */
	public void setWidth(String s) {
		tagHelper.setParameter(INDEX_WIDTH, s);
	}

	/**
	 * Sets the height attribute for the progress bar.
	 * 
	 * @param s height setting
	 */
	public void setHeight(String s) {
		tagHelper.setParameter(INDEX_HEIGHT, s);
	}

	/**
	 * Returns the width attribute for the progress bar.
	 * 
	 * @return the width setting
	 */
	public String getWidth() {
		return tagHelper.getParameter(INDEX_WIDTH);
	}

	/**
	 * Returns the height attribute for the progress bar.
	 * 
	 * @return the height setting
	 */
	public String getHeight() {
		return tagHelper.getParameter(INDEX_HEIGHT);
	}

	private void setControlCode(String s) {
		tagHelper.setParameter(INDEX_CONTROL_CODE, s);
	}

	private String getControlCode() {
		return tagHelper.getParameter(INDEX_CONTROL_CODE);
	}

	/**
	 * Passes in the parameters Hashtable to the base tag using a call to the
	 * super class and initializes parameters of the object with the Hashtable.
	 * 
	 * @param params the Hashtable of parameters
	 */
	@Override
	public void setParameters(Hashtable params) {
		super.setParameters(params);
		// A missing key yields null, which clears any width or height set earlier.
		setWidth((String) params.get("width"));
		setHeight((String) params.get("height"));
	}

	/**
	 * Releases class variable to null.
	 */
	@Override
	protected void doRelease() {
		tagHelper = null;
	}

	/**
	 * Generates rendering for the progress bar control using control rendering
	 * functions.
	 */
	@Override
	protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {
		String idOfPrimitive = null;

		JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

		String primname = getPrimname();
		String primid = getPrimid();

		// When a primitive name is set, the id is dropped to null, so the control is bound by name
		// and never by both.
		if ((primname == null) && (primid != null)) {
			idOfPrimitive = primid; // use the primitive ID only when no primitive name is set
		}

		// The chosen id is written back so later reads of the primid see the same value as the
		// script.
		setPrimid(idOfPrimitive);

		builder.beginScript();

		String controlid = getControlid();
		builder.beginControl(controlid, "ControlProgressBar");
		// The argument order must match what ControlProgressBar expects: id, width, height,
		// category. The id and category use the true flag, while width and height use false.
		builder.addParameterNoComma(idOfPrimitive, true);
		builder.addParameter(getWidth(), false);
		builder.addParameter(getHeight(), false);
		builder.addParameter(getCategory(), true);
		builder.endControl(controlid);

		builder.endScript();
	}
}
