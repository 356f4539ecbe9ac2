/*
 * Writes a script block describing a set definition, taken either from a registered primitive or
 * from a list supplied by the caller. generateCode_lvl5 picks the source: alternatedata, when
 * present, wins over primname; otherwise blockname and primname form the reference that tagHelper
 * registers with a value binder from getSetDefBinder. When no source is given or registration
 * fails, an invalid-value error is written inside the script instead of a definition.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.List;

public class TagSetDefinition extends TagBase
{
    private final static CJTrace trace = new CJTrace(TagSetDefinition.class);

    private String attribnamekey = null;
    private String attribnamedisplay = null;
    private String allowedvalues = null;
    private String setdefvaluebinder = null;
    /**
     * Raw list handed to the script builder together with primid, bypassing registration.
     */
    private List   alternatedata = null;

    public void setAttribnamekey( String value )
    {
        attribnamekey = value;
    }

    public void setAttribnamedisplay( String value )
    {
        attribnamedisplay = value;
    }

    public void setAllowedvalues( String value )
    {
        allowedvalues = value;
    }

    public void setSetdefvaluebinder( String value )
    {
        setdefvaluebinder = value;
    }

    public void setAlternatedata( List list )
    {
        alternatedata = list;
    }

    public String getAttribnamekey()
    {
        return attribnamekey;
    }

    public String getAttribnamedisplay()
    {
        return attribnamedisplay;
    }

    public String getAllowedvalues()
    {
        return allowedvalues;
    }

    public String getSetdefvaluebinder()
    {
        return setdefvaluebinder;
    }

    public List getAlternatedata()
    {
        return alternatedata;
    }

    /**
     * Clears the four attribute fields assigned here.
     */
    protected void doRelease()
    {
        attribnamekey = null;
        attribnamedisplay = null;
        allowedvalues = null;
        alternatedata = null;
    }

    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {
        String mPrimitiveRefName = null;
        SetDefinitionAssociation primReg = null;
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

        String blockname = getBlockname();
        String primname = getPrimname();
        String primid = getPrimid();
        List keyValuePairs = getAlternatedata();

        // With neither source there is nothing to describe, so only an error script is written.
        if ( ( primname == null ) && (keyValuePairs == null) )
        {
            builder.beginScript();
            String msg = "Set Definition error - neither primname or alternatedata attributes were supplied";
            if (trace.on)
                trace.error(msg);
            builder.invalidValueError( tagHelper.getErrorMsgText( 3031, null ) );
            builder.endScript();
            return;
        }


        if ( keyValuePairs == null )
        {
            if ( primname != null )
            {
                if ( blockname != null )
                {
                    // Block "orders" with primname "status" gives the reference "orders/status".
                    mPrimitiveRefName = blockname + "/" + primname;
                } else {
                    mPrimitiveRefName = primname;
                }
            }

            try
            {
                if ( mPrimitiveRefName != null )
                {
                    // The binder is built just before registration, from the binder class name and
                    // the attribute-name fields.
                    primReg = tagHelper.registerSetDefinition(primBinder,  mPrimitiveRefName, getSetDefBinder(), primid );
                }
            } catch ( CJPrimitiveRegistrationException e )
            {
                builder.beginScript();
                // The error text comes from the exception's own number and parameters, and nothing
                // further is written for this tag.
                builder.invalidValueError( tagHelper.getErrorMsgText( e.getErrorNumber(), e.getErrorMessageParameters() ) );
                builder.endScript();
                return; 
            }

            builder.beginScript();
            builder.appendPrimitiveSetDefinition(primReg);
            builder.endScript();

        } else {
            builder.beginScript();
            // Custom data skips registration and the binder entirely.
            builder.appendCustomSetDef( keyValuePairs, primid );
            builder.endScript();
        }

    }


    /**
     * Returns a binder for the key and display attributes and the allowed-values rule, loading the
     * named binder class when one is given and falling back to SetDefValueBinder.
     */
    private SetDefinitionValueBinder getSetDefBinder()
    {
        SetDefinitionValueBinder setDefBinder = null;

        // A null or empty class name goes straight to the default binder.
        if ( ( setdefvaluebinder != null ) && ( setdefvaluebinder.equals(""))!=true )
        {

            // A name with no dot is taken as a class in the valuebinders package, so "Foo" becomes
            // "com.callazo.green.web.coreaccess.valuebinders.Foo"; the field keeps that full
            // name.
            if ( setdefvaluebinder.indexOf('.') == -1 )
            {
                setdefvaluebinder = "com.callazo.green.web.coreaccess.valuebinders." + setdefvaluebinder;
            }

            try
            {
                setDefBinder = tagHelper.createSetDefinitionValueBinder(setdefvaluebinder);
            } catch ( Exception ex)
            {
                // Any failure to create the named binder is swallowed and leads to the default
                // binder below.
                setDefBinder = null;
            }

        }

        if ( setDefBinder == null )
        {
            setDefBinder = new SetDefValueBinder(NodeAttribute.lookup(this.attribnamekey),NodeAttribute.lookup(this.attribnamedisplay),this.allowedvalues);
        } else {
            // A loaded binder is given the same attributes and rule the default constructor would
            // receive.
            setDefBinder.setAttributeForKey( NodeAttribute.lookup(this.attribnamekey) );
            setDefBinder.setAttributeForDisplay( NodeAttribute.lookup(this.attribnamedisplay) );
            setDefBinder.setAllowedRuleString( this.allowedvalues );
        }

        return setDefBinder;
    }
}
