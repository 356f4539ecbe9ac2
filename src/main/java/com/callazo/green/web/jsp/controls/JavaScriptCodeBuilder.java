package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.xml.ValueTemplate;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.ExpressionAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.CcnTableValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeNumberRestriction;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeSetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class JavaScriptCodeBuilder extends ControlDataAccessHelper
{
  private static final CJTrace trace = new CJTrace(JavaScriptCodeBuilder.class);
  private Writer jsCodeWriter = null;
  static final String jsNullStr = "null";
  static final String jsBeginScript = "<SCRIPT>";
  static final String jsEndScript = "</SCRIPT>";
  static final String newLine = "\n";
  static final String quote = "\"";

  public static final String PRIMITIVE_BITSTRING_TERSE = "pBS";
  public static final String PRIMITIVE_BOOLEAN_TERSE = "pBl";
  public static final String PRIMITIVE_STRING_TERSE = "pS";
  public static final String PRIMITIVE_DATE_TERSE = "pD";
  public static final String PRIMITIVE_NUMBER_TERSE = "pN";
  public static final String PRIMITIVE_ENUM_TERSE = "pE";
  public static final String PRIMITIVE_OBJID_TERSE = "pBOID";
  public static final String PRIMITIVE_OCTETSTRING_TERSE = "pOS";
  public static final String PRIMITIVE_TIME_TERSE = "pT";
  public static final String PRIMITIVE_SET_DEFINITION_TERSE = "pSD";
  public static final String PRIMITIVE_DATA_TABLE_TERSE = "pDT";

  private static final String GETPRIMVALUE_BEGIN = "Pb.find(\"";
  private static final String GETPRIMVALUE_END = "\").ev()";
  private static final String GETCHARVALUE_END = "\").evn()";

  private static final String PRIMITIVE_EXPR = "Pe";

  public JavaScriptCodeBuilder(Writer writer) {
    this.jsCodeWriter = writer;
  }

  public void beginControl(String controlId, String controlType) {
    if(controlId != null) {
      append(newLine);
      append("var ");
      append(controlId);
      append(" = new ");
      append(controlType);
      append("(");
    }
    else {
      append(newLine);
      append("new ");
      append(controlType);
      append("(");
    }
  }

  /**
   * With an id, the constructor ends as a var statement and the element is appended through the
   * variable. Without one, the append call is chained directly onto the new expression.
   */
  public void endControl(String controlId) {
    if(controlId != null) {
      append(")");
      endStatement();
      append(controlId);
    }
    else{
      append(")");
    }
    // The verbose and terse method names must match what the client script library defines for the
    // chosen output mode.
    append(BaseTagHelper.verboseCode ? ".appendElementTo(document.body)" : ".aet(document.body)");
    endStatement();
  }

  public void invalidValueError(String message) {
    // The message is escaped because it is placed inside a single-quoted script string.
    append(newLine + "throw new CJException.InvalidValue('" + CJIO.js(message) + "');" + newLine);
  }

  /**
   * Generates Javascript code for any type of Primitive.
   * @param   primReg       reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendAnyPrimitive(SingleValuedAssociation primReg, PrimitiveBinder binder)
  throws CJPrimitiveRegistrationException
  {
    return appendAnyPrimitive(primReg, binder, false, null);
  }

  /**
   * Generates Javascript code for any type of Primitive.
   * @param   primReg       reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendAnyPrimitive(SingleValuedAssociation primReg, PrimitiveBinder binder, boolean allowDuplicates, String altValue)
  throws CJPrimitiveRegistrationException
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendAnyPrimitive passed node with expression:" + primReg.getExpression());
    }

    // The numeric value-type codes pick the generator. Codes 3 through 6 all share the number
    // path, and any code not listed falls back to the character string generator.
    switch(primReg.getValueType()) {
       case 1:
         ctrlid = appendPrimitiveBoolean(primReg, allowDuplicates, altValue);
         break;
       case 2:
         ctrlid = appendPrimitiveBitStr(primReg, allowDuplicates, altValue);
         break;
       case 3:
       case 4:
       case 5:
       case 6:
         ctrlid = appendPrimitiveNumber(primReg, allowDuplicates, altValue);
         break;
       case 7:
         ctrlid = appendPrimitiveOctetStr(primReg, allowDuplicates, altValue);
         break;
       case 8:
         ctrlid = appendPrimitiveCharStr(primReg, allowDuplicates, altValue);
         break;
      case 9:
         // Enum primitives need a PrimitiveAssociation so a set definition can be registered from
         // its node. Any other association type fails at runtime here.
         if (!(primReg instanceof PrimitiveAssociation)){
           if(trace.general) trace.error("Enum type used without PrimitiveAssociation");
           throw new CJRuntimeException("Currently set definitions must come from nodes using PrimitiveAssociation");
         }
         SetDefinitionAssociation setDefReg = registerSetDefinition(binder, (PrimitiveAssociation)primReg, null, null);

         ctrlid = appendPrimitiveEnum(primReg, setDefReg, allowDuplicates, altValue);
         break;
      case 10:
         ctrlid = appendPrimitiveDate(primReg, allowDuplicates, altValue);
         break;
      case 11:
         ctrlid = appendPrimitiveTime(primReg, allowDuplicates, altValue);
         break;
      case 12:
         ctrlid = appendPrimitiveBacnetOID(primReg, allowDuplicates, altValue);
         break;
      case 15:
          // Data tables take no altValue, and their generator registers no updater and always
          // returns null as the control id.
          ctrlid = appendPrimitiveDataTable(primReg, allowDuplicates);
          break;
       default:
         ctrlid = appendPrimitiveCharStr(primReg, allowDuplicates, altValue);
    }
    return ctrlid;

  }

  /**
   * Generates Javascript code for any type of Primitive using the given set definition.
   * @param   primReg       reference to the node in the core tree
   * @param  setDefReg      reference to the set definition
   * @return  primId        the id of the just-generated primitive
   */
  public String appendAnyPrimitiveWithSetDef(SingleValuedAssociation primReg, SetDefinitionAssociation setDefReg)
  throws CJPrimitiveRegistrationException
  {
    return appendAnyPrimitiveWithSetDef(primReg, setDefReg, false, null);
  }

  /**
   * Generates Javascript code for any type of Primitive using the given set definition.
   * @param   primReg       reference to the node in the core tree
   * @param  setDefReg      reference to the set definition
   * @return  primId        the id of the just-generated primitive
   */
  public String appendAnyPrimitiveWithSetDef(SingleValuedAssociation primReg, SetDefinitionAssociation setDefReg, boolean allowDuplicates, String altValue)
  throws CJPrimitiveRegistrationException
  {
    String ctrlid = null;

    // A set definition whose binder has no core node is written as a plain script array, and only
    // once, guarded by its initialized flag. The primitive itself is then generated with a null
    // binder.
    if(setDefReg != null && setDefReg.getSetDefinitionValueBinder() instanceof NoCoreNodeSetDefinitionValueBinder){
      String id = ((Association)setDefReg).getId();
      if (((Association)setDefReg).isInitialized() == false){
        appendCustomSetDef(((NoCoreNodeSetDefinitionValueBinder)setDefReg.getSetDefinitionValueBinder()).getKeyValuePairs(setDefReg), id);
        ((Association)setDefReg).setInitialized();
      }
      ctrlid = appendAnyPrimitive(primReg, null, allowDuplicates, altValue);
    }
    else if (primReg.getValueType() == 9){
      ctrlid = appendPrimitiveEnum(primReg, setDefReg, allowDuplicates, altValue);
    }
    else{
      appendPrimitiveSetDefinition(setDefReg);
      ctrlid = appendAnyPrimitive(primReg, null, allowDuplicates, altValue);
    }

    return ctrlid;
  }

  /**
   * Generates Javascript code for a bitstring Primitive.
   * @param   primReg       reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveBitStr(SingleValuedAssociation primReg)
  {
    return appendPrimitiveBitStr(primReg, false, null);
  }

  /**
   * Generates Javascript code for a bitstring Primitive.
   * @param   primReg       reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveBitStr(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveBitStr passed node with expression" + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    // Once an association has been initialized, later calls return the updater id without emitting
    // a second constructor, so each primitive is written only once per script.
    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveMaxBits = null;
    String primitiveValue = primReg.getLastValue();

    if(primReg instanceof PrimitiveAssociation){
      // The node is cast to CoreBitStringNode only when the value type is 2 and the value
      // attribute is in use. Any other combination leaves maxBits as null.
      if(((PrimitiveAssociation)primReg).usesValueAttr() && primReg.getValueType() == 2) {
        CoreBitStringNode node = (CoreBitStringNode)((PrimitiveAssociation)primReg).getNode();
        if(node.hasMaxBits()) {
          primitiveMaxBits = Integer.toString(node.getMaxBits());
        }
      }
    }

    beginPrimitive(BaseTagHelper.verboseCode ? "PrimitiveBitString" : "pBS");

    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      addParameter(primitiveValue, true);
    }
    else{
      addParameter(altValue, false);
    }

    // The constructor arguments are positional. These placeholders keep maxBits in its slot, so
    // the client-side constructor signature and this order have to change together.
    addParameter(null, false);
    addParameter(primitiveMaxBits, false);
    addParameter(null, false);

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    // The trailing allowDuplicates argument is written only when it is true. When it is false it
    // is omitted entirely, not sent as false.
    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for a boolean Primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveBoolean(SingleValuedAssociation primReg)
  {
    return appendPrimitiveBoolean(primReg, false, null);
  }

  /**
   * Generates Javascript code for a boolean Primitive.
   * @param primReg     reference to the node in the core tree
   * @param allowDuplicates  whether allow duplicates at this time
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveBoolean(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveBoolean passed node with expression:" + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveValue = primReg.getLastValue();

    if(primitiveValue != null && primitiveValue.length() == 0){
      primitiveValue = null;
    }

    beginPrimitive(BaseTagHelper.verboseCode ? "PrimitiveBoolean" : "pBl");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      addParameter(primitiveValue, true);
    }
    else{
      addParameter(altValue, false);
    }

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for a character string Primitive.
   * @param   primReg       reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveCharStr(SingleValuedAssociation primReg)
  {
    return appendPrimitiveCharStr(primReg, false, null);
  }

  /**
   * Generates Javascript code for a character string Primitive.
   * @param   primReg       reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveCharStr(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveCharStr passed node with expression:" + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveCharSet = null;
    String primitiveMaxLength = null;

    String primitiveValue = primReg.getLastValue();

    if(primReg instanceof PrimitiveAssociation) {
      PrimitiveAssociation primRegAssoc = (PrimitiveAssociation)primReg;

      // Max length and charset come from the node only for string-typed nodes that use the value
      // attribute. Attribute-based associations take their length from the attribute instead.
      if(primRegAssoc.usesValueAttr() && primRegAssoc.getValueType() == 8){
        CoreNode node = primRegAssoc.getNode();
        if(node instanceof CoreStringNode){
          CoreStringNode stringNode = (CoreStringNode)node;
          if(stringNode.hasMaxLength()) {
            primitiveMaxLength = "" + stringNode.getMaxLength();
          }

          if(stringNode.hasCharSet()){
            primitiveCharSet = stringNode.getCharSet();
          }
        }
      }
      else if(!primRegAssoc.usesValueAttr()){
        NodeAttribute nodeAttribute = primRegAssoc.getAttribute();
        // When no max length is set, this always yields a string rather than null.
        primitiveMaxLength = "" + nodeAttribute.getMaxLength();
      }
    }
    else if(!(primReg instanceof PrimitiveAssociation)){
      ValueBinder vb = primReg.getValueBinder();
      if(vb instanceof CcnTableValueBinder){
        primitiveMaxLength = ((CcnTableValueBinder)vb).getSize(primReg);
      }
    }

    beginPrimitive(BaseTagHelper.verboseCode ? "PrimitiveString" : "pS");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      addParameter(primitiveValue, true);
    }
    else{
      addParameter(altValue, false);
    }

    addParameter(primitiveMaxLength, false);
    addParameter(primitiveCharSet, true);

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for a datatable Primitive.
   * @param primReg        reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveDataTable(SingleValuedAssociation primReg)
  {
    return appendPrimitiveDataTable(primReg, false);
  }

  /**
   * Generates Javascript code for a data table Primitive.
   * @param primReg        reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveDataTable(SingleValuedAssociation primReg, boolean allowDuplicates)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveDataTable passed node with expression:" + primReg.getExpression());
    }

    String primitiveValue = primReg.getLastValue();

    beginPrimitive(BaseTagHelper.verboseCode ? "PrimitiveDataTable" : "pDT");

    addParameterNoComma(primReg.getId(), true);

    if (primitiveValue != null) {
      addParameter(primitiveValue, true);
    } else {
      addParameter(null, false);
    }

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for a date Primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveDate(SingleValuedAssociation primReg)
  {
    return appendPrimitiveDate(primReg, false, null);
  }

  /**
   * Generates Javascript code for a date Primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveDate(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveDate passed node with expression:" + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveValue = primReg.getLastValue();

    if(primitiveValue != null && primitiveValue.length() == 0){
      primitiveValue = null;
    }

    beginPrimitive("PrimitiveDate");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      addParameter(primitiveValue, true);
    }
    else{
      addParameter(altValue, false);
    }

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for a number Primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveNumber(SingleValuedAssociation primReg)
  {
    return appendPrimitiveNumber(primReg, false, null);
  }

  /**
   * Generates Javascript code for a number Primitive.
   * @param primReg        reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveNumber(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail) {
      trace.info("appendPrimitiveNumber passed node with expression: " + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveMaximum = null;
    String primitiveMinimum = null;
    String primitiveResNum = null;
    String primitiveResDenom = null;
    String primitiveResTolerance = null;
    String primitivePrecision = null;

    NumberRestrictions restrictions = null;
    String primitiveValue = primReg.getLastValue();

    if(DataType.isNumericDataType(primReg.getValueType())) {

      if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
        CoreNode node = ((PrimitiveAssociation)primReg).getNode();
        restrictions = getNumberRestrictions(node);
      }
      else if(!(primReg instanceof PrimitiveAssociation)){
        ValueBinder vb = primReg.getValueBinder();
        if(vb instanceof NoCoreNodeNumberRestriction){
          restrictions = ((NoCoreNodeNumberRestriction)vb).getRestrictions(primReg);
        }
      }

      if(restrictions != null) {
        primitiveMaximum = restrictions.primitiveMaximum;
        primitiveMinimum = restrictions.primitiveMinimum;
        primitiveResNum = restrictions.primitiveResNum;
        primitiveResDenom = restrictions.primitiveResDenom;
        primitiveResTolerance = restrictions.primitiveResTolerance;
        primitivePrecision = restrictions.primitivePrecision;
      }
    }

    // The trim runs before the empty check, so a value that is empty after trimming is still sent
    // as null.
    primitiveValue = trimLeadingZeros(primitiveValue);
    if(primitiveValue != null && primitiveValue.length() == 0){
      primitiveValue = null;
    }

    beginPrimitive(BaseTagHelper.verboseCode ? "PrimitiveNumber" : "pN");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      // Unlike the other primitive types, the number value is written unquoted, so the last value
      // must already be a valid script numeric literal or null.
      addParameter(primitiveValue, false);
    }
    else{
      addParameter(altValue, false);
    }

    addParameter(primitiveMinimum, false);
    addParameter(primitiveMaximum, false);
    addParameter(primitiveResNum, false);
    addParameter(primitiveResDenom, false);
    addParameter(primitiveResTolerance, false);
    addParameter(primitivePrecision, false);

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Strips redundant leading zeros from a value, keeping one only when no digit follows it.
   */
  private String trimLeadingZeros(String primitiveValue) {
    if (primitiveValue == null)
      return primitiveValue;

    // Counts only the zeros at the very start of the string. For example "0007" gives a count of
    // 3, and substring(3) returns "7".
    long count = primitiveValue.chars().takeWhile(c -> c == '0').count();

    // Zero or one leading zero is left alone, so "0" and "0.5" pass through unchanged. Only runs
    // of two or more are removed, keeping a single zero only when no digit follows the run.
    if (count > 1) {
      int idx = (int) count;
      if (idx == primitiveValue.length() || !Character.isDigit(primitiveValue.charAt(idx))) {
        idx--; // keep back one leading zero
      }
      return primitiveValue.substring(idx);
    }

    return primitiveValue;
  }

  /**
  * Generates Javascript code for an Enum primitive.
  * @param primReg    reference to the node in the core tree
  * @param setDefReg  reference to the set definition
  * @return  primId        the id of the just-generated primitive
  */
  public String appendPrimitiveEnum(SingleValuedAssociation primReg, SetDefinitionAssociation setDefReg)
  throws CJPrimitiveRegistrationException
  {
      return appendPrimitiveEnum(primReg, setDefReg, false, null);
  }

  /**
  * Generates Javascript code for an Enum primitive.
  * @param primReg    reference to the node in the core tree
  * @param setDefReg  reference to the set definition
  * @return  primId        the id of the just-generated primitive
  */
  public String appendPrimitiveEnum(SingleValuedAssociation primReg, SetDefinitionAssociation setDefReg, boolean allowDuplicates, String altValue)
  throws CJPrimitiveRegistrationException
  {
    String primitiveAllowed = null;
    String setDefName = null;
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveEnum passed node with expression: " + primReg.getExpression());
    }

    // The set definition is emitted before the updater check and before the early return, so it is
    // written even when this primitive was already initialized. The set definition guards itself
    // against being written twice.
    appendPrimitiveSetDefinition(setDefReg);

    // setDefReg must not be null here. Although appendPrimitiveSetDefinition accepts null, this
    // call dereferences it.
    setDefName = ((Association)setDefReg).getId();

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveValue = primReg.getLastValue();

    if(primitiveValue != null && primitiveValue.length() == 0){
      primitiveValue = null;
    }

    if ((primReg instanceof PrimitiveAssociation) && ((PrimitiveAssociation)primReg).usesValueAttr() && primReg.getValueType() == 9) {
      CoreNode primNode = ((PrimitiveAssociation)primReg).getNode();
      // Nodes of type 417 skip the cast to CoreEnumeratedNode, so they never get an allowed-values
      // rule.
      if(primNode.getNodeType() != 417){
        CoreEnumeratedNode node = (CoreEnumeratedNode)((PrimitiveAssociation)primReg).getNode();
        if(node.hasAllowed()){
          primitiveAllowed = node.getAllowed();
          // The allowed rule is pushed into the set definition's binder as well as sent to the
          // client, so the server-side binder follows the same restriction.
          setDefReg.getSetDefinitionValueBinder().setAllowedRuleString(primitiveAllowed);
        }
      }
    }

    beginPrimitive("PrimitiveEnum");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      addParameter(primitiveValue, true);
    }
    else{
      addParameter(altValue, false);
    }

    addParameter(setDefName, true);
    addParameter(primitiveAllowed, true);

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for a bacnet object id primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveBacnetOID(SingleValuedAssociation primReg)
  {
    return appendPrimitiveBacnetOID(primReg, false, null);
  }

  /**
   * Generates Javascript code for a bacnet object id primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveBacnetOID(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveBacnetOID passed node with expression" + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveValue = primReg.getLastValue();

    if(primitiveValue != null && primitiveValue.length() == 0){
      primitiveValue = null;
    }

    beginPrimitive("PrimitiveBacnetOID");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      addParameter(primitiveValue, true);
    }
    else{
      addParameter(altValue, false);
    }

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for an octet string Primitive.
   * @param primReg        reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveOctetStr(SingleValuedAssociation primReg)
  {
    return appendPrimitiveOctetStr(primReg, false, null);
  }

  /**
   * Generates Javascript code for an octet string Primitive.
   * @param primReg        reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveOctetStr(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveOctetStr passed node with expression: " + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveMaxLength = null;
    String primitiveValue = primReg.getLastValue();

    if(primitiveValue != null && primitiveValue.length() == 0){
      primitiveValue = null;
    }

    if(primReg instanceof PrimitiveAssociation){
      if(((PrimitiveAssociation)primReg).usesValueAttr() && primReg.getValueType() == 7) {
        CoreOctetStringNode node = (CoreOctetStringNode)((PrimitiveAssociation)primReg).getNode();

        if(node.hasMaxLength()) {
          primitiveMaxLength = Integer.toString(node.getMaxLength());
        }
      }
    }

    beginPrimitive(BaseTagHelper.verboseCode ? "PrimitiveOctetString" : "pOS");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      // This re-reads the last value instead of using primitiveValue, so an empty string is sent
      // as "" rather than null.
      addParameter(primReg.getLastValue(), true);
    }
    else{
      addParameter(altValue, false);
    }

    addParameter(primitiveMaxLength, false);

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates Javascript code for a time Primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveTime(SingleValuedAssociation primReg)
  {
    return appendPrimitiveTime(primReg, false, null);
  }

  /**
   * Generates Javascript code for a time Primitive.
   * @param primReg    reference to the node in the core tree
   * @return  primId        the id of the just-generated primitive
   */
  public String appendPrimitiveTime(SingleValuedAssociation primReg, boolean allowDuplicates, String altValue)
  {
    String ctrlid = null;

    if(trace.detail){
      trace.info("appendPrimitiveTime passed node with expression: " + primReg.getExpression());
    }

    //Register an updater for this primitive; its id is the control id
    if(allowDuplicates == false){
      ctrlid = primReg.addUpdater(new ScriptableUpdater());
    }

    if (primReg.isInitialized()) {
      return ctrlid;
    }

    //If in an iterator, it must refresh every time
    if(allowDuplicates == false){
      primReg.setInitialized();
    }

    String primitiveValue = primReg.getLastValue();

    if(primitiveValue != null && primitiveValue.length() == 0){
      primitiveValue = null;
    }

    beginPrimitive("PrimitiveTime");
    addParameterNoComma(primReg.getId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);

    if(altValue == null){
      addParameter(primitiveValue, true);
    }
    else{
      addParameter(altValue, false);
    }

    if(primReg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primReg).usesValueAttr()) {
      addParameter(((PrimitiveAssociation)primReg).getNode().getAttribute(CoreNode.ALLOWNULL), false);
    }
    else{
      addParameter(null, false);
    }

    if(allowDuplicates){
      addParameter("" + allowDuplicates, false);
    }

    endPrimitive();

    return ctrlid;
  }

  /**
   * Generates the JavaScript code for setting up a Set Definition object.
   * @param setDefRegObj  SetDefinitionAssociation to get data from
   */
    public void appendPrimitiveSetDefinition(SetDefinitionAssociation setDefRegObj) {
    if(setDefRegObj == null) {
      if(trace.detail) trace.info("appendPrimitiveSetDefinition passed null; returning");
      return;
    }

    CoreSetDefinitionAssociation setDefReg = (CoreSetDefinitionAssociation)setDefRegObj;

    // The initialized flag is set before the children check, so a set definition with no children
    // is never retried and no constructor is emitted for it.
    if(setDefReg.isInitialized()) {
      return;
    }
    setDefReg.setInitialized();

    //Register an updater for this set definition
    setDefReg.addUpdater(new SetDefUpdater());

    if(trace.detail){
      trace.info("appendPrimitiveSetDefinition passed node named " + setDefReg.getNode().getReferenceName());
    }

    List setDefList = setDefReg.getNode().getSortedChildren();
    if(setDefList == null) {
      if(trace.detail) trace.info("appendPrimitiveSetDefinition passed association named " + setDefReg.getNode().getReferenceName() + " that does not have children; returning");
      return;
    }

    String setDefinitionArray = SetDefUpdater.createSetDefArray(setDefReg);

    append(BaseTagHelper.verboseCode ? newLine + "new PrimitiveSetDefinition(" : newLine + "new pSD(");
    addParameterNoComma(setDefReg.getId(), true);
    addParameter("false", false);
    addParameter(setDefinitionArray, false);
    append(");" + newLine);
  }

  /**
   * Generates Javascript code for an XML primitive and its extended values.
   */
   public void appendPrimitiveXml(Association primReg, AbstractDataSource xmlDatasource) {
    if(primReg == null){
      return;
    }

    if(trace.detail){
      trace.info("appendPrimitiveXml assoc.=" + primReg);
    }

    if(primReg.isInitialized()){
      return;
    }

    // The flag is set and the updater registered before any script is written, so a later call for
    // the same association emits nothing.
    primReg.setInitialized();

    primReg.addUpdater(new XmlUpdater());

    append("\nnew PrimitiveXml(");
    addParameterNoComma(xmlDatasource.getDatasourceId(), true);
    addParameter(Boolean.toString(primReg.isWritable()), false);
    addParameter(xmlDatasource.getXmlUrl(), true);

    // The two null xpath placeholders are needed only to move maxRows into its fourth argument
    // position. Without maxRows the call ends after the URL.
    if(xmlDatasource.hasMaxRows()){
      addParameter(null, true); //xpath
      addParameter(null, true); //xpath for ToolTip
      addParameter("" + xmlDatasource.getMaxRows(), true);
    }

    append(");\n");

    if(xmlDatasource.getValueDefinition() != null) {
      appendPrimitiveXmlExtendedValues(xmlDatasource.getValueDefinition(), xmlDatasource.getDatasourceId(), primReg.isWritable());
    }
   }

  /**
   * Walks the template recursively. For each node-bound value it emits a page-local primitive,
   * marks it as dependent, and registers it as an extended primitive of its enclosing template.
   * Nested XmlTemplates are descended into whether or not they are node-bound themselves.
   */
  private void appendPrimitiveXmlExtendedValues(XmlTemplate xmlTemplate, String rootId, boolean forceReadonly) {
    Iterator iterator = xmlTemplate.getUniqueValues().iterator();
    while(iterator.hasNext()){
      ValueTemplate xmlOrValueTemplate = (ValueTemplate)iterator.next();
      if(xmlOrValueTemplate.isNodeBound()) {
        beginPrimitive(xmlOrValueTemplate.getPrimType());
        addParameterNoComma(xmlOrValueTemplate.getPrimId(), true);
        // Despite its name, forceReadonly is given the association's writable flag, and that flag
        // is what is sent as the writable argument.
        addParameter(String.valueOf(forceReadonly), false);

        if(xmlOrValueTemplate instanceof XmlTemplate) {
          // The null argument fills the value slot so that the root id or set definition id lands
          // in the following position.
          addParameter(null,	false);
          addParameter(rootId,	true);
        }
        else if(xmlOrValueTemplate.getSetdefId() != null && "PrimitiveEnum".equals(xmlOrValueTemplate.getPrimType())) {
          addParameter(null,	false);
          addParameter(xmlOrValueTemplate.getSetdefId(),	true);
        }

        endPrimitive();
        append(".setPageLocal(true);" + newLine);

        //Add a dependency between the parent and child:
        append("PrimitiveBase.findPrimitive(\"" + xmlOrValueTemplate.getPrimId() + "\")");
        append(".setDependent(true);" + newLine);

        //the !xml node is a dependent of this primitive
        append("PrimitiveBase.findPrimitive(\"" + xmlTemplate.getPrimId() + "\")");
        append(".addExtendedPrim(");
        addParameterNoComma(xmlOrValueTemplate.getPrimId(), true);
        addParameter(String.valueOf(xmlOrValueTemplate.isNodeBound()), false);
        append(");" + newLine);
      }

      if(xmlOrValueTemplate instanceof XmlTemplate) {
        appendPrimitiveXmlExtendedValues((XmlTemplate)xmlOrValueTemplate, rootId, forceReadonly);
      }
    }
  }

  /**
   * Generates the Javascript code for registering an expression.
   * @param   binder         - binder passed from container
   * @param   blockName      - name of the block that is calling registerPrimitive in the
   * case where there have been BlockDefinitions
   * @param   expressionString - expression string
   * @param  expressionId - id to use for the expression. May be null
   * @return ExpressionAssociation
   */
  public ExpressionAssociation appendPrimitiveExpression(PrimitiveBinder binder, String blockName, String expressionString, String expressionId)
  throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
  {
    return appendPrimitiveExpression(binder, blockName, expressionString, expressionId, false);
  }

  /**
   * Generates the Javascript code for registering an expression.
   * @param   binder          - binder passed from container
   * @param   blockName       - name of the block that is calling registerPrimitive in the
   * case where there have been BlockDefinitions
   * @param   expressionString - expression string
   * @param   expressionId    - id to use for the expression. May be null
   * @param   allowNull       - whether to allow the evaluation to be null
   * @return ExpressionAssociation
   */
  public ExpressionAssociation appendPrimitiveExpression(PrimitiveBinder binder,
                                                         String blockName,
                                                         String expressionString,
                                                         String expressionId,
                                                         boolean allowNull)
  throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
  {
    return appendPrimitiveExpression(binder, blockName, expressionString, expressionId, allowNull, null);
  }

  /**
   * Generates the Javascript code for registering an expression.
   * @param  binder            - binder passed from container
   * @param  blockName         - name of the block that is calling registerPrimitive in the
   * case where there have been BlockDefinitions
   * @param  expressionString  - expression string
   * @param  expressionId      - id to use for the expression. May be null
   * @param  allowNull         - whether to allow the evaluation to be null
   * @return ExpressionAssociation
   */
  public ExpressionAssociation appendPrimitiveExpression(PrimitiveBinder binder,
                                                         String blockName,
                                                         String expressionString,
                                                         String expressionId,
                                                         boolean allowNull,
                                                         ValueBinder valueBinder)
  throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
  {
    if(expressionString != null && !expressionString.equals("")){
      String primId = null;

      HashSet dependants = new HashSet();
      ExpressionParser parser = new ExpressionParser(expressionString, ExpressionParser.primitiveExpressionRegEx);

      // An expression the parser could not fully tokenize is rejected rather than being compiled
      // with parts missing.
      if(parser.getMissedCharacterCount() > 0){
        if(trace.on) trace.error("Problem with expression: " + expressionString + ".  Missed character count > 0");
        throw new CJPrimitiveRegistrationException(3007, new String[] {expressionString});
      }

      // Enable expressions whose id starts with "enable_root" and whose text starts with "$$" are
      // compiled normally even when they name a single page-local primitive, instead of taking the
      // shortcut below.
      Boolean isEnableDisableSinglePageLocalPrimitive = (expressionId != null) &&
                                            expressionId.startsWith("enable_root") &&
                                            expressionString.startsWith("$$");
      if(parser.isSinglePageLocalPrimitive() && !isEnableDisableSinglePageLocalPrimitive){
        String expr = parser.getExpression();
        // Strips the two-character delimiters on each side of a lone page-local reference. For
        // example "$$ab$$" becomes "ab", which is reused as the id, and no script is emitted.
        String id = expr.substring(2, expr.length() - 2);

        ExpressionAssociation exprAssoc = new ExpressionAssociation(id, "", dependants);
        exprAssoc.setWritable();
        exprAssoc.setInitialized();

        return exprAssoc;
      }

      SingleValuedAssociation primreg = null;
      StringBuffer expression = new StringBuffer();

      while(parser.hasNext()){
        parser.next();
        primId = null;
        primreg = null;

        if(parser.currentIsPageLocalPrimitive()){
          primId = parser.getCurrent();
        }
        else if(parser.currentIsPrimitive()){
          // Each core reference found in the expression is registered and emitted as its own
          // statement before the expression primitive, so it already exists when the expression is
          // constructed.
          primreg = registerNewPrimitive(binder, blockName, parser.getCurrent(), null, valueBinder);
          primId = primreg.getId();
          appendAnyPrimitive(primreg, binder);
          append(";" + newLine);
        }
        else if(parser.currentIsGqlChecker()){
          try{
            binder.getNode(parser.getCurrent());
            expression.append("true");
          }catch(CoreExpressionException coreExEx){
            expression.append("false");
            binder.addToSkipEvalExprList(binder.getNode().toString() + "/" + parser.getCurrent());
          }
        }
        else{
          expression.append(parser.getCurrent());
        }

        if(primId != null){
          expression.append(GETPRIMVALUE_BEGIN);
          expression.append(primId);
          // References to nodes of type 315 are read with evn() instead of ev().
          if(primreg != null  && primreg instanceof PrimitiveAssociation && ((PrimitiveAssociation)primreg).getNode().getNodeType() == 315) {
            expression.append(GETCHARVALUE_END);
          } else {
            expression.append(GETPRIMVALUE_END);
          }
          // The dependants form a set, so a primitive referenced several times is listed only once
          // in the dependency array.
          dependants.add(primId);
        }
      }

      // A null id is replaced with the binder's next generated id, so the returned association
      // always carries the id actually emitted.
      if(expressionId == null){
        expressionId = binder.getNextPrimitiveId();
      }

      beginPrimitive(PRIMITIVE_EXPR);
      addParameterNoComma(expressionId, true);
      addParameter("true", false);
      addParameter(expression.toString(), true);
      addParameter(makeDependantString(dependants), false);
      addParameter(String.valueOf(allowNull), false);
      endPrimitive(";");

      ExpressionAssociation exprAssoc = new ExpressionAssociation(expressionId, expressionString, dependants);
      exprAssoc.setInitialized();

      return exprAssoc;
    }
    else{
      if(trace.on) trace.error("Problem with expression: " + expressionString + ". Expression can't be null or empty");
      throw new CJPrimitiveRegistrationException(3007, new String[] {expressionString});
    }
  }

  /**
   * Emits a script array keyed by escaped entry keys, then a non-editable set definition that
   * references the array by name. setDefName is written raw, so it must be a valid script
   * identifier.
   */
  public void appendCustomSetDef(List keyValuePairs, String setDefName) {

    Iterator iter;
    StringBuffer scriptCode = new StringBuffer();
    scriptCode.append(newLine + "var ");
    scriptCode.append(setDefName);
    scriptCode.append(" = new Array();" + newLine);

    for(iter = keyValuePairs.iterator(); iter.hasNext(); ) {
      SetDefinitionEntry entry = (SetDefinitionEntry)iter.next();
      scriptCode.append(setDefName);
      scriptCode.append("[\"");
      scriptCode.append(CJIO.js(entry.getKey()));
      scriptCode.append("\"] = ");
      scriptCode.append("\"");
      scriptCode.append(CJIO.js(entry.getValue()));
      scriptCode.append("\";" + newLine);
    }

    append(scriptCode.toString());

    append(newLine + (BaseTagHelper.verboseCode ? "new PrimitiveSetDefinition(" : "new pSD("));
    addParameterNoComma(setDefName, true); //id
    addParameter("false", false); //editable set def?
    addParameter(setDefName, false); //JavaScript Array
    append(");" + newLine);
  }

  /**
   * Produces a script array literal of quoted ids, for example ["a", "b"], or [] when the set is
   * empty. The order follows HashSet iteration, and the ids are not escaped.
   */
  protected String makeDependantString(HashSet dependantHash) {
    StringBuffer dependants = new StringBuffer("[");
    Iterator iter = dependantHash.iterator();
    while (iter.hasNext()) {
      dependants.append("\"");
      dependants.append(iter.next());
      dependants.append("\"");
      if(iter.hasNext()){
        dependants.append(", ");
      }
    }
    dependants.append("]");
    return dependants.toString();
  }

  protected void beginPrimitive(String primType) {
    append("new ");
    append(primType);
    append("(");
  }

  protected void endPrimitive() {
    append(")");
  }

  protected void endPrimitive(String addlCode) {
    endPrimitive();
    if (addlCode != null) {
      append(addlCode);
    }
  }

  public void append(String stuff) {
    write(stuff);
  }

  public void beginScript() {
    write(jsBeginScript);
  }

  public void endScript() {
    write(jsEndScript);
  }

  public void endScript(boolean addScriptTag) {
    if(addScriptTag){
      endScript();
    }
    else{
      write(newLine);
    }
  }

  /**
   * Every parameter after the first of a constructor call goes through here, which writes the
   * separating comma. The first must use addParameterNoComma, or the script gets a leading comma.
   */
  public void addParameter(String parameter, boolean addQuotes) {
    write(", ");
    addParameterNoComma(parameter, addQuotes);
  }

  /**
   * Quoted parameters are escaped with CJIO.js before being wrapped in double quotes; unquoted
   * ones are written raw, so callers must pass only values that are already valid script
   * expressions. A null parameter always becomes the literal null, even when quotes were
   * requested.
   */
  public void addParameterNoComma(String parameter, boolean addQuotes) {
    if (addQuotes && parameter != null) {
      String escapedParameter = CJIO.js(parameter);
      write(quote);
      write(escapedParameter);
      write(quote);
    } else if(parameter != null){
      write(parameter);
    }else{
      write(jsNullStr);
    }
  }

  /**
   * Builds the Javascript code for adding an icon to the current construct.
   * @param   iconUrl       String containing the URL to get to the image file
   * @param   width         String containing the width attribute
   * @param   height        String containing the height attribute
   * @return  String buffer in two forms.  Either a null or "new IconHelper(...)"
   */
  public static String buildIcon(String iconUrl, String width, String height) {
    StringBuffer text = new StringBuffer();
    if (iconUrl != null) {
      text.append("new IconHelper(\"");
      text.append(iconUrl);
      text.append("\", ");
      text.append(width);
      text.append(", ");
      text.append(height);
      text.append(")");
      return text.toString();
    }
    else {
      return jsNullStr;
    }
  }

  public static String buildArray(String[] stringArray){
    return buildArray(stringArray, true);
  }

  /**
   * With useQuotes off, each element is still escaped but written unquoted. A null array yields
   * the literal null, and an empty array yields new Array().
   */
  public static String buildArray(String[] stringArray, boolean useQuotes){
    if(stringArray != null){
      StringBuffer javaScriptCode = new StringBuffer("new Array(");

      for(int i = 0; i < stringArray.length; i++){
        if(i > 0){
          javaScriptCode.append(", ");
        }

        if (useQuotes) {
          javaScriptCode.append("\"");
        }
        javaScriptCode.append(CJIO.js(stringArray[i]));
        if (useQuotes) {
          javaScriptCode.append("\"");
        }
      }
      javaScriptCode.append(")");
      return javaScriptCode.toString();
    }

    return jsNullStr;
   }

  public void endStatement() {
    write(";");
  }

  /**
   * Every piece of emitted script goes through here; an IOException is only traced, so generation
   * carries on and the written script may be left truncated with no error reaching the caller.
   */
  private void write(String code) {
    try {
      jsCodeWriter.write(code);
    }
    catch(IOException ioex) {
      trace.error("Could not write to the codewriter", ioex);
    }
  }

}
