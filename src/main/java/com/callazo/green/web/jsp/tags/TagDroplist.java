/*
 * A JSP tag that renders a drop-down list bound to a primitive value whose choices come from a
 * registered set definition. Attribute values and derived values are stored by index in
 * tagHelper's parameter array, and OutputEngineer templates resolve them through the parallel
 * paramNames array. In generateCode_lvl5 the tag resolves a set-definition binder, sets up the
 * primitive association, then registers or reuses a set-definition association. It then writes one
 * of three outputs: a scriptable control, read-only HTML, or convertible HTML. Template engineers
 * are held in static fields and shared by all instances.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeSetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NullablePrimitiveValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionSupplier;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.StateTextSetDefValueBinder;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.DroplistUpdater;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.jsp.PageContext;

/**
 * The tag's state lives in tagHelper's parameter array, except for three binder and icon fields
 * that templates never see; tempSetDefBinder is working state for a single render.
 */
public class TagDroplist extends TagBase {

    /**
     * Most error logging through this tracer is guarded by trace.on, but getRegistrationException
     * logs without that check.
     */
    private final static CJTrace trace = new CJTrace(TagDroplist.class);

    /**
     * This tag's parameter slots start at 9, above the slots the static block leaves to
     * initBaseParamNames. Each index must equal the position of its name in paramNames so
     * templates find the value under that name.
     */
    protected static final int INDEX_ATTRIBNAMEKEY = 9;
    protected static final int INDEX_ATTRIBNAMEDISPLAY = 10;
    protected static final int INDEX_DISPLAYWIDTH = 11;
    protected static final int INDEX_ICONLISTARR = 12;
    protected static final int INDEX_PRESSEDIMAGE = 13;
    protected static final int INDEX_PRESSEDIMAGEINFO = 14;
    protected static final int INDEX_UNPRESSEDIMAGE = 15;
    protected static final int INDEX_UNPRESSEDIMAGEINFO = 16;
    protected static final int INDEX_ICONCOLNUM = 17;
    protected static final int INDEX_IMAGESWIDTH = 18;
    protected static final int INDEX_IMAGESHEIGHT = 19;
    protected static final int INDEX_ISFIXEDWIDTH = 20;
    protected static final int INDEX_SETDEF = 21;
    protected static final int INDEX_SETDEFID = 22;
    protected static final int INDEX_CLASS = 23;
    protected static final int INDEX_VALUE = 24;
    protected static final int INDEX_CONTROL_CODE = 25;
    protected static final int INDEX_PRIMITIVE_CODE = 26;
    protected static final int INDEX_MASTERVALUE = 27;
    protected static final int INDEX_INNERBASE_UC = 28;
    protected static final int INDEX_IMAGEBUTTON_UC = 29;
    protected static final int INDEX_FOCUSHANDLER = 30;
    protected static final int INDEX_ABSENTITEMTEXT = 31;
    protected static final int INDEX_WIDTH_STYLE = 32;

    /**
     * The size is the highest index, INDEX_WIDTH_STYLE (32), plus one; adding a parameter means
     * growing this array and every value array sized from it.
     */
    private static String[] paramNames = new String[33];

    static {
        // Base names are filled first so the assignments below cannot be overwritten by them; a
        // clash on a shared index would silently replace the base name.
        BaseTagHelper.initBaseParamNames(paramNames);

        paramNames[INDEX_ATTRIBNAMEKEY] = "attribnamekey";
        paramNames[INDEX_ATTRIBNAMEDISPLAY] = "attribnamedisplay";
        paramNames[INDEX_DISPLAYWIDTH] = "displaywidth";
        paramNames[INDEX_ICONLISTARR] = "iconlistarr";
        paramNames[INDEX_PRESSEDIMAGE] = "pressedimage";
        paramNames[INDEX_PRESSEDIMAGEINFO] = "pressedimginfo";
        paramNames[INDEX_UNPRESSEDIMAGE] = "unpressedimage";
        paramNames[INDEX_UNPRESSEDIMAGEINFO] = "unpressedimginfo";
        paramNames[INDEX_ICONCOLNUM] = "iconcolnum";
        paramNames[INDEX_IMAGESWIDTH] = "imageswidth";
        paramNames[INDEX_IMAGESHEIGHT] = "imagesheight";
        paramNames[INDEX_ISFIXEDWIDTH] = "isfixedwidth";
        paramNames[INDEX_SETDEF] = "setdef";
        paramNames[INDEX_SETDEFID] = "setdefid";
        // The class slot has no public setter; it is filled with computed CSS class lists by the
        // two HTML writers.
        paramNames[INDEX_CLASS] = "class";
        paramNames[INDEX_VALUE] = "value";
        paramNames[INDEX_CONTROL_CODE] = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
        paramNames[INDEX_MASTERVALUE] = "mastervalue";
        paramNames[INDEX_INNERBASE_UC] = "innerbaseuc";
        paramNames[INDEX_IMAGEBUTTON_UC] = "imagebuttonuc";
        paramNames[INDEX_FOCUSHANDLER] = "focushandler";
        paramNames[INDEX_ABSENTITEMTEXT] = "absentitemtext";
        paramNames[INDEX_WIDTH_STYLE] = "width_style";
    }

