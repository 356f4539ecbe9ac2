/*
 * Renders a JSP tag for a BACnet object-identifier control by filling text templates loaded from
 * WEB-INF/tagformats.properties. Tag attributes live in the helper's parameter value array, with
 * slots picked by the INDEX_ constants and named by paramNames. At the end tag,
 * TagBase.generateCode calls generateCode_lvl5. That method registers a single-valued primitive
 * association and renders the primitive's JavaScript into a side buffer. It then fills the
 * ControlBacnetOID template into the controlcode slot and writes the Basic_JS template to the
 * page. Registration and template failures are written to the page as script errors instead of
 * being thrown.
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

public class TagBACnetoid extends TagBase {

	private static final CJTrace trace = new CJTrace(TagBACnetoid.class);
	/**
	 * setupSingleValuedAssociation accepts a primitive only if its type name is in this set, so
	 * this tag binds to the one listed type.
	 */
	private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList(new String[]{
			"PrimitiveBacnetOID" }));

	// shared by all instances, created from the templates on first use
	private static OutputEngineer jsEngineer, controlEngineer;

	//the rest of the parameters are used only by the lvl5 part of the code
	protected final static int INDEX_SIZE = 9;
	protected final static int INDEX_MODE = 10;
	protected final static int INDEX_INSTANCEONLY = 11;
	protected final static int INDEX_CONTROL_CODE = 12;
	protected final static int INDEX_PRIMITIVE_CODE = 13;
	protected final static int INDEX_USER_CATEGORY = 14;

	private static String[] paramNames;
	static {
		int alloc = 15;
		// The array holds 15 names, one per slot from 0 to 14, so every INDEX_ constant up to 14
		// is a valid position.
		paramNames = new String[alloc];
		BaseTagHelper.initBaseParamNames(paramNames);
		paramNames[INDEX_SIZE]="size";
		paramNames[INDEX_MODE]="mode";
		paramNames[INDEX_INSTANCEONLY]="instanceonly";
		paramNames[INDEX_CONTROL_CODE]="controlcode";
		paramNames[INDEX_PRIMITIVE_CODE]="primitivecode";
	}

	public TagBACnetoid() {
		// The value array is sized to match paramNames, so each INDEX_ slot exists before any
		// setter writes to it.
		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("bacnetoid");
	}

	public TagBACnetoid(PageContext pageContext){
		super();
		// The page context is assigned directly here instead of through setPageContext.
		this.pageContext = pageContext;
		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("bacnetoid");
	}

	public void setSize(String size) { tagHelper.setParameter(INDEX_SIZE,size); }

	public void setInstanceonly(String instanceonly) {
		tagHelper.setParameter(INDEX_INSTANCEONLY,instanceonly);
	}

	public void setMode(String mode) {
		tagHelper.setParameter(INDEX_MODE,mode);
	}

	public String getSize() { return tagHelper.getParameter(INDEX_SIZE); }
	public String getInstanceonly() { return tagHelper.getParameter(INDEX_INSTANCEONLY); }
	public String getMode() { return tagHelper.getParameter(INDEX_MODE); }
	private void setControlCode(String code){ tagHelper.setParameter(INDEX_CONTROL_CODE, code); }
	private void setPrimitiveCode(String code){ tagHelper.setParameter(INDEX_PRIMITIVE_CODE, code); }
	private String getControlCode(){ return tagHelper.getParameter(INDEX_CONTROL_CODE); }
	private String getPrimitiveCode(){ return tagHelper.getParameter(INDEX_PRIMITIVE_CODE); }

	@Override
	public void setParameters(Hashtable table) {
		super.setParameters(table);
		// Only mode and instanceonly are copied from the table at this level, and a missing key
		// stores null.
		setMode((String) table.get("mode"));
		setInstanceonly((String) table.get("instanceonly"));
	}

	@Override
	protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {		

		SingleValuedAssociation primAssociation = null;
		JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

		try{
			//register the primitive
			primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
		}
		catch (CJPrimitiveRegistrationException error){

			// Registration failed, so the error is traced and shown as a script error, and the
			// method returns before any primitive or control code is produced.
			trace.error(tagHelper.getErrorMsgText(error.getErrorNumber(),
					error.getErrorMessageParameters()), error);
			builder.beginScript();
			builder.invalidValueError(tagHelper.getErrorMsgText(error.getErrorNumber(),
					error.getErrorMessageParameters()));
			builder.endScript();
			return;

		}
		catch (PrimitiveAssociator.SkipExpression e) {
			// A skipped expression writes nothing at all for this tag.
			return;
		}

		//must set up primitive before control, so that the control template can use the primitive code
		if(primAssociation != null){
			CharArrayWriter primWriter = new CharArrayWriter(); 
			JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
			// The id returned for the primitive's updater becomes updateid, which the step after
			// the templates checks to decide whether to attach variable state.
			setUpdateid(primBuilder.appendPrimitiveBacnetOID(primAssociation));
			setPrimitiveCode(primWriter.toString());
		}
		else
			setPrimitiveCode("");

		try{
			if(controlEngineer == null)
				controlEngineer = new OutputEngineer(getTemplate("ControlBacnetOID"),paramNames);
			
			// The engineer is shared, so its function flag is set again on every call.
			controlEngineer.setIsFunction(true);
			String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());

			// Storing the control output in its slot puts it among the values handed to the
			// Basic_JS engineer on the next step.
			setControlCode( controlCode );
			

			if (jsEngineer == null)
				jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
			jsEngineer.generateOutput(tagHelper.getParameterValueArray(),writer);

			//if the primitive registered an updater, connect it to this tag ...
			if (getUpdateid() != null){
				//ensure that the primitive association exists ...
				if(primAssociation == null){
					// An updater id with no association is only traced, and nothing else is
					// attached.
					if (trace.on)
						trace.error("Could not find primitive association containing updater " + getUpdateid());
				}
				else {
					//set the updater bean's parameter values ...
					primAssociation.retrieveUpdater(getUpdateid()).setParameterValues(tagHelper.getParameterValueArray());
					// This runs after the updater has received the final parameter values,
					// including controlcode and primitivecode.
					tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
				}
			}// end if has updater
		} catch (OutputEngineeringException oee) {
			builder.beginScript();
			builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(),
					oee.getErrorMessageParameters()));
			builder.endScript();		

		} catch (Exception ex) {
			//UNHANDLED EXCEPTION ... print message and continue.
			builder.beginScript();
			// Any other exception is turned into error 3025 naming the control, and the detailed
			// message goes only to the trace.
			String msg = "Failure in : " + getControlinfo() + "control - "
			+ ex.toString();
			if (trace.on) trace.error(msg);
			builder.invalidValueError( tagHelper.getErrorMsgText(
					3025, new String[] {getControlinfo()}));
			builder.endScript();
			return;
		}
	}

	@Override
	protected void doRelease(){
		// TagBase.release has already released the helper before calling this method, so this only
		// drops the reference.
		tagHelper = null;
	}

}
