/*
 * Wraps a VALUE element as a cell, storing its id, its text value with an isnull flag, delayed and
 * read-only flags, an expression, and optional string attributes for bounds, resolution,
 * precision, length, charset and nullability. All state lives on the base class's domElement, and
 * flags and optional attributes are written through the base class's attribute helpers.
 * getParentRow reads the wrapper held as data on the parent element, so it needs the cell to sit
 * under a row.
 */
package com.callazo.green.web.cjx.data;

public class HierarchicalDatasetCell extends HierarchicalDatasetNode {
  protected HierarchicalDatasetCell(HierarchicalDataset creator) {
    super(creator, HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
    // A new cell starts with no content and the isnull flag set.
    setValue(null);

  }

  public HierarchicalDatasetRow getParentRow() {
    // Needs the cell to be attached to a row element whose data is the row wrapper; otherwise the
    // cast or the parent lookup fails.
    return (HierarchicalDatasetRow) domElement.getParent().getData();
  }

  public void setId(String id) {
    domElement.addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
  }

  public String getId() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());

  }

  public void setExpression(String expressionValue) {

    // Null or empty input leaves any existing expression in place, so an expression cannot be
    // removed here.
    if (expressionValue != null && expressionValue.length() > 0) {
      domElement.addAttribute(HierarchicalDatasetDescriptor.EXPRESSION_ATTR.toString(), expressionValue);
    }
  }

  public void setDelayed(boolean isDelayed) {
    setAttributeIfTrueRemoveIfFalse( HierarchicalDatasetDescriptor.DELAYED_ATTR.toString(), isDelayed);
  }

  /**
   * Null clears all content and sets isnull to true. Any other value, the empty string included,
   * replaces the text and sets isnull to false. Returns this so calls can be chained.
   */
  public HierarchicalDatasetCell setValue(String value) {
    if (value == null) {
      domElement.clearContent();
      setAttributeIfTrueRemoveIfFalse( HierarchicalDatasetDescriptor.ISNULL_ATTR.toString(), true);
    } else {
      if (domElement.getText() == null) {
        domElement.addText(value);
        setAttributeIfTrueRemoveIfFalse( HierarchicalDatasetDescriptor.ISNULL_ATTR.toString(), false);
      } else {
        domElement.setText(value);
        setAttributeIfTrueRemoveIfFalse( HierarchicalDatasetDescriptor.ISNULL_ATTR.toString(), false);
      }
    }

    return this;
  }

  public boolean isValueNull() {
    // Goes by the text, not the isnull attribute: after setValue(""), isnull is false yet this
    // returns true.
    return getValue() == null || getValue().length() == 0;
  }

  public String getValue() {
    return domElement.getText();
  }


  public void setReadOnly(boolean isTransient) {
    setAttributeIfTrueRemoveIfFalse(HierarchicalDatasetDescriptor.READONLY_ATTR.toString(), isTransient);
  }

  public boolean isReadOnly() {
    String isTransient = domElement.attributeValue(HierarchicalDatasetDescriptor.READONLY_ATTR.toString());
    // Only the exact text "true" counts; a missing attribute or any other value reads as false.
    return isTransient == null ? false : "true".equals(isTransient);
  }

  /**
   * These getters return the raw attribute strings, or null when the attribute is absent, without
   * parsing them.
   */
  public String getMinimum() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.MINIMUM.toString());
  }

  public void setMinimum(String minimum) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.MINIMUM.toString(), minimum);
  }

  public String getMaximum() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.MAXIMUM.toString());
  }

  public void setMaximum(String maximum) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.MAXIMUM.toString(), maximum);
  }

  public String getResNumerator() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.RES_NUMERATOR.toString());
  }

  public void setResNumerator(String resNumerator) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.RES_NUMERATOR.toString(), resNumerator);
  }

  public String getResDenominator() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.RES_DENOMINATOR.toString());
  }

  public void setResDenominator(String resDenominator) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.RES_DENOMINATOR.toString(), resDenominator);
  }

  public String getResTolerance() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.RES_TOLERANCE.toString());
  }

  public void setResTolerance(String resTolerance) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.RES_TOLERANCE.toString(), resTolerance);
  }

  public String getPrecision() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.PRECISION.toString());
  }

  public void setPrecision(String precision) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.PRECISION.toString(), precision);
  }

  public String getMaxLength() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.MAXLENGTH.toString());
  }

  public void setMaxLength(String maxLength) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.MAXLENGTH.toString(), maxLength);
  }

  public String getCharset() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.CHARSET.toString());
  }

  public void setCharset(String charset) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.CHARSET.toString(), charset);
  }

  public String getAllowNull() {
    return domElement.attributeValue(HierarchicalDatasetDescriptor.ALLOWNULL.toString());
  }

  public void setAllowNull(String allowNull) {
    setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.ALLOWNULL.toString(), allowNull);
  }

  @Override
  public String toString(){
    // Prints only this cell's element, not the surrounding document.
    return domElement.asXML();
  }
}
