/*
 * Builds an image-text control. Its four extra attributes are stored by index in the tag helper's
 * parameter array next to the base parameters, and they can be set from a Hashtable by their
 * public names. At lvl5 they are emitted as one ControlImageText script call bound to a
 * single-valued primitive association. If the association cannot be registered, an error script is
 * written instead, and a skip signal writes nothing.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Simple tag for <code>ImageText</code>
 */
public class TagImageText extends TagBase
{
  public static final String PARAMETER_IMAGEDIR = "imagedir";
  public static final String PARAMETER_IMAGEPREFIX = "imageprefix";
  public static final String PARAMETER_IMAGEPOSTFIX = "imagepostfix";
  public static final String PARAMETER_PROCESSVALUE = "processvalue";

  /**
   * These four attributes use slots 9 to 12 of the shared parameter arrays; paramNames is sized
   * from the highest index, giving 13 entries.
   */
  protected static final int INDEX_IMAGEDIR = 9;
  protected static final int INDEX_IMAGEPREFIX = 10;
  protected static final int INDEX_IMAGEPOSTFIX = 11;
  protected static final int INDEX_PROCESSVALUE = 12;

private static String[] paramNames = new String[INDEX_PROCESSVALUE+1];

  static
  {
    BaseTagHelper.initBaseParamNames(paramNames);

    // Runs after initBaseParamNames and sets the four image names at their fixed slots.
    paramNames[INDEX_IMAGEDIR] = PARAMETER_IMAGEDIR;
    paramNames[INDEX_IMAGEPREFIX] = PARAMETER_IMAGEPREFIX;
    paramNames[INDEX_IMAGEPOSTFIX] = PARAMETER_IMAGEPOSTFIX;
    paramNames[INDEX_PROCESSVALUE] = PARAMETER_PROCESSVALUE;
  }

  public TagImageText()
  {
    super();

    // The value array length equals paramNames.length, so each index constant, up to
    // INDEX_PROCESSVALUE, has a slot.
    tagHelper.setParameterValueArray(new String[paramNames.length]);
    setControlinfo("imagetext");
  }

  public void setImagedir(String value){ tagHelper.setParameter(INDEX_IMAGEDIR, value); }
  public void setImageprefix(String value){ tagHelper.setParameter(INDEX_IMAGEPREFIX, value); }
  public void setImagepostfix(String value){ tagHelper.setParameter(INDEX_IMAGEPOSTFIX, value); }
  public void setProcessvalue(String value){ tagHelper.setParameter(INDEX_PROCESSVALUE, value); }

  public String getImagedir(){return tagHelper.getParameter(INDEX_IMAGEDIR); }
  public String getImageprefix(){ return tagHelper.getParameter(INDEX_IMAGEPREFIX); }
  public String getImagepostfix(){ return tagHelper.getParameter(INDEX_IMAGEPOSTFIX); }
  public String getProcessvalue(){ return tagHelper.getParameter(INDEX_PROCESSVALUE); }

  /**
   * A key missing from params yields null, which clears the matching attribute.
   */
  public void setParameters(Hashtable params)
  {
    super.setParameters(params);

    setImagedir((String) params.get(PARAMETER_IMAGEDIR));
    setImageprefix((String) params.get(PARAMETER_IMAGEPREFIX));
    setImagepostfix((String) params.get(PARAMETER_IMAGEPOSTFIX));
    setProcessvalue((String) params.get(PARAMETER_PROCESSVALUE));
  }

  protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
  {
    JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

    SingleValuedAssociation primAssociation;
    try{
      // A registration error becomes an inline script that reports the message. A SkipExpression
      // ends output with no script at all.
      primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, Collections.EMPTY_SET,
                                                               builder);
      }
    catch(CJPrimitiveRegistrationException e){
      builder.beginScript();
      builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(),	e.getErrorMessageParameters()));
      builder.endScript();
      return;
      }
    catch(PrimitiveAssociator.SkipExpression e){
      return;
      }

    builder.beginScript();

    // An uninitialized association first writes its primitive data and records the returned id as
    // the update id, before the control begins.
    if( primAssociation != null && !primAssociation.isInitialized() ){
      String associd = builder.appendPrimitiveCharStr(primAssociation);
      setUpdateid(associd);
      }

    String controlid = getControlid();

    builder.beginControl(controlid, "ControlImageText");

    // Arguments are positional; processvalue is emitted unquoted as a literal, the others as
    // strings.
    builder.addParameterNoComma(getPrimid(), true);
    builder.addParameter(getImagedir(), true);
    builder.addParameter(getImageprefix(), true);
    builder.addParameter(getImagepostfix(), true);
    builder.addParameter(getProcessvalue(), false);
    builder.addParameter(getCategory(), true);

    builder.endControl(controlid);

    builder.endScript();
  }

  /**
   * Drops the helper; every accessor here goes through tagHelper, so none of them works until a
   * new helper is set.
   */
  protected void doRelease()
  {
     tagHelper = null;
  }
}
