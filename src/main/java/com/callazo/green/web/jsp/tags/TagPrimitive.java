package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;

/**
 *  Creates a call to a function that renders HTML.
 */
public class TagPrimitive extends TagBase {
    private final static CJTrace trace = new CJTrace(TagPrimitive.class);

    protected String setdefid;
    protected String setdefvaluebinder;

    /**
     * Initializes the setdefid variable with a set definition and/or unique
     * String identifier.
     * @param s the JSP class, page, or id within which the value of the
     * primitive lies
     */
    public void setSetdefid(String s) {
        // The value decides which branch of generateCode_lvl5 runs. With null the primitive
        // renders alone. Otherwise a set definition is registered against it.
        setdefid = s;
    }

    /**
     * Initializes the setdefvaluebinder variable with the name of the class
     * for the value binder that will be used for the system.xnc wherein the tag
     * is hosted
     * @param s the JSP class, page, or id within which the value of the
     * primitive lies
     */
    public void setSetdefvaluebinder(String s) {
        setdefvaluebinder = s;
    }

    /**
      * Returns the string in the setdefid variable (either a set definition or a unique
      * String identifier)
      */
    public String getSetdefid() {
       return setdefid;
    }

    /**
      * Returns the string in the setdef value binder variable (the name of the class
      * for the value binder that will be used for the system.xnc wherein the tag
      * is hosted)
      */
    public String getSetdefvaluebinder() {
       return setdefvaluebinder;
    }

    /**
     * Nothing to release.
     */
    @Override
    protected void doRelease() {
    }

    /**
     * Generates rendering for the primitive using control rendering functions.
     */
    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

        String blockname = getBlockname();
        String primname = getPrimname();
        String primid = getPrimid();

        builder.beginScript();

        SetDefinitionValueBinder setdefvaluebinderObject = null;
        try
        {
        	// A failure here is reported in the script but does not stop rendering. The primitive
        	// still registers, with a null set definition binder.
        	setdefvaluebinderObject = createSetDefValueBinderObject();
        } catch (Exception e)
        {
        	 String msg = "Failure in : " + getControlinfo() + "control - " + e.toString();
                  if(trace.on)
                  {
                      trace.error(msg);
                  }
                  builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[] { getControlinfo() }));
            setdefvaluebinderObject = null;
        }

        ValueBinder vb = getValuebinderObject();
        // The primitive is registered when its value binder is a NoCoreNodeValueBinder, or when
        // its name is not an expression. Otherwise it is rendered as an expression.
        if (vb != null && (vb instanceof NoCoreNodeValueBinder) || !primBinder.isExpression(primname)) {
            SingleValuedAssociation primReg = null;
            try {
                primReg = tagHelper.registerPrimitive(primBinder, blockname, primname, primid, vb);
                // Only the exact string "false" makes the registration read-only. A null from
                // getEditable would throw here.
                if (getEditable().equals("false"))
                    primReg.setReadOnly();

                // The binder object built above is only used when a set definition id is given.
                if (setdefid == null) {

                    builder.appendAnyPrimitive(primReg, primBinder);

                } else
                {

                	SetDefinitionAssociation setDefReg = tagHelper.registerSetDefinition(primBinder, primReg, setdefvaluebinderObject, setdefid);
                  	builder.appendAnyPrimitiveWithSetDef(primReg, setDefReg);

                }

            } catch (CJPrimitiveRegistrationException e) {
                // The script is closed before returning, so the emitted script block stays
                // balanced on registration errors.
                builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                builder.endScript();
                return;
            } catch (PrimitiveAssociator.SkipExpression e) {
                builder.endScript();
                return; // Skip registration and rendering for expressions that have now been deleted
            }
        } else {
            try {
                builder.appendPrimitiveExpression(primBinder, blockname, primname, primid);
            } catch (CJPrimitiveRegistrationException e) {
                builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                builder.endScript();
                return;
            } catch (PrimitiveAssociator.SkipExpression e) {
                builder.endScript();
                return; // Skip registration and rendering for expressions that have now been deleted
            }
            // Expressions are rendered without editing, so the tag is marked not editable after
            // the expression is written.
            setEditable("false");

        }
        builder.endScript();
    }

    /**
     * Returns a set definition value binder object given a JSP class, page,
     * or id within which the value of the primitive lies.
     * @return the set definition value binder object
     */
    private SetDefinitionValueBinder createSetDefValueBinderObject()
		throws ClassNotFoundException,	IllegalAccessException, InstantiationException {


    	// Stays null when no binder class name is set, or when it is empty.
    	SetDefinitionValueBinder setdefvaluebinderObject = null;

        if (setdefvaluebinder != null && !setdefvaluebinder.isEmpty())
        {
        	try
    		{
    			// Exceptions other than the three declared types are printed and swallowed, so the
    			// method returns null for them.
    			setdefvaluebinderObject = tagHelper.createSetDefinitionValueBinder(setdefvaluebinder);

            } catch (Exception ex)
    		{   ex.printStackTrace();
            	if (ex instanceof ClassNotFoundException)
    			{
    				throw (ClassNotFoundException)ex;
    			}
    			if (ex instanceof IllegalAccessException)
    			{
    				throw (IllegalAccessException)ex;
    			}
    			if (ex instanceof InstantiationException)
    			{
    				throw (InstantiationException)ex;
    			}
    		}
        }
        return setdefvaluebinderObject;
    }

}
