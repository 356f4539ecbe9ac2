/*
 * Renders a week-and-day control as a client-side script block. Its parameter array is the base
 * tag parameters plus one extra slot, index 9, for "usercategory". generateCode_lvl5 binds one
 * single-valued primitive that must be of type PrimitiveOctetString and emits a statement for that
 * binding. It then emits a control constructor call whose arguments come from the tag attributes.
 * A registration failure writes an error script instead, and a skip signal writes nothing.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TagWeekNDay extends TagBase {
    private final static CJTrace trace = new CJTrace(TagWeekNDay.class);

    /**
     * setupSingleValuedAssociation accepts a bound primitive only if its type name is in this set.
     */
    private static Set<String> ALLOWED_TYPES = new HashSet<>(Arrays.asList("PrimitiveOctetString"));

    /**
     * The slot comes right after the base parameters that initBaseParamNames fills, so the names
     * array has length 10 (indices 0 to 9).
     */
    protected static int usercategoryParam = 9;

    private static String[] paramNames = new String[usercategoryParam + 1];

    static {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[usercategoryParam] = "usercategory";
    }

    public TagWeekNDay() {
        // Each instance gets its own value array sized to the names array, so index 9 exists for
        // setUsercategory and getUsercategory.
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("weeknday");
    }

    @Override
    public void setUsercategory(String value) {
        tagHelper.setParameter(usercategoryParam,value);
    }

    @Override
    public String getUsercategory() {
        return tagHelper.getParameter(usercategoryParam);
    }

    @Override
    protected void doRelease() {
    }

    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {
        SingleValuedAssociation primAssociation = null;

        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
        
        // bind the primitive; on failure emit an error script instead of the control
        try
        {
            // The builder is passed in so the helper can write into the same output as the control
            // script.
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder,ALLOWED_TYPES,builder);
        }
        catch (CJPrimitiveRegistrationException e)
        {
            trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
            builder.beginScript();
            // The same error text is both traced and shown in the page, inside its own script
            // block, and no control is emitted.
            builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
            builder.endScript();
            return;
        }
        catch (PrimitiveAssociator.SkipExpression e)
        {
            return;
        }

        // add script tag
        builder.beginScript();

        if ( primAssociation != null)
        {
            // The id returned for the bound primitive is stored as the tag's update id; with a
            // null association neither the binding statement nor the update id is produced.
            String updateId = builder.appendPrimitiveOctetStr(primAssociation);
            setUpdateid(updateId);
            builder.endStatement();
        }

        String controlid = getControlid();
        // verboseCode selects the long or the short client constructor name.
        builder.beginControl(controlid,BaseTagHelper.verboseCode?"ControlWeekNDay":"cwnd");

        // Arguments are emitted in exactly this order and the first has no leading comma; primid,
        // category and usercategory pass true as the second argument, the other three pass false.
        builder.addParameterNoComma(getPrimid(),true);
        builder.addParameter(getEditable(),false);
        builder.addParameter(getDisabled(),false);
        builder.addParameter(getTabindex(),false);
        builder.addParameter(getCategory(),true);
        builder.addParameter(getUsercategory(),true);

        builder.endControl(controlid);
        // finish the script
        builder.endScript();
    }
}
