/*
 * Renders a text-toggle control for a single-valued primitive whose displayed text comes from a
 * registered set definition. Tag attributes and the text the code builds are held in one parameter
 * array, indexed by the INDEX_ constants and named by paramNames. Template engines fill that array
 * into HTML or script. generateCode_lvl5 sets up the primitive association, gets or creates a set
 * definition value binder, registers the set definition, then picks a writer: scriptable, editable
 * or non-editable. The template engines are static and built lazily on first use, so every tag
 * instance shares them. Each writer must store its computed slots before it runs the template that
 * reads them.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionSupplier;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.DroplistUpdater;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Hashtable;

import javax.servlet.jsp.PageContext;

/**
 * Tag for one text-toggle control; the static create method gives a way to render it outside the
 * usual JSP tag lifecycle.
 */
public class TagTextToggle extends TagBase
{
    private static final CJTrace trace = new CJTrace(TagTextToggle.class);

    /**
     * This class names slots 9 to 17 itself; any lower slots of the 18-entry arrays are named only
     * through BaseTagHelper.initBaseParamNames in the static block.
     */
    protected final static int INDEX_SIZE                       =  9;
    protected final static int INDEX_SETDEF                     = 10;
    protected final static int INDEX_SETDEFID                   = 11;
    protected final static int INDEX_CLASS                      = 12;
    protected final static int INDEX_VALUE                      = 13;
    protected final static int INDEX_CONTROL_CODE               = 14;
    protected final static int INDEX_PRIMITIVE_CODE             = 15;
    protected final static int INDEX_MASTERVALUE                = 16;
    protected final static int INDEX_SKIP_NORMALIZATION         = 17;

    /**
     * Shared by all instances; its length of 18 also sets the size of each instance's parameter
     * value array in the constructors.
     */
    private static String[] paramNames = new String[18];
    /**
     * The template engines are created from paramNames on first use by the writers below, then
     * reused by every later tag instance.
     */
    private static OutputEngineer htmlEngineer;
    private static OutputEngineer htmljsEngineer;
    private static OutputEngineer jsEngineer;
    private static OutputEngineer cntrlTextToggleEngineer;

    /**
     * Holds only the string form; setParameters fills it from the template's "setdef" entry, not
     * the INDEX_SETDEF slot.
     */
    private String setdefvaluebinder;
    /**
     * Reset to null at the start of each generateCode_lvl5 run, because a cached tag instance
     * keeps this field between calls.
     */
    private SetDefinitionValueBinder setdefValueBinderObject;

