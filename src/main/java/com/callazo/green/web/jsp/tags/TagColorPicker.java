/*
 * Renders a colour-picker JSP tag as JavaScript. Attribute values are stored by index in the
 * helper's parameter array, and generateCode_lvl5 fills the remaining slots before feeding that
 * array to two templates. It first resolves the bound primitive, either taking the given id as is
 * or registering the block and name with the binder and requiring a string-typed value; on failure
 * it writes a script error and stops. The primitive's code, the icon markup and the
 * ControlColorPicker template output are each stored back into the array. Basic_JS is then written
 * to the page from that array, and the primitive's updater, if any, receives the same values.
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
import java.util.Hashtable;

public class TagColorPicker
    extends TagBase
{
    private static final CJTrace trace = new CJTrace(TagColorPicker.class);

  // indexes of this tag's parameters, following the base tag's parameters
  protected static final int INDEX_UPIMAGE = 9;
  protected static final int INDEX_DOWNIMAGE = 10;
  protected static final int INDEX_IMAGESWIDTH = 11;
  protected static final int INDEX_IMAGESHEIGHT = 12;
  protected static final int INDEX_UPIMAGEINFO = 13;
  protected static final int INDEX_DOWNIMAGEINFO = 14;
  protected static final int INDEX_CONTROL_CODE = 15;
  protected static final int INDEX_PRIMITIVE_CODE = 16;

  /**
   * Sized to hold the base names plus the eight names set below. Names and values share indexes,
   * so each name must sit in the slot its getter and setter use.
   */
  private static String [] paramNames = new String[17];

  static
  {
    BaseTagHelper.initBaseParamNames(paramNames);
    paramNames[INDEX_UPIMAGE] = "upimage";
    paramNames[INDEX_DOWNIMAGE] = "downimage";
    paramNames[INDEX_IMAGESWIDTH] = "imageswidth";
    paramNames[INDEX_IMAGESHEIGHT] = "imagesheight";
    paramNames[INDEX_UPIMAGEINFO] = "upimageinfo";
    paramNames[INDEX_DOWNIMAGEINFO] = "downimageinfo";
    paramNames[INDEX_CONTROL_CODE] = "controlcode";
    paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
  }

    /**
     * Both engineers are built lazily on first use and then shared by every instance, so the
     * template read at that moment serves all later tags.
     */
    private static OutputEngineer jsEngineer;
    private static OutputEngineer controlEngineer;

    public TagColorPicker()
    {
        // Each instance gets its own value array, with one slot per entry in paramNames.
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("colorpicker");
    }

    public void setUpimg(String val)
    {
        tagHelper.setParameter(INDEX_UPIMAGE, val);
    }

    public void setDnimg(String val)
    {
        tagHelper.setParameter(INDEX_DOWNIMAGE, val);
    }

    public void setIconwidth(String val)
    {
        tagHelper.setParameter(INDEX_IMAGESWIDTH, val);
    }

    public void setIconheight(String val)
    {
        tagHelper.setParameter(INDEX_IMAGESHEIGHT, val);
    }

    public String getUpimg()
    {
        return tagHelper.getParameter(INDEX_UPIMAGE);
    }

    public String getDnimg()
    {
        return tagHelper.getParameter(INDEX_DOWNIMAGE);
    }

    public String getIconwidth()
    {
        return tagHelper.getParameter(INDEX_IMAGESWIDTH);
    }

    public String getIconheight()
    {
        return tagHelper.getParameter(INDEX_IMAGESHEIGHT);
    }

  /**
   * The four private setters fill slots that are derived during code generation rather than taken
   * from tag attributes.
   */
  private void setUpimginfo(String val)
    {
        tagHelper.setParameter(INDEX_UPIMAGEINFO, val);
    }

  private void setDownimginfo(String val)
    {
        tagHelper.setParameter(INDEX_DOWNIMAGEINFO, val);
    }

  private void setControlCode(String val)
    {
        tagHelper.setParameter(INDEX_CONTROL_CODE, val);
    }

  private void setPrimitiveCode(String val)
    {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, val);
    }

    private String getUpimginfo()
    {
        return tagHelper.getParameter(INDEX_UPIMAGEINFO);
    }

    private String getDownimginfo()
    {
        return tagHelper.getParameter(INDEX_DOWNIMAGEINFO);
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
    public void setParameters(Hashtable params)
    {
        super.setParameters(params);
        // Keys are the parameter names, not the setter names: for example, setUpimg reads the
        // "upimage" entry. A missing key passes null on.
        setUpimg((String) params.get("upimage"));
        setDnimg((String) params.get("downimage"));
        setIconwidth((String) params.get("imageswidth"));
        setIconheight((String) params.get("imagesheight"));
        setUsercategory((String) params.get("usercategory"));
    }

    @Override
    protected void generateCode_lvl5(Writer out, PrimitiveBinder primBinder)
    {
        String idOfPrimitive = null;
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder jsbuilder = new JavaScriptCodeBuilder(out);
        String blockname = getBlockname();
        String primname = getPrimname();
        String primid = getPrimid();
        // A bare id with no name is used as is and registration is skipped. No association then
        // exists, so the primitive code slot is set empty and no updater is fed.
        if (primname == null && primid != null)
        {
            idOfPrimitive = primid;
        } else
        {
            try
            {
                // A registration error becomes a script-side error message and no control is
                // written. A SkipExpression ends output silently.
                primAssociation = tagHelper.registerPrimitive(primBinder, blockname, primname, primid, getValuebinderObject());
            }
            catch (CJPrimitiveRegistrationException e)
            {
                jsbuilder.beginScript();
                jsbuilder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                jsbuilder.endScript();
                return;
            }
            catch (PrimitiveAssociator.SkipExpression e)
            {
                return;
            }

            // Only associations whose value type maps to PrimitiveString are accepted. Any other
            // type gets error 3008, which names the block, the primitive and the control kind.
            if (jsbuilder.getPrimitiveType(primAssociation.getValueType()) != "PrimitiveString")
            {
                String msg = "Expression constructed from: " + blockname + " and primname: " + primname +
                    " evaluates to the wrong primitive type for a " + getControlinfo() + " control";
                if (trace.on)
                    trace.error(msg);
                jsbuilder.beginScript();
                jsbuilder.invalidValueError(tagHelper.getErrorMsgText(3008,
                        new String[]{blockname, primname, getControlinfo()}));
                jsbuilder.endScript();
                return;
            }
            idOfPrimitive = primAssociation.getId();
        }
        setPrimid(idOfPrimitive);
        if (primAssociation == null)
            setPrimitiveCode("");
        else
        {
            // The primitive's code is captured in memory rather than written to the page, so it
            // can become a template parameter. The value returned by the append is kept as the
            // update id.
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            setUpdateid(primBuilder.appendPrimitiveCharStr(primAssociation));
            setPrimitiveCode(primWriter.toString());
        }

        // Icon markup is built only for images that were given. Width and height are passed as
        // found, possibly null.
        if (getUpimg() != null)
            setUpimginfo(JavaScriptCodeBuilder.buildIcon(getUpimg(), getIconwidth(), getIconheight()));

        if (getDnimg() != null)
            setDownimginfo(JavaScriptCodeBuilder.buildIcon(getDnimg(), getIconwidth(), getIconheight()));
        try
        {
            // The control template is generated first and its output stored in its slot. Because
            // Basic_JS is made from the same array, its output includes the control code.
            if (controlEngineer == null)
                controlEngineer = new OutputEngineer(getTemplate("ControlColorPicker"), paramNames);
            controlEngineer.setIsFunction(true);
            String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
            setControlCode(controlCode);
            if (jsEngineer == null)
                jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
            jsEngineer.generateOutput(tagHelper.getParameterValueArray(), out);
            // The updater receives the values only after every slot is filled. An update id
            // without an association is only traced.
            if (getUpdateid() != null)
            {

                if (primAssociation == null)
                {
                    if (trace.on)
                        trace.error("Could not find primitive association containing updater " + getUpdateid());
                } else
                {
                    primAssociation.retrieveUpdater(getUpdateid()).setParameterValues(tagHelper.getParameterValueArray());
                    tagHelper.attachVariableState(pageContext, primAssociation, primBinder, out);
                }
            }
        }
        catch (OutputEngineeringException oee)
        {
            // Template errors carry their own error number and parameters, which are shown as a
            // script error in place of the control.
            jsbuilder.beginScript();
            jsbuilder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
            jsbuilder.endScript();
        }
        catch (Exception ex)
        {
            // Any other failure is traced and reported with error 3025, which names the control
            // kind.
            jsbuilder.beginScript();
            String msg = "Failure in : " + getControlinfo() + "control - " + ex.toString();
            if (trace.on)
                trace.error(msg);
            jsbuilder.invalidValueError(tagHelper.getErrorMsgText(3025,
                    new String[]{getControlinfo()}));
            jsbuilder.endScript();
        }
    }

    @Override
    protected void doRelease()
      {
    // Drops this tag's reference to the helper and the parameter values it holds.
    tagHelper = null;
  }
}
