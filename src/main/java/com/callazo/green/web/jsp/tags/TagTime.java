/*
 * Renders a time-input control: tag attributes, or the arguments of the static create entry point,
 * are stored by index in the tag helper's parameter value array, whose slots are named by
 * paramNames. generateCode_lvl5 sets up a single-valued association restricted to PrimitiveTime,
 * writes its JavaScript primitive fragment into a buffer, and stores that fragment as a parameter.
 * It then builds image info strings from the image attributes and runs two lazily built template
 * engines over the array. The first returns control code that is stored back into the array before
 * the second expands the array onto the page writer. The updater created for the primitive finally
 * receives that same array.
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

public class TagTime extends TagBase {
    private final static CJTrace trace = new CJTrace(TagTime.class);

    /**
     * The set of value types handed to setupSingleValuedAssociation; for this tag it holds only
     * PrimitiveTime.
     */
    private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList("PrimitiveTime"));

    /**
     * Slots from 9 up belong to this tag; each constant is both an index into the helper's value
     * array and the position of that slot's name in paramNames.
     */
    protected final static int INDEX_DISPLAYWHAT = 9;
    protected final static int INDEX_AMIMG = 10;
    protected final static int INDEX_PMIMG = 11;
    protected final static int INDEX_DISIMG = 12;
    protected final static int INDEX_IMAGESWIDTH = 13;
    protected final static int INDEX_IMAGESHEIGHT = 14;
    protected final static int INDEX_AMIMGINFO = 15;
    protected final static int INDEX_PMIMGINFO = 16;
    protected final static int INDEX_DISIMGINFO = 17;
    protected final static int INDEX_ISFIXEDWIDTH = 18;
    protected final static int INDEX_SIZE = 19;
    protected final static int INDEX_WILDCARDS = 20;
    protected final static int INDEX_CONTROL_CODE = 21;
    protected final static int INDEX_PRIMITIVE_CODE = 22;
    protected final static int INDEX_DISPMIMG = 23;
    protected final static int INDEX_DISPMIMGINFO = 24;
    protected final static int INDEX_FIXEDFORMAT = 25;
    protected final static int INDEX_DISPLAY2400 = 26;
    /**
     * Sized 27 because the highest index is 26; adding a parameter means a new index constant, a
     * larger array here and a name in the static block.
     */
    private static String[] paramNames = new String[27];
    /**
     * Built on first use in generateCode_lvl5 and then reused by every instance, so their settings
     * are shared across all time tags.
     */
    private static OutputEngineer jsEngineer, controlEngineer;

    static {
        // define names for parameters
        BaseTagHelper.initBaseParamNames(paramNames);
        // Runs after BaseTagHelper.initBaseParamNames has filled in its own names; both engines
        // receive this array alongside the value array, so a name and its value share one index.
        paramNames[INDEX_DISPLAYWHAT] = "displaywhat";
        paramNames[INDEX_AMIMG] = "amimg";
        paramNames[INDEX_PMIMG] = "pmimg";
        paramNames[INDEX_DISIMG] = "disimg";
        paramNames[INDEX_IMAGESWIDTH] = "imageswidth";
        paramNames[INDEX_IMAGESHEIGHT] = "imagesheight";
        paramNames[INDEX_AMIMGINFO] = "amimginfo";
        paramNames[INDEX_PMIMGINFO] = "pmimginfo";
        paramNames[INDEX_DISIMGINFO] = "disimginfo";
        paramNames[INDEX_ISFIXEDWIDTH] = "isfixedwidth";
        paramNames[INDEX_SIZE] = "size";
        paramNames[INDEX_WILDCARDS] = "wildcards";
        paramNames[INDEX_CONTROL_CODE] = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
        paramNames[INDEX_DISPMIMG] = "dispmimg";
        paramNames[INDEX_DISPMIMGINFO] = "dispmimginfo";
        paramNames[INDEX_FIXEDFORMAT] = "fixedformat";
        paramNames[INDEX_DISPLAY2400] = "display2400";
    }

    public TagTime() {
        super();
        // The value array takes the length of paramNames so that every index constant, base or
        // local, is a valid slot.
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("time");
    }

    public TagTime(PageContext locPageContext) {
        super();
        // Sets the page context directly, for callers that build the tag themselves instead of
        // going through initialize.
        this.pageContext = locPageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("time");
    }

    public void setDisplaywhat(String param) {
        tagHelper.setParameter(INDEX_DISPLAYWHAT, param);
    }

    public void setAmimg(String param) {
        tagHelper.setParameter(INDEX_AMIMG, param);
    }

    public void setPmimg(String param) {
        tagHelper.setParameter(INDEX_PMIMG, param);
    }

    public void setDisimg(String param) {
        tagHelper.setParameter(INDEX_DISIMG, param);
    }

    public void setDispmimg(String param) {
        tagHelper.setParameter(INDEX_DISPMIMG, param);
    }

    /**
     * The setter and getter are named imgwidth, but the slot and the key read by setParameters are
     * "imageswidth"; the height pair differs the same way.
     */
    public void setImgwidth(String param) {
        tagHelper.setParameter(INDEX_IMAGESWIDTH, param);
    }

    public void setImgheight(String param) {
        tagHelper.setParameter(INDEX_IMAGESHEIGHT, param);
    }

    public void setWildcards(String param) {
        tagHelper.setParameter(INDEX_WILDCARDS, param);
    }

    public void setIsfixedwidth(String param) {
        tagHelper.setParameter(INDEX_ISFIXEDWIDTH, param);
    }

    public void setSize(String param) {
        tagHelper.setParameter(INDEX_SIZE, param);
    }

    public void setFixedformat(String param) {
        tagHelper.setParameter(INDEX_FIXEDFORMAT, param);
    }

    public void setDisplay2400(String param) {
        tagHelper.setParameter(INDEX_DISPLAY2400, param);
    }

    public String getIsfixedwidth() {
        return tagHelper.getParameter(INDEX_ISFIXEDWIDTH);
    }

    public String getDisplaywhat() {
        return tagHelper.getParameter(INDEX_DISPLAYWHAT);
    }

    public String getAmimg() {
        return tagHelper.getParameter(INDEX_AMIMG);
    }

    public String getPmimg() {
        return tagHelper.getParameter(INDEX_PMIMG);
    }

    public String getDisimg() {
        return tagHelper.getParameter(INDEX_DISIMG);
    }

    public String getDispmimg() {
        return tagHelper.getParameter(INDEX_DISPMIMG);
    }

    public String getImgwidth() {
        return tagHelper.getParameter(INDEX_IMAGESWIDTH);
    }

    public String getImgheight() {
        return tagHelper.getParameter(INDEX_IMAGESHEIGHT);
    }

    public String getWildcards() {
        return tagHelper.getParameter(INDEX_WILDCARDS);
    }

    public String getSize() {
        return tagHelper.getParameter(INDEX_SIZE);
    }

    public String getFixedformat() {
        return tagHelper.getParameter(INDEX_FIXEDFORMAT);
    }

    public String getDisplay2400() {
        return tagHelper.getParameter(INDEX_DISPLAY2400);
    }

    /**
     * The derived slots (image info, control code, primitive code) have only private accessors and
     * are filled inside generateCode_lvl5 rather than from attributes.
     */
    private void setAmimginfo(String value) {
        tagHelper.setParameter(INDEX_AMIMGINFO, value);
    }

    private void setPmimginfo(String value) {
        tagHelper.setParameter(INDEX_PMIMGINFO, value);
    }

    private void setDisimginfo(String value) {
        tagHelper.setParameter(INDEX_DISIMGINFO, value);
    }

    private void setDispmimginfo(String value) {
        tagHelper.setParameter(INDEX_DISPMIMGINFO, value);
    }

    private void setControlCode(String value) {
        tagHelper.setParameter(INDEX_CONTROL_CODE, value);
    }

    private void setPrimitiveCode(String value) {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, value);
    }

    private String getAmimginfo() {
        return tagHelper.getParameter(INDEX_AMIMGINFO);
    }

    private String getPmimginfo() {
        return tagHelper.getParameter(INDEX_PMIMGINFO);
    }

    private String getDisimginfo() {
        return tagHelper.getParameter(INDEX_DISIMGINFO);
    }

    private String getDispmimginfo() {
        return tagHelper.getParameter(INDEX_DISPMIMGINFO);
    }

    private String getControlCode() {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }

    private String getPrimitiveCode() {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }

    @Override
    public void setParameters(Hashtable props) {
        // Each key is read with Hashtable.get, so a key missing from props yields null and clears
        // that slot; the derived slots are not read from props.
        super.setParameters(props);
        setDisplaywhat((String) props.get("displaywhat"));
        setAmimg((String) props.get("amimg"));
        setPmimg((String) props.get("pmimg"));
        setDisimg((String) props.get("disimg"));
        setDispmimg((String) props.get("dispmimg"));
        setImgwidth((String) props.get("imageswidth"));
        setImgheight((String) props.get("imagesheight"));
        setIsfixedwidth((String) props.get("isfixedwidth"));
        setSize((String) props.get("size"));
        setWildcards((String) props.get("wildcards"));
        setUsercategory((String) props.get("usercategory"));
        setFixedformat((String) props.get("fixedformat"));
        setDisplay2400((String) props.get("display2400"));
    }

    /**
     * Static entry point for generated page code; fixedformat and display2400 are not among its
     * arguments and are not set here.
     */
    public static void create(String controlBlockName,
                              String controlPrimitiveName,
                              String controlPrimid,
                              String controlid,
                              String controlEditable,
                              String controlDisabled,
                              String controlTabindex,
                              String controlDisplaywhat,
                              String controlAmimg,
                              String controlPmimg,
                              String controlDisimg,
                              String controlImgwidth,
                              String controlImgheight,
                              String controlWildcards,
                              String controlIsfixedwidth,
                              String controlSize,
                              String controlUsercategory,
                              String valueBinder,
                              Writer out,
                              PageContext pageContext) throws Exception {
        // One instance per page is kept under "TagTimeKey" and reused, each call overwriting the
        // base fields and the slots set below before generating.
        TagTime instance = (TagTime) pageContext.getAttribute("TagTimeKey");

        if (instance == null) {
            instance = new TagTime();
            instance.initialize(pageContext);
            pageContext.setAttribute("TagTimeKey", instance);
        }
        instance.refreshBase(controlBlockName, controlPrimitiveName, controlPrimid,
                controlid, controlEditable, controlDisabled, controlTabindex,
                controlUsercategory, valueBinder);
        instance.setDisplaywhat(controlDisplaywhat);
        instance.setAmimg(controlAmimg);
        instance.setPmimg(controlPmimg);
        instance.setDisimg(controlDisimg);
        instance.setImgwidth(controlImgwidth);
        instance.setImgheight(controlImgheight);
        instance.setWildcards(controlWildcards);
        instance.setIsfixedwidth(controlIsfixedwidth);
        instance.setSize(controlSize);
        instance.generateCode(out);
    }

    @Override
    protected void doRelease() {
        // Drops the whole helper, and with it the parameter value array, rather than clearing
        // individual slots.
        tagHelper = null;
    }

    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

        try {
            // Three outcomes follow: a registration error is written as a script error and nothing
            // else is rendered, SkipExpression renders nothing at all, and a null result continues
            // without a primitive.
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
        } catch (CJPrimitiveRegistrationException e) {
            // The same message text is built twice, once for the trace log and once for the error
            // written into the page.
            trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
            builder.endScript();
            return;
        } catch (PrimitiveAssociator.SkipExpression e) {
            return;
        }

        if (primAssociation == null) {
            // With no association the primitive code slot becomes an empty string, and no updater
            // id is set here.
            setPrimitiveCode("");
        } else {
            // The fragment goes to its own buffer instead of the page writer, so that it reaches
            // the page only through template expansion as a parameter value.
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            String updaterId = primBuilder.appendPrimitiveTime(primAssociation);
            // The returned updater id is kept so that the updater can be looked up again once the
            // parameters are complete.
            setUpdateid(updaterId);

            String addedPrimitiveFragment = primWriter.toString();
            setPrimitiveCode(addedPrimitiveFragment);
        }

        // building parameter values
        setAmimginfo(getAmimg() != null ? JavaScriptCodeBuilder.buildIcon(getAmimg(), getImgwidth(), getImgheight()) : null);
        setPmimginfo(getPmimg() != null ? JavaScriptCodeBuilder.buildIcon(getPmimg(), getImgwidth(), getImgheight()) : null);
        setDisimginfo(getDisimg() != null ? JavaScriptCodeBuilder.buildIcon(getDisimg(), getImgwidth(), getImgheight()) : null);
        setDispmimginfo(getDispmimg() != null ? JavaScriptCodeBuilder.buildIcon(getDispmimg(), getImgwidth(), getImgheight()) : null);
        // building controls and functions
        try {
            if (controlEngineer == null) {
                controlEngineer = new OutputEngineer(getTemplate("ControlTimeInput"), paramNames);
            }
            // Set on every call because the engine is shared by all instances.
            controlEngineer.setIsFunction(true);
            // Without a writer generateOutput returns the text; storing it before the second
            // engine runs lets that expansion see the control code slot.
            String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
            setControlCode(controlCode);

            if (jsEngineer == null) {
                jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
            }
            jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
            // With a null association this branch is only reached when the updater id was set
            // before this method, because it is set here only in the non-null branch.
            if (getUpdateid() != null) {
                if (primAssociation == null) {
                    if (trace.on) trace.error("Could not find primitive association containing updater " + getUpdateid());
                } else {
                    // The updater receives the finished array, now including derived slots and
                    // control code, before variable state is attached to the page.
                    primAssociation.retrieveUpdater(getUpdateid())
                            .setParameterValues(tagHelper.getParameterValueArray());
                    tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
                }
            }
        } catch (OutputEngineeringException oee) {
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
            builder.endScript();
        } catch (Exception ex) {
            // Any other failure is logged only when tracing is on, and the page gets message
            // number 3010 filled with the block and primitive names instead of the exception text.
            builder.beginScript();
            String msg = "Invalid value error: " + ex.toString();
            if (trace.on) trace.error(msg);
            builder.invalidValueError(tagHelper.getErrorMsgText(3010, new String[]{getBlockname(), getPrimname()}));
            builder.endScript();
        }
    }
}
