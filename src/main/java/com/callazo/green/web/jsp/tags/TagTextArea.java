/*
 * Renders a text area control bound to a string primitive on a JSP page. Setters fill a value
 * array whose indices match paramNames. Generation binds the primitive and stores its script in
 * the primitivecode slot. It then renders the ControlTextArea template into the controlcode slot
 * and renders Basic_JS to the page writer with the same array. Failures are written as an inline
 * script error.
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

public class TagTextArea extends TagBase
{


    private final static CJTrace trace = new CJTrace(TagTextArea.class);
    /**
     * Passed to setupSingleValuedAssociation so the bound primitive is limited to the
     * PrimitiveString type.
     */
    private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList(
            "PrimitiveString"));

    /**
     * Indices begin at 9, leaving the lower slots to BaseTagHelper.initBaseParamNames. The last
     * two slots hold generated script, not attributes.
     */
    protected final static int INDEX_ROWS = 9;
    protected final static int INDEX_COLS = 10;
    protected final static int INDEX_WRAP = 11;
    protected final static int INDEX_SCROLLING = 12;
    protected final static int INDEX_CONTROL_CODE = 13;
    protected final static int INDEX_PRIMITIVE_CODE = 14;
    private static String[] paramNames = new String[15];
    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_ROWS] = "rows";
        paramNames[INDEX_COLS] = "cols";
        paramNames[INDEX_WRAP] = "wrap";
        paramNames[INDEX_SCROLLING] = "scrolling";
        paramNames[INDEX_CONTROL_CODE] = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
    }

    /**
     * Sizes the value array from paramNames so each index constant addresses its own slot.
     */
    public TagTextArea(){
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public void setRows(String s)
    {
        tagHelper.setParameter(INDEX_ROWS, s);
    }
    
    public void setCols(String s)
    {
        tagHelper.setParameter(INDEX_COLS, s);
    }
    
    public void setWrap(String s)
    {
        tagHelper.setParameter(INDEX_WRAP, s);
    }
    
    /**
     * The scroll property is stored in the scrolling slot, and setParameters reads it from the key
     * "scrolling", so the table key differs from the property name.
     */
    public void setScroll(String s)
    {
        tagHelper.setParameter(INDEX_SCROLLING, s);
    }
    
    
    public String getRows()
    {
        return tagHelper.getParameter(INDEX_ROWS);
    }

    public String getCols()
    {
        return tagHelper.getParameter(INDEX_COLS);
    }

    public String getWrap()
    {
        return tagHelper.getParameter(INDEX_WRAP);
    }

    public String getScroll()
    {
        return tagHelper.getParameter(INDEX_SCROLLING);
    }

    private void setControlCode(String s)
    {
        tagHelper.setParameter(INDEX_CONTROL_CODE, s);
    }

    private void setPrimitiveCode(String s)
    {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, s);
    }

    private String getControlCode()
    {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }

    private String getPrimitiveCode()
    {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }

    @Override
    public void setParameters(Hashtable paramsHT)
    {
        // After the base attributes are copied, a key missing from the table gives null, which is
        // passed to its setter as is. The usercategory value is also copied from the table here.
        super.setParameters(paramsHT);
        setRows((String) paramsHT.get("rows"));
        setCols((String) paramsHT.get("cols"));
        setWrap((String) paramsHT.get("wrap"));
        setScroll((String) paramsHT.get("scrolling"));
        setUsercategory((String) paramsHT.get("usercategory"));
    }

    @Override
    protected void doRelease()
    {
        // After this call, any setter, getter or generation step throws a NullPointerException,
        // because all of them dereference tagHelper.
        tagHelper = null;
    }
    
    /**
     * These engineers are static and shared by all TagTextArea instances. Each is built once from
     * its template and then reused.
     */
    private static OutputEngineer jsEngineer = null;
    private static OutputEngineer controlEngineer = null;

    
    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {
        Writer tagWriter = writer;
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(tagWriter);
        try {
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
        } catch (CJPrimitiveRegistrationException e) {
            trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
            builder.endScript();
            return;
        } catch (PrimitiveAssociator.SkipExpression e) {
            return;
        }
        if ((primAssociation == null) || (primBinder.isExpression(getPrimname()))) {
            setPrimitiveCode("");       // no primitive code when there is no association or primname is an expression
        } else {
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            // The string primitive's script is written to a buffer so it can be stored as a slot.
            // No update id is taken from it, and no variable state is attached after rendering.
            primBuilder.appendPrimitiveCharStr(primAssociation);
            setPrimitiveCode(primWriter.toString());
        }

        try
        {
            if (controlEngineer == null)
                controlEngineer = new OutputEngineer(getTemplate("ControlTextArea"), paramNames);
            controlEngineer.setIsFunction(true);
            // The control code must be stored before Basic_JS renders, because that template reads
            // the same value array.
            String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
            setControlCode(controlCode);         
            
            if (jsEngineer == null)
               jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
            jsEngineer.generateOutput(tagHelper.getParameterValueArray(), tagWriter);

        } catch (OutputEngineeringException oee) {
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
            builder.endScript();
        } catch (Exception ex) {
            // Exceptions other than template failures fall back to message 3025, filled with the
            // control info.
            builder.beginScript();
            String msg = "Failure in : " + getControlinfo() + "control - " + ex.toString();
            if (trace.on) trace.error(msg);
            builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{getControlinfo()}));
            builder.endScript();
        }
    }
}
