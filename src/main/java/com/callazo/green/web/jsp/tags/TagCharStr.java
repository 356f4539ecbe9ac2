/*
 * Renders a character-string primitive on a JSP page, either as a scriptable or editable control
 * or as a read-only display. Every tag parameter lives in one string array held by tagHelper,
 * addressed by the INDEX_ constants. The same indexes name the template slots in paramNames, so
 * each template sees the current values. generateCode_lvl5 binds the primitive and, if asked,
 * turns the popupinfo flag into a popup description. It then renders the style template and picks
 * the scriptable or the non-editable path; each path fills the code and value slots before its
 * final template writes out. The OutputEngineer templates are static, created on first use and
 * then shared by every instance.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.formatters.FormatterBase;
import com.callazo.green.web.coreaccess.formatters.StringFormatter;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.WidgetTextInputUpdater;
import com.callazo.green.web.jsp.tags.util.WidgetSizeHelper;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.jsp.PageContext;

/**
 * <p>CharacterString processing.
 * <p>Title: EnterpriseGUILib</p>
 * <p>Description: For charstr primitives</p>
 *
 */
public class TagCharStr extends TagBase {

    private static final CJTrace trace = new CJTrace(TagCharStr.class);
    /**
     * Used only when no format specifier is set; with a format specifier an empty set is passed to
     * setupSingleValuedAssociation instead.
     */
    private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList(
            "PrimitiveString"));

    private static final String WIDGET_TEXT_DISPLAY = "WidgetTextDisplay";
    private static final String WIDGET_TEXT_INPUT = "WidgetTextInput";

    /**
     * Each index below must be unique and lower than the paramNames length, because it addresses
     * both paramNames and the per-instance value array.
     */
    protected static final int INDEX_SIZE           = 9;  // Must start after base indexes

    protected static final int INDEX_ISFIXEDWIDTH   = 10;

    protected static final int INDEX_ISPASSWORD     = 11;

    protected static final int INDEX_FORMATSPEC    = 12;

    protected static final int INDEX_REGEXP         = 13;

    protected static final int INDEX_CLASS          = 14;

    protected static final int INDEX_VALUE          = 15;

    protected static final int INDEX_CONTROL_CODE   = 16;

    protected static final int INDEX_PRIMITIVE_CODE = 17;

    protected static final int INDEX_MASTERVALUE    = 18;
    
    protected static final int INDEX_TEXTSTYLEINFO = 19;
    
    protected static final int INDEX_MINSIZE = 20;
    
    protected static final int INDEX_ISALERTID = 21;

    protected static final int INDEX_INPUT_TYPE = 22;

    protected static final int INDEX_WIDGETSIZE = 23;


    /**
     * The length is the highest index (INDEX_WIDGETSIZE, 23) plus one, so adding a parameter means
     * enlarging this array; constructors size the value array from it.
     */
    private static String[] paramNames = new String[24];

    static {
        // Base names are filled first so the entries below only add names at their own indexes.
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_SIZE]           = "size"; // For display of non-editable controls
        paramNames[INDEX_ISFIXEDWIDTH]   = "isfixedwidth";
        paramNames[INDEX_ISPASSWORD]     = "ispassword";
        paramNames[INDEX_FORMATSPEC]     = "formatspec";
        paramNames[INDEX_REGEXP]         = "regexp";
        paramNames[INDEX_CLASS]          = "class";
        paramNames[INDEX_VALUE]          = "value";
        paramNames[INDEX_CONTROL_CODE]   = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
        paramNames[INDEX_MASTERVALUE] = "mastervalue";
        paramNames[INDEX_TEXTSTYLEINFO] = "textstyleinfo";
        // The isalertid index is exposed to templates and to setParameters under the name
        // "popupinfo", not "isalertid".
        paramNames[INDEX_ISALERTID] = "popupinfo";
        paramNames[INDEX_MINSIZE] = "minsize";
        paramNames[INDEX_INPUT_TYPE] = "inputtype";
        paramNames[INDEX_WIDGETSIZE] = "widgetsize";
        
    }

    /**
     * This and the other engineers are static, so the first instance to need a template builds it
     * and all later instances reuse it.
     */
    private static OutputEngineer htmlEngineer;

    private static OutputEngineer htmljsEngineer;

    private static OutputEngineer inputJsEngineer;

    private static OutputEngineer jsEngineer;

    private static OutputEngineer controlEngineer;
    
    private static OutputEngineer styleEngineer;
    
    public TagCharStr() {
        // One value slot per parameter name, so every INDEX_ constant has a place to store its
        // value.
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("charstr");
    }

    /**
     * Allows calls from the JSP page context.
     */
    public TagCharStr(PageContext pageContext) {
        // The page context is stored directly here, while the create path calls initialize on a
        // no-argument instance instead.
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("charstr");
    }

    public void setSize(String value) {
        tagHelper.setParameter(INDEX_SIZE, value);
    }
    
    
    public void setMinsize(String value) {
        tagHelper.setParameter(INDEX_MINSIZE, value);
    }
    
    public void setIsfixedwidth(String value) {
        tagHelper.setParameter(INDEX_ISFIXEDWIDTH, value);
    }

    public void setIspassword(String value) {
        tagHelper.setParameter(INDEX_ISPASSWORD, value);
    }
    
    public void setInputtype(String value) {
    	tagHelper.setParameter(INDEX_INPUT_TYPE, value);
    }

    public void setFormatspecifier(String value) {
        tagHelper.setParameter(INDEX_FORMATSPEC, value);
    }

    public void setRegexp(String value) {
        tagHelper.setParameter(INDEX_REGEXP, value);
    }

    public void setIsalertid(String value) {
        tagHelper.setParameter(INDEX_ISALERTID, value);
    }
    
    /**
     * Cleared at the start of each generateCode_lvl5 call, so a value set during one render does
     * not leak into the next.
     */
    public void setWidgetSize(String value) {
        tagHelper.setParameter(INDEX_WIDGETSIZE, value);
    }

    public String getSize() {
        return tagHelper.getParameter(INDEX_SIZE);
    }
    
    public String getMinsize() {
    	return tagHelper.getParameter(INDEX_MINSIZE);
    }

    public String getIsfixedwidth() {
        return tagHelper.getParameter(INDEX_ISFIXEDWIDTH);
    }

    public String getIspassword() {
        return tagHelper.getParameter(INDEX_ISPASSWORD);
    }

    public String getFormatspecifier() {
        return tagHelper.getParameter(INDEX_FORMATSPEC);
    }

    public String getRegexp() {
        return tagHelper.getParameter(INDEX_REGEXP);
    }

    public String getIsalertid() {
        return tagHelper.getParameter(INDEX_ISALERTID);
    }
    
    public String getWidgetSize() {
        return tagHelper.getParameter(INDEX_WIDGETSIZE);
    }

    // Private set get that are just for the template subsystems

    private void setValue(String value) {
        tagHelper.setParameter(INDEX_VALUE, value);
    }

    private void setStyleClass(String value) {
        tagHelper.setParameter(INDEX_CLASS, value);
    }

    private void setControlCode(String value) {
        tagHelper.setParameter(INDEX_CONTROL_CODE, value);
    }

    private void setPrimitiveCode(String value) {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, value);
    }

    private void setMastervalue(String value) {
        tagHelper.setParameter(INDEX_MASTERVALUE, value);
    }
    
    private void setTextstyleinfo(String value) {
        tagHelper.setParameter(INDEX_TEXTSTYLEINFO, value);
    }
    
    private String getValue() {
        return tagHelper.getParameter(INDEX_VALUE);
    }

    private String getStyleClass() {
        return tagHelper.getParameter(INDEX_CLASS);
    }

    private String getControlCode() {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }

    private String getPrimitiveCode() {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }

    private String getMastervalue() {
        return tagHelper.getParameter(INDEX_MASTERVALUE);
    }
    
    private String getTextstyleinfo() {
        return tagHelper.getParameter(INDEX_TEXTSTYLEINFO);
    }

    /**
     * Convenience method to generate tag.  Gets tag and writes out the results.
     */
    public static void create(String blockName, String primitiveName, String primitiveId,
                              String controlId, String controlEditable, String controlDisabled,
                              String controlTabIndex,
                              String controlSize, String controlIsFixedWidth, String isPassword,
                              String formatSpecifier, String regExpr, String controlCategory,
                    String isAlertId, String valueBinder, Writer out, PageContext pageContext) throws Exception {
        // One instance is cached per page context, so parameters from an earlier call stay in
        // place unless overwritten; refreshBase and the six setters below overwrite the ones this
        // method controls.
        TagCharStr instance = (TagCharStr) pageContext.getAttribute("TagCharStrKey");
        if (instance == null) {
            instance = new TagCharStr();
            instance.initialize(pageContext);
            pageContext.setAttribute("TagCharStrKey", instance);
        }

        // Base parameters are refreshed before the charstr-specific ones so the whole value array
        // matches this call.
        instance.refreshBase(blockName, primitiveName, primitiveId, controlId,
                             controlEditable, controlDisabled, controlTabIndex, controlCategory, valueBinder);

        instance.setSize(controlSize);
        instance.setIsfixedwidth(controlIsFixedWidth);
        instance.setIspassword(isPassword);
        instance.setFormatspecifier(formatSpecifier);
        instance.setRegexp(regExpr);
        instance.setIsalertid(isAlertId);
        
        // Renders with the parameters set above into the given writer.
        instance.generateCode(out);
    }

 public static void create(String blockName, String primitiveName, String primitiveId,
                              String controlId, String controlEditable, String controlDisabled,
                              String controlTabIndex,
                              String controlSize, String controlIsFixedWidth, String isPassword,
                              String formatSpecifier, String regExpr, String controlCategory,
                              String valueBinder, Writer out, PageContext pageContext) throws Exception {
        // Delegates with isAlertId null, so no popup is built for controls created this way.
        create(blockName, primitiveName, primitiveId,
                             controlId, controlEditable, controlDisabled,controlTabIndex,
                             controlSize, controlIsFixedWidth, isPassword,formatSpecifier,regExpr,controlCategory,null,valueBinder,out,pageContext);


    }





    /**
     * After release tagHelper is null, and since every accessor goes through it, the instance
     * cannot be used again.
     */
    @Override
    protected void doRelease() {
        tagHelper = null;
    }

    /**
     * Keys are the template parameter names, so the popup flag is read from "popupinfo" and the
     * format specifier from "formatspec".
     */
    public void setParameters(Hashtable params){
        super.setParameters(params);
        setSize((String)params.get("size"));
        setIsfixedwidth((String)params.get("isfixedwidth"));
        setFormatspecifier((String)params.get("formatspec"));
        setRegexp((String)params.get("regexp"));
        setIspassword((String)params.get("ispassword"));
        setIsalertid((String)params.get("popupinfo"));
    }


    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {

        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
        String primname = this.getPrimname();
        String blockname = this.getBlockname();
        // Reset so a reused instance does not carry a widget size over from its previous render.
        setWidgetSize("");
        try {

            // Without a format specifier the primitive is restricted to PrimitiveString; with one,
            // the empty set is passed.
            Set allowed = getFormatspecifier()==null?ALLOWED_TYPES:Collections.EMPTY_SET;
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, allowed, builder);
        }
        catch (CJPrimitiveRegistrationException ex) {
            // A registration failure is logged and shown as a script error, and nothing else is
            // rendered for this tag.
            trace.error(tagHelper.getErrorMsgText(ex.getErrorNumber(), ex.getErrorMessageParameters()), ex);
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(ex.getErrorNumber(), ex.getErrorMessageParameters()));
            builder.endScript();
            return;
        }
        catch (PrimitiveAssociator.SkipExpression ex) {
            // A skipped expression ends rendering silently, with no output.
            return;
        }

        // A popup needs a node-backed PrimitiveAssociation and a true popupinfo flag; on success
        // the flag slot is replaced by a JavaScript object literal for the templates.
        if ((primAssociation instanceof PrimitiveAssociation) && BaseTagHelper.stringToBoolean(getIsalertid())) {
            try {
                CoreNode primNode = ((PrimitiveAssociation) primAssociation).getNode();
                // The alert node is found by a path built from the parent's reference name; for a
                // parent named "mb1" the path is "~equipment/mb1".
                String mbName = primNode.getParent().getReferenceName();
                CoreNode alertNode = primNode.evalToNode("~equipment/" + mbName);
                CoreNode actionSetNode = ActionSet.getFileSetNode(alertNode, "action-set");

                String jumpString = com.callazo.green.web.LocationRequest.encodeLocationUri(alertNode, "action-set", null, null, null, null);
                // The location is escaped with CJIO.js; width and height are copied from the
                // action-set node's attributes into the literal as they are.
                String idObject = "{  location:\"" + com.callazo.green.common.CJIO.js(jumpString) + "\",width:\"" +
                        actionSetNode.getAttribute(CoreNode.WIDTH) + "\",height:\"" + actionSetNode.getAttribute(CoreNode.HEIGHT) + "\" }";
                setIsalertid(idObject);
            }
            catch (Throwable tx) {
                builder.beginScript();
                String msg = "Could not create popup control for an alertid creating normal text control instead. exception= " + tx.toString();
                if (trace.on) trace.error(msg);
                builder.invalidValueError(tagHelper.getErrorMsgText(3009, null));
                builder.endScript();

                //disable the popup if exception occurs here.
                setIsalertid(null); 

            }
        }
        try {
        	
        	//Style Engineer
        	if (styleEngineer == null) {
        		// The style template is rendered with the current values and its output is stored
        		// in the textstyleinfo slot for the templates that follow.
        		styleEngineer = new OutputEngineer(this.getTemplate("WidgetTextStyle"), paramNames);
        	}
        	CharArrayWriter styleWriter = new CharArrayWriter();
        	styleEngineer.generateOutput(tagHelper.getParameterValueArray(),styleWriter);
        	setTextstyleinfo(styleWriter.toString());
        	
        	// Only the exact string "true" selects a password input; any other value gives "text".
        	setInputtype("true".equals(getIspassword())?"password":"text");
            // If flagged as scriptable or it is editable and writable then just put out the form element
            // as it will be populated by the view update code.  If not editable and not scriptable
            // then just do the non-editable but translatable output from the server

            if (BaseTagHelper.stringToBoolean(getScriptable()))
                writeScriptableCode(writer, primBinder, primAssociation);
            else if (BaseTagHelper.stringToBooleanDefaultTrue(getEditable()) && primAssociation.isWritable()) {
                // Editable defaults to true when unset, so a writable association with no editable
                // parameter takes the scriptable path.
                writeScriptableCode(writer, primBinder, primAssociation);
            }
            else {
                // Neither scriptable nor editable-and-writable: the value is formatted on the
                // server and written as static HTML.
                writeNonEditableHtmlCode(writer, primBinder, primAssociation);
            }
            // The write methods set updateid; the updater then gets a copy of the current
            // parameter values, and variable state is attached to the page.
            if (getUpdateid() != null) {
                if (primAssociation == null){
                    if(trace.on) trace.error("Could not find primitive association containing updater "+getUpdateid());
                } else{
                    primAssociation.retrieveUpdater(getUpdateid()).setParameterValues(tagHelper.getParameterValueArray());
                    tagHelper.attachVariableState(pageContext, primAssociation ,primBinder, writer);
                }
            }

        }
        catch (OutputEngineeringException oex) {
            // Template errors are reported with their own message number and parameters.
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(oex.getErrorNumber(), oex.getErrorMessageParameters()));
            builder.endScript();
        }
        catch (Exception ex) {
            // Any other failure is logged and reported as message 3010 with the block and
            // primitive names.
            builder.beginScript();
            String msg = "Invalid value error: " + ex.toString();
            if (trace.on) trace.error(msg);
            builder.invalidValueError(tagHelper.getErrorMsgText(3010, new String[] {blockname, primname}));
            builder.endScript();

        }
    }

    /**
     * The primitive code must be stored before the control template runs, and both before
     * Basic_JS, because Basic_JS reads the primitivecode and controlcode slots. With a null
     * association the primitive code is empty and updateid is left as it was.
     */
    protected void writeScriptableCode(Writer writer, PrimitiveBinder primBinder, SingleValuedAssociation assoc) throws OutputEngineeringException, Exception {
    	if (assoc != null) {
	        CharArrayWriter primWriter = new CharArrayWriter();
	        JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
	        // appendPrimitiveCharStr writes the primitive's script into the buffer and returns the
	        // updater id that generateCode_lvl5 later looks up.
	        this.setUpdateid(primBuilder.appendPrimitiveCharStr(assoc));
	        setPrimitiveCode(primWriter.toString());
    	} else {
    		setPrimitiveCode("");
    	}

        if (controlEngineer == null)
            controlEngineer = new OutputEngineer(this.getTemplate("ControlCharStr"), this.paramNames);
        // Set on every call because the engineer is shared; its output goes into the controlcode
        // slot rather than the page.
        controlEngineer.setIsFunction(true);
        setControlCode(controlEngineer.generateOutput(tagHelper.getParameterValueArray()));


        if (jsEngineer == null)
            jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
        jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
    }

    /**
     * Builds an input-style control from the server-side value: registers a formatting updater,
     * fills the mastervalue, value and control code slots, sets the size and style, then writes
     * the INPUTJS template.
     */
    protected void writeConvertibleHtmlCode(Writer writer, PrimitiveBinder primBinder, SingleValuedAssociation assoc) throws OutputEngineeringException, Exception {
        boolean fixedWidth = BaseTagHelper.stringToBoolean(getIsfixedwidth());
        StringFormatter formater = new StringFormatter();
        // A null value displays as "?"; a fixed-width control with a size is padded with no-break
        // spaces to exactly that width.
        formater.setDisplayIfValueNull("?");

        if (fixedWidth && getSize() != null) {
            formater.setForceWidth(Integer.parseInt(getSize()));
            formater.setForceWidthFiller("\u00a0");
        }
        WidgetTextInputUpdater updater = new WidgetTextInputUpdater();
        updater.setFormatter(formater);
        setUpdateid(assoc.addUpdater(updater));


        // Check if it is in the primitive title and if so just update the value, if not then redraw the title too
        if (!assoc.isInitialized()) {
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            primBuilder.appendPrimitiveCharStr(assoc, true, "this.mastervalue");
            setPrimitiveCode(primWriter.toString());
        } else
            setPrimitiveCode("");

        // mastervalue keeps the raw last value, while value holds the formatted, HTML-escaped
        // text.
        setMastervalue( assoc.getLastValue() );

        // An empty string shows a no-break space so the cell keeps its height; null goes through
        // the formatter and shows "?".
        if  ("".equals(assoc.getLastValue()))
            setValue("\u00a0");
        else
            setValue(com.callazo.green.common.CJIO.html(formater.toDisplayString(assoc.getLastValue())));

        if (controlEngineer == null)
            controlEngineer = new OutputEngineer(this.getTemplate("ControlCharStr"), this.paramNames);
        controlEngineer.setIsFunction(true);
        setControlCode(controlEngineer.generateOutput(tagHelper.getParameterValueArray()));
        
        WidgetSizeHelper sizeHelper = new WidgetSizeHelper(fixedWidth);
        // Resizable means size is unset or "0"; then only a minimum width is set, taken from
        // minsize or 2 by default.
        if (isResizable()) {
            sizeHelper.setMinChars(getMinSizeAsInt());
        	buildStyleClass(assoc,WIDGET_TEXT_INPUT,"-writable ");
        	setWidgetSize(sizeHelper.getWidgetSizeAttribute());
        } else {
            // Example: size "5" and no minsize give max(5, 2) = 5; if fixed width and the
            // formatted value is 8 characters long, size becomes 8 and both the minimum and the
            // maximum are 8.
            int size = Math.max(getSizeAsInt(), getMinSizeAsInt());
            if (fixedWidth) {
                int valueSize = getFormattedValueLengthFromAssocation(formater, assoc);
                size = Math.max(size, valueSize);
                sizeHelper.setMinChars(size);
                sizeHelper.setMaxChars(size);
                setWidgetSize(sizeHelper.getWidgetSizeAttribute());
            } else
        	    setTextstyleinfo(sizeHelper.getStyleInfoAttribute(size));
        	buildStyleClass(assoc,WIDGET_TEXT_INPUT,"-static ");
        }
        
        updater.setInput(true);
        
        // Despite the indentation, generateOutput runs on every call, not only when the engineer
        // is first created.
        if (inputJsEngineer==null)
        	inputJsEngineer = new OutputEngineer(getTemplate("WidgetTextInput_INPUTJS"), paramNames);
        	inputJsEngineer.generateOutput(tagHelper.getParameterValueArray(),writer);
        
    }
    
    private int getSizeAsInt() {
        // A null size counts as 0, which marks the control resizable; a non-numeric size throws
        // NumberFormatException.
        return getSize()==null?0:Integer.parseInt(getSize());
    }
    
    private int getMinSizeAsInt() {
        // A missing minsize defaults to 2 characters.
        return getMinsize()==null?2:Integer.parseInt(getMinsize());
    }
    
    private int getFormattedValueLengthFromAssocation(FormatterBase formatter, SingleValuedAssociation association) {
        String value = formatter.toDisplayString(association.getLastValue());
        // A null display string counts as length 0.
        return value == null ? 0 : value.length();
    }

    private boolean isResizable() {
        return getSizeAsInt() == 0;
    }

    /**
     * Renders the value as display-only HTML with the same formatter rules as the input path and
     * an updater so later updates can refresh the text.
     */
    protected void writeNonEditableHtmlCode(Writer writer, PrimitiveBinder primBinder, SingleValuedAssociation assoc) throws OutputEngineeringException, Exception {
        StringFormatter formater = new StringFormatter();
        formater.setDisplayIfValueNull("?");

        if (BaseTagHelper.stringToBoolean(getIsfixedwidth()) && getSize() != null) {
            formater.setForceWidth(Integer.parseInt(getSize()));
            formater.setForceWidthFiller("\u00a0");
        }
        WidgetTextInputUpdater updater = new WidgetTextInputUpdater();
        updater.setFormatter(formater);
        setUpdateid(assoc.addUpdater(updater));


        buildStyleClass(assoc,WIDGET_TEXT_DISPLAY,"");

        // Empty values show an escaped no-break space; null shows "?" via the formatter.
        if ("".equals(assoc.getLastValue()))
            this.setValue(CJIO.html('\u00a0'));
        else
            setValue(com.callazo.green.common.CJIO.html(formater.toDisplayString(assoc.getLastValue())));


        if (htmlEngineer == null)
            htmlEngineer = new OutputEngineer(this.getTemplate(WIDGET_TEXT_INPUT+"_HTML"), this.paramNames);
        // For non editable value settings cannot have a size limit
        String origSize = this.getSize();
        // When fixed width is on, the formatter already pads the value, so the size slot is
        // cleared only while the template runs and then put back.
        if (BaseTagHelper.stringToBoolean(this.getIsfixedwidth()))
            this.setSize(null);
        htmlEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
        this.setSize(origSize);
    }
    
    protected void buildStyleClass(SingleValuedAssociation assoc,String widgetStyle,String type) {
    	// Compared by reference, so only the WIDGET_TEXT_INPUT constant itself counts as input,
    	// not an equal string built elsewhere.
    	boolean isInput = WIDGET_TEXT_INPUT==widgetStyle;
        String trueCategory = getCategory()==null?"ControlCharStr":getCategory();
        // Example: category unset, user category "u", input style, type "-static ", disabled gives
        // "ControlCharStr-WidgetTextInput-base u-base ControlCharStr-WidgetTextInput-static
        // u-static ControlCharStr-WidgetTextInput-disabled u-disabled ".
        String classes = trueCategory+"-"+widgetStyle+"-base ";
        if (getUsercategory()!=null)
        	classes+=getUsercategory()+"-base ";
        if (isInput) {
            classes+=trueCategory+"-"+widgetStyle+type;
            if (getUsercategory()!=null)
            	classes+=getUsercategory()+type;
        }
        // The disabled classes are added only for input widgets; display widgets get just the base
        // classes.
        if (isInput && BaseTagHelper.stringToBoolean(getDisabled())) {
            classes+=trueCategory+"-"+widgetStyle+"-disabled ";
            if (getUsercategory()!=null)
            	classes+=getUsercategory()+"-disabled ";        	
        }
        this.setStyleClass(classes);
    }

    

    /**
     * Arguments are positional: id, editable, disabled, tabindex, size, category, ispassword,
     * isfixedwidth, formatspecifier. Only the first is written without a leading comma, and the
     * second argument is true only for id, category and formatspecifier.
     */
    protected void appendControlParameters(PrimitiveAssociation assoc, JavaScriptCodeBuilder builder) {
        builder.addParameterNoComma(assoc.getId(), true);
        builder.addParameter(getEditable(), false);
        builder.addParameter(getDisabled(), false);
        builder.addParameter(getTabindex(), false);
        builder.addParameter(getSize(), false);
        builder.addParameter(getCategory(), true);
        builder.addParameter(getIspassword(),false);
        builder.addParameter(getIsfixedwidth(),false);
        builder.addParameter(getFormatspecifier(),true);
    }



}