    /** Initialize all Template variables */
    static
    {
        // Base names must be installed first so that the tag-specific names below land in their
        // own slots; these strings are the names the templates use.
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_SIZE]                      = "size";
        paramNames[INDEX_SETDEF]                    = "setdef";
        paramNames[INDEX_SETDEFID]                  = "setdefid";
        paramNames[INDEX_CLASS]                     = "class";
        paramNames[INDEX_VALUE]                 	= "value";
        paramNames[INDEX_CONTROL_CODE]              = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE]            = "primitivecode";
        paramNames[INDEX_MASTERVALUE]            	= "mastervalue";
        paramNames[INDEX_SKIP_NORMALIZATION]        = "skipnormalization";
    }

    //  Constructors
    public TagTextToggle()
    {
        // One value slot per parameter name, so each INDEX_ constant addresses a valid slot.
        tagHelper.setParameterValueArray( new String[paramNames.length]);
        setControlinfo("texttoggle");
    }

    public TagTextToggle(PageContext pc)
    {
        // Unlike the no-arg constructor, which create follows with initialize(pc), this sets the
        // page context directly.
        pageContext = pc;
        tagHelper.setParameterValueArray( new String[paramNames.length]);
        setControlinfo("texttoggle");
    }

   
    /**
     * The size string is later parsed with Integer.parseInt; a non-numeric value throws inside
     * generateCode_lvl5's try block and is reported as error 3010.
     */
    public void setSize(String size)
    {
        tagHelper.setParameter(INDEX_SIZE, size);
    }

    /** Stores the string definition of the set definition value binder. */
    public void setSetdefvaluebinder(String setdefvaluebinder)
    {
        this.setdefvaluebinder = setdefvaluebinder;
    }

    /**
     * Consulted only when size is null; a true value stops the writers from padding the text to
     * the longest display string of the set.
     */
    public void setSkipnormalization(String skipNormalization)
    {
        tagHelper.setParameter(INDEX_SKIP_NORMALIZATION, skipNormalization );
    }

    public String getSize()
    {
        return  (tagHelper.getParameter(INDEX_SIZE));
    }

    public String getSetdefvaluebinder()
    {
        return setdefvaluebinder;
    }

    public String getSkipnormalization()
    {
        return  (tagHelper.getParameter(INDEX_SKIP_NORMALIZATION));
    }

    private void setValue(String value)
    {
        tagHelper.setParameter(INDEX_VALUE, value);
    }

    private void setStyleClass(String styleClass)
    {
        tagHelper.setParameter(INDEX_CLASS, styleClass);
    }

    private void setControlCode(String controlCode)
    {
        tagHelper.setParameter(INDEX_CONTROL_CODE, controlCode);
    }

    private void setPrimitiveCode(String primitiveCode)
    {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, primitiveCode);
    }

    private void setMasterValue(String masterValue)
    {
        tagHelper.setParameter(INDEX_MASTERVALUE, masterValue);
    }

    private void setSetdef(String setdef)
    {
        tagHelper.setParameter(INDEX_SETDEF, setdef);
    }

    private void setSetdefid(String setdefid)
    {
        tagHelper.setParameter(INDEX_SETDEFID, setdefid);
    }

    private String getValue()
    {
        return  (tagHelper.getParameter(INDEX_VALUE));
    }

    private String getStyleClass()
    {
        return  (tagHelper.getParameter(INDEX_CLASS));
    }

    private String getControlCode()
    {
        return  (tagHelper.getParameter(INDEX_CONTROL_CODE));
    }

    private String getPrimitiveCode()
    {
        return  (tagHelper.getParameter(INDEX_PRIMITIVE_CODE));
    }

    private String getMasterValue()
    {
        return  (tagHelper.getParameter(INDEX_MASTERVALUE));
    }

    private String getSetdef()
    {
        return  (tagHelper.getParameter(INDEX_SETDEF));
    }

    private String getSetdefid()
    {
        return  (tagHelper.getParameter(INDEX_SETDEFID));
    }

    /**
     * Overridden. Used for configuring Tag from template
     */
    public void setParameters(Hashtable params)
    {
        // The base parameters are applied first; then size, the set definition binder string and
        // the user category are taken from the same table.
        super.setParameters(params);
        setSize((String) params.get("size"));
        setSetdefvaluebinder((String) params.get("setdef"));
        setUsercategory((String) params.get("usercategory"));
    }

    /**
     * One tag instance is cached per page context under "TagTextToggleKey", so repeated calls on a
     * page reuse it. That is why each call resets the base values, size and binder string before
     * it renders. Slots a writer computes, such as value or class, stay in the array until a later
     * render overwrites them.
     */
    public static void create ( String name, String primitiveStr, String primid, //1-3
                                String id, String editable, String disabled,  //4-6
                                String tabindex, String size, String category, //7-9
                                String valuebinderStr, String setdefvaluebinderStr, //10-11
                                Writer out, PageContext pc ) throws Exception
    {
        TagTextToggle tag = (TagTextToggle)pc.getAttribute("TagTextToggleKey");
        if(tag == null)
        {
            tag = new TagTextToggle();
            // The new tag is initialized before it is cached, so later lookups always get a ready
            // instance.
            tag.initialize(pc);
            pc.setAttribute("TagTextToggleKey", tag);
        }

        tag.refreshBase( name,
                         primitiveStr,
                         primid,
                         id,
                         editable,
                         disabled,
                         tabindex,
                         category,
                         valuebinderStr);

        tag.setSize(size);
        tag.setSetdefvaluebinder(setdefvaluebinderStr);
        tag.generateCode(out);
    }

   
    /**
     * With tagHelper cleared, any later use of this instance that goes through tagHelper would
     * fail, so a released tag must not render again.
     */
    protected void doRelease()
    {
        tagHelper = null;
    }

    /**
     * Builds the control in stages: associate the primitive, get a set definition binder, register
     * the set definition, then write output by mode and attach any updater. Registration errors
     * end the method after a script error is written; errors from the writers are reported the
     * same way but do not rethrow.
     */
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {
        // Both stay null; they are passed unchanged as the binder's key and display attributes.
        NodeAttribute key = null, display = null;

        /* Get the primitive object and setup the data for it*/
        SetDefinitionAssociation setDefRegistered = null;
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder    = new JavaScriptCodeBuilder( writer );
        try
        {

            // On a registration error the message is traced and also written as a script error,
            // and nothing else is rendered; a SkipExpression ends rendering with no output at all.
            primAssociation = tagHelper.setupSingleValuedAssociation( primBinder,
                                                                      Collections.EMPTY_SET,
                                                                      builder);

        }
        catch ( CJPrimitiveRegistrationException e )
        {
            trace.error( tagHelper.getErrorMsgText( e.getErrorNumber(), e.getErrorMessageParameters()), e);
            builder.beginScript();
            builder.invalidValueError( tagHelper.getErrorMsgText( e.getErrorNumber(), e.getErrorMessageParameters()) );
            builder.endScript();
            return;
        } catch (PrimitiveAssociator.SkipExpression skipExpression) {
            return; // skip silently
        }

        setdefValueBinderObject = null;
        // Only binders that implement SetDefinitionSupplier can provide their own set definition
        // binder; if that lookup fails, the error is traced and the default SetDefValueBinder
        // below is used.
        if ( primBinder instanceof SetDefinitionSupplier)
        {
            try
            {
                setdefValueBinderObject = ((SetDefinitionSupplier)primBinder).getSetDefinitionValueBinder(primAssociation, primBinder.getNode());
            }
            catch ( CJPrimitiveRegistrationException e )
            {
                trace.error("Error getting set definition", e);
            }
        }

        // try to register a set definition thru the set definition binder
        if (primAssociation != null)
        {
            // When the association is null this whole block is skipped, so setDefRegistered stays
            // null and the setdefid slot keeps whatever it held before.
            if(setdefValueBinderObject == null)
            {
                setdefValueBinderObject = new SetDefValueBinder( );
            }
            setdefValueBinderObject.setAttributeForKey( key );
            setdefValueBinderObject.setAttributeForDisplay( display );

             
            try
            {
                // On success the association is recorded as a user of the registered set
                // definition. A registration error is written as a script error and ends
                // rendering, without being traced.
                setDefRegistered = tagHelper.registerSetDefinition(primBinder, primAssociation, setdefValueBinderObject, null);
                if(setDefRegistered != null)
                {
                    setDefRegistered.addWhoUses( primAssociation );
                }
            }
            catch ( CJPrimitiveRegistrationException e )
            {
                builder.beginScript();
                builder.invalidValueError( tagHelper.getErrorMsgText( e.getErrorNumber(), e.getErrorMessageParameters()) );
                builder.endScript();
                return;
            }
            // The id is cleared when registration returned no value. It is reached only when no
            // exception was thrown.
            setSetdefid( setDefRegistered == null ? null : ((Association)setDefRegistered).getId() );
        }


        try 
        {
            /* If the control is scriptable, the script tag should be generated, */
            /* but no HTML code needs to be produced.                            */
            if ( BaseTagHelper.stringToBoolean(getScriptable() ))
            {
                writeScriptableCode( primAssociation, setDefRegistered, writer);
            }
            /* If primitive is writable, then HTML and Java Scipt should be generated. */
            else if((BaseTagHelper.stringToBooleanDefaultTrue( getEditable()) && primAssociation.isWritable()))
            {
               writeConvertibleHtmlCode(primAssociation, setDefRegistered, builder, writer);
            }
            else
            {
                writeNonEditableHtmlCode( primAssociation, setDefRegistered, writer);
            }

            // The update id is set by the writers from addUpdater or from the scriptable primitive
            // code. The matching updater gets the current parameter array, and the variable state
            // is attached to the page.
            if ( getUpdateid() != null )
            {
                if (primAssociation == null)
                {
                    if (trace.on) trace.error( "Could not find primitive association containing updater " + getUpdateid() );
                }
                else
                {
                    primAssociation.retrieveUpdater(getUpdateid()).setParameterValues( tagHelper.getParameterValueArray() );
                    tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
                }
            }
        }
        /** Send any error occurred during OutputEngineering to be printed out */
        catch (OutputEngineeringException oee)
        {
            // Template errors carry their own error number and parameters, which are shown as they
            // are.
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
            builder.endScript();
        }
        catch (Exception ex)
        {
            // The exception text is only traced when tracing is on; the page shows the generic
            // error 3010 with the block and primitive names.
            builder.beginScript();
			String msg = "Invalid value error: "+ex.toString();
			if (trace.on) trace.error(msg);
            builder.invalidValueError( tagHelper.getErrorMsgText( 3010, new String[] { getBlockname(), getPrimname()}));
            builder.endScript();
        }
    }


    /**
     * The primitive script is rendered into a buffer and stored in the primitivecode slot before
     * the control code is generated. The control code then goes into its own slot before Basic_JS
     * writes the final output, so each template sees the slots it needs.
     */
    private void writeScriptableCode( SingleValuedAssociation primAssociation,
                                      SetDefinitionAssociation setDefRegistered,
                                      Writer writer ) throws OutputEngineeringException,
                                                             Exception
   {
       /** Generate code always. **/
       if ( primAssociation != null )
       {
           /* Generate primitive code*/
           CharArrayWriter primWriter    = new CharArrayWriter();
           JavaScriptCodeBuilder primBuilder  = new JavaScriptCodeBuilder( primWriter );
           // The id returned by the primitive code builder becomes the updateid that
           // generateCode_lvl5 later uses to retrieve the updater.
           setUpdateid(primBuilder.appendAnyPrimitiveWithSetDef(primAssociation, setDefRegistered));
           setPrimitiveCode( primWriter.toString());
       }
       else
       {
           // An empty string, not null, so the templates always get a defined primitivecode slot.
           setPrimitiveCode("");
       }

       if (cntrlTextToggleEngineer == null )
       {
           cntrlTextToggleEngineer     = new OutputEngineer( getTemplate("ControlTextToggle"),
                                                       paramNames);
       }
       // Set on every call here; the editable path sets it only when it is the one that creates
       // the shared engineer.
       cntrlTextToggleEngineer.setIsFunction(true);
       // This overload returns the generated text instead of writing it, so it can be stored in
       // the controlcode slot.
       String controlCode =cntrlTextToggleEngineer.generateOutput(tagHelper.getParameterValueArray());
       setControlCode(controlCode);
       if (jsEngineer == null )
           jsEngineer          = new OutputEngineer( getTemplate("Basic_JS"),
                                                     paramNames);
       jsEngineer.generateOutput( tagHelper.getParameterValueArray(), writer );

   }

    /**
     * <P>
     * This method is used to print the HTML version of the text toggle when it is not editable.
     * The HTML will be update able by the Ajax subsystem.
     */
   private void writeNonEditableHtmlCode( SingleValuedAssociation primAssociation,
                                          SetDefinitionAssociation setDefRegistered,
                                          Writer writer ) throws OutputEngineeringException,
                                                                 Exception
   {
       // The updater formats values through the set definition, and a null value shows as "?".
       DroplistUpdater dUpdater = new DroplistUpdater( );
       ListFormatter formater = new ListFormatter(setDefRegistered);
       formater.setDisplayIfValueNull("?");
       dUpdater.setFormatter(formater);
       // Width rules: size "12" forces a width of 12, padded with non-breaking spaces; if size is
       // null and skipnormalization is not true, the width is the longest display string of the
       // set; otherwise no width is forced.
       if(getSize() != null)
       {
           formater.setForceWidth( Integer.parseInt(getSize()) );
           formater.setForceWidthFiller("\u00a0");
       }
       else
           if(!BaseTagHelper.stringToBoolean(getSkipnormalization()))
           {
               formater.setForceWidth(formater.getMaxDisplayLength());
               formater.setForceWidthFiller("\u00a0");
           }


       // addUpdater returns the id stored as updateid, which generateCode_lvl5 uses afterwards to
       // find this updater.
       setUpdateid( primAssociation.addUpdater( dUpdater ));

       // The category defaults to ControlTextToggle. For example, with no category and user
       // category "x" the class becomes "ControlTextToggle-WidgetTextToggle-base x-base ".
       String trueCategory = getCategory() == null ? "ControlTextToggle" : getCategory();
       String classes = trueCategory + "-WidgetTextToggle-base ";
       // The value slot gets the formatted display text of the last value, passed through
       // CJIO.html.
       setValue(CJIO.html(formater.toDisplayString(primAssociation.getLastValue())));
       if(this.getUsercategory() != null)
               classes += getUsercategory()   + "-base ";
       setStyleClass( classes );
       if (htmlEngineer == null )
           htmlEngineer = new OutputEngineer( getTemplate("TagTextToggle_HTML"),
                                              paramNames);
       htmlEngineer.generateOutput( tagHelper.getParameterValueArray(),
                                     writer);
   }

    /**
     * <P>
     * This method is used to print the HTML version of the text toggle when it is editable.
     * The HTML will be update able by the Ajax subsystem.
     */
   private void writeConvertibleHtmlCode( SingleValuedAssociation assoc,
                                          SetDefinitionAssociation setDefRegistered,
                                          JavaScriptCodeBuilder builder,
                                          Writer writer ) throws OutputEngineeringException,
                                                                 Exception
   {

       /** Initialize the droplist definition. */
       if(!((Association)setDefRegistered).isInitialized())
       {
           // The set definition script is written only while the registered set reports itself not
           // initialized.
           builder.beginScript();
           builder.appendPrimitiveSetDefinition( setDefRegistered );
           builder.endScript();
       }

       

       // Same updater, formatter and width rules as the non-editable writer.
       DroplistUpdater dUpdater = new DroplistUpdater( );
       ListFormatter formater = new ListFormatter(setDefRegistered);
       formater.setDisplayIfValueNull("?");
       dUpdater.setFormatter(formater);


       if(getSize() != null)
       {
           formater.setForceWidth( Integer.parseInt(getSize()) );
           formater.setForceWidthFiller("\u00a0");
       }
       else
        if(!BaseTagHelper.stringToBoolean(getSkipnormalization()))
        {
            formater.setForceWidth(formater.getMaxDisplayLength());
            formater.setForceWidthFiller("\u00a0");
        }

        
        // The returned id becomes the updateid used later in generateCode_lvl5.
        setUpdateid( assoc.addUpdater( dUpdater ));

       String trueCategory = getCategory() == null ? "ControlTextToggle" : getCategory();
       // Example: with category "C", no user category and disabled "true", the class is
       // "C-WidgetTextToggle-base C-WidgetTextToggle-writable C-WidgetTextToggle-disabled ".
       String classes = trueCategory + "-WidgetTextToggle-base "+trueCategory + "-WidgetTextToggle-writable ";
       if(this.getUsercategory() != null)
               classes += getUsercategory()   + "-base "+getUsercategory() + "-writable ";
       if (BaseTagHelper.stringToBoolean(this.getDisabled()))
       {
           classes += trueCategory + "-WidgetTextToggle-disabled ";
            if(getUsercategory() != null)
               classes += getUsercategory()   + "-disabled ";
       }
       setStyleClass( classes );
       
       setValue(CJIO.html(formater.toDisplayString(assoc.getLastValue())));
       // The master value holds the raw last value, while the value slot holds the formatted
       // display text; the primitive code below refers to it as "this.mastervalue".
       setMasterValue(assoc.getLastValue());

       /* Generate primitive code*/
       CharArrayWriter      primWriter    = new CharArrayWriter();
       JavaScriptCodeBuilder primBuilder  = new JavaScriptCodeBuilder( primWriter );
       // Unlike the scriptable path, the return value is not used here, because updateid was
       // already set from addUpdater.
       primBuilder.appendAnyPrimitiveWithSetDef(assoc, setDefRegistered, true, "this.mastervalue");
       setPrimitiveCode( primWriter.toString());

       // Created lazily and marked as a function only when created here; the scriptable path sets
       // the same flag on every call.
       if (cntrlTextToggleEngineer == null )
       {
           cntrlTextToggleEngineer     = new OutputEngineer( getTemplate("ControlTextToggle"),
                                                       paramNames);
           cntrlTextToggleEngineer.setIsFunction(true);
       }
       String controlCode =cntrlTextToggleEngineer.generateOutput(tagHelper.getParameterValueArray());
       setControlCode(controlCode);
       // This template writes the HTML and its script together, using the value, class, master
       // value and code slots filled above.
       if (htmljsEngineer == null )
           htmljsEngineer = new OutputEngineer( getTemplate("TagTextToggle_HTMLJS"),
                                                paramNames);
       htmljsEngineer.generateOutput( tagHelper.getParameterValueArray(),
                                     writer);
   }
}
