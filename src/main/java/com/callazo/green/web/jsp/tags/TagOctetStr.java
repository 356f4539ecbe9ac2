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
 * <P>Tag which generates the code for updating a octet string</P>
 * <P>The following parameters are used by this tag</P>
 * <P>  size  = maximum number of bytes</P>
 * <P>  minsize  = minimum number of bytes to return</P>
 * <P>  separatebytes  = put space between bytes</P>
 * <P>  isfixedwidth  = true means user entry is limited to size bytes</P>
 **/

public class TagOctetStr extends TagBase
{
	/**
	 * Tracer for errors raised while binding the primitive or generating output for this tag.
	 */
	private static final CJTrace trace = new CJTrace(TagOctetStr.class);
	
	/**
	 * Binding fails with a registration error unless the primitive's type is in this set, so only
	 * octet strings are accepted.
	 */
	private static Set<String> ALLOWED_TYPES =
		new HashSet<String>(Arrays.asList(
				"PrimitiveOctetString"));

	/**
	 * Indexes 0 to 8 belong to the base parameters filled by BaseTagHelper.initBaseParamNames;
	 * tag-specific slots start at 9 and must not overlap them.
	 */
	protected static final int INDEX_SIZE               = 9;                    //maximum number of bytes
	protected static final int INDEX_SEPARATEBYTES      = 10;                   //separate bytes with a space
	protected static final int INDEX_ISFIXEDWIDTH       = 11;                   //text field is fixed to above Size 
    protected static final int INDEX_CONTROL_CODE       = 12;                   //javascript fragment for the control
    protected static final int INDEX_PRIMITIVE_CODE     = 13;                   //javascript fragment for the primitive
    protected static final int INDEX_MINSIZE            = 14;                   //minimum number of bytes
    protected static final int INDEX_INPUT_TYPE         = 15;                   //text field type
    
    /**
     * Sized to one past the highest index; a new parameter index needs this length raised, or the
     * static block throws ArrayIndexOutOfBoundsException.
     */
    private static String paramNames[] = new String[16];
    
    /**
     * Engineers are built lazily and shared by all instances; the control engineer is kept per
     * template name, so each template is loaded a single time.
     */
    private static OutputEngineer jsEngineer= null;
    private static Hashtable<String, OutputEngineer> controlEngineers = new Hashtable<String, OutputEngineer>();
    
    /**
     * Names are stored by index so the output engineers can map each template placeholder to its
     * slot in the parameter value array.
     */
    static
    {	
    	// initialize the base parameter names
    	BaseTagHelper.initBaseParamNames(paramNames);

    	// Add in the new parameter names here
    	paramNames[INDEX_SIZE]             = "size";
    	paramNames[INDEX_SEPARATEBYTES]    = "separatebytes";
    	paramNames[INDEX_ISFIXEDWIDTH]    = "isfixedwidth";
    	paramNames[INDEX_CONTROL_CODE]     = "controlcode";
    	paramNames[INDEX_PRIMITIVE_CODE]     = "primitivecode";
    	paramNames[INDEX_MINSIZE]     	= "minsize";
     	paramNames[INDEX_INPUT_TYPE]     	= "inputtype";
    } 

