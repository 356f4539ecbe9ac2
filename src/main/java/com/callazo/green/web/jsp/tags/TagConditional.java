package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class TagConditional extends TagBase {

    public static final String PARAMETER_EXPRESSION = "expression";
    public static final String PARAMETER_TRUETARGET = "truetarget";
    public static final String PARAMETER_FALSETARGET = "falsetarget";
    public static final String PARAMETER_SCRIPT = "script";
    public static final String PARAMETER_ALLOWNULL = "allownull";

    protected String expression;
    protected String truetarget;
    protected String falsetarget;
    protected String script;
    protected String reservespace;
    protected String allownull;


    //
    // TAG ATTRIBUTE NAME SETTERS
    //

    public void setExpression(String value) {
        expression = value;
    }

    public void setTruetarget(String value) {
        truetarget = value;
    }

    public void setFalsetarget(String value) {
        falsetarget = value;
    }

    public void setScript(String value) {
        script = value;
    }

    public void setReservespace(String value) {
        reservespace = value;
    }

    public void setAllownull(String value) {
        allownull = value;
    }

    //
    // TAG ATTRIBUTE NAME GETTERS
    //

    public String getExpression() {
        return expression;
    }

    public String getTruetarget() {
        return truetarget;
    }

    public String getFalsetarget() {
        return falsetarget;
    }

    public String getScript() {
        return script;
    }

    public String getReservespace() {
        return reservespace;
    }

    public String getAllownull() {
        return allownull;
    }

    /**
     * This method is used to generate the Conditional control.
     *
     * @param blockName       The name of the binder block to use for generating the Primitive block of code.
     * @param expression      Path to go to a data value in the  block .
     * @param trueTarget      Id's of the control elements targeted when the expression is TRUE.
     * @param falseTarget     Id's of the control elements targeted when the expression is FALSE.
     * @param controlId       Id of this control.
     * @param out             Writer to whom this method writes generated code.
     * @param pageContext     Page context holding the shared tag instance.
     * @throws JspException  If code generation fails.
     */
    public static void create(String blockName,
                              String expression,
                              String trueTarget,
                              String falseTarget,
                              String controlId,
                              Writer out,
                              PageContext pageContext) throws JspException {
        create(blockName, (String) null, expression, trueTarget, falseTarget, controlId, out, pageContext);
    }

    /**
     * This method is used to generate the Conditional control.
     *
     * @param blockName       The name of the binder block to use for generating the Primitive block of code.
     * @param primId          The Primitive Identifier associated with the Primitive Dataid.
     * @param expression      Path to go to a data value in the  block .
     * @param trueTarget      Id's of the control elements targeted when the expression is TRUE.
     * @param falseTarget     Id's of the control elements targeted when the expression is FALSE.
     * @param controlId       Id of this control.
     * @param out             Writer to whom this method writes generated code.
     * @param pageContext     Page context holding the shared tag instance.
     * @throws JspException  If code generation fails.
     */
    public static void create(String blockName,
                              String primId,
                              String expression,
                              String trueTarget,
                              String falseTarget,
                              String controlId,
                              Writer out,
                              PageContext pageContext) throws JspException {
        // One tag instance is cached per page context under this key and reused by every create
        // call, so all fields set below overwrite the previous call's values; allownull and script
        // are not reset here and carry over from any earlier use.
        TagConditional instance = (TagConditional)pageContext.getAttribute("TagConditionalKey");
        if (instance == null) {
            instance = new TagConditional();
            instance.initialize(pageContext);
            pageContext.setAttribute("TagConditionalKey", instance);
        }
        instance.setBlockname(blockName);
        instance.setPrimid(primId);
        instance.setExpression(expression);
        instance.setTruetarget(trueTarget);
        instance.setFalsetarget(falseTarget);
        instance.setControlid(controlId);
        instance.generateCode(out);
    }

    public void setParameters(Hashtable params){
        super.setParameters(params);
        setExpression((String)params.get(PARAMETER_EXPRESSION));
        setTruetarget((String)params.get(PARAMETER_TRUETARGET));
        setFalsetarget((String)params.get(PARAMETER_FALSETARGET));
        setScript((String)params.get(PARAMETER_SCRIPT));
        setAllownull((String)params.get(PARAMETER_ALLOWNULL));
    }

    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {

        // write out javascript defining Primitive
        String idOfPrimitive = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
        builder.beginScript();
        if (tagHelper.getMbReferenceName() != null) {
            // The expression field itself is rewritten, so the replaced form persists on this
            // reused instance until the next setter call.
            this.expression = tagHelper.replacePlaceholder(this.expression);
        }
        try {
            // Null-permission is on only when allownull is exactly "true"; null or any other text
            // disables it.
            idOfPrimitive = builder.appendPrimitiveExpression(primBinder, getBlockname(), expression, getPrimid(), "true".equals(getAllownull())).getId();
        }
        catch (CJPrimitiveRegistrationException e) {
            builder.invalidValueError(
                    tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters())
            );
            builder.endScript();
            return;
        }
        catch (PrimitiveAssociator.SkipExpression se) {
            builder.endScript();
            return;
        }
        builder.endStatement();

        // write out client control that uses Primitive
        String controlid = getControlid();

        String[] trueTokensArray = null;
        String[] falseTokensArray = null;
        int numTrueTokens = 0;
        int numFalseTokens = 0;

        // Parameter order here is fixed by the client constructor: primitive id, true target,
        // false target, script, true array, false array, reserve space.
        builder.beginControl(controlid, BaseTagHelper.verboseCode ? "ControlConditional" : "Cc");
        builder.addParameterNoComma(idOfPrimitive, true);

        // look at truetarget string and count number of tokens
        if (truetarget == null) {
            builder.addParameter(truetarget, true);
        }
        else {
            // Both spaces and commas separate ids, so "a, b c" yields three tokens: a, b and c.
            StringTokenizer trueTokens = new StringTokenizer(truetarget, " ,");
            numTrueTokens = trueTokens.countTokens();

            // A single id is passed inline as the target parameter; with two or more ids the
            // inline parameter is null and the ids go into the array parameter written after
            // script. An empty or all-separator string counts zero tokens and takes this
            // multi-token branch, leaving the array null.
            if (numTrueTokens == 1) {
                builder.addParameter(truetarget, true);
            }
            else {
                int i = 0;
                while (trueTokens.hasMoreTokens()) {
                    String token = (String) trueTokens.nextElement();
                    // This compares references, not content, so a "null" token produced by
                    // StringTokenizer is a new string and never matches; such tokens are stored in
                    // the array like any other id.
                    if (token == "null") {
                        /* do nothing */
                    }
                    else {
                        if (trueTokensArray == null) {
                            trueTokensArray = new String[numTrueTokens];
                        }

                        // Index i advances for every token, skipped or not, so a skipped token
                        // leaves a null slot at its position rather than compacting the array.
                        trueTokensArray[i] = token;
                    }
                    i = i + 1;
                }
                builder.addParameter(null, true);
            }
        }

        // look at falsetarget string and count number of tokens
        if (falsetarget == null) {
            builder.addParameter(falsetarget, true);
        }
        else {
            // Same splitting rule as truetarget: "x,y" yields two ids, the inline false parameter
            // becomes null and the ids are sent as an array.
            StringTokenizer falseTokens = new StringTokenizer(falsetarget, " ,");
            numFalseTokens = falseTokens.countTokens();

            if (numFalseTokens == 1) {
                builder.addParameter(falsetarget, true);
            }
            else {
                int i = 0;
                while (falseTokens.hasMoreTokens()) {
                    String token = (String) falseTokens.nextElement();
                    if (token == "null") {
                        /* do nothing */
                    }
                    else {
                        if (falseTokensArray == null) {
                            falseTokensArray = new String[numFalseTokens];
                        }

                        falseTokensArray[i] = token;
                    }
                    i = i + 1;
                }
                builder.addParameter(null, true);
            }
        }

        builder.addParameter(script, false);

        // add the array of true evaluation control ids (if valid)
        if (trueTokensArray != null) {
            builder.addParameter(JavaScriptCodeBuilder.buildArray(trueTokensArray), false);
        }
        else {
            builder.addParameter(null, false);
        }

        // add the array of false evaluation control ids (if valid)
        if (falseTokensArray != null) {
            builder.addParameter(JavaScriptCodeBuilder.buildArray(falseTokensArray), false);
        }
        else {
            builder.addParameter(null, false);
        }

        builder.addParameter(getReservespace(), false);
        builder.endControl(controlid);

        builder.endScript();
    }

    /**
     * Clears the per-use attributes; allownull is not cleared here.
     */
    protected void doRelease() {
        expression = null;
        truetarget = null;
        falsetarget = null;
        script = null;
        reservespace = null;
    }
}
