/*
 * Renders a numeric primitive as a JSP control. Attribute values sit in the tag helper's value
 * array at the INDEX_ positions, and paramNames gives each position the placeholder name that the
 * OutputEngineer templates substitute. generateCode_lvl5 binds a single-valued association and
 * fills maxrightdigits from the node's resolution when it is unset. It then writes either a
 * scriptable control (primitive script, control function and Basic_JS template) or read-only HTML
 * backed by a NumberFormatter updater, and finally hands the parameter values to the association's
 * updater. Templates are compiled lazily into static fields shared by all instances, and create
 * reuses one instance per page.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.formatters.FormatterBase;
import com.callazo.green.web.coreaccess.formatters.NumberFormatter;
import com.callazo.green.web.coreaccess.formatters.NumberFormatterFactory;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.WidgetTextInputUpdater;
import com.callazo.green.web.jsp.tags.util.WidgetSizeHelper;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.servlet.jsp.PageContext;

public class TagNumber extends TagBase
{

	private static final CJTrace trace = new CJTrace(TagNumber.class);

    /**
     * Value types passed to setupSingleValuedAssociation as the ones this tag may bind.
     */
    private static Set<String> ALLOWED_TYPES
            = new HashSet<String>(
                Arrays.asList(new String[] {
                                      "PrimitiveNumber", "PrimitiveEnum"
                              }));

    private static final String WIDGET_TEXT_DISPLAY = "WidgetTextDisplay";
	private static final String WIDGET_TEXT_INPUT = "WidgetTextInput";

	/**
	 * Positions in the shared parameter array; paramNames below maps each one to the name the
	 * templates use, and INDEX_WIDGETSIZE, as the highest index, sets the array length.
	 */
	protected static final int INDEX_SIZE         = 9;
	protected static final int INDEX_ISFIXEDWIDTH = 10;
	protected static final int INDEX_DIGLEFTOFDECIMAL =11;
	protected static final int INDEX_DIGRIGHTOFDECIMAL = 12;
	protected static final int INDEX_SHOWPLUSSIGN = 13;
	protected static final int INDEX_CLASS         = 14;
	protected static final int INDEX_VALUE        = 15;
	protected static final int INDEX_CONTROL_CODE = 16;
	protected static final int INDEX_PRIMITIVE_CODE = 17;
	protected static final int INDEX_MASTERVALUE = 18;
	protected static final int INDEX_SCALINGFACTOR = 19;
    protected static final int INDEX_TEXTSTYLEINFO = 20;
    protected static final int INDEX_TRIM = 21;
	protected static final int INDEX_MINSIZE = 22;
	protected static final int INDEX_NULLVALUETEXT = 23;
  	protected static final int INDEX_INPUT_TYPE = 24;
	protected static final int INDEX_WIDGETSIZE = 25;

    private static String[] paramNames = new String[INDEX_WIDGETSIZE+1];

    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_SIZE] = "size";
        paramNames[INDEX_ISFIXEDWIDTH] = "isfixedwidth";
        paramNames[INDEX_DIGLEFTOFDECIMAL] = "digits_left_of_decimal";
        paramNames[INDEX_DIGRIGHTOFDECIMAL] = "digits_right_of_decimal";
        paramNames[INDEX_SHOWPLUSSIGN] = "showplussign";
        paramNames[INDEX_CLASS] = "class";
        paramNames[INDEX_VALUE] = "value";
        paramNames[INDEX_CONTROL_CODE] = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
        paramNames[INDEX_MASTERVALUE] = "mastervalue";
        paramNames[INDEX_SCALINGFACTOR] = "scalingfactor";
        paramNames[INDEX_TRIM] = "trim";
        paramNames[INDEX_TEXTSTYLEINFO] = "textstyleinfo"; //style info from template: width:xxx em
        paramNames[INDEX_MINSIZE] = "minsize";
        paramNames[INDEX_NULLVALUETEXT] = "nullvaluetext";
        paramNames[INDEX_INPUT_TYPE] = "inputtype";
        paramNames[INDEX_WIDGETSIZE] = "widgetsize";

    }
	/**
	 * Each engineer is built from its template on first use and then kept for every instance and
	 * request, so a template is read only once per class load.
	 */
	private static OutputEngineer htmlEngineer = null;
	private static OutputEngineer htmljsEngineer = null;
    private static OutputEngineer inputJsEngineer = null;
	private static OutputEngineer jsEngineer = null;
	private static OutputEngineer controlEngineer = null;
    private static OutputEngineer styleEngineer = null;

	public TagNumber()
	{

		// One value slot per entry in paramNames, so names and values line up index for index when
		// an OutputEngineer renders.
		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("number");
	}

	public TagNumber(PageContext pageContext)
	{
		this.pageContext = pageContext;

		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("number");
	}


	public void setSize(String size)
	{
		tagHelper.setParameter(INDEX_SIZE, size);
	}

	public void setMinsize(String minsize)
	{
		tagHelper.setParameter(INDEX_MINSIZE, minsize);
	}

	public void setIsfixedwidth(String isFixedWidth)
	{
		tagHelper.setParameter(INDEX_ISFIXEDWIDTH,isFixedWidth);
	}

	public void setMinleftdigits(String minLeftDigits)
	{
		tagHelper.setParameter(INDEX_DIGLEFTOFDECIMAL,minLeftDigits);
	}

	public void setMaxrightdigits(String maxRightDigits)
	{
		tagHelper.setParameter(INDEX_DIGRIGHTOFDECIMAL,maxRightDigits);
	}
	public void setShowplus(String showPlus)
	{
		tagHelper.setParameter(INDEX_SHOWPLUSSIGN, showPlus);
	}

	public void setScalingfactor(String scalingFactor)
	{
		tagHelper.setParameter(INDEX_SCALINGFACTOR, scalingFactor);
	}

	public void setTrim(String trim)
	{
		tagHelper.setParameter(INDEX_TRIM, trim);
	}
	public void setNullvaluetext(String nullValueText)
	{
		tagHelper.setParameter(INDEX_NULLVALUETEXT, nullValueText);
	}
	public  void setInputtype(String inputType)
	{
		tagHelper.setParameter(INDEX_INPUT_TYPE, inputType);
	}

	public void setWidgetSize(String widgetSize)
	{
		tagHelper.setParameter(INDEX_WIDGETSIZE,widgetSize);
	}
	public String getSize()
	{
		return tagHelper.getParameter(INDEX_SIZE);
	}

	public String getMinsize()
	{
		return tagHelper.getParameter(INDEX_MINSIZE);
	}

	public String getIsfixedwidth()
	{
		return tagHelper.getParameter(INDEX_ISFIXEDWIDTH);
	}

	public String getMinleftdigits()
	{
		return tagHelper.getParameter(INDEX_DIGLEFTOFDECIMAL);
	}

	public String getMaxrightdigits()
	{
		return tagHelper.getParameter(INDEX_DIGRIGHTOFDECIMAL);
	}

	public String getShowplus()
	{
		return tagHelper.getParameter(INDEX_SHOWPLUSSIGN);
	}

	public String getScalingfactor()
	{
		return tagHelper.getParameter(INDEX_SCALINGFACTOR);
	}

	public String getTrim()
	{
		return tagHelper.getParameter(INDEX_TRIM);
	}
	public String getNullvaluetext()
	{
		return tagHelper.getParameter(INDEX_NULLVALUETEXT);
	}

	public String getInputtype()
	{
		return tagHelper.getParameter(INDEX_INPUT_TYPE);
	}

	public String getWidgetSize()
	{
		return tagHelper.getParameter(INDEX_WIDGETSIZE);
	}

	private void setValue(String value)
	{
		tagHelper.setParameter(INDEX_VALUE, value);
	}

	private void setStyleClass(String styleClass)
	{
		tagHelper.setParameter(INDEX_CLASS, styleClass);
	}

	private void setControlCode(String controlCode)
	{
		tagHelper.setParameter(INDEX_CONTROL_CODE, controlCode);
	}

	private void setPrimitiveCode(String primitiveCode)
	{
		tagHelper.setParameter(INDEX_PRIMITIVE_CODE, primitiveCode);
	}

	private void setMastervalue(String masterValue)
	{
		tagHelper.setParameter(INDEX_MASTERVALUE, masterValue);
	}
    private void setTextstyleinfo(String textStyleInfo){
        tagHelper.setParameter(INDEX_TEXTSTYLEINFO,textStyleInfo);
    }

	private String getValue()
	{
		return tagHelper.getParameter(INDEX_VALUE);
	}

	private String getStyleClass()
	{
		return tagHelper.getParameter(INDEX_CLASS);
	}

	private String getControlCode()
	{
		return tagHelper.getParameter(INDEX_CONTROL_CODE);
	}

	private String getPrimitiveCode()
	{
		return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
	}

	private String getMastervalue()
	{
		return tagHelper.getParameter(INDEX_MASTERVALUE);
	}

    private String getTextstyleinfo()
    {
        return tagHelper.getParameter(INDEX_TEXTSTYLEINFO);
    }

	/**
	 * Hashtable.get returns null for a missing key, so an absent key clears the matching parameter
	 * rather than keeping an earlier value.
	 */
	public void setParameters(Hashtable args)
	{
		super.setParameters(args);
		setSize((String) args.get("size")  );
		setMinleftdigits((String) args.get("digits_left_of_decimal"));
		setMaxrightdigits((String) args.get("digits_right_of_decimal"));
		setShowplus((String) args.get("showplussign"));
		setIsfixedwidth((String) args.get("isfixedwidth"));
		setScalingfactor((String) args.get("scalingfactor"));
		setTrim((String) args.get("trim"));
        setUsercategory((String)args.get("usercategory"));
        setNullvaluetext((String)args.get("nullvaluetext"));
	}

	public static void create(String blockName, String primitiveName, String primitiveId,
						String controlId, String controlEditable, String controlDisabled,
						String controlTabIndex, String controlSize,
						String controlDigLeftOfDecimal,String controlDigRightOfDecimal,
						String controlShowPlusSign, String controlIsFixedWidth,
						String controlCategory, String valueBinder, Writer out, PageContext pageContext)
	throws Exception
	{
		// One TagNumber per page is kept under this attribute and reused. Each call sets the base,
		// size, width, digit and plus-sign values, but others such as trim, scalingfactor or
		// nullvaluetext keep whatever an earlier call left.
		TagNumber instance = (TagNumber) pageContext.getAttribute("TagNumberKey");
		if(instance == null)
		{
			instance = new TagNumber();
			instance.initialize(pageContext);
			pageContext.setAttribute("TagNumberKey",instance);
		}

		instance.refreshBase(blockName, primitiveName, primitiveId, controlId,
								controlEditable, controlDisabled, controlTabIndex ,
								controlCategory, valueBinder);
		instance.setSize(controlSize);
		instance.setIsfixedwidth(controlIsFixedWidth);
		instance.setMinleftdigits(controlDigLeftOfDecimal);
		instance.setMaxrightdigits(controlDigRightOfDecimal);
		instance.setShowplus(controlShowPlusSign);
		// Forced to "text" on every call before rendering.
		instance.setInputtype("text");
		instance.generateCode(out);
	}

	protected void doRelease()
	{
		// Every accessor goes through tagHelper, so the instance cannot render after release.
		tagHelper = null;
	}

   protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
   {
       SingleValuedAssociation primAssociation = null;
       JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
       String blockname = getBlockname();
       String primname = getPrimname();

       try
       {
           // A registration failure is logged and turned into an invalid-value script;
           // SkipExpression means nothing at all is written for this control.
           primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
       }
       catch (CJPrimitiveRegistrationException e)
       {
           trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(),
                                                 e.getErrorMessageParameters()),
                       e);

           builder.beginScript();
           builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(),
                                                               e.getErrorMessageParameters()));
           builder.endScript();
           return;
       }
       catch (PrimitiveAssociator.SkipExpression e)
       {
           return;
       }


       // if primitive number and maxrightdigits has not been set
       // determine it from resolution
       if(primAssociation != null
           && (builder.getPrimitiveType(primAssociation.getValueType()) == "PrimitiveNumber")
           && (getMaxrightdigits() == null)
       )
       {
           // Stays null when the node has no positive resolution; a resolution of 0.01, for
           // example, yields "2".
           setMaxrightdigits(getDigRightOfDecimalFromResolution(primAssociation));
           // maxrightdigits can be set to zero, left digit 1
           // minleftdigits will not be set to 0
           if(getMaxrightdigits() != null && getMinleftdigits() == null)
           {
               setMinleftdigits("1");
           }
       }


       try
       {
           if(styleEngineer == null)
           {
               styleEngineer = new OutputEngineer(getTemplate("WidgetTextStyle"), paramNames);
           }

           // The style template is rendered first from the current values. Its output is used as
           // textstyleinfo only when size is unset or "0" and isfixedwidth is not "true";
           // otherwise textstyleinfo is emptied.
           CharArrayWriter styleWriter = new CharArrayWriter();
           styleEngineer.generateOutput(tagHelper.getParameterValueArray(), styleWriter);
           setInputtype("text");
           if((getSize() == null || "0".equals(getSize()))
                  && !"true".equalsIgnoreCase(getIsfixedwidth()))
           {
               //template has width:xx em
               setTextstyleinfo(styleWriter.toString());
           }
           else
           {
               setTextstyleinfo("");
           }
           // Scriptable output takes precedence. Otherwise editable defaults to true when unset
           // and also needs a writable association; every other case falls back to read-only HTML.
           if(BaseTagHelper.stringToBoolean(getScriptable()))
           {
               writeScriptableCode(writer,primBinder, primAssociation);
           }
           else if(BaseTagHelper.stringToBooleanDefaultTrue(getEditable()) && primAssociation.isWritable())
           {
               writeScriptableCode(writer,primBinder, primAssociation);
           }
           else
           {
               writeNonEditableHtmlCode(writer, primBinder, primAssociation);
           }

		   // The updater registered while writing receives the full parameter array, so it sees
		   // the values the write methods set, including updateid and control code.
		   if (getUpdateid() != null)
		   {
			   if (primAssociation == null)
			   {
			   		if (trace.on){
						trace.error("Could not find primitive association containing updater " + getUpdateid());
			   		}
			   }
			   else
			   {
				   primAssociation.retrieveUpdater(getUpdateid())
				           .setParameterValues(tagHelper.getParameterValueArray());

				   tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
			   }

		   }
       }
       catch (OutputEngineeringException oee)
       {

           // Template errors carry their own message number and parameters.
           builder.beginScript();
           builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(),
                   oee.getErrorMessageParameters()));
           builder.endScript();
       }

       catch(Exception ex)
       {
           // Any other exception is logged only as trace text and shown to the page as message
           // 3010, with the block and primitive names.
           builder.beginScript();
           String msg = "Invalid value error: " + ex.toString();
           if (trace.on){
           		trace.error(msg);
           }
           builder.invalidValueError(tagHelper.getErrorMsgText(3010, new String[]{blockname, primname }));
           builder.endScript();
       }
   }

   	protected void writeScriptableCode(Writer writer, PrimitiveBinder primBinder,SingleValuedAssociation assoc)
   	throws OutputEngineeringException, Exception
    {
        // The primitive script goes into a buffer: appendPrimitiveNumber's return value becomes
        // the updateid, and the buffer text becomes the primitivecode parameter. With no
        // association the parameter is emptied, so a value from an earlier use of the instance is
        // not rendered.
        if(assoc != null)
        {
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            setUpdateid(primBuilder.appendPrimitiveNumber(assoc));
            setPrimitiveCode(primWriter.toString());

        }
        else
        {
            setPrimitiveCode("");
        }

        if(controlEngineer == null)
        {
            controlEngineer = new OutputEngineer(getTemplate("ControlNumberEdit"), paramNames);
        }

        // controlcode is filled from the control template, rendered as a function, before Basic_JS
        // is rendered from the same parameter array.
        controlEngineer.setIsFunction(true);
        setControlCode(controlEngineer.generateOutput(tagHelper.getParameterValueArray()));

        if(jsEngineer == null)
        {
            jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
        }

        jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);

    }


	protected void writeConvertibleHtmlCode(Writer writer, PrimitiveBinder primBinder,SingleValuedAssociation assoc)
	throws OutputEngineeringException, Exception
    {

		// Formatter in the user's locale; null values display as nullvaluetext, or "?" when that
		// is unset.
		NumberFormatter formater = makeNumberFormatter(assoc, getUserSession().getOperator().getUserLocale());
        boolean fixedWidth = BaseTagHelper.stringToBoolean(getIsfixedwidth());
  		formater.setDisplayIfValueNull(getNullvaluetext() == null ? "?" : getNullvaluetext());
		if(fixedWidth && isResizable())
		{
            formater.setForceWidth(Integer.parseInt(getSize()));
            formater.setForceWidthFiller("\u00A0");
		}

		WidgetTextInputUpdater updater = new WidgetTextInputUpdater();
		updater.setFormatter(formater);
        setUpdateid(assoc.addUpdater(updater));

        // Primitive script is produced only for an association not yet initialized, with
        // "this.mastervalue" as its value source; otherwise primitivecode is emptied.
        if(!assoc.isInitialized())
        {
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            primBuilder.appendPrimitiveNumber(assoc, true, "this.mastervalue");
            setPrimitiveCode(primWriter.toString());
        }
        else
        {
            setPrimitiveCode("");
        }

        // mastervalue carries the raw last value and value the HTML-escaped formatted text; an
        // empty last value shows as a non-breaking space.
        setMastervalue(assoc.getLastValue());
        if(assoc.getLastValue() == ""){
            setValue("\u00A0");
        }else{
            setValue(CJIO.html(formater.toDisplayString(assoc.getLastValue())));
        }


        if(controlEngineer == null)
		{
			controlEngineer = new OutputEngineer(getTemplate("ControlNumberEdit"), paramNames);
		}
		controlEngineer.setIsFunction(true);
		setControlCode(controlEngineer.generateOutput(tagHelper.getParameterValueArray()));
        WidgetSizeHelper sizeHelper = new WidgetSizeHelper(fixedWidth);
		// Resizable means size is unset or "0": the widget size then gets only a minimum of
		// minsize characters and the "-writable " classes. Otherwise the width is the larger of
		// size and minsize; for example, size 5 with no minsize gives 5. Fixed width pins both the
		// minimum and maximum characters to that width, while a free width goes into
		// textstyleinfo.
		if(isResizable())
		{
            sizeHelper.setMinChars(getMinSizeAsInt());
			buildStyleClass(assoc, WIDGET_TEXT_INPUT, "-writable ");
			setWidgetSize(sizeHelper.getWidgetSizeAttribute());
		}
		else
		{
            int size = Math.max(getSizeAsInt(), getMinSizeAsInt());
            if(fixedWidth)
            {
                sizeHelper.setMinChars(size);
                sizeHelper.setMaxChars(size);
                setWidgetSize(sizeHelper.getWidgetSizeAttribute());
            }
            else
            {
                setTextstyleinfo(sizeHelper.getStyleInfoAttribute(size));
            }
			buildStyleClass(assoc, WIDGET_TEXT_INPUT, "-static ");
        }
        updater.setInput(true);
        if(inputJsEngineer == null)
        {
            inputJsEngineer = new OutputEngineer(getTemplate("WidgetTextInput_INPUTJS"), paramNames);
        }
        inputJsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);

  	}

    /**
     * An unset size counts as 0, which isResizable reads as having no set size; non-numeric text
     * throws NumberFormatException.
     */
    private int getSizeAsInt(){
        return getSize() == null ? 0 : Integer.parseInt(getSize());
    }

    private int getMinSizeAsInt()
    {
        // Defaults to a minimum of 2 characters when minsize is unset.
        return getMinsize() == null ? 2 : Integer.parseInt(getMinsize());
    }

    /**
     * Length of the formatted last value, or 0 when the formatter returns null.
     */
    private int getFormattedValueLengthFromAssocation(FormatterBase formatter, SingleValuedAssociation assocation)
    {
        String value = formatter.toDisplayString(assocation.getLastValue());
        return value == null ? 0: value.length();
    }


    private boolean isResizable()
    {
        return getSizeAsInt() == 0;
    }



	protected void writeNonEditableHtmlCode(Writer writer, PrimitiveBinder primBinder, SingleValuedAssociation assoc)
	throws OutputEngineeringException, Exception
    {
        // Same formatter setup as the editable path. With isfixedwidth true and a size given, the
        // text is padded to size characters with non-breaking spaces.
        NumberFormatter formater = makeNumberFormatter(assoc, getUserSession().getOperator().getUserLocale());
        formater.setDisplayIfValueNull(getNullvaluetext() == null ? "?" : getNullvaluetext());
        if(BaseTagHelper.stringToBoolean(getIsfixedwidth()) && getSize() != null)
        {
            formater.setForceWidth(Integer.parseInt(getSize()));
            formater.setForceWidthFiller("\u00A0");
        }
		WidgetTextInputUpdater wtiUpdater = new WidgetTextInputUpdater();
		wtiUpdater.setFormatter(formater);
        setUpdateid(assoc.addUpdater(wtiUpdater));

        // Display style gets only the base classes, because the type and disabled classes are
        // added for the input style alone.
        buildStyleClass(assoc, WIDGET_TEXT_DISPLAY,"");

        if(assoc.getLastValue() == ""){
            setValue(CJIO.html('\u00A0'));
        }else{
            setValue(CJIO.html(formater.toDisplayString(assoc.getLastValue())));
        }

        if(htmlEngineer == null)
        {
            htmlEngineer = new OutputEngineer(getTemplate("WidgetTextInput_HTML"), paramNames);
        }
        // For fixed width, the size parameter is cleared while the HTML template renders and then
        // restored, so later steps and a reused instance see the original size.
        String origSize = getSize();
        if(BaseTagHelper.stringToBoolean(getIsfixedwidth()))
        {
            setSize(null); // HTML template uses size attribute width:xxx em
        }
        htmlEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
        setSize(origSize);
    }
	protected void buildStyleClass( SingleValuedAssociation assoc, String widgetStyle, String type){
        // Compared by reference, so only the WIDGET_TEXT_INPUT constant itself marks an input;
        // that constant is what the callers here pass.
        boolean isInput = WIDGET_TEXT_INPUT == widgetStyle;
		String trueCategory = getCategory() == null ? "ControlNumberEdit":getCategory();
		// Example: with category unset, usercategory "u", input style, type "-writable " and
		// disabled true, the result is "ControlNumberEdit-WidgetTextInput-base u-base
		// ControlNumberEdit-WidgetTextInput-writable u-writable
		// ControlNumberEdit-WidgetTextInput-disabled u-disabled ".
		String classes = trueCategory+"-"+widgetStyle+"-base ";
		if(getUsercategory() != null)
		{
			classes += getUsercategory()+"-base ";
		}
		if ( isInput){
			classes += trueCategory+"-"+widgetStyle+type;
			if(getUsercategory() != null)
			{
				classes += getUsercategory()+type;
			}
		}
		if ( isInput && BaseTagHelper.stringToBoolean(getDisabled())){
			classes += trueCategory+"-"+widgetStyle+"-disabled ";
			if(getUsercategory() != null)
			{
				classes +=  getUsercategory()+"-disabled ";
			}
		}
		setStyleClass(classes);
	}
   	protected NumberFormatter makeNumberFormatter(SingleValuedAssociation assoc, Locale locale)
    {
		// Returns null when there is no association. Each optional attribute is applied only when
		// present and non-empty. minleftdigits, maxrightdigits and scalingfactor must parse as
		// numbers, or a NumberFormatException propagates to the caller. trim is switched on only
		// for "true" in any letter case.
		NumberFormatter nFormatter = null;
        if(assoc != null)
        {
            nFormatter = new NumberFormatter(assoc.getValueType(),locale);
            if (getTrim() != null && getTrim().equalsIgnoreCase("true")){
                nFormatter.setTrim(true);
            }
            if (getMinleftdigits() != null && !getMinleftdigits().equalsIgnoreCase("")){
                nFormatter.setMinDigitsToLeft(Integer.parseInt(getMinleftdigits()));
            }
     		if (getMaxrightdigits() != null && !getMaxrightdigits().equalsIgnoreCase("")){
                nFormatter.setMaxDigitsToRight(Integer.parseInt(getMaxrightdigits()));
            }
            if(getScalingfactor() != null && !getScalingfactor().equalsIgnoreCase("")){
                nFormatter.setScalingFactor(Double.parseDouble(getScalingfactor()));
		    }
            nFormatter.setShowplus(BaseTagHelper.stringToBoolean(getShowplus()));
            // Resolution, like the node below, is available only from a PrimitiveAssociation.
            Double res = getResolution(assoc);
            if (res != null){
                nFormatter.setResolution(res);
            }

            if(assoc instanceof PrimitiveAssociation)
            {
                nFormatter.setNode(((PrimitiveAssociation)assoc).getNode());
            }
        }
		return nFormatter;
	}


    private Double getResolution(SingleValuedAssociation primAssociation){
        // Other association kinds have no CoreNode to read, so they yield null.
        if(!(primAssociation instanceof PrimitiveAssociation)){
            return null;
        }
        CoreNode node = ((PrimitiveAssociation)primAssociation).getNode();
        return NumberFormatterFactory.getResolution(node);
    }

    /*
    * Tries to obtain resolution and determine digRightOfDecimal
    */
    private String getDigRightOfDecimalFromResolution(SingleValuedAssociation primAssociation)
    {
        String digRightOfDecimal = null;
        Double resValue = getResolution(primAssociation);
        if(resValue != null)
        {
            double res = resValue;
            // A zero or negative resolution leaves the result null.
            if(res > 0.0)
            {
                // English symbols with up to 30 fraction digits give plain text with '.' as the
                // separator. For example, 0.05 formats as "0.05": '.' is at index 1 and the length
                // is 4, so 4-1-1 = 2 digits. 10.0 formats as "10" with no '.', which gives "0".
                DecimalFormat formatter = new DecimalFormat("0.#",
                        new DecimalFormatSymbols(Locale.ENGLISH)); //decimal point is always '.'
                formatter.setMinimumFractionDigits(0);
                formatter.setMaximumFractionDigits(30);

                String resStr = formatter.format(res);
                int temp = resStr.lastIndexOf('.');

                if(temp < 0)
                {
                    digRightOfDecimal = ""+0;
                }
                else
                {
                    int length = resStr.length();
                    digRightOfDecimal = ""+(length-temp-1);
                }
            }
        }
        return digRightOfDecimal;
    }
}
