/*
 * Renders a slider control for a numeric primitive on a JSP page by filling a string value array
 * and passing it through two templates. Tag attributes, or a Hashtable given to setParameters,
 * reach the public setters, which store each value in the slot whose index matches its name in
 * paramNames. During generation the tag binds the primitive and stores its script and the icon
 * descriptions in derived slots. It then renders the ControlSlider template into the controlcode
 * slot and renders the Basic_JS template, which sees that slot, to the page writer. Failures are
 * written to the page as an inline script error instead of being thrown.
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

public class TagSlider extends TagBase
{


    private final static CJTrace trace = new CJTrace(TagSlider.class);
    /**
     * Passed to setupSingleValuedAssociation so the primitive bound by this tag is limited to the
     * PrimitiveNumber type.
     */
    private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList(
            "PrimitiveNumber"));

    /**
     * Indices start at 9 because the lower slots of paramNames are left to
     * BaseTagHelper.initBaseParamNames. Each constant must equal the position of its name in
     * paramNames, because the templates receive the names and the value array side by side.
     */
    protected final static int INDEX_MIN = 9;
    protected final static int INDEX_MAX = 10;
    protected final static int INDEX_SBAR = 11;
    protected final static int INDEX_SBARWIDTH = 12;
    protected final static int INDEX_SBARHEIGHT = 13;
    protected final static int INDEX_SCTL = 14;
    protected final static int INDEX_SCTLWIDTH = 15;
    protected final static int INDEX_SCTLHEIGHT = 16;
    protected final static int INDEX_VERT = 17;
    protected final static int INDEX_TICK = 18;
    protected final static int INDEX_TICKWIDTH = 19;
    protected final static int INDEX_TICKHEIGHT = 20;
    protected final static int INDEX_TICKINTERVAL = 21;
    protected final static int INDEX_SNAPDELTA = 22;
    protected final static int INDEX_SBARMINCAP = 23;
    protected final static int INDEX_SBARMAXCAP = 24;
    protected final static int INDEX_CAPWIDTH = 25;
    protected final static int INDEX_CAPHEIGHT = 26;
    protected final static int INDEX_MINSLIDEROFFSET = 27;
    protected final static int INDEX_MAXSLIDEROFFSET = 28;
    protected final static int INDEX_MINCONTAINEROFFSET = 29;
    protected final static int INDEX_MAXCONTAINEROFFSET = 30;

    /**
     * The slots from here on are not tag attributes. Private setters fill them during
     * generateCode_lvl5, and the templates read them along with everything else.
     */
    protected final static int INDEX_SBARINFO = 31;
    protected final static int INDEX_SCTLINFO = 32;
    protected final static int INDEX_TICKINFO = 33;
    protected final static int INDEX_SBARMINCAPINFO = 34;
    protected final static int INDEX_SBARMAXCAPINFO = 35;
    protected final static int INDEX_CONTROL_CODE = 36;
    protected final static int INDEX_PRIMITIVE_CODE = 37;
    /**
     * Holds 38 names, one past the highest index of 37. The constructor sizes the value array from
     * this length, so adding an index needs a larger array here and a matching name in the static
     * block below.
     */
    private static String[] paramNames = new String[38];
    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_MIN] = "min";
        paramNames[INDEX_MAX] = "max";
        paramNames[INDEX_SBAR] = "sbar";
        paramNames[INDEX_SBARWIDTH] = "sbarwidth";
        paramNames[INDEX_SBARHEIGHT] = "sbarheight";
        paramNames[INDEX_SCTL] = "sctl";
        paramNames[INDEX_SCTLWIDTH] = "sctlwidth";
        paramNames[INDEX_SCTLHEIGHT] = "sctlheight";
        paramNames[INDEX_VERT] = "vert";
        paramNames[INDEX_TICK] = "tick";
        paramNames[INDEX_TICKWIDTH] = "tickwidth";
        paramNames[INDEX_TICKHEIGHT] = "tickheight";
        paramNames[INDEX_TICKINTERVAL] = "tickinterval";
        paramNames[INDEX_SNAPDELTA] = "snapdelta";
        paramNames[INDEX_SBARMINCAP] = "sbarmincap";
        paramNames[INDEX_SBARMAXCAP] = "sbarmaxcap";
        paramNames[INDEX_CAPWIDTH] = "capwidth";
        paramNames[INDEX_CAPHEIGHT] = "capheight";
        paramNames[INDEX_MINSLIDEROFFSET] = "minslideroffset";
        paramNames[INDEX_MAXSLIDEROFFSET] = "maxslideroffset";
        paramNames[INDEX_MINCONTAINEROFFSET] = "mincontaineroffset";
        paramNames[INDEX_MAXCONTAINEROFFSET] = "maxcontaineroffset";

        paramNames[INDEX_SBARINFO] = "sbarinfo";
        paramNames[INDEX_SCTLINFO] = "sctlinfo";
        paramNames[INDEX_TICKINFO] = "tickinfo";
        paramNames[INDEX_SBARMINCAPINFO] = "sbarmincapinfo";
        paramNames[INDEX_SBARMAXCAPINFO] = "sbarmaxcapinfo";
        paramNames[INDEX_CONTROL_CODE] = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
    }

    /**
     * Gives each instance its own value array as long as paramNames, so every index constant
     * addresses one slot and unset slots stay null.
     */
    public TagSlider(){
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public void setMin(String s)
    {
        tagHelper.setParameter(INDEX_MIN, s);
    }

    public void setMax(String s)
    {
        tagHelper.setParameter(INDEX_MAX, s);
    }

    public void setSbar(String s)
    {
        tagHelper.setParameter(INDEX_SBAR, s);
    }

    /* alias of setSbarwidth; the first width set is kept */
    public void setSbarhwidth(String s)
    {
        if (getSbarwidth() == null)
            tagHelper.setParameter(INDEX_SBARWIDTH, s);
    }

    /**
     * Once a width is stored, later calls are ignored, including the one made from setParameters.
     * A null argument on an empty slot leaves the slot null.
     */
    public void setSbarwidth(String s)
    {
        if (getSbarwidth() == null)
            tagHelper.setParameter(INDEX_SBARWIDTH, s);
    }
    public void setSbarheight(String s)
    {
        tagHelper.setParameter(INDEX_SBARHEIGHT, s);
    }

    public void setSctl(String s)
    {
        tagHelper.setParameter(INDEX_SCTL, s);
    }

    public void setSctlwidth(String s)
    {
        tagHelper.setParameter(INDEX_SCTLWIDTH, s);
    }
    public void setSctlheight(String s)
    {
        tagHelper.setParameter(INDEX_SCTLHEIGHT, s);
    }
    public void setVert(String s)
    {
        tagHelper.setParameter(INDEX_VERT, s);
    }

    public void setTick(String s)
    {
        tagHelper.setParameter(INDEX_TICK, s);
    }

    public void setTickwidth(String s)
    {
        tagHelper.setParameter(INDEX_TICKWIDTH, s);
    }

    public void setTickheight(String s)
    {
        tagHelper.setParameter(INDEX_TICKHEIGHT, s);
    }

    public void setTickinterval(String s)
    {
        tagHelper.setParameter(INDEX_TICKINTERVAL, s);
    }
    public void setSnapdelta(String s)
    {
        tagHelper.setParameter(INDEX_SNAPDELTA, s);
    }
    public void setSbarmincap(String s)
    {
        tagHelper.setParameter(INDEX_SBARMINCAP, s);
    }
    public void setSbarmaxcap(String s)
    {
        tagHelper.setParameter(INDEX_SBARMAXCAP, s);
    }
    public void setCapwidth(String s)
    {
        tagHelper.setParameter(INDEX_CAPWIDTH, s);
    }
    public void setCapheight(String s)
    {
        tagHelper.setParameter(INDEX_CAPHEIGHT, s);
    }
    public void setMinslideroffset(String s)
    {
        tagHelper.setParameter(INDEX_MINSLIDEROFFSET, s);
    }
    public void setMaxslideroffset(String s)
    {
        tagHelper.setParameter(INDEX_MAXSLIDEROFFSET, s);
    }
    public void setMincontaineroffset(String s)
    {
        tagHelper.setParameter(INDEX_MINCONTAINEROFFSET, s);
    }
    public void setMaxcontaineroffset(String s)
    {
        tagHelper.setParameter(INDEX_MAXCONTAINEROFFSET, s);
    }

    
    public String getMin()
    {
        return tagHelper.getParameter(INDEX_MIN);
    }

    public String getMax()
    {
        return tagHelper.getParameter(INDEX_MAX);
    }

    public String getSbar()
    {
        return tagHelper.getParameter(INDEX_SBAR);
    }

    /**
     * Reads the same slot as getSbarwidth, so both getters always return the same value.
     */
    public String getSbarhwidth()
    {
        return tagHelper.getParameter(INDEX_SBARWIDTH);
    }
    
    public String getSbarwidth()
    {
        return tagHelper.getParameter(INDEX_SBARWIDTH);
    }
    public String getSbarheight()
    {
        return tagHelper.getParameter(INDEX_SBARHEIGHT);
    }

    public String getSctl()
    {
        return tagHelper.getParameter(INDEX_SCTL);
    }

    public String getSctlwidth()
    {
        return tagHelper.getParameter(INDEX_SCTLWIDTH);
    }
    public String getSctlheight()
    {
        return tagHelper.getParameter(INDEX_SCTLHEIGHT);
    }
    public String getVert()
    {
        return tagHelper.getParameter(INDEX_VERT);
    }

    public String getTick()
    {
        return tagHelper.getParameter(INDEX_TICK);
    }

    public String getTickwidth()
    {
        return tagHelper.getParameter(INDEX_TICKWIDTH);
    }

    public String getTickheight()
    {
        return tagHelper.getParameter(INDEX_TICKHEIGHT);
    }

    public String getTickinterval()
    {
        return tagHelper.getParameter(INDEX_TICKINTERVAL);
    }
    public String getSnapdelta()
    {
        return tagHelper.getParameter(INDEX_SNAPDELTA);
    }
    public String getSbarmincap()
    {
        return tagHelper.getParameter(INDEX_SBARMINCAP);
    }

    public String getSbarmaxcap()
    {
        return tagHelper.getParameter(INDEX_SBARMAXCAP);
    }
    public String getCapwidth()
    {
        return tagHelper.getParameter(INDEX_CAPWIDTH);
    }

    public String getCapheight()
    {
        return tagHelper.getParameter(INDEX_CAPHEIGHT);
    }
    public String getMinslideroffset()
    {
        return tagHelper.getParameter(INDEX_MINSLIDEROFFSET);
    }
    public String getMaxslideroffset()
    {
        return tagHelper.getParameter(INDEX_MAXSLIDEROFFSET);
    }
    public String getMincontaineroffset()
    {
        return tagHelper.getParameter(INDEX_MINCONTAINEROFFSET);
    }
    public String getMaxcontaineroffset()
    {
        return tagHelper.getParameter(INDEX_MAXCONTAINEROFFSET);
    }
    /**
     * These accessors are private, so only generation fills the derived slots. Page authors cannot
     * supply values for them.
     */
    private void setSbarinfo(String s)
    {
        tagHelper.setParameter(INDEX_SBARINFO, s);
    }
    
    private void setSctlinfo(String s)
    {
        tagHelper.setParameter(INDEX_SCTLINFO, s);
    }

    private void setTickinfo(String s)
    {
        tagHelper.setParameter(INDEX_TICKINFO, s);
    }
    
    private void setSbarmincapinfo(String s)
    {
        tagHelper.setParameter(INDEX_SBARMINCAPINFO, s);
    }
    private void setSbarmaxcapinfo(String s)
    {
        tagHelper.setParameter(INDEX_SBARMAXCAPINFO, s);
    }
    private void setControlCode(String s)
    {
        tagHelper.setParameter(INDEX_CONTROL_CODE, s);
    }
    
    private void setPrimitiveCode(String s)
    {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, s);
    }
    
    private String getSbarinfo()
    {
        return tagHelper.getParameter(INDEX_SBARINFO);
    }
    
    private String getSctlinfo()
    {
        return tagHelper.getParameter(INDEX_SCTLINFO);
    }
    private String getTickinfo()
    {
        return tagHelper.getParameter(INDEX_TICKINFO);
    }
    private String getSbarmincapinfo()
    {
        return tagHelper.getParameter(INDEX_SBARMINCAPINFO);
    }

    private String getSbarmaxcapinfo()
    {
        return tagHelper.getParameter(INDEX_SBARMAXCAPINFO);
    }
    private String getControlCode()
    {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }
    
    private String getPrimitiveCode()
    {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }

    /**
     * The base attributes are copied first, then every slider attribute by its key. A key missing
     * from the table gives null, and that null is handed to the setter as is. The sbarwidth key
     * goes through both width setters; the second call stores nothing if the first one stored a
     * width.
     */
    @Override
    public void setParameters(Hashtable paramsHT)
    {
        super.setParameters(paramsHT);
        setMin((String) paramsHT.get("min"));
        setMax((String) paramsHT.get("max"));
        setSbar((String) paramsHT.get("sbar"));
        setSbarhwidth((String) paramsHT.get("sbarwidth"));
        setSbarwidth((String) paramsHT.get("sbarwidth"));
        setSbarheight((String) paramsHT.get("sbarheight"));
        setSctl((String) paramsHT.get("sctl"));
        setSctlwidth((String) paramsHT.get("sctlwidth"));
        setSctlheight((String) paramsHT.get("sctlheight"));
        setVert((String) paramsHT.get("vert"));
        setTick((String) paramsHT.get("tick"));
        setTickwidth((String) paramsHT.get("tickwidth"));
        setTickheight((String) paramsHT.get("tickheight"));
        setTickinterval((String) paramsHT.get("tickinterval"));
        setSnapdelta((String) paramsHT.get("snapdelta"));
        setSbarmincap((String) paramsHT.get("sbarmincap"));
        setSbarmaxcap((String) paramsHT.get("sbarmaxcap"));
        setCapwidth((String) paramsHT.get("capwidth"));
        setCapheight((String) paramsHT.get("capheight"));
        setMinslideroffset((String) paramsHT.get("minslideroffset"));
        setMaxslideroffset((String) paramsHT.get("maxslideroffset"));
        setMincontaineroffset((String) paramsHT.get("mincontaineroffset"));
        setMaxcontaineroffset((String) paramsHT.get("maxcontaineroffset"));
    
    }

    /**
     * Drops the helper reference. Every setter, getter and generation step on this instance
     * dereferences tagHelper, so calling any of them afterwards throws a NullPointerException.
     */
    @Override
    protected void doRelease()
    {
        tagHelper = null;
    }
    
    /**
     * These fields are static, so all TagSlider instances share one engineer per template. Each
     * engineer is built from its template the first time generation needs it and reused after
     * that.
     */
    private static OutputEngineer jsEngineer = null;
    private static OutputEngineer controlEngineer = null;
    
    
    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {
        Writer tagWriter = writer;
        // The block and primitive names are read up front because the fallback error message 3010
        // at the end is filled with them.
        String blockname = getBlockname();
        String primname = getPrimname();
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(tagWriter);
        try {
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
        } catch (CJPrimitiveRegistrationException e) {
            // On a registration failure the error is logged and written as an invalid-value script
            // in place of the slider, and nothing more is generated.
            trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
            builder.endScript();
            return;
        } catch (PrimitiveAssociator.SkipExpression e) {
            return;
        }
        // With no association, the primitivecode slot holds empty text rather than null.
        if (primAssociation == null) {
            setPrimitiveCode("");
        } else {
            // The primitive script is written to an in-memory buffer instead of the page so it can
            // be stored as a string slot. The value returned by appendPrimitiveNumber becomes the
            // update id that is checked after rendering.
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            setUpdateid(primBuilder.appendPrimitiveNumber(primAssociation));
            setPrimitiveCode(primWriter.toString());
        }
        
        // An icon description is built only when its image attribute is set. Width and height may
        // still be null and are passed to buildIcon as they are.
        if (getSbar() != null) {
            setSbarinfo(JavaScriptCodeBuilder.buildIcon(getSbar(),getSbarwidth(),getSbarheight()));
        }
        if (getSctl() != null) {
            setSctlinfo(JavaScriptCodeBuilder.buildIcon(getSctl(),getSctlwidth(),getSctlheight()));
        }
        if (getTick() != null) {
            setTickinfo(JavaScriptCodeBuilder.buildIcon(getTick(),getTickwidth(),getTickheight()));
        }
        
        // Both end caps take their size from capwidth and capheight, so the minimum and maximum
        // caps always share one size.
        if (getSbarmincap() != null) {
            setSbarmincapinfo(JavaScriptCodeBuilder.buildIcon(getSbarmincap(),getCapwidth(),getCapheight()));
        }
        
        if (getSbarmaxcap() != null) {
            setSbarmaxcapinfo(JavaScriptCodeBuilder.buildIcon(getSbarmaxcap(),getCapwidth(),getCapheight()));
        }
            
        try
        {
            // The shared engineer is created on first use. setIsFunction(true) is applied again
            // before every rendering.
            if (controlEngineer == null)
                controlEngineer = new OutputEngineer(getTemplate("ControlSlider"), paramNames);
            controlEngineer.setIsFunction(true);
            // The control template is rendered to a string and stored in the controlcode slot
            // before Basic_JS runs. Basic_JS receives the same value array, so reversing the two
            // steps would give it a stale or null control code.
            String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
            setControlCode(controlCode);         
            
            if (jsEngineer == null)
               jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
            jsEngineer.generateOutput(tagHelper.getParameterValueArray(), tagWriter);

            // Variable state is attached only when an update id is set and an association exists.
            // An update id without an association is only traced.
            if ((getUpdateid()) != null) {
                if (primAssociation == null) {
                    if (trace.on) trace.error("Could not find primitive association containing updater " + getUpdateid());
                } else {
                    tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
                }
            }
        } catch (OutputEngineeringException oee) {
            // A template failure keeps its own error number and parameters. Any other exception
            // falls back to message 3010, filled with the block and primitive names read at the
            // start.
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
            builder.endScript();
        } catch (Exception ex) {
            builder.beginScript();
            String msg = "Invalid value error: " + ex.toString();
            if (trace.on) trace.error(msg);
            builder.invalidValueError(tagHelper.getErrorMsgText(3010, new String[]{blockname,primname}));
            builder.endScript();
        }
    }
}
