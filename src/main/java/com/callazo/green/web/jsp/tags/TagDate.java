/*
 * Renders a date-input control for a JSP page by binding the tag to a single-valued primitive
 * association limited to PrimitiveDate, then expanding two templates into the output. All tag
 * values live in tagHelper's string array, indexed by the INDEX_ constants and named by
 * paramNames, which both OutputEngineers use to map template names to slots. generateCode_lvl5
 * fills the primitive code, calendar icon and control code slots before the Basic_JS template is
 * expanded, so that template can embed them. create reuses one instance per page context under
 * "TagDateKey", refreshes its values and generates code. Failures during generation are written as
 * JavaScript invalid-value calls, except a skipped expression, which writes nothing.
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

public class TagDate extends TagBase {
    /**
     * Shared logger for registration errors, generation failures and a missing updater
     * association.
     */
    private static final CJTrace trace = new CJTrace(TagDate.class);

    /**
     * Only PrimitiveDate primitives are accepted when setupSingleValuedAssociation builds the
     * association.
     */
    private static Set<String> ALLOWED_TYPES =
            new HashSet<String>(Arrays.asList("PrimitiveDate"));

    //  index names of parameters that are internal to this class
    protected static final int INDEX_HASDAYOFWEEK     = 9;
    protected static final int INDEX_ISFIXEDWIDTH     = 10;
    protected static final int INDEX_ALLOWWILDCARDS   = 11;
    protected static final int INDEX_WILDCARDS        = 12;
    protected static final int INDEX_CONTROL_CODE     = 13;
    protected static final int INDEX_PRIMITIVE_CODE   = 14;
    protected static final int INDEX_HIDE_CALENDAR    = 15;
    protected static final int INDEX_CALENDAR_IMAGE   = 16;
    protected static final int INDEX_CALENDAR_IMAGE_INFO = 17;
    protected static final int INDEX_IMAGESWIDTH      = 18;
    protected static final int INDEX_IMAGESHEIGHT     = 19;
    protected static final int INDEX_PICK_WEEK        = 20;

    /**
     * The constants here start at 9, so slots 0 to 8 are left for the names set by
     * initBaseParamNames; the length must stay one above the highest index (20), or the
     * constructors' value arrays would be too short.
     */
    private static String[] paramNames = new String[21];

    static {
        // initialize standard param names
        BaseTagHelper.initBaseParamNames(paramNames);
        // initialize non-standard param names
        paramNames[INDEX_HASDAYOFWEEK]         = "hasdayofweek";
        paramNames[INDEX_ISFIXEDWIDTH]         = "isfixedwidth";
        paramNames[INDEX_ALLOWWILDCARDS]       = "allowwildcards";
        paramNames[INDEX_WILDCARDS]            = "wildcards";
        paramNames[INDEX_CONTROL_CODE]         = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE]       = "primitivecode";
        paramNames[INDEX_HIDE_CALENDAR]        = "hidecalendar";
        paramNames[INDEX_CALENDAR_IMAGE]       = "calimage";
        paramNames[INDEX_CALENDAR_IMAGE_INFO]  = "calimageinfo";
        paramNames[INDEX_IMAGESWIDTH]          = "imageswidth";
        paramNames[INDEX_IMAGESHEIGHT]         = "imagesheight";
        paramNames[INDEX_PICK_WEEK]            = "pickweek";
    }

    /**
     * Built lazily on first use and then shared by every TagDate instance, so the template and
     * paramNames are read only once.
     */
    private static OutputEngineer jsEngineer;
    private static OutputEngineer controlEngineer;

    /**
     * Allocates a value array the same length as paramNames, so every INDEX_ constant is a valid
     * slot.
     */
    public TagDate() {
        // create array of generic parameter values
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("date");
    }

    /**
     * Also keeps the page context, which generateCode_lvl5 passes to attachVariableState.
     */
    public TagDate(PageContext pageContext) {
        this.pageContext = pageContext;
        // create array of generic parameter values
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("date");
    }
    //
    // TAG ATTRIBUTE NAME SETTERS
    //
    public void setHasdayofweek(String value) {
        tagHelper.setParameter(INDEX_HASDAYOFWEEK, value);
    }

    public void setAllowwildcards(String value) {
        tagHelper.setParameter(INDEX_ALLOWWILDCARDS, value);
    }

    public void setWildcards(String value) {
        tagHelper.setParameter(INDEX_WILDCARDS, value);
    }

    public void setIsfixedwidth(String value) {
        tagHelper.setParameter(INDEX_ISFIXEDWIDTH, value);
    }

    public void setHidecalendar(String value) {
        tagHelper.setParameter(INDEX_HIDE_CALENDAR, value);
    }

    public void setCalimg(String value) {
        tagHelper.setParameter(INDEX_CALENDAR_IMAGE, value);
    }

    public void setIconwidth(String value) {
        tagHelper.setParameter(INDEX_IMAGESWIDTH, value);
    }

    public void setIconheight(String value) {
        tagHelper.setParameter(INDEX_IMAGESHEIGHT, value);
    }

    public void setPickweek(String value) {
        tagHelper.setParameter(INDEX_PICK_WEEK, value);
    }

    public String getIsfixedwidth() {
        return tagHelper.getParameter(INDEX_ISFIXEDWIDTH);
    }

    public String getHidecalendar() {
        return tagHelper.getParameter(INDEX_HIDE_CALENDAR);
    }

    public String getHasdayofweek() {
        return tagHelper.getParameter(INDEX_HASDAYOFWEEK);
    }

    public String getAllowwildcards() {
        return tagHelper.getParameter(INDEX_ALLOWWILDCARDS);
    }

    public String getWildcards() {
        return tagHelper.getParameter(INDEX_WILDCARDS);
    }

    public String getCalimg() {
        return tagHelper.getParameter(INDEX_CALENDAR_IMAGE);
    }

    public String getIconwidth() {
        return tagHelper.getParameter(INDEX_IMAGESWIDTH);
    }

    public String getIconheight() {
        return tagHelper.getParameter(INDEX_IMAGESHEIGHT);
    }

    public String getPickweek() {
        return tagHelper.getParameter(INDEX_PICK_WEEK);
    }

    /**
     * These private slots are not tag attributes; they are derived during generation and read by
     * the templates.
     */
    private void setCalImageInfo(String value) {
        tagHelper.setParameter(INDEX_CALENDAR_IMAGE_INFO, value);
    }

    private void setControlCode(String value) {
        tagHelper.setParameter(INDEX_CONTROL_CODE, value);
    }

    private void setPrimitiveCode(String value) {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, value);
    }

    private String getCalImageInfo() {
        return tagHelper.getParameter(INDEX_CALENDAR_IMAGE_INFO);
    }

    private String getControlCode() {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }

    private String getPrimitiveCode() {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }

    public static void create(String blockName,
                              String primitiveName,
                              String primitiveId,
                              String controlId,
                              String controlEditable,
                              String controlDisabled,
                              String controlTabIndex,
                              String controlHasdayofweek,
                              String controlAllowwildcards,
                              String controlWildcards,
                              String controlIsfixedwidth,
                              String controlHideCalendar,
                              String controlCategory,
                              String valueBinder,
                              Writer out,
                              PageContext pageContext) throws Exception {
        // One instance is cached per page context and reused by every create call on that page.
        TagDate instance = (TagDate)pageContext.getAttribute("TagDateKey");
        if (instance == null) {
            instance = new TagDate();
            instance.initialize(pageContext);
            pageContext.setAttribute("TagDateKey", instance);
        }
        // Slots not set here, such as pickweek, calimg and the icon size, keep whatever value the
        // shared instance last held.
        instance.refreshBase(blockName, primitiveName, primitiveId, controlId, controlEditable, controlDisabled, controlTabIndex, controlCategory, valueBinder);
        instance.setHasdayofweek(controlHasdayofweek);
        instance.setAllowwildcards(controlAllowwildcards);
        instance.setWildcards(controlWildcards);
        instance.setIsfixedwidth(controlIsfixedwidth);
        instance.setHidecalendar(controlHideCalendar);
        // Built from the current image and size slots; generateCode_lvl5 rebuilds it again before
        // the templates run.
        instance.setCalImageInfo(JavaScriptCodeBuilder.buildIcon(instance.getCalimg(), instance.getIconwidth(), instance.getIconheight()));
        instance.generateCode(out);
    }

    /**
     * Every parameter accessor dereferences tagHelper, so none of them can be used on this
     * instance after release until a helper is set again.
     */
    protected void doRelease() {
        tagHelper=null;

    }
    public void setParameters(Hashtable params){
        super.setParameters(params);

        setHasdayofweek((String)params.get("hasdayofweek"));
        setAllowwildcards((String)params.get("allowwildcards"));
        setIsfixedwidth((String)params.get("isfixedwidth"));
        setWildcards((String)params.get("wildcards"));
        setHidecalendar((String)params.get("hidecalendar"));
        // The keys read here match the template names in paramNames (calimage, imageswidth,
        // imagesheight), not the setter names.
        setCalimg((String)params.get("calimage"));
        setIconwidth((String)params.get("imageswidth"));
        setIconheight((String)params.get("imagesheight"));
        setPickweek((String) params.get("pickweek"));
        setUsercategory((String)params.get("usercategory"));
    }


    //
    //  set up the primitive association then write JavaScript controls
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
        try {
            // Builds the association with the date type restriction; it can throw a registration
            // error or ask for the expression to be skipped.
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
        }
        catch (CJPrimitiveRegistrationException e) {
            // The message is both logged and written into the page inside its own script block.
            trace.error(
                    tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()),
                    e
            );
            builder.beginScript();
            builder.invalidValueError(
                    tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters())
            );
            builder.endScript();
            return;
        }
        catch (PrimitiveAssociator.SkipExpression se) {
            // A skipped expression produces no output at all, not even an empty script block.
            return;
        }

        // With no association the primitive code slot is set to an empty string, so the template
        // still has a value for that slot.
        if (primAssociation == null) {
            setPrimitiveCode("");
        }
        else {
            // The primitive's JavaScript is written into a buffer rather than the page, so it can
            // be placed wherever the template puts the primitive code slot.
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            // appendPrimitiveDate returns the updater id, kept as updateid so the updater can be
            // found below.
            setUpdateid(primBuilder.appendPrimitiveDate(primAssociation));
            setPrimitiveCode(primWriter.toString());
        }

        // Recomputed here so the icon info reflects attributes set after create or by
        // setParameters.
        setCalImageInfo(JavaScriptCodeBuilder.buildIcon(getCalimg(), getIconwidth(), getIconheight()));
        try {
            if (controlEngineer == null) {
                controlEngineer = new OutputEngineer(getTemplate("ControlDateInput"), paramNames);
            }
            // Set on every call because the engineer is shared across instances.
            controlEngineer.setIsFunction(true);
            // The control template must be expanded before Basic_JS, because its result is stored
            // in the control code slot that Basic_JS reads.
            String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
            setControlCode(controlCode);

            if (jsEngineer == null) {
                jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
            }
            // Unlike the control template, this output goes straight to the page writer.
            jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
            // An updateid with no association can only be logged; otherwise the updater receives
            // the final value array so later updates use the same parameters, and the variable
            // state is attached afterwards.
            if (getUpdateid() != null) {
                if (primAssociation == null) {
                    // log error msg -- not found
                    if (trace.on) trace.error("Could not find primitive association containing updater " + getUpdateid());
                }
                else {
                    primAssociation.retrieveUpdater(getUpdateid())
                            .setParameterValues(tagHelper.getParameterValueArray());
                    tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
                }
            }
        }
        catch (OutputEngineeringException oee) {
            // Template errors carry their own number and parameters, which become the page
            // message.
            builder.beginScript();
            builder.invalidValueError(
                    tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters())
            );
            builder.endScript();
        }
        catch (Exception ex) {
            builder.beginScript();
            // The detailed text goes only to the log; the page gets the generic message 3025 with
            // the control info, which is "date" unless changed.
            String msg = "Failure in : " + getControlinfo()+ "control - " + ex.toString();
            if (trace.on) trace.error(msg);
            builder.invalidValueError(
                    tagHelper.getErrorMsgText(
                            3025,
                            new String[]{getControlinfo()}
                    )
            );
            builder.endScript();
        }
    }
}
