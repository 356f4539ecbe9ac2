/*
 * Renders a JSP image button, which can be a push, toggle or radio button, as HTML or script from
 * shared templates. Tag attributes are stored by index in the tagHelper parameter array, and the
 * same indices name them in paramNames. generateCode_lvl5 first rewrites legacy image paths.
 * Unless the button is a push type, it binds a single-valued primitive association. It then
 * decides between scriptable and HTML output and fills in the computed slots (text, icon info,
 * style classes, control and primitive code) before a cached OutputEngineer writes the array
 * through its template. Attributes must be set before generateCode_lvl5 runs, and doRelease must
 * come last because it drops the helper.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.ButtonUpdater;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.PageContext;

public class TagButton extends TagBase {
    /**
     * Maps each legacy gif path to its png skin path, and fixOldImageReferences reads it. Lookups
     * use the exact string, so any difference in case or an extra slash leaves the path unchanged.
     */
    private final static Map<String, String> OLD_IMAGES_TO_NEW = new HashMap<String, String>();
    static{
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/toggleboxgreyclear.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_wr_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/toggleboxgreyx.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_wr_x.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/toggleboxgreyclear_ro.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_ro_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/toggleboxgreyx_ro.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_ro_x.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/radioclear.gif", "/_common/lvl5/skin/graphics/buttons/radio_wr_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/radioselect.gif", "/_common/lvl5/skin/graphics/buttons/radio_wr_select.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/radioclear_ro.gif", "/_common/lvl5/skin/graphics/buttons/radio_ro_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/skin/graphics/buttons/radioselect_ro.gif", "/_common/lvl5/skin/graphics/buttons/radio_ro_select.png");
        // older image locations map to the same skin images
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/toggleboxgreyclear.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_wr_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/toggleboxgreyx.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_wr_x.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/toggleboxgreyclear_ro.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_ro_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/toggleboxgreyx_ro.gif", "/_common/lvl5/skin/graphics/buttons/togglebox_ro_x.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/radioclear.gif", "/_common/lvl5/skin/graphics/buttons/radio_wr_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/radioselect.gif", "/_common/lvl5/skin/graphics/buttons/radio_wr_select.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/radioclear_ro.gif", "/_common/lvl5/skin/graphics/buttons/radio_ro_clear.png");
        OLD_IMAGES_TO_NEW.put("/_common/lvl5/graphics/main/radioselect_ro.gif", "/_common/lvl5/skin/graphics/buttons/radio_ro_select.png");
        
    }
    private static final CJTrace trace = new CJTrace(TagButton.class);

	/**
	 * These primitive type names are passed to setupSingleValuedAssociation as the only types a
	 * button may bind to.
	 */
	private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList(
		new String[]{"PrimitiveBoolean",
					"PrimitiveEnum",
					"PrimitiveNumber",
					"PrimitiveString"}));

    /**
     * Each index is a slot in both paramNames and the parameter value array, so a template sees a
     * name and its value at the same position. The numbering starts at 9, and the lower slots are
     * left for the base parameter names.
     */
    protected final static int INDEX_TYPE = 9;
    protected final static int INDEX_UPIMAGE = 10;
    protected final static int INDEX_INDEX = 11;
    protected final static int INDEX_ACTION = 12;
    protected final static int INDEX_TRUEWHENDOWN = 13;
    protected final static int INDEX_DOWNIMAGE = 14;
    protected final static int INDEX_PRESSDOWNIMAGE = 15;
    protected final static int INDEX_PRESSUPIMAGE = 16;
    protected final static int INDEX_OVERIMAGE = 17;
    protected final static int INDEX_DISPLAYIMAGE = 18;
    protected final static int INDEX_OFFSET = 19;
    protected final static int INDEX_IMAGESWIDTH = 20;
    protected final static int INDEX_IMAGESHEIGHT = 21;
    protected final static int INDEX_TEXT = 22;
    protected final static int INDEX_TEXTBASEIMAGE = 23;
    protected final static int INDEX_UPIMAGEINFO = 24;
    protected final static int INDEX_DOWNIMAGEINFO = 25;
    protected final static int INDEX_PRESSDOWNIMAGEINF0 = 26;
    protected final static int INDEX_PRESSUPIMAGEINFO = 27;
    protected final static int INDEX_OVERIMAGEINFO = 28;
    protected final static int INDEX_DISPLAYIMAGEINFO = 29;
    protected final static int INDEX_TEXTBASEIMAGEINFO = 30;
    protected final static int INDEX_SHOWIMAGE = 31;
    protected final static int INDEX_CLASS = 32;
    protected final static int INDEX_VALUE = 33;
    protected final static int INDEX_CONTROL_CODE = 34;
    protected final static int INDEX_PRIMITIVE_CODE = 35;
    protected final static int INDEX_MASTERVALUE = 36;
    protected final static int INDEX_DISABLEDDOWNIMAGE = 37;
    protected final static int INDEX_DISABLEDDOWNIMAGEINFO = 38;
    protected final static int INDEX_HOVER_TEXT_KEY = 39;
    protected final static int INDEX_RAW_TEXT = 40;
    protected final static int INDEX_TEXTBASEIMAGETYPE = 41;
    /**
     * This is the highest index, and paramNames is sized from it. A new slot needs a larger index
     * here, and the array sizing must follow it.
     */
    protected final static int INDEX_TEXTMOUSEOVER = 42;

    /**
     * With INDEX_TEXTMOUSEOVER at 42, this array has 43 entries. Every OutputEngineer below is
     * built with this same array.
     */
    private static String[] paramNames = new String[INDEX_TEXTMOUSEOVER + 1];
    static {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_TYPE] = "type";
        paramNames[INDEX_UPIMAGE] = "upimage";
        paramNames[INDEX_INDEX] = "index";
        paramNames[INDEX_ACTION] = "action";
        paramNames[INDEX_TRUEWHENDOWN] = "truewhendown";
        paramNames[INDEX_DOWNIMAGE] = "downimage";
        paramNames[INDEX_PRESSDOWNIMAGE] = "pressdownimage";
        paramNames[INDEX_PRESSUPIMAGE] = "pressupimage";
        paramNames[INDEX_OVERIMAGE] = "overimage";
        paramNames[INDEX_DISPLAYIMAGE] = "displayimage";
        paramNames[INDEX_OFFSET] = "offset";
        paramNames[INDEX_IMAGESWIDTH] = "imageswidth";
        paramNames[INDEX_IMAGESHEIGHT] = "imagesheight";
        paramNames[INDEX_TEXT] = "text";
        paramNames[INDEX_TEXTBASEIMAGE] = "textbaseimage";
        paramNames[INDEX_UPIMAGEINFO] = "upimageinfo";
        paramNames[INDEX_DOWNIMAGEINFO] = "downimageinfo";
        paramNames[INDEX_PRESSDOWNIMAGEINF0] = "pressdownimageinfo";
        paramNames[INDEX_PRESSUPIMAGEINFO] = "pressupimageinfo";
        paramNames[INDEX_OVERIMAGEINFO] = "overimageinfo";
        paramNames[INDEX_DISPLAYIMAGEINFO] = "displayimageinfo";
        paramNames[INDEX_TEXTBASEIMAGEINFO] = "textbaseimageinfo";
        paramNames[INDEX_SHOWIMAGE] = "showimage";
        paramNames[INDEX_CLASS] = "class";
        paramNames[INDEX_VALUE] = "value";
        paramNames[INDEX_CONTROL_CODE] = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
        paramNames[INDEX_MASTERVALUE] = "mastervalue";
        paramNames[INDEX_DISABLEDDOWNIMAGE] = "disableddownimage";
        paramNames[INDEX_DISABLEDDOWNIMAGEINFO] = "disableddownimageinfo";
        paramNames[INDEX_HOVER_TEXT_KEY] =    "hovertextkey";
        paramNames[INDEX_RAW_TEXT] =    "rawtext";
        paramNames[INDEX_TEXTBASEIMAGETYPE] = "textbaseimagetype";
        paramNames[INDEX_TEXTMOUSEOVER] = "textmouseover";
    }

    /**
     * Each engineer wraps one template, is created on first use and is then shared by every
     * TagButton instance through these static fields.
     */
    private static OutputEngineer htmlEngineer = null;
    private static OutputEngineer htmlHoverEngineer = null;
    private static OutputEngineer htmljsEngineer = null;
    private static OutputEngineer jsEngineer = null;
    private static OutputEngineer controlEngineer = null;

    /**
     * Every slot of the value array starts as null and is sized to match paramNames, so later
     * index-based reads and writes line up.
     */
    public TagButton() {
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("button");
    }
    
    /**
     * This constructor also supplies the page context, which text translation and
     * attachVariableState read later.
     */
    public TagButton(PageContext pageContext) {
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("button");
    }

    /**
     * These accessors store the raw attribute strings. Some property names differ from the
     * template names, so setUpimg fills the slot named "upimage".
     */
    public void setType(String value) { tagHelper.setParameter(INDEX_TYPE, value); }
    public void setUpimg(String value) { tagHelper.setParameter(INDEX_UPIMAGE, value); }
    public void setIndex(String value) { tagHelper.setParameter(INDEX_INDEX, value); }
    public void setAction(String value) { tagHelper.setParameter(INDEX_ACTION, value); }
    public void setTruewhendown(String value) { tagHelper.setParameter(INDEX_TRUEWHENDOWN, value); }
    public void setDnimg(String value) { tagHelper.setParameter(INDEX_DOWNIMAGE, value); }
    public void setPressdnimg(String value) { tagHelper.setParameter(INDEX_PRESSDOWNIMAGE, value); }
    public void setPressupimg(String value) { tagHelper.setParameter(INDEX_PRESSUPIMAGE, value); }
    public void setOverimg(String value) { tagHelper.setParameter(INDEX_OVERIMAGE, value); }
    public void setDisimg(String value) { tagHelper.setParameter(INDEX_DISPLAYIMAGE, value); }
    public void setOffset(String value) { tagHelper.setParameter(INDEX_OFFSET, value); }
    public void setIconwidth(String value) { tagHelper.setParameter(INDEX_IMAGESWIDTH, value); }
    public void setIconheight(String value) { tagHelper.setParameter(INDEX_IMAGESHEIGHT, value); }
    public void setText(String value) { tagHelper.setParameter(INDEX_TEXT, value); }
    public void setTextbaseimage(String value) { tagHelper.setParameter(INDEX_TEXTBASEIMAGE, value); }
    public void setTextbaseimagetype(String value) { tagHelper.setParameter(INDEX_TEXTBASEIMAGETYPE, value); }
    public void setTextmouseover(String value) { tagHelper.setParameter(INDEX_TEXTMOUSEOVER, value); }
    public void setUpimginfo(String value) { tagHelper.setParameter(INDEX_UPIMAGEINFO, value); }
    public void setDnimginfo(String value) { tagHelper.setParameter(INDEX_DOWNIMAGEINFO, value); }
    public void setPressdnimginfo(String value) { tagHelper.setParameter(INDEX_PRESSDOWNIMAGEINF0, value); }
    public void setPressupimginfo(String value) { tagHelper.setParameter(INDEX_PRESSUPIMAGEINFO, value); }
    public void setOverimginfo(String value) { tagHelper.setParameter(INDEX_OVERIMAGEINFO, value); }
    public void setDisimginfo(String value) { tagHelper.setParameter(INDEX_DISPLAYIMAGEINFO, value); }
    public void setTextbaseimageinfo(String value) { tagHelper.setParameter(INDEX_TEXTBASEIMAGEINFO, value); }
    public void setShowimage(String value) { tagHelper.setParameter(INDEX_SHOWIMAGE, value); }
    public void setDisdnimg(String value) { tagHelper.setParameter(INDEX_DISABLEDDOWNIMAGE, value); }
    public void setDisdnimginfo(String value) { tagHelper.setParameter(INDEX_DISABLEDDOWNIMAGEINFO, value); }
    public void setHovertextkey(String value) {tagHelper.setParameter(INDEX_HOVER_TEXT_KEY, value);}
    public void setRawtext(String value) {tagHelper.setParameter(INDEX_RAW_TEXT, value);}
    
    public String getType() { return tagHelper.getParameter(INDEX_TYPE); }
    public String getUpimg() { return tagHelper.getParameter(INDEX_UPIMAGE); }
    public String getIndex() { return tagHelper.getParameter(INDEX_INDEX); }
    public String getAction() { return tagHelper.getParameter(INDEX_ACTION); }
    public String getTruewhendown() { return tagHelper.getParameter(INDEX_TRUEWHENDOWN); }
    public String getDnimg() { return tagHelper.getParameter(INDEX_DOWNIMAGE); }
    public String getPressdnimg() { return tagHelper.getParameter(INDEX_PRESSDOWNIMAGE); }
    public String getPressupimg() { return tagHelper.getParameter(INDEX_PRESSUPIMAGE); }
    public String getOverimg() { return tagHelper.getParameter(INDEX_OVERIMAGE); }
    public String getDisimg() { return tagHelper.getParameter(INDEX_DISPLAYIMAGE); }
    public String getOffset() { return tagHelper.getParameter(INDEX_OFFSET); }
    public String getIconwidth() { return tagHelper.getParameter(INDEX_IMAGESWIDTH); }
    public String getIconheight() { return tagHelper.getParameter(INDEX_IMAGESHEIGHT);}
    public String getText() { return tagHelper.getParameter(INDEX_TEXT); }
    public String getTextbaseimage() { return tagHelper.getParameter(INDEX_TEXTBASEIMAGE); }
    public String getTextbaseimagetype() { return tagHelper.getParameter(INDEX_TEXTBASEIMAGETYPE); }
    public String getTextmouseover() { return tagHelper.getParameter(INDEX_TEXTMOUSEOVER); }
    public String getUpimginfo() { return tagHelper.getParameter(INDEX_UPIMAGEINFO); }
    public String setDnimginfo() { return tagHelper.getParameter(INDEX_DOWNIMAGEINFO); }
    public String getPressdnimginfo() { return tagHelper.getParameter(INDEX_PRESSDOWNIMAGEINF0); }
    public String getPressupimginfo() { return tagHelper.getParameter(INDEX_PRESSUPIMAGEINFO); }
    public String getOverimginfo() { return tagHelper.getParameter(INDEX_OVERIMAGEINFO); }
    public String getDisimginfo() { return tagHelper.getParameter(INDEX_DISPLAYIMAGEINFO); }
    public String getTextbaseimageinfo() { return tagHelper.getParameter(INDEX_TEXTBASEIMAGEINFO);}
    public String getShowimage() { return tagHelper.getParameter(INDEX_SHOWIMAGE); }
    public String getDisdnimg() { return tagHelper.getParameter(INDEX_DISABLEDDOWNIMAGE); }
    public String getDisdnimginfo() { return tagHelper.getParameter(INDEX_DISABLEDDOWNIMAGEINFO); }
    public String getHovertextkey() {return tagHelper.getParameter(INDEX_HOVER_TEXT_KEY);}
    public String getRawtext() {return tagHelper.getParameter(INDEX_RAW_TEXT);}

    /**
     * These private slots hold values computed during rendering, not tag attributes, and the
     * templates read them like any other parameter.
     */
    private void setValue(String value) { tagHelper.setParameter(INDEX_VALUE, value); }
    private void setStyleClass(String value) { tagHelper.setParameter(INDEX_CLASS, value); }
    private void setControlCode(String value) { tagHelper.setParameter(INDEX_CONTROL_CODE, value); }
    private void setPrimitiveCode(String value) { tagHelper.setParameter(INDEX_PRIMITIVE_CODE, value); }
    private void setMastervalue(String value) { tagHelper.setParameter(INDEX_MASTERVALUE, value); }

    private String getValue() { return tagHelper.getParameter(INDEX_VALUE); }
    private String getStyleClass() { return tagHelper.getParameter(INDEX_CLASS); }
    private String getControlCode() { return tagHelper.getParameter(INDEX_CONTROL_CODE); }
    private String getPrimitiveCode() { return tagHelper.getParameter(INDEX_PRIMITIVE_CODE); }
    private String getMastervalue() { return tagHelper.getParameter(INDEX_MASTERVALUE); }

    /**
     * Copies a subset of the template-named keys into the slots. A key that is absent yields null
     * and overwrites any earlier value. The info slots, showimage, textbaseimagetype and
     * textmouseover are not read here and keep their values. A non-String value fails the cast
     * with ClassCastException.
     */
    public void setParameters(Hashtable params) {
        super.setParameters(params);
        setType((String)params.get("type"));
        setUpimg((String)params.get("upimage"));
        setIndex((String)params.get("index"));
        setAction((String)params.get("action"));
        setTruewhendown((String)params.get("truewhendown"));
        setDnimg((String)params.get("downimage"));
        setPressdnimg((String)params.get("pressdownimage"));
        setPressupimg((String)params.get("pressupimage"));
        setOverimg((String)params.get("overimage"));
        setDisimg((String)params.get("displayimage"));
        setDisdnimg((String)params.get("disableddownimage"));
        setOffset((String)params.get("offset"));
        setIconwidth((String)params.get("imageswidth"));
        setIconheight((String)params.get("imagesheight"));
        setText((String)params.get("text"));
        setTextbaseimage((String)params.get("textbaseimage"));
        setDisdnimg((String)params.get("disableddownimage"));
        setHovertextkey((String)params.get("hovertextkey"));
        setRawtext((String)params.get("rawtext"));
    }

    /**
     * Prepares the slots, then renders. Any action, push type, editable radio type, text or raw
     * text makes the output scriptable. Otherwise a ButtonUpdater is registered and the HTML
     * templates are used. If an update id is present afterwards, the association's updater gets
     * the final parameter values. Errors are written as an invalid-value script rather than
     * thrown.
     */
    protected void generateCode_lvl5(Writer out, PrimitiveBinder primBinder) {

	SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);
        final String blockname = getBlockname();
        final String primname = getPrimname();
        WebBrowserSession us = (WebBrowserSession) getUserSession();
        
        // This runs before the image info is built, so the rewritten png paths are the ones placed
        // into the icon info slots.
        fixOldImageReferences();

        if (getAction() != null)
        	setScriptable("true");

        // A push button has no association, so primAssociation stays null here. Forcing scriptable
        // output is what keeps the HTML branch, which dereferences primAssociation, from running
        // for it.
        if (getType() != null && isPushButton(getType())) {
        	setScriptable("true");
        	setPrimid(null);
        } else try {
        	// May throw a registration error, which is reported, or SkipExpression, which returns
        	// quietly with nothing written.
        	primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
        } catch (CJPrimitiveRegistrationException e){
        	// The error text is built from the exception's number and parameters, then both logged
        	// and emitted as a script error. The method then returns, and no button markup is
        	// written.
        	trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
        	builder.beginScript();
	        builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
	        builder.endScript();
        	return;
        } catch (PrimitiveAssociator.SkipExpression se){
        	return;
        }

        // Editable defaults to true when absent, so a tag with type "2" and no editable attribute
        // goes down the scriptable path.
        if (isRadioButton(getType()) && BaseTagHelper.stringToBooleanDefaultTrue(getEditable()))
        	setScriptable("true");

        final I18NTextHelper textHelper = new I18NTextHelper();
	    // Bundle text replaces the text key in the same slot. When a size is given without a text
	    // base image, the empty string is stored so that intializeImageInformation, which checks
	    // only for null, still builds textbaseimageinfo.
	    if (getText() != null) {
	        setScriptable("true");
	        final String translatedText = textHelper.getTextByResource(getText(), "ButtonText", pageContext, us);
	        setText(translatedText);
	        if ((getTextbaseimage() == null) && (getIconwidth()!= null || getIconheight() != null))
	            setTextbaseimage("");
	    }
        // raw text have precedence over bundle text
        if ((getRawtext() != null && !"".equals(getRawtext()))) {
	        setScriptable("true");
	        setText(getRawtext());
	        if ((getTextbaseimage() == null) && (getIconwidth()!= null || getIconheight() != null))
	            setTextbaseimage("");
	    }
        // The translated hover text overwrites the key in the same slot. writeNonEditableHtmlCode
        // later tests this slot, so a translation that yields an empty string selects the plain
        // template.
        if (getHovertextkey() != null && !"".equals(getHovertextkey())) {
            final String translatedText = textHelper.getTextByResource(getHovertextkey(), "HoverText", pageContext, us);
            setHovertextkey(translatedText);
        }

        // This must run after the text handling, because its 16x16 default depends on getText()
        // and it picks up any empty textbaseimage set above.
        intializeImageInformation();
        try {
	        if (BaseTagHelper.stringToBoolean(getScriptable())) {
	            writeScriptableCode(out, primBinder, primAssociation);
	        } else {
	        	// A button is convertible only when it is editable (true when absent) and the
	        	// association accepts writes. Disabled styling, default writable images and the
	        	// convertible template all hang on this.
	        	boolean convertible = BaseTagHelper.stringToBooleanDefaultTrue(getEditable()) && primAssociation.isWritable();
	        	// The result is true only when defaults were filled in. It decides whether the
	        	// disabled images fall back to the read-only skin images.
	        	boolean usingDefaults = ensureRequiredImagesAreSet(convertible);
	            // The value and mastervalue slots both start at the association's last value. The
	            // convertible primitive code refers to "this.mastervalue".
	            setMastervalue(primAssociation.getLastValue());
	            setValue(primAssociation.getLastValue());
	            final ButtonUpdater bUpdater = new ButtonUpdater();
        	    // Registering the updater gives an update id. That id is what later enables the
        	    // block that hands the parameter values to this updater.
        	    setUpdateid(primAssociation.addUpdater(bUpdater));
	            bUpdater.setUsesConvertibleHtml(convertible);
	            setUpdaterProperties(bUpdater, convertible, usingDefaults);
	            // The updater picks the image slot to show from the button type, the primitive
	            // type and the current value.
	            setShowimage(bUpdater.retrieveImageToShow(getType(), builder.getPrimitiveType(primAssociation.getValueType()), getValue()));
	            // Example: with no category, user category "nav", convertible and disabled "true",
	            // the classes are "ControlImageButton-WidgetImageButton-base nav-base
	            // ControlImageButton-WidgetImageButton-writable nav-writable
	            // ControlImageButton-WidgetImageButton-disabled nav-disabled  ". Disabled classes
	            // are added only for convertible buttons.
	            String trueCategory = getCategory() == null ? "ControlImageButton" : getCategory();
	            String classes = trueCategory + "-WidgetImageButton-base ";
	            if (getUsercategory() != null)
	                classes += getUsercategory() + "-base ";
	            if (convertible) {
	            	classes += trueCategory + "-WidgetImageButton-writable ";
	            	if (getUsercategory() != null)
	            		classes += getUsercategory() + "-writable  ";
	            	if (BaseTagHelper.stringToBoolean(getDisabled())){
	            		classes += trueCategory + "-WidgetImageButton-disabled ";
			    if(getUsercategory() != null)
		      		    classes += getUsercategory() + "-disabled  ";
		    	    }
	            } // if ( convertible )
	            setStyleClass(classes);

	            if (convertible){
        	    	SetDefinitionAssociation setDefReg = null;
	            	// value type 9: enumerated primitive, needs its set definition
	            	if (primAssociation.getValueType() == 9){
	        	    	try {
	        	    	    // The set definition script is emitted only when the returned
	        	    	    // association reports it is not yet initialized. A registration
	        	    	    // failure writes an error script and returns before any button HTML.
	        	    	    setDefReg = tagHelper.registerSetDefinition(primBinder, primAssociation, null, null);
	        	    	} catch (CJPrimitiveRegistrationException e){
	        	    	    builder.beginScript();
	        	    	    builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
	        	    	    builder.endScript();
	        	    	    return;
	        	    	}
	        	    	if (!setDefReg.isInitialized()){
	        	    	    builder.beginScript();
	        	    	    builder.appendPrimitiveSetDefinition(setDefReg);
	        	    	    builder.endScript();
	        	    	}
	        	    }
	            	writeConvertibleHtmlCode(out, primBinder, primAssociation);	           	    
		        } else
		        writeNonEditableHtmlCode(out, primBinder, primAssociation);
		    }
		    // Set ourselves up to be updated if the contents of the CJ tree change
		    if(getUpdateid() != null) {
			// The update id is set from appendAnyPrimitive on the scriptable path, or from
			// addUpdater on the HTML path. A null association with an id logs only when tracing is
			// on.
			if( primAssociation == null ) {
			    if (trace.on)
				    trace.error("Could not find primitive association containing updater " + getUpdateid());
			}
			else {
			    if(getAction() != null) {
				// the action is not passed on to the updater
				setAction(null);
			    }
			    // The updater receives the parameter values after the images, text, classes and
			    // codes above have been filled in and the action has been cleared.
			    primAssociation.retrieveUpdater(getUpdateid()).setParameterValues(tagHelper.getParameterValueArray());
			    tagHelper.attachVariableState(this.pageContext, primAssociation, primBinder, out);
			}
		    }
		} catch (OutputEngineeringException oee) {
		    // Template failures report their own error number. Any other exception, including a
		    // runtime one, logs its text when tracing is on and reports message 3010 with the
		    // block and primitive names.
		    builder.beginScript();
		    builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
		    builder.endScript();
		} catch (Exception ex) {
		    builder.beginScript();
		    String msg = "Invalid value error: " + ex.toString();
		    if (trace.on)
			    trace.error(msg);
		    builder.invalidValueError(tagHelper.getErrorMsgText(3010, new String[]{blockname, primname}));
		    builder.endScript();
		}
    }
    
    /**
     * A null type counts as toggle and gets type 1. A push type sets no button type here. The
     * disabled images replace up and down only for an editable, disabled button.
     */
    private void setUpdaterProperties(ButtonUpdater bUpdater, boolean editable, boolean usingDefaultImages) {
        bUpdater.setUpImage(getUpimg());
        bUpdater.setDnImage(getDnimg());
        bUpdater.setIndex(getIndex());
        bUpdater.setTrueWhenDown(getTruewhendown());
        // button types: 1 = toggle, 2 = radio
        if (isToggleButton(getType()))
        	bUpdater.setButtonType(1);
        else if (isRadioButton(getType()))
        	bUpdater.setButtonType(2);
        boolean useDisabledImages = editable && BaseTagHelper.stringToBoolean(getDisabled());
        if (useDisabledImages) {
        	bUpdater.setUpImage(getUpdaterDisabledImage(usingDefaultImages, bUpdater.getButtonType()));
        	bUpdater.setDnImage(getUpdaterDisabledImageDown(usingDefaultImages, bUpdater.getButtonType()));
        }
    }
    
    /**
     * Resolution order is the explicit disabled image, then the read-only clear skin image when
     * defaults were used and the type is 1 or 2, then the up image. Example: a radio button with
     * defaults and no disimg gets radio_ro_clear.png.
     */
    private String getUpdaterDisabledImage(boolean usingDefaultImages, int type) {
    	if (getDisimg() == null) {
    		if (usingDefaultImages) {
    			if (type == 2) {
    				return "/_common/lvl5/skin/graphics/buttons/radio_ro_clear.png";
    			}
    			else if (type == 1) {
    				return "/_common/lvl5/skin/graphics/buttons/togglebox_ro_clear.png";
    			}
    		}
    		return getUpimg();
    	}
    	return getDisimg();
    }
    
    /**
     * This mirrors getUpdaterDisabledImage for the down state. Example: a toggle button with
     * defaults and no disdnimg gets togglebox_ro_x.png, and otherwise the down image is used.
     */
    private String getUpdaterDisabledImageDown(boolean usingDefaultImages, int type) {
    	if (getDisdnimg() == null) {
    		if (usingDefaultImages) {
    			if (type == 2) {
    				return "/_common/lvl5/skin/graphics/buttons/radio_ro_select.png";
    			}
    			else if (type == 1) {
    				return "/_common/lvl5/skin/graphics/buttons/togglebox_ro_x.png";
    			}
    		}
    		return getDnimg();
    	}
    	return getDisdnimg();
    }
    
    /**
     * If either image is missing, both are overwritten, even one the tag supplied, and the size is
     * forced to 16 by 16. Every type that is not a toggle, including push, gets the radio images,
     * and a null type gets the toggle ones.
     */
    private boolean ensureRequiredImagesAreSet(boolean editable) {
    	if (getUpimg() != null && getDnimg() != null)
    		return false;
    	if (isToggleButton(getType())) {
    		if (editable) {
	    		setUpimg("/_common/lvl5/skin/graphics/buttons/togglebox_wr_clear.png");
	    		setDnimg("/_common/lvl5/skin/graphics/buttons/togglebox_wr_x.png");
	    	}
	    	else {
	    		setUpimg("/_common/lvl5/skin/graphics/buttons/togglebox_ro_clear.png");
	    		setDnimg("/_common/lvl5/skin/graphics/buttons/togglebox_ro_x.png");
	    	}
    		setIconwidth("16");
    		setIconheight("16");
    	}
    	else {
    		if (editable) {
    			setUpimg("/_common/lvl5/skin/graphics/buttons/radio_wr_clear.png");
    			setDnimg("/_common/lvl5/skin/graphics/buttons/radio_wr_select.png");
    		}
    		else {
    			setUpimg("/_common/lvl5/skin/graphics/buttons/radio_ro_clear.png");
    			setDnimg("/_common/lvl5/skin/graphics/buttons/radio_ro_select.png");
    		}
    		setIconwidth("16");
    		setIconheight("16");
    	}
    	return true;
    }
    
    // Writes the button as script, registering the primitive when there is one.
    protected void writeScriptableCode(Writer out, PrimitiveBinder primBinder, SingleValuedAssociation assoc) throws OutputEngineeringException, Exception {
    	// The primitive script is written to a buffer so it can be placed in the primitivecode
    	// slot for the template. appendAnyPrimitive's result becomes the update id. A push button
    	// has no association and gets an empty primitive code.
    	if(assoc != null) {
    	    CharArrayWriter primWriter = new CharArrayWriter();
    	    JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
    	    setUpdateid(primBuilder.appendAnyPrimitive(assoc, primBinder));
    	    setPrimitiveCode(primWriter.toString());
    	}
    	else
    	    setPrimitiveCode("");
        // The control template is rendered as a function into the controlcode slot before Basic_JS
        // is written. The outer template therefore sees both the primitive code and the control
        // code in the array.
        if (controlEngineer == null)
            controlEngineer = new OutputEngineer(getTemplate("ControlImageButton"), paramNames);
	    // The flag is set on each call because the engineer is shared.
	    controlEngineer.setIsFunction(true);
        String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
        setControlCode(controlCode);
        if (jsEngineer == null)
            jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
        jsEngineer.generateOutput(tagHelper.getParameterValueArray(), out);
    }
    
	protected void writeConvertibleHtmlCode(Writer out, PrimitiveBinder primBinder, SingleValuedAssociation assoc) throws OutputEngineeringException, Exception {
        CharArrayWriter primWriter = new CharArrayWriter();
        JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
        // The primitive code points at "this.mastervalue". The return value is not kept, so the
        // update id stays the one from addUpdater.
        primBuilder.appendAnyPrimitive(assoc, primBinder, true, "this.mastervalue");
        setPrimitiveCode(primWriter.toString());
        if (controlEngineer == null)
        	controlEngineer = new OutputEngineer(getTemplate("ControlImageButton"), paramNames);
        controlEngineer.setIsFunction(true);
        setControlCode(controlEngineer.generateOutput(tagHelper.getParameterValueArray()));
        // The controlcode and primitivecode slots are filled before this template writes the
        // button to the page.
        if (htmljsEngineer == null)
            htmljsEngineer = new OutputEngineer(getTemplate("TagButton_HTMLJS"), paramNames);
        htmljsEngineer.generateOutput(tagHelper.getParameterValueArray(), out);
    }

    protected void writeNonEditableHtmlCode(Writer out, PrimitiveBinder primBinder, SingleValuedAssociation assoc) throws OutputEngineeringException, Exception {
	    // Each template is chosen by the tag's hover key, loaded on first use and kept for every
	    // later tag.
	    if (getHovertextkey() != null && !"".equals(getHovertextkey())) {
	        if (htmlHoverEngineer == null)
	        	htmlHoverEngineer = new OutputEngineer(getTemplate("TagButtonHovertext_HTML"), paramNames);
	        htmlHoverEngineer.generateOutput(tagHelper.getParameterValueArray(), out);
	    } else {
	        if (htmlEngineer == null)
	        	htmlEngineer = new OutputEngineer(getTemplate("TagButton_HTML"), paramNames);
	        htmlEngineer.generateOutput(tagHelper.getParameterValueArray(), out);
	    }
	}
   
    /**
     * The 16x16 default applies only when a dimension is missing, the button is not push type and
     * there is no text. Then both sizes are replaced, so a toggle with only iconwidth "20" gets 16
     * by 16. Otherwise the sizes are passed on unchanged, possibly null. Info is built only for
     * images that are set.
     */
    private void intializeImageInformation()
    {
        String width = getIconwidth();
        String height = getIconheight();
        if ((width == null || height == null) && !isPushButton(getType()) && getText() == null) {
            width = "16";
            height = "16";
        }
        if (getUpimg() != null)
            setUpimginfo(JavaScriptCodeBuilder.buildIcon(getUpimg(), width, height));
        if (getDnimg() != null)
            setDnimginfo(JavaScriptCodeBuilder.buildIcon(getDnimg(), width, height));
        if (getPressdnimg() != null)
            setPressdnimginfo(JavaScriptCodeBuilder.buildIcon(getPressdnimg(), width, height));
        if (getPressupimg() != null)
            setPressupimginfo(JavaScriptCodeBuilder.buildIcon(getPressupimg(), width, height));
        if (getOverimg() != null)
            setOverimginfo(JavaScriptCodeBuilder.buildIcon(getOverimg(), width, height));
        if (getDisimg() != null)
            setDisimginfo(JavaScriptCodeBuilder.buildIcon(getDisimg(), width, height));
        if (getDisdnimg() != null)
            setDisdnimginfo(JavaScriptCodeBuilder.buildIcon(getDisdnimg(), width, height));
        if (getTextbaseimage() != null)
            setTextbaseimageinfo(JavaScriptCodeBuilder.buildIcon(getTextbaseimage(), width, height));
    }

	/**
	 * Type names match case-insensitively, but the numeric code must be exactly "0". A null type
	 * is not push.
	 */
	public static boolean isPushButton(String type) {
		if (type != null && (type.equalsIgnoreCase("ControlImageButton.PUSH") || 
				type.equalsIgnoreCase("WidgetImageButton.PUSH") || type.equals("0")))
			return true;
		else
			return false;
	}

	/**
	 * A null type returns true, which makes toggle the default behaviour in setUpdaterProperties,
	 * ensureRequiredImagesAreSet and the updater type.
	 */
	public static boolean isToggleButton(String type) {
		if (type == null || type.equalsIgnoreCase("ControlImageButton.TOGGLE") || 
				type.equalsIgnoreCase("WidgetImageButton.TOGGLE") || type.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * A null type is not radio. The numeric code here is "2".
	 */
	public static boolean isRadioButton(String type) {
		if (type != null && (type.equalsIgnoreCase("ControlImageButton.RADIO") || 
				type.equalsIgnoreCase("WidgetImageButton.RADIO") || type.equals("2")))
			return true;
		else
			return false;
	}
	
	/**
	 * Only the down, up, disabled and disabled-down images are rewritten; pressed and over images
	 * keep their paths. A null slot fails containsKey because the map has no null key.
	 */
	private void fixOldImageReferences() {
	    if (OLD_IMAGES_TO_NEW.containsKey(getDnimg()))
            setDnimg(OLD_IMAGES_TO_NEW.get(getDnimg()));
	    if (OLD_IMAGES_TO_NEW.containsKey(getUpimg()))
	        setUpimg(OLD_IMAGES_TO_NEW.get(getUpimg()));
	    if (OLD_IMAGES_TO_NEW.containsKey(getDisimg()))
	        setDisimg(OLD_IMAGES_TO_NEW.get(getDisimg()));
	    if (OLD_IMAGES_TO_NEW.containsKey(getDisdnimg()))
	        setDisdnimg(OLD_IMAGES_TO_NEW.get(getDisdnimg()));
	}

    /**
     * After this any accessor on the tag throws NullPointerException, so release must be the last
     * call on an instance.
     */
    protected void doRelease() {
        tagHelper = null;
    }
}
