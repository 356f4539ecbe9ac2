/*
 * Emits script for a control named ControlVarColor, or cvc in short output. Its arguments are a
 * primitive id, the foreground and background values, and two arrays built from the
 * comma-separated controllist and idlist attributes. addPrimitive first decides the primitive id,
 * writing a separate script block for enum, number and string values. The static create entry
 * point reuses one instance per page and sets the block, primitive, control id and list fields
 * before each generation.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.web.coreaccess.ExpressionAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class TagVarColor extends TagBase {
    private String controllist;
    private String foreground;
    private String background;
    private String idlist;

    ////////////////////// Parameter Set Methods //////////////////////
    public void setControllist(String param) {
        controllist = param;
    }

    public void setIdlist(String param) {
        idlist = param;
    }

    public void setForeground(String param) {
        foreground = param;
    }

    public void setBackground(String param) {
        background = param;
    }

    ////////////////////// Parameter Query Methods //////////////////////
    public String getControllist() {
        return controllist;
    }

    public String getIdlist() {
        return idlist;
    }

    public String getForeground() {
        return foreground;
    }

    public String getBackground() {
        return background;
    }

    ////////////////////// Static Methods for JSP Declaration //////////////////////
    public static void create(String controlBlockName,
                              String controlPrimitiveName,
                              String primid,
                              String controlId,
                              String foreground,
                              String background,
                              String controllist,
                              String idlist,
                              Writer out,
                              PageContext pageContext) throws JspException {
        TagVarColor instance;

        // One instance per page is kept under "TagVarColorKey", so each call overwrites the
        // previous call's fields before generating.
        instance = (TagVarColor) pageContext.getAttribute("TagVarColorKey");
        if (instance == null) {
            instance = new TagVarColor();
            instance.initialize(pageContext);
            pageContext.setAttribute("TagVarColorKey", instance);
        }
        instance.setBlockname(controlBlockName);
        instance.setPrimname(controlPrimitiveName);
        instance.setPrimid(primid);
        instance.setControlid(controlId);
        instance.setForeground(foreground);
        instance.setBackground(background);
        instance.setControllist(controllist);
        instance.setIdlist(idlist);
        instance.generateCode(out);
    }


    ////////////////////// Life Cycle Methods //////////////////////
    @Override
    public void initialize(PageContext locPageContext) throws JspException {
        // Replaces the base initialization with just the helper setup and storing the page
        // context.
        tagHelper.initialization(locPageContext);
        setPageContext(locPageContext);
    }


    @Override
    protected void doRelease() {
        // Only the four list and color fields are cleared; create sets them again on every call.
        controllist = null;
        foreground = null;
        background = null;
        idlist = null;
    }


    ////////////////////// Customization Methods //////////////////////
    @Override
    protected void generateCode_lvl5(java.io.Writer writer, PrimitiveBinder primBinder
    ) {
        String idOfPrimitive = null;
        String controlNameArray = null;
        String elementIdArray = null;
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

        try {
            // Unlike the time tag, an empty set of allowed types is passed here.
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, Collections.EMPTY_SET, builder);
            // addPrimitive may write its own script block, which then precedes the control's block
            // opened below.
            idOfPrimitive = addPrimitive(builder, primAssociation, primBinder);
        } catch (CJPrimitiveRegistrationException e) {
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
            builder.endScript();
            return;
        } catch (PrimitiveAssociator.SkipExpression e) {
            return;
        }


        builder.beginScript();

        //create the control name array
        String[] controlArray = null;
        // For example "a,null,b" gives [a, null, b]; StringTokenizer skips empty tokens, so "a,,b"
        // gives two entries, and tokens are not trimmed.
        if (controllist != null && !controllist.trim().equals("")) {
            StringTokenizer tokens = new StringTokenizer(controllist, ",");
            controlArray = new String[tokens.countTokens()];


            int i = 0;
            while (tokens.hasMoreTokens()) {
                String iconElement = (String) tokens.nextElement();
                controlArray[i] = ("null".equals(iconElement) ? null : iconElement);
                i++;
            }
            controlNameArray = JavaScriptCodeBuilder.buildArray(controlArray);
        }

        String[] idArray = null;
        if (idlist != null && !idlist.trim().equals("")) {
            StringTokenizer tokens = new StringTokenizer(idlist, ",");
            idArray = new String[tokens.countTokens()];


            int i = 0;
            while (tokens.hasMoreTokens()) {
                String iconElement = (String) tokens.nextElement();
                idArray[i] = ("null".equals(iconElement) ? null : iconElement);
                i++;
            }
            elementIdArray = JavaScriptCodeBuilder.buildArray(idArray);
        }

        String controlid = getControlid();
        // BaseTagHelper.verboseCode chooses between the long and the short control name.
        builder.beginControl(controlid, (BaseTagHelper.verboseCode ? "ControlVarColor" : "cvc"));
        builder.addParameterNoComma(idOfPrimitive, true);
        // A missing list is passed as null with the flag true, while a given list passes the text
        // from buildArray with the flag false; a list that is blank after trimming takes the
        // second branch with a null array text.
        if (controllist == null) {
            builder.addParameter(controllist, true);
        } else {
            builder.addParameter(controlNameArray, false);
        }
        builder.addParameter(foreground, true);
        builder.addParameter(background, true);
        if (idlist == null) {
            builder.addParameter(idlist, true);
        } else {
            builder.addParameter(elementIdArray, false);
        }
        builder.endControl(controlid);

        builder.endScript();
    }

    private String addPrimitive(JavaScriptCodeBuilder builder, SingleValuedAssociation primAssociation,
            PrimitiveBinder primBinder)
            throws CJPrimitiveRegistrationException {
        // No script is written for a missing or expression association; the id from the primid
        // attribute is used instead.
        if (primAssociation == null) {
            return getPrimid();
        }
        if (primAssociation instanceof ExpressionAssociation) {
            return getPrimid();
        }

        builder.beginScript();
        String idOfPrimitive = null;

        String primType = builder.getPrimitiveType(primAssociation.getValueType());
        if (primType == "PrimitiveEnum") {
            // An enum value needs its set definition registered first, and that registration is
            // handed to appendPrimitiveEnum.
            SetDefinitionAssociation setDefReg = tagHelper.registerSetDefinition(primBinder, primAssociation, null, null);
            builder.appendPrimitiveEnum(primAssociation, setDefReg);
        } else if (primType == "PrimitiveNumber") {
            builder.appendPrimitiveNumber(primAssociation);
        } else if (primType == "PrimitiveString") {
            builder.appendPrimitiveCharStr(primAssociation);
        } else {
            // For other types, the opened script block is closed and null is returned, so the
            // control then gets a null primitive id.
            builder.endScript();
            return null;
        }
        // The statement and the script block are closed before the association's id is returned as
        // the control's primitive id.
        builder.endStatement();
        builder.endScript();
        idOfPrimitive = primAssociation.getId();
        return idOfPrimitive;
    }
}