    /**
     * The first call caches the engineer; later calls reuse it with the same template and names.
     */
    private OutputEngineer getJavascriptEngineer() throws OutputEngineeringException {
    	if ( jsEngineer == null) {
    		jsEngineer = new OutputEngineer(getTemplate("Basic_JS"),paramNames);
    	}
    	return jsEngineer;
    }
    /**
     * The function flag is set again on every call, so the shared instance always renders the
     * control template as a function.
     */
    private OutputEngineer getControlEngineer() throws OutputEngineeringException {
    	String templateName = getControlTemplateName();
    	OutputEngineer engineer = controlEngineers.get(templateName);
    	if ( engineer == null) {
    		engineer = new OutputEngineer(getTemplate(templateName),paramNames);
    		controlEngineers.put(templateName, engineer);
    	}
    	engineer.setIsFunction(true);
    	return engineer;
    }
	/** The primitive types the tag binds to (a subclass for another string type gives its own). */
	protected Set<String> getAllowedTypes() {
		return ALLOWED_TYPES;
	}
	/** The template of the control. */
	protected String getControlTemplateName() {
		return "ControlOctetStrEdit";
	}
	/** Writes the updater of the bound primitive and returns its id. */
	protected String appendPrimitive(JavaScriptCodeBuilder primBuilder, SingleValuedAssociation primAssociation) {
		return primBuilder.appendPrimitiveOctetStr(primAssociation);
	}
	/** Creates a new instance of TagOctetStr */
	public TagOctetStr()
	{
		super();
		// The value array must match paramNames in length, because the engineers index both arrays
		// with the same constants.
		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("octetstr");
	}
    /** Creates a new instance of TagOctetStr */
    public TagOctetStr(PageContext pageContext)
    {
        super();
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("octetstr");
    }	//------------------------------------------------------------------------------
	/** Set the maximum number of bytes  */
	public void setSize(String nSize) 
	{		
		tagHelper.setParameter(INDEX_SIZE, nSize);
	}
	/** Set the minimum number of bytes  */
	public void setMinsize(String nSize) 
	{		
		tagHelper.setParameter(INDEX_MINSIZE, nSize);
	}
	/** True if we should put spaces in between bytes as the user enters */
	public void setSeparatebytes(String sVal) 
	{		
		tagHelper.setParameter(INDEX_SEPARATEBYTES, sVal);
	}
    /** Set the fixedwidth tag (user cannot enter more than size bytes) */
    public void setIsfixedwidth(String isFixed)
    {
        tagHelper.setParameter(INDEX_ISFIXEDWIDTH, isFixed);
    }
	/** Set the text field type */
	public void setInputtype(String inputType) 
	{
		tagHelper.setParameter(INDEX_INPUT_TYPE, inputType);
	}		
	/** Used to automatically fetch cached details from a previous tag **/
    public String getIsfixedwidth() { return tagHelper.getParameter(INDEX_ISFIXEDWIDTH); }
	/** Used to automatically fetch cached details from a previous tag **/
	public String getSize() { return tagHelper.getParameter(INDEX_SIZE); }
	/** Used to automatically fetch cached details from a previous tag **/
	public String getMinsize() { return tagHelper.getParameter(INDEX_MINSIZE); }
	/** Used to automatically fetch cached details from a previous tag **/
	public String getSeparatebytes() {return tagHelper.getParameter(INDEX_SEPARATEBYTES); }
	/** Used to automatically fetch cached details from a previous tag **/
	public String getInputtype() {return tagHelper.getParameter(INDEX_INPUT_TYPE); }
	/** Stores the actual control javascript **/
	private void setControlCode(String code) {tagHelper.setParameter(INDEX_CONTROL_CODE, code);} 
	/** Stores the actual primitive javascript **/
	private void setPrimitiveCode(String code){tagHelper.setParameter(INDEX_PRIMITIVE_CODE, code);}
	/** returns the stored  javascript **/
	private String getControlCode()	{ return tagHelper.getParameter(INDEX_CONTROL_CODE) ;}
	/** returns the stored javascript **/
	private String getPrimitiveCode(){ return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);}	//-------------------------------------------------------------------------------------------    

	/** Main entry point.
	 * Creates an empty octet string control and all javascript required to
	 * manipulate the value.
	 */
	public static void create( String errorBlockName,
							   String requestPrimitiveString,
							   String primId,
							   String ControlIdString,
							   String readOnlyFlag,
							   String disabledFlag,
							   String tabIndex,
							   String sizeOfText,
							   String isFixedWidth,
							   String separateBytes,
							   String userCategoryString,
							   String valueBinder,
							   Writer out, PageContext pageContext ) throws Exception
	{
		// One instance per page is cached under this attribute key and reused by each create call,
		// so every call overwrites the parameters set before.
		TagOctetStr lTOS = (TagOctetStr)pageContext.getAttribute("TagOctetStrKey");
		if ( lTOS == null) {
			// None exists, so go ahead and make one.
			lTOS = new TagOctetStr();
			lTOS.initialize(pageContext);
			pageContext.setAttribute("TagOctetStrKey", lTOS);
		}
		// Only the base fields plus size, separate bytes and fixed width are refreshed here;
		// minsize and input type keep whatever the cached instance held before.
		lTOS.refreshBase(errorBlockName, requestPrimitiveString, primId, ControlIdString, readOnlyFlag, disabledFlag, tabIndex, userCategoryString,valueBinder);
		lTOS.setSize(sizeOfText);
		lTOS.setSeparatebytes(separateBytes);
		lTOS.setIsfixedwidth(isFixedWidth);
		lTOS.generateCode(out);
	}

    //---------------------------------------------------------------------------------------
	/** Release resources	 	 */
	protected void doRelease()
	{
		// Any later use of tagHelper on this instance fails with a NullPointerException, so it
		// must not be reused after release.
		tagHelper = null;		
	}
     //--------------------------------------------------------------------------------------

	/** Generic method to set the different parameters.
	 */
    public void setParameters(Hashtable prms){
        // Keys missing from the table give null, and the matching parameter is set to null.
        super.setParameters(prms);

        // pull out the stuff needed
        setSize((String)prms.get("size"));
        setSeparatebytes((String)prms.get("separatebytes"));
        setIsfixedwidth((String)prms.get("isfixedwidth"));
        setUsercategory((String)prms.get("usercategory"));
    }
    //---------------------------------------------------------------------------------------

    protected void generateCode_lvl5(Writer out, PrimitiveBinder primBinder)
    {
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);

        // attach the variable binders
        try {
        	// Registration failure and SkipExpression both leave this method early, and no control
        	// is written.
        	primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, getAllowedTypes(), builder);
        }
        catch(CJPrimitiveRegistrationException e) {
			// The error is logged on the server and also sent to the page as a script alert.
			trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);

			builder.beginScript();
			builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
			builder.endScript();
			return;
		} catch (PrimitiveAssociator.SkipExpression ex) {
			// An expression binding that is skipped produces no output at all.
			return;
		}

		// successfully attached, so write out updater
		if (primAssociation != null && !primBinder.isExpression(getPrimname())) {
			// not an expression, so write out updater
			CharArrayWriter buffer = new CharArrayWriter();
			JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(buffer);
			
			// The updater id returned here is used below to find the updater and give it the final
			// parameter values.
			setUpdateid(appendPrimitive(primBuilder, primAssociation));
			setPrimitiveCode(buffer.toString());
		} else {
			// An expression binding, or a null association, gets empty primitive code, so the
			// template emits no updater.
			setPrimitiveCode("");
		}

        // The input type is forced to "text" on every render, which overrides any value given
        // through setInputtype.
        setInputtype("text");	// default
        try {
			// The control code must be stored in its slot before the JS template runs, because
			// that template reads it from the same value array.
			setControlCode(getControlEngineer().generateOutput(tagHelper.getParameterValueArray()));
			getJavascriptEngineer().generateOutput(tagHelper.getParameterValueArray(), out);

            // A leftover updater id from an earlier render can be set while the association is
            // null; that case is only traced.
            if (getUpdateid() != null) {
				if ( primAssociation == null) {
					if ( trace.on)
						trace.error("Could not find primitive association containing updater "+getUpdateid());
				} else {
		            // The updater receives the shared value array itself, with every parameter
		            // filled in, including the generated code.
		            primAssociation.retrieveUpdater(getUpdateid()).setParameterValues( tagHelper.getParameterValueArray() );
			        tagHelper.attachVariableState(pageContext, primAssociation, primBinder, out);
				}
            }

		} catch(OutputEngineeringException oee)
		{
			builder.beginScript();
			builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
			builder.endScript();
			return;
		} catch (Exception ex) {
			builder.beginScript();
			String msg = "Failure in : "+getControlinfo()+"control - "+ex.toString();
			if ( trace.on)
				trace.error(msg);
			// Error 3025 is the generic failure shown to the user; the exception detail is only
			// traced.
			builder.invalidValueError(tagHelper.getErrorMsgText(3025,new String[]{getControlinfo()}));
			builder.endScript();
			return;
		}
    }
    
}
