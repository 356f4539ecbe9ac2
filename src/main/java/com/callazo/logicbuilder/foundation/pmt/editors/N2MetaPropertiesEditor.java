/*
 * Exposes the point-related property fields of one meta microblock for editing, each found by key
 * in the definition's comparable properties and bound through the inherited editor. Lookup happens
 * once in the constructor, after the superclass has set the microblock and editor. The getters
 * return those bound fields, isAssigned checks the point type and address, and copy wraps a new
 * microblock from the same definition.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;

import java.util.ArrayList;
import java.util.List;

public class N2MetaPropertiesEditor extends AbstractMetaPropertiesEditor {

  /**
   * Keys used to find property paths; key() gives the mapped string, e.g. OBJECT_NUMBER maps to
   * "object-id" and POINT_ADDRESS to "point_address".
   */
  public enum Names {
    ENABLED("enabled"),
    INDEX("index"),
    OBJECT_NUMBER("object-id"),
    POINT_ADDRESS("point_address"),
    POINT_TYPE("point_type"),
    PROPERTY("property"),
    VALUE("value"),
    PARENT("parent");

    String name;

    Names(String name) {
      this.name = name;
    }

    public String key() {
      return name;
    }

    /**
     * Returns a new list in declaration order with all eight keys, PARENT included.
     */
    public static List<String> keys() {
      final List<String> values = new ArrayList<String>();
      for (Names name : Names.values()) {
        values.add(name.key());
      }
      return values;
    }
  }

  /**
   * Bound once by init; the getters hand out these same objects.
   */
  private PropertyDisplayedField enabled;
  private PropertyDisplayedField point_address;
  private PropertyDisplayedField point_type;
  private PropertyDisplayedField object_number;
  private PropertyDisplayedField property;
  private PropertyDisplayedField index;
  private PropertyDisplayedField value;

  public N2MetaPropertiesEditor(
      MicroblockWithLogicList parent,
      MetaMicroblockInstance metaMicroblock,
      Foundation foundation,
      ControlProgram controlProgram,
      DisplayedFieldEditorInfo editorInfo,
      UndoLord localUndoLord) {
    super(parent, metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord);
    // Must follow super(...) because init reads the inherited metaMicroblock and editor.
    init();
  }

  /**
   * Each key needs at least one path in the definition or paths.get(0) fails; only the first path
   * is used.
   */
  private void init() {
    ComparableProperties comparableProperties =
        ((MicroblockDefinition) metaMicroblock.getDefinition()).getComparableProperties();
    List<PathWithDisplayName> paths = comparableProperties.get(Names.ENABLED.key());
    enabled = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(Names.POINT_ADDRESS.key());
    point_address = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(Names.POINT_TYPE.key());
    point_type = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(Names.OBJECT_NUMBER.key());
    object_number = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(Names.PROPERTY.key());
    property = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(Names.INDEX.key());
    index = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(Names.VALUE.key());
    value = editor.getPropertyDisplayedField(paths.get(0));
  }

  public PropertyDisplayedField getEnabled() {
    return enabled;
  }

  public PropertyDisplayedField getPointType() {
    return point_type;
  }

  public PropertyDisplayedField getPointAddress() {
    return point_address;
  }

  public PropertyDisplayedField getObjectNumber() {
    return object_number;
  }

  public PropertyDisplayedField getProperty() {
    return property;
  }

  public PropertyDisplayedField getIndex() {
    return index;
  }

  public PropertyDisplayedField getValue() {
    return value;
  }

  /**
   * A null or blank type or address gives false before any parsing.
   */
  public boolean isAssigned() {
    String pointType = point_type.getValue();
    String address = point_address.getValue();
    if (address != null
        && address.trim().length() > 0
        && pointType != null
        && pointType.trim().length() > 0) {

      // Parsed outside the try, so a non-numeric type throws NumberFormatException instead of
      // returning false.
      int typeValue = Integer.valueOf(pointType);
      int intValue;
      try {
        intValue = Integer.valueOf(address);
      } catch (NumberFormatException e) {
        // An unparsable address becomes -1, which fails the range check below.
        intValue = -1;
      }

      // The address must lie in 1..255 with any type of 0 or more, so type "2" with address "12"
      // is true, while address "0" or "300" is false.
      return (typeValue >= 0 && intValue >= 1 && intValue <= 255);
    } else {
      return false;
    }
  }

  /**
   * The new editor wraps a fresh meta microblock from the same definition and value set, sharing
   * every other collaborator with this one.
   */
  public N2MetaPropertiesEditor copy() {
    final MetaMicroblockInstance metaInstance =
        (MetaMicroblockInstance) ((MetaMicroblockDefinitionInstance) metaMicroblock.getDefinition())
            .createMicroblock(valueSetIdentifier);
    return new N2MetaPropertiesEditor(
        parent, metaInstance, foundation, controlProgram, editorInfo, localUndoLord);
  }
}