    /**
     * The value array is sized from paramNames so every index above has a slot; the controlinfo
     * "droplist" is what the error messages below report as the failing control.
     */
    public TagDroplist() {
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("droplist");
    }

    /**
     * Sets pageContext directly, which generateCode_lvl5 later passes to attachVariableState when
     * an update id is present.
     */
    public TagDroplist(PageContext pContext) {
        pageContext = pContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("droplist");
    }

    public void setAttribnamekey(String attribnamekey) {
        tagHelper.setParameter(INDEX_ATTRIBNAMEKEY, attribnamekey);
    }

    public void setAttribnamedisplay(String attribnamedisplay) {
        tagHelper.setParameter(INDEX_ATTRIBNAMEDISPLAY, attribnamedisplay);
    }

    public void setDisplaywidth(String displaywidth) {
        tagHelper.setParameter(INDEX_DISPLAYWIDTH, displaywidth);
    }

    public void setIconcolnum(String iconcolnum) {
        tagHelper.setParameter(INDEX_ICONCOLNUM, iconcolnum);
    }

    /**
     * Attribute "iconwidth" is stored under the template name "imageswidth", and setParameters
     * reads it from that key.
     */
    public void setIconwidth(String imgWidth) {
        tagHelper.setParameter(INDEX_IMAGESWIDTH, imgWidth);
    }

    public void setIconheight(String imgHeight) {
        tagHelper.setParameter(INDEX_IMAGESHEIGHT, imgHeight);
    }

    public void setIsfixedwidth(String isFixed) {
        tagHelper.setParameter(INDEX_ISFIXEDWIDTH, isFixed);
    }

    public void setSetdef(String setdef) {
        tagHelper.setParameter(INDEX_SETDEF, setdef);
    }

    public void setSetdefid(String id) {
        tagHelper.setParameter(INDEX_SETDEFID, id);
    }

    public void setFocushandler(String focushandler) {
        tagHelper.setParameter(INDEX_FOCUSHANDLER, focushandler);
    }

    public void setAbsentitemtext(String absentitemtext) {
        tagHelper.setParameter(INDEX_ABSENTITEMTEXT, absentitemtext);
    }

    public String getIsfixedwidth() {
        return tagHelper.getParameter(INDEX_ISFIXEDWIDTH);
    }

    public String getAttribnamekey() {
        return tagHelper.getParameter(INDEX_ATTRIBNAMEKEY);
    }

    public String getAttribnamedisplay() {
        return tagHelper.getParameter(INDEX_ATTRIBNAMEDISPLAY);
    }

    public String getDisplaywidth() {
        return tagHelper.getParameter(INDEX_DISPLAYWIDTH);
    }

    public String getIconcolnum() {
        return tagHelper.getParameter(INDEX_ICONCOLNUM);
    }

    public String getIconwidth() {
        return tagHelper.getParameter(INDEX_IMAGESWIDTH);
    }

    public String getIconheight() {
        return tagHelper.getParameter(INDEX_IMAGESHEIGHT);
    }

    public String getSetdef() {
        return tagHelper.getParameter(INDEX_SETDEF);
    }

    public String getSetdefid() {
        return tagHelper.getParameter(INDEX_SETDEFID);
    }

    public String getFocushandler() {
        return tagHelper.getParameter(INDEX_FOCUSHANDLER);
    }

    public String getAbsentitemtext() {
        return tagHelper.getParameter(INDEX_ABSENTITEMTEXT);
    }

    /**
     * These private accessors hold values derived during rendering rather than tag attributes;
     * they exist so templates can read the results through the same parameter array.
     */
    private void setValue(String value) {
        tagHelper.setParameter(INDEX_VALUE, value);
    }

    private void setStyleClass(String class_name) {
        tagHelper.setParameter(INDEX_CLASS, class_name);
    }

