/*
 * Renders a duration edit control in a JSP. Each tag keeps its parameter values in an array
 * indexed like the static paramNames. generateCode_lvl5 binds the named primitive, which must be a
 * number. It stores the JavaScript for that primitive and the rendered ControlMinSecEdit template
 * in two slots of the array. It then renders the Basic_JS template from the whole array to the
 * page. When an updater id was produced, the same values are handed to that updater.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.jsp.PageContext;

/**
 * <P>Tag which generates the code for editing a duration held in seconds, shown as
 * [days:][hours:]minutes[:seconds] (see MinSecFormatter)</P>
 * <P>The following parameters are used by this tag</P>
 * <P>  showdays  = show a days field</P>
 * <P>  showhours  = show an hours field</P>
 * <P>  showseconds  = show a seconds field</P>
 * <P>  size  = width of the text field</P>
 * <P>  isfixedwidth  = true means user entry is limited to size characters</P>
 * <P>Same structure as TagOctetStr; the control template is ControlMinSecEdit.</P>
 **/
public class TagMinSec extends TagBase
{
	private static final CJTrace trace = new CJTrace(TagMinSec.class);

	/**
	 * A duration is a number primitive.
	 */
	private static Set<String> ALLOWED_TYPES =
		new HashSet<String>(Arrays.asList(
				"PrimitiveNumber"));

	/**
	 * Indexes 0 to 8 belong to the base parameters filled by BaseTagHelper.initBaseParamNames.
	 */
	protected static final int INDEX_SHOWDAYS           = 9;
	protected static final int INDEX_SHOWHOURS          = 10;
	protected static final int INDEX_SHOWSECONDS        = 11;
	protected static final int INDEX_SIZE               = 12;
	protected static final int INDEX_ISFIXEDWIDTH       = 13;
	protected static final int INDEX_CONTROL_CODE       = 14;                   //javascript fragment for the control
	protected static final int INDEX_PRIMITIVE_CODE     = 15;                   //javascript fragment for the primitive

	/**
	 * Sixteen names: indexes 0 to 8 for the base parameters, then the ones below. Every tag's
	 * value array is given this same length so each value lines up with its name in the templates.
	 */
	private static String paramNames[] = new String[16];

	/**
	 * Both engineers are static, so they are shared by every instance of the tag and built on
	 * first use from their templates.
	 */
	private static OutputEngineer jsEngineer= null;
	private static OutputEngineer controlEngineer= null;

	static
	{
		// This has to run before the tag-specific names are set, because it fills the lower
		// indexes.
		BaseTagHelper.initBaseParamNames(paramNames);

		paramNames[INDEX_SHOWDAYS]         = PARAMETER_SHOWDAYS;
		paramNames[INDEX_SHOWHOURS]        = PARAMETER_SHOWHOURS;
		paramNames[INDEX_SHOWSECONDS]      = PARAMETER_SHOWSECONDS;
		paramNames[INDEX_SIZE]             = "size";
		paramNames[INDEX_ISFIXEDWIDTH]     = "isfixedwidth";
		paramNames[INDEX_CONTROL_CODE]     = "controlcode";
		paramNames[INDEX_PRIMITIVE_CODE]   = "primitivecode";
	}

	private OutputEngineer getJavascriptEngineer() throws OutputEngineeringException {
		if ( jsEngineer == null) {
			jsEngineer = new OutputEngineer(getTemplate("Basic_JS"),paramNames);
		}
		return jsEngineer;
	}

	private OutputEngineer getControlEngineer() throws OutputEngineeringException {
		if ( controlEngineer == null) {
			controlEngineer = new OutputEngineer(getTemplate("ControlMinSecEdit"),paramNames);
		}
		// Set on every call, not only when the engineer is created, so the control template is
		// always rendered as a function.
		controlEngineer.setIsFunction(true);
		return controlEngineer;
	}

	/** Creates a new instance of TagMinSec */
	public TagMinSec()
	{
		super();
		// Without this array, the setters below would have no slots to write into.
		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("minsec");
	}

	/** Creates a new instance of TagMinSec */
	public TagMinSec(PageContext pageContext)
	{
		super();
		// This constructor is for use outside the JSP container, so the page context is set
		// directly here rather than through the tag lifecycle.
		this.pageContext = pageContext;
		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("minsec");
	}