    private void setControlCode(String controlCode) {
        tagHelper.setParameter(INDEX_CONTROL_CODE, controlCode);
    }

    private void setPrimitiveCode(String primitiveCode) {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, primitiveCode);
    }

    private void setMasterValue(String mValue) {
        tagHelper.setParameter(INDEX_MASTERVALUE, mValue);
    }

    private void setPressImageInfo(String imgInfo) {
        tagHelper.setParameter(INDEX_PRESSEDIMAGEINFO, imgInfo);
    }

    private void setUnpressImageInfo(String imgInfo) {
        tagHelper.setParameter(INDEX_UNPRESSEDIMAGEINFO, imgInfo);
    }

    private void setIconArray(String iconArray) {
        tagHelper.setParameter(INDEX_ICONLISTARR, iconArray);
    }

    private void setInnerBaseUC(String innerBaseUC) {
        tagHelper.setParameter(INDEX_INNERBASE_UC, innerBaseUC);
    }

    private void setImageButtonUC(String imageButtonUC) {
        tagHelper.setParameter(INDEX_IMAGEBUTTON_UC, imageButtonUC);
    }

    private void setWidthStyle(String widthStyle) {
        tagHelper.setParameter(INDEX_WIDTH_STYLE, widthStyle);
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

    private String getMasterValue() {
        return tagHelper.getParameter(INDEX_MASTERVALUE);
    }

    private String getPressImageInfo() {
        return tagHelper.getParameter(INDEX_PRESSEDIMAGEINFO);
    }

    private String getUnpressImageInfo() {
        return tagHelper.getParameter(INDEX_UNPRESSEDIMAGEINFO);
    }

    private String getIconArray() {
        return tagHelper.getParameter(INDEX_ICONLISTARR);
    }

    /**
     * Held outside the parameter array, so templates never see it; it is only parsed by
     * createSetDefValueBinderObject through tagHelper.createSetDefinitionValueBinder.
     */
    private String setdefvaluebinder;
    private String iconlist;
    /**
     * A binder object supplied here takes precedence over the setdefvaluebinder string;
     * tempSetDefBinder is the binder actually used for one render and is cleared by doReset.
     */
    SetDefinitionValueBinder setdefValueBinderObject;
    SetDefinitionValueBinder tempSetDefBinder;

    public void setSetdefvaluebinder(String vb) {
        setdefvaluebinder = vb;
    }

    public void setSetdefvaluebinderObject(SetDefinitionValueBinder vb) {
        setdefValueBinderObject = vb;
    }

    public void setIconlist(String pi) {
        iconlist = pi;
    }

    /**
     * genIconList combines this image with the icon width and height to fill the
     * pressed-image-info slot.
     */
    public void setPressimg(String pi) {
        tagHelper.setParameter(INDEX_PRESSEDIMAGE, pi);
    }

    public void setUnpressimg(String pi) {
        tagHelper.setParameter(INDEX_UNPRESSEDIMAGE, pi);
    }

    public String getSetdefvaluebinder() {
        return setdefvaluebinder;
    }

    public SetDefinitionValueBinder getSetdefvaluebinderObject() {
        return setdefValueBinderObject;
    }

    public String getIconlist() {
        return iconlist;
    }

    public String getPressimg() {
        return tagHelper.getParameter(INDEX_PRESSEDIMAGE);
    }

    public String getUnpressimg() {
        return tagHelper.getParameter(INDEX_UNPRESSEDIMAGE);
    }

    /*
    This method can be a slow way to set parameters. If you know you're setting a lot, and you DO know what's
    already set, then consider not calling this method. Call the specific set XXX method instead.
    */

    @Override
    public void setParameters(Hashtable params) {
        // Runs the base keys first, then this tag's keys. Every listed key is written even when
        // absent, because a missing Hashtable key yields null and clears that slot. The "iconlist"
        // value goes to a field, not the parameter array, and "setdefid" is not read here.
        super.setParameters(params);

        setAttribnamekey((String) params.get("attribnamekey"));
        setAttribnamedisplay((String) params.get("attribnamedisplay"));
        setDisplaywidth((String) params.get("displaywidth"));
        setIconlist((String) params.get("iconlist"));
        setPressimg((String) params.get("pressedimage"));
        setUnpressimg((String) params.get("unpressedimage"));
        setIconcolnum((String) params.get("iconcolnum"));
        setIconwidth((String) params.get("imageswidth"));
        setIconheight((String) params.get("imagesheight"));
        setIsfixedwidth((String) params.get("isfixedwidth"));
        setUsercategory((String) params.get("usercategory"));
        setSetdef((String) params.get("setdef"));
        setFocushandler((String) params.get("focushandler"));
        setAbsentitemtext((String) params.get("absentitemtext"));
    }

    /**
     * Rendering order matters: the set-definition binder must exist before the association is
     * registered, and the set-definition id and icon slots are filled before any template runs.
     * Every failure path writes an invalid-value script to the writer and returns instead of
     * throwing.
     */
    protected void generateCode_lvl5(final Writer writer, final PrimitiveBinder primBinder) {
        // Clears the working binder so one left over from an earlier render of this instance is
        // not reused.
        doReset();

        String idOfPrimitiveSetDef = null;

        SingleValuedAssociation primAssociation = null;
        SetDefinitionAssociation setDefRegistered = null;

        final Writer realWriter = writer;
        final JavaScriptCodeBuilder realbuilder = new JavaScriptCodeBuilder(realWriter);

        // The value comes from ExpressionParser.doesPathContainSinglePageLocalPrimitive on the
        // primitive name and, together with an explicit setdef, decides whether the set definition
        // counts as user assigned.
        final boolean isPageLocal = ExpressionParser.doesPathContainSinglePageLocalPrimitive(getPrimname());

        // page locals and an explicit setdef count as a user assigned set definition
        boolean isSetDefUserAssigned = false;

        if (isPageLocal || getSetdef() != null) {
            isSetDefUserAssigned = true;
        }

        // Failures in resolving the binder stop rendering after writing error 3025.
        try {
            createSetDefValueBinderObject();

        } catch (Exception e) {
            genCreateSetDefFailed(realbuilder, e);
            return;
        }

        // A value binder that is a SetDefinitionSupplier can provide choices itself. Without one,
        // an expression primitive that is not page-local and has no setdef has no source for the
        // list, so error 3026 is written.
        if (!isPageLocal && !(getValuebinderObject() instanceof SetDefinitionSupplier)) {
            if (primBinder.isExpression(getPrimname()) && getSetdef() == null) {
                getNoSetDef(realbuilder);
                return;
            }
        }

        try {
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, Collections.emptySet(), realbuilder);
        }
        catch (CJPrimitiveRegistrationException e) {
            getRegistrationException(realbuilder, e);
            return;
        }
        catch (PrimitiveAssociator.SkipExpression skipExpression){
            return;
        }

        // Page-local primitives register a set definition only when an explicit setdef is given.
        // Otherwise setDefRegistered stays null on every path that follows.
        if ((!isPageLocal || getSetdef() != null) && (primAssociation != null || isSetDefUserAssigned)) {
            // Outside the page-local case, a set definition is also registered only when there is
            // a primitive association or an explicit setdef. For example, a non-page-local
            // primitive that yields no association and has no setdef leaves setDefRegistered null.
            try {
                setDefRegistered = createSetDefAssociation(primAssociation, primBinder, getSetdefid());
                // The id is read through the Association view of the registered set definition.
                idOfPrimitiveSetDef = ((Association) setDefRegistered).getId();
            }
            catch (CJPrimitiveRegistrationException e) {
                realbuilder.beginScript();
                realbuilder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                realbuilder.endScript();
                return;
            }
        }

        // Writing the id back makes it visible to templates through the setdefid slot. It also
        // lets a later createSetDefAssociation call with the same id find this association instead
        // of registering another.
        if (idOfPrimitiveSetDef != null)
            setSetdefid(idOfPrimitiveSetDef);

        //If iconlist parameter is given, then process it to make a java script array style list
        if (getIconlist() != null && getIconcolnum() != null)
            genIconList();

        try {
            // genIconList may have just forced scriptable to "true", so any tag with both iconlist
            // and iconcolnum takes this branch.
            if (BaseTagHelper.stringToBoolean(getScriptable())) {
                writeScriptableCode(primAssociation, setDefRegistered, writer);
            }
            else {
                // Editable defaults to true when unset; a tag marked not editable, or an
                // association that is not writable, gets the read-only display.
                if (!BaseTagHelper.stringToBooleanDefaultTrue(getEditable()) || !primAssociation.isWritable())
                    writeNonEditableHtmlCode(primAssociation, setDefRegistered, writer);
                else
                    writeConvertibleHtmlCode(primAssociation, setDefRegistered, realbuilder, writer);
            }

            // The update id is normally the one set by the chosen writer through setUpdateid, and
            // it is used here to fetch that updater back from the association.
            if (getUpdateid() != null) {
                if (primAssociation == null) {
                    if (trace.on)
                        trace.error("Could not find primitive association containing updater " + getUpdateid());
                }
                else {
                    // These slots are cleared before the parameter values are handed to the
                    // updater, so the updater gets them empty unless setdef came from the user.
                    // This also changes the tag's own state, so setdefid is null after this call.
                    if (!isSetDefUserAssigned)
                        setSetdef(null);

                    setSetdefid(null);
                    primAssociation.
                            retrieveUpdater(getUpdateid()).
                            setParameterValues(tagHelper.getParameterValueArray());
                    // Uses the pageContext held by this tag, which the second constructor can set
                    // directly.
                    tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
                }
            }
        }
        catch (OutputEngineeringException oee) {
            realbuilder.beginScript();
            realbuilder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber()
                    , oee.getErrorMessageParameters()));
            realbuilder.endScript();
        }
        catch (Exception ex) {
            realbuilder.beginScript();
            String msg = "Failure in : " + getControlinfo() + "control - ";
            if (trace.on)
                trace.error(msg, ex);
            msg = msg + ex.toString();
            realbuilder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{getControlinfo()}));
            realbuilder.endScript();
        }
    }

    /**
     * Turns the comma-separated iconlist into a script array and builds the pressed and unpressed
     * icon descriptors. For example, "a.gif,null,b.gif" gives three slots with the middle one set
     * to Java null. StringTokenizer drops empty tokens, so "a.gif,,b.gif" gives only two slots.
     */
    private void genIconList() {
        StringTokenizer tokens = new StringTokenizer(getIconlist(), ",");

        // countTokens is taken before any token is consumed, so the array size matches the number
        // of loop iterations exactly.
        String[] iconlistArray = new String[tokens.countTokens()];
        String iconElement;

        int i = 0;

        while (tokens.hasMoreTokens()) {
            iconElement = (String) tokens.nextElement();
            iconlistArray[i] = "null".equals(iconElement) ? null : iconElement;
            i++;
        }

        // Both icon descriptors use the same width and height, which may be null if the tag did
        // not set them.
        setIconArray(JavaScriptCodeBuilder.buildArray(iconlistArray, false));
        setPressImageInfo(JavaScriptCodeBuilder.buildIcon(getPressimg(), getIconwidth(), getIconheight()));
        setUnpressImageInfo(JavaScriptCodeBuilder.buildIcon(getUnpressimg(), getIconwidth(), getIconheight()));

        // Icon lists can only be rendered by the scripted control, so scriptable is forced on.
        setScriptable("true");
    }

    /**
     * Logs the localized message with the exception, then writes the same message as an
     * invalid-value script.
     */
    private void getRegistrationException(final JavaScriptCodeBuilder builder, final CJPrimitiveRegistrationException e) {
        trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
        builder.beginScript();
        builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
        builder.endScript();
    }

    /**
     * Writes error 3026, which generateCode_lvl5 uses when an expression primitive has neither a
     * set-definition supplier nor a setdef.
     */
    private void getNoSetDef(final JavaScriptCodeBuilder builder) {
        builder.beginScript();
        String msg = "Failure in : " + getControlinfo() + "control - No set definition found.";
        if (trace.on)
            trace.error(msg);
        builder.invalidValueError(tagHelper.getErrorMsgText(3026, new String[]{getControlinfo()}));
        builder.endScript();
    }

    /**
     * Besides writing error 3025, it drops the supplied binder object so it is not offered again
     * on a later render of this instance.
     */
    private void genCreateSetDefFailed(final JavaScriptCodeBuilder builder, final Exception e) {
        builder.beginScript();
        String msg = "Failure in : " + getControlinfo() + "control - ";
        if (trace.on)
            trace.error(msg, e);
        builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{getControlinfo()}));
        setdefValueBinderObject = null;

        builder.endScript();
    }

    /**
     * The primitive code and control code are written into the parameter array before Basic_JS
     * runs, because that final template reads both slots. Of the three primitive-code cases, only
     * the one with an association also sets the update id.
     */
    private void writeScriptableCode(final SingleValuedAssociation primAssociation, SetDefinitionAssociation setDefRegistered, Writer writer) throws OutputEngineeringException, Exception {
        OutputEngineer controlEngineer = null;

        if (primAssociation != null) {
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            // The update id comes from the builder's return value, so generateCode_lvl5 can later
            // look the updater up on the association.
            setUpdateid(primBuilder.appendAnyPrimitiveWithSetDef(primAssociation, setDefRegistered));
            setPrimitiveCode(primWriter.toString());
        }
        else if (setDefRegistered != null) {
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            primBuilder.appendPrimitiveSetDefinition(setDefRegistered);
            setPrimitiveCode(primWriter.toString());
        }
        else {
            // An empty string overwrites any primitive code left in the slot by an earlier render.
            setPrimitiveCode("");
        }

        // The full ControlDropList template is used only for icon lists; otherwise the light
        // template is used. Both engineers are static, built on first use and shared by every
        // instance.
        if (getIconlist() != null && getIconcolnum() != null) {
            if (cntrlDroplistEngineer == null)
                cntrlDroplistEngineer = new OutputEngineer(getTemplate("ControlDropList"), paramNames);

            controlEngineer = cntrlDroplistEngineer;
        }
        else {
            if (cntrlLightDroplistEngineer == null)
                cntrlLightDroplistEngineer = new OutputEngineer(getTemplate("ControlLightDropList"), paramNames);

            controlEngineer = cntrlLightDroplistEngineer;
        }

        // The function flag is set on every call because the engineer is shared;
        // writeConvertibleHtmlCode sets it only when it creates the light engineer.
        controlEngineer.setIsFunction(true);
        String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
        setControlCode(controlCode);

        if (jsEngineer == null)
            jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);

        jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
    }

    /**
     * Builds a display-only rendering. A DroplistUpdater with a ListFormatter is attached to the
     * association so the shown text can follow later value changes, and its id becomes the update
     * id.
     */
    private void writeNonEditableHtmlCode(final SingleValuedAssociation primAssociation,
                                          final SetDefinitionAssociation setDefRegistered, Writer writer) throws OutputEngineeringException, Exception {
        // called only to initialize the set definition elements
        setDefRegistered.getSetDefinitionValueBinder().getElements(setDefRegistered);

        DroplistUpdater dUpdater = new DroplistUpdater();
        ListFormatter formater = new ListFormatter(setDefRegistered);
        // Null values display as the absentitemtext attribute, or "?" when that is unset.
        formater.setDisplayIfValueNull(getAbsentitemtext() == null ? "?" : getAbsentitemtext());

        // Width forcing needs isfixedwidth true and a displaywidth. For example, "true" with "20"
        // sets a forced width of 20 padded with non-breaking spaces (U+00A0).
        if (BaseTagHelper.stringToBoolean(getIsfixedwidth()) && getDisplaywidth() != null) {
            formater.setForceWidth(Integer.parseInt(getDisplaywidth()));
            formater.setForceWidthFiller("\u00A0");
        }

        dUpdater.setFormatter(formater);

        setUpdateid(primAssociation.addUpdater(dUpdater));

        // The category defaults to "ControlLightDropList" so class names always have a prefix.
        String trueCategory = (getCategory() == null ? "ControlLightDropList" : getCategory());

        // With no category and usercategory "blue", the class list is
        // "ControlLightDropList-WidgetTextDisplay-base blue-base "; the trailing space lets later
        // additions append directly.
        String classes = trueCategory + "-WidgetTextDisplay-base ";

        if (getUsercategory() != null)
            classes += getUsercategory() + "-base ";

        // The last value is formatted by the same formatter the updater uses, so the first render
        // matches later updates, and the result is passed through CJIO.html.
        setValue(CJIO.html(formater.toDisplayString(primAssociation.getLastValue())));
        setStyleClass(classes);

        if (htmlEngineer == null)
            htmlEngineer = new OutputEngineer(getTemplate("TagDroplist_HTML"), paramNames);

        htmlEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
    }

    /**
     * Builds an editable rendering. The set definition is emitted first if needed, then the
     * updater and CSS classes are set up, then the primitive and control code are generated, and
     * finally the HTML-plus-script template is written.
     */
    private void writeConvertibleHtmlCode(SingleValuedAssociation assoc, SetDefinitionAssociation setDefRegistered,
                                          JavaScriptCodeBuilder builder, final Writer writer) throws OutputEngineeringException, Exception {

        // Set-definition script is emitted only when the association is not yet initialized, and
        // never for a NoCoreNodeSetDefinitionValueBinder.
        if (!((Association) setDefRegistered).isInitialized() && !(setDefRegistered.getSetDefinitionValueBinder() instanceof NoCoreNodeSetDefinitionValueBinder)) {
            builder.beginScript();
            builder.appendPrimitiveSetDefinition(setDefRegistered);
            builder.endScript();
        }

        DroplistUpdater dUpdater = new DroplistUpdater();
        ListFormatter formater = new ListFormatter(setDefRegistered);
        formater.setDisplayIfValueNull(getAbsentitemtext() == null ? "?" : getAbsentitemtext());

        if (BaseTagHelper.stringToBoolean(getIsfixedwidth()) && getDisplaywidth() != null) {
            formater.setForceWidth(Integer.parseInt(getDisplaywidth()));
            formater.setForceWidthFiller("\u00A0");
        }

        dUpdater.setFormatter(formater);
        // Marks the updater as serving convertible HTML, unlike the one built for the read-only
        // display.
        dUpdater.setUsesConvertableHtml(true);

        setUpdateid(assoc.addUpdater(dUpdater));

        String trueCategory = (getCategory() == null ? "ControlLightDropList" : getCategory());

        // With no category, usercategory "blue" and disabled "true", the list becomes
        // "ControlLightDropList-WidgetLightDropList-base blue-base
        // ControlLightDropList-WidgetLightDropList-writable blue-writable
        // ControlLightDropList-WidgetLightDropList-disabled blue-disabled ".
        String classes = trueCategory + "-WidgetLightDropList-base " +
                (getUsercategory() != null ? getUsercategory() + "-base " : "") +
                trueCategory + "-WidgetLightDropList-writable " +
                (getUsercategory() != null ? getUsercategory() + "-writable " : "");

        if (BaseTagHelper.stringToBoolean(getDisabled())) {
            classes += trueCategory + "-WidgetLightDropList-disabled ";

            if (getUsercategory() != null)
                classes += getUsercategory() + "-disabled ";
        }

        setStyleClass(classes);

        // The inner-base and image-button slots are filled only with a usercategory; otherwise
        // they keep whatever value they already hold.
        if (getUsercategory() != null) {
            setInnerBaseUC(getUsercategory() + "-innerbase");
            setImageButtonUC(getUsercategory() + "-WidgetImageButton-base");
        }

        // A displaywidth of "120" gives the style "width:120px;".
        if (getDisplaywidth() != null)
            setWidthStyle("width:" + getDisplaywidth() + "px;");

        setValue(CJIO.html(formater.toDisplayString(assoc.getLastValue())));
        // The value slot holds the formatted display text, while the master value slot holds the
        // raw last value.
        setMasterValue(assoc.getLastValue());

        CharArrayWriter primWriter = new CharArrayWriter();
        JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
        // Unlike the two-argument call in writeScriptableCode, this passes true and the script
        // expression "this.mastervalue".
        primBuilder.appendAnyPrimitiveWithSetDef(assoc, setDefRegistered, true, "this.mastervalue");
        setPrimitiveCode(primWriter.toString());

        if (cntrlLightDroplistEngineer == null) {
            cntrlLightDroplistEngineer = new OutputEngineer(getTemplate("ControlLightDropList"), paramNames);
            cntrlLightDroplistEngineer.setIsFunction(true);
        }

        // The control code must be in the parameter array before the HTML-plus-script template
        // runs below.
        String controlCode = cntrlLightDroplistEngineer.generateOutput(tagHelper.getParameterValueArray());
        setControlCode(controlCode);

        // This engineer is built on every call rather than cached. The fixed-width template is
        // chosen only when isfixedwidth is exactly "true", whereas width forcing above goes
        // through stringToBoolean.
        OutputEngineer htmljsEngineer = new OutputEngineer(getTemplate("TagDroplist_HTMLJS"), paramNames);

        if ("true".equals(getIsfixedwidth())) {
            htmljsEngineer = new OutputEngineer(getTemplate("TagDroplist_HTMLJS_FixedWidth"), paramNames);
        }

        htmljsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
    }

    /**
     * A supplied binder object wins over the setdefvaluebinder string. When neither is set,
     * tempSetDefBinder stays null and createSetDefAssociation chooses a default.
     */
    private void createSetDefValueBinderObject() {
        // Checks whether a set definition value binder is provided or not
        if (setdefValueBinderObject != null) {
            tempSetDefBinder = setdefValueBinderObject;
        }
        else if (setdefvaluebinder != "" && setdefvaluebinder != null) {
            try {
                tempSetDefBinder = tagHelper.createSetDefinitionValueBinder(setdefvaluebinder);

                // A nullable primitive value binder makes a SetDefValueBinder nullable here,
                // though createSetDefAssociation sets nullability again when it registers a new
                // association.
                if (tagHelper.getValuebinderObject() instanceof NullablePrimitiveValueBinder
                        && tempSetDefBinder instanceof SetDefValueBinder)
                    ((SetDefValueBinder) tempSetDefBinder).setNullable(true);
            }
            catch (Exception e) {
                if (trace.on)
                    trace.error(e.toString(), e);

                // The failure is logged and swallowed, so generateCode_lvl5 does not report it.
                // What is cleared is the tag's value binder, not the set-definition binder.
                setValuebinder(null);
            }
        }
    }

    /**
     * Reuses the association registered under id when one exists and is a
     * SetDefinitionAssociation. Otherwise it configures tempSetDefBinder and registers a new
     * association. In both cases baseAssoc is recorded as a user of the result.
     */
    private SetDefinitionAssociation createSetDefAssociation(final SingleValuedAssociation baseAssoc,
                                                             final PrimitiveAssociator primAssociator,
                                                             final String id) throws CJPrimitiveRegistrationException {
        SetDefinitionAssociation setDefRegistered = null;

        if (id != null) {
            Association assoc = primAssociator.getAssociationById(id);

            // An id that resolves to another kind of association falls through to a new
            // registration.
            if (assoc instanceof SetDefinitionAssociation)
                setDefRegistered = (SetDefinitionAssociation) assoc;
        }

        if (setDefRegistered == null) {
            NodeAttribute key = null;
            if (getAttribnamekey() != null) {
                key = NodeAttribute.lookup(getAttribnamekey());
            }

            NodeAttribute display = null;
            if (getAttribnamedisplay() != null) {
                display = NodeAttribute.lookup(getAttribnamedisplay());
            }

            // Binder choice order: a "~parent/state_text" match, checked case-insensitively
            // against either setdef or the node's definition attribute, gives
            // StateTextSetDefValueBinder(false). Next comes a binder from a SetDefinitionSupplier
            // value binder, and finally a plain SetDefValueBinder.
            if (tempSetDefBinder == null) {
                if (baseAssoc instanceof PrimitiveAssociation
                        && ("~parent/state_text".equalsIgnoreCase(getSetdef())
                        || "~parent/state_text".equalsIgnoreCase(((PrimitiveAssociation) baseAssoc).getNode().getAttribute(CoreNode.DEFINITION)))) {
                    tempSetDefBinder = new StateTextSetDefValueBinder(false);
                }
                else if (baseAssoc != null && baseAssoc.getValueBinder() instanceof SetDefinitionSupplier)
                    tempSetDefBinder = ((SetDefinitionSupplier) baseAssoc.getValueBinder()).getSetDefinitionValueBinder(baseAssoc, primAssociator.getNode());
                if (tempSetDefBinder == null) {
                    tempSetDefBinder = new SetDefValueBinder();
                }
            }

            // Nullability follows the base association's value binder and is false without a base
            // association; this overrides any earlier setNullable(true).
            final boolean isNullable = (baseAssoc != null) ? baseAssoc.getValueBinder() instanceof NullablePrimitiveValueBinder : false;

            if (tempSetDefBinder instanceof SetDefValueBinder) {
                ((SetDefValueBinder) tempSetDefBinder).setNullable(isNullable);
            }

            // Key and display attributes are passed even when null, that is, when the tag did not
            // name them.
            tempSetDefBinder.setAttributeForKey(key);
            tempSetDefBinder.setAttributeForDisplay(display);

            // An empty setdef is treated like a missing one, so the set definition is registered
            // against the base association instead of a path.
            if (getSetdef() != null && getSetdef().length() != 0) {
                setDefRegistered = tagHelper.registerSetDefinition(primAssociator, getSetdef(), tempSetDefBinder, id);
            }
            else {
                setDefRegistered = tagHelper.registerSetDefinition(primAssociator, baseAssoc, tempSetDefBinder, id);
            }
        }

        // Runs for both reused and newly registered associations; baseAssoc may be null here when
        // the set definition was user assigned.
        if (setDefRegistered != null)
            setDefRegistered.addWhoUses(baseAssoc);

        return setDefRegistered;
    }

    protected void doReset() {
        tempSetDefBinder = null;
    }

    /**
     * Drops the helper and the three fields held outside the parameter array, after clearing the
     * working binder.
     */
    protected void doRelease() {
        doReset();

        tagHelper = null;

        setdefvaluebinder = null;
        iconlist = null;
        setdefValueBinderObject = null;
    }

    /*
     * Cached output engineers
     */

    private static OutputEngineer htmlEngineer;
    private static OutputEngineer htmljsEngineer;
    /**
     * These engineers are static: each is built from its template on first use and then reused by
     * every instance of this tag.
     */
    private static OutputEngineer jsEngineer;
    private static OutputEngineer cntrlDroplistEngineer;
    private static OutputEngineer cntrlLightDroplistEngineer;

}