	public void setShowdays(String val) { tagHelper.setParameter(INDEX_SHOWDAYS, val); }
	public void setShowhours(String val) { tagHelper.setParameter(INDEX_SHOWHOURS, val); }
	public void setShowseconds(String val) { tagHelper.setParameter(INDEX_SHOWSECONDS, val); }
	public void setSize(String val) { tagHelper.setParameter(INDEX_SIZE, val); }
	public void setIsfixedwidth(String val) { tagHelper.setParameter(INDEX_ISFIXEDWIDTH, val); }

	public String getShowdays() { return tagHelper.getParameter(INDEX_SHOWDAYS); }
	public String getShowhours() { return tagHelper.getParameter(INDEX_SHOWHOURS); }
	public String getShowseconds() { return tagHelper.getParameter(INDEX_SHOWSECONDS); }
	public String getSize() { return tagHelper.getParameter(INDEX_SIZE); }
	public String getIsfixedwidth() { return tagHelper.getParameter(INDEX_ISFIXEDWIDTH); }

	private void setControlCode(String code) {tagHelper.setParameter(INDEX_CONTROL_CODE, code);}
	private void setPrimitiveCode(String code){tagHelper.setParameter(INDEX_PRIMITIVE_CODE, code);}

	/** Release resources */
	protected void doRelease()
	{
		// After release the tag has no helper, so none of its setters or getters can be used until
		// it is set up again.
		tagHelper = null;
	}

	/** Generic method to set the different parameters. */
	public void setParameters(Hashtable prms){
		// The base parameters are read first, then the tag-specific ones, using the same keys as
		// paramNames.
		super.setParameters(prms);

		setShowdays((String)prms.get(PARAMETER_SHOWDAYS));
		setShowhours((String)prms.get(PARAMETER_SHOWHOURS));
		setShowseconds((String)prms.get(PARAMETER_SHOWSECONDS));
		setSize((String)prms.get("size"));
		setIsfixedwidth((String)prms.get("isfixedwidth"));
		setUsercategory((String)prms.get("usercategory"));
	}

	protected void generateCode_lvl5(Writer out, PrimitiveBinder primBinder)
	{
		SingleValuedAssociation primAssociation = null;
		JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);

		try {
			// This throws if the primitive's type is not in ALLOWED_TYPES, which holds only
			// PrimitiveNumber.
			primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
		}
		catch(CJPrimitiveRegistrationException e) {
			// A binding error is logged and also shown on the page, as a script that reports the
			// translated error text.
			trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);

			builder.beginScript();
			builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
			builder.endScript();
			return;
		} catch (PrimitiveAssociator.SkipExpression ex) {
			return;
		}

		// An expression gets no primitive code. Its primitive code slot is set to "" instead, so
		// the template does not keep a stale value.
		if (primAssociation != null && !primBinder.isExpression(getPrimname())) {
			CharArrayWriter buffer = new CharArrayWriter();
			JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(buffer);
			// The updater id returned by the builder becomes this tag's update id. The code is
			// written into the buffer, not to the page, so it can be placed inside the template.
			setUpdateid(primBuilder.appendPrimitiveNumber(primAssociation));
			setPrimitiveCode(buffer.toString());
		} else {
			setPrimitiveCode("");
		}

		try {
			// The control code has to be stored before Basic_JS is rendered, because that template
			// takes its output from the same value array.
			setControlCode(getControlEngineer().generateOutput(tagHelper.getParameterValueArray()));
			getJavascriptEngineer().generateOutput(tagHelper.getParameterValueArray(), out);

			// When no updater id was set, the control is rendered but not registered for updates.
			if (getUpdateid() != null) {
				if ( primAssociation == null) {
					if ( trace.on)
						trace.error("Could not find primitive association containing updater "+getUpdateid());
				} else {
					// The updater receives the final parameter values, including the generated
					// control and primitive code.
					primAssociation.retrieveUpdater(getUpdateid()).setParameterValues( tagHelper.getParameterValueArray() );
					tagHelper.attachVariableState(pageContext, primAssociation, primBinder, out);
				}
			}

		} catch(OutputEngineeringException oee)
		{
			builder.beginScript();
			builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
			builder.endScript();
		} catch (Exception ex) {
			builder.beginScript();
			if ( trace.on)
				trace.error("Failure in : "+getControlinfo()+"control - "+ex.toString());
			// Any other failure is reported with error message 3025, filled in with this tag's
			// control info, for example "minsec".
			builder.invalidValueError(tagHelper.getErrorMsgText(3025,new String[]{getControlinfo()}));
			builder.endScript();
		}
	}
}
