/*
 * Edits one element of an SNVT meta microblock and ties it to two parents: a
 * MicroblockWithLogicList whose microblock holds the meta microblock, and an
 * SnvtMetaPropertiesEditor whose unique ID is written into this element's identifier field. init
 * binds the fields by key, using the key names from SnvtMetaPropertiesEditor.Names plus a literal
 * "snvt_identifier". isAssigned depends on the parent SNVT editor being assigned too. Equality and
 * hashing use the current field values rather than identity. Observers registered here are told
 * each time the parent SNVT editor is set.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class SnvtElementPropertiesEditor extends AbstractMetaPropertiesEditor {
  /**
   * Holds the parent SNVT editor's unique ID as a string; setParentSnvtEditor writes it and
   * getSnvtIdAsNumber parses it.
   */
  private PropertyDisplayedField snvtIdentifier;
  private PropertyDisplayedField snvtElementIndex;
  private PropertyDisplayedField objectNumber;
  private PropertyDisplayedField property;
  private PropertyDisplayedField index;
  private PropertyDisplayedField value;
  /**
   * Null until setParentSnvtEditor is called; isAssigned treats null as not assigned.
   */
  private SnvtMetaPropertiesEditor parentSnvtEditor;
  /**
   * Private, so only addParentChangedObserver can register observers, which keeps the cast in
   * setParentSnvtEditor valid.
   */
  private ObservableOverlord observableOverlord = new ObservableOverlord();

  public SnvtElementPropertiesEditor(MicroblockWithLogicList parent, MetaMicroblockInstance metaMicroblock, Foundation foundation, ControlProgram controlProgram, DisplayedFieldEditorInfo editorInfo, UndoLord localUndoLord) {
    super(parent, metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord);
    init();
  }

  /**
   * Runs from the constructor after super(...) has set metaMicroblock and editor; every key must
   * have at least one path or paths.get(0) fails.
   */
  void init() {
    ComparableProperties comparableProperties = ((MicroblockDefinition) metaMicroblock.getDefinition()).getComparableProperties();
    List<PathWithDisplayName> paths = comparableProperties.get("snvt_identifier");
    snvtIdentifier = editor.getPropertyDisplayedField(paths.get(0));

    paths = comparableProperties.get(SnvtMetaPropertiesEditor.Names.ELEMENT_INDEX.key());
    snvtElementIndex = editor.getPropertyDisplayedField(paths.get(0));

    paths = comparableProperties.get(SnvtMetaPropertiesEditor.Names.OBJECT_NUMBER.key());
    objectNumber = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(SnvtMetaPropertiesEditor.Names.PROPERTY.key());
    property = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(SnvtMetaPropertiesEditor.Names.INDEX.key());
    index = editor.getPropertyDisplayedField(paths.get(0));
    paths = comparableProperties.get(SnvtMetaPropertiesEditor.Names.VALUE.key());
    value = editor.getPropertyDisplayedField(paths.get(0));
  }

  public PropertyDisplayedField getObjectNumber() {
    return objectNumber;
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

  public PropertyDisplayedField getSnvtElementIndex() {
    return snvtElementIndex;
  }

  /**
   * Detaches the meta microblock from the old parent's microblock before reassigning, then
   * attaches it to the new one; passing null only detaches, and a parent without a microblock is
   * skipped on either side.
   */
  public void setParent(@Nullable MicroblockWithLogicList newParent) {
    if (parent != null && parent.getMicroblock() != null) {
      parent.getMicroblock().removeMetaMicroblock(metaMicroblock);
    }
    parent = newParent;
    if (parent != null && parent.getMicroblock() != null) {
      parent.getMicroblock().addMetaMicroblock(metaMicroblock);
    }
  }

  /**
   * Long.valueOf throws NumberFormatException on a null or non-numeric identifier; e.g. "42" gives
   * 42L.
   */
  public Long getSnvtIdAsNumber() {
    return Long.valueOf(snvtIdentifier.getValue());
  }

  /**
   * Same parsing rule as the identifier: a null or non-numeric element index throws.
   */
  public Integer getElementIndex() {
    return Integer.valueOf(snvtElementIndex.getValue());
  }

  /**
   * An empty or unset property field returns false, but a non-numeric property throws rather
   * than returning false.
   */
  public boolean isAssigned() {
    String elementIndexValue = snvtElementIndex.getValue();
    String propertyValue = property.getValue();
    if (propertyValue == null || propertyValue.trim().length() == 0) {
      return false;
    }
    // Parsed before any of the other checks, so a non-numeric property throws even when no parent
    // is set.
    Integer propertyNum = Integer.parseInt(propertyValue);

    // Short-circuits left to right, so a null parent SNVT editor stops before its isAssigned is
    // called; the element index is only checked for non-blank, not parsed. E.g. property "5",
    // index "2", an assigned SNVT parent and a non-null parent give true, while property "-1"
    // gives false.
    return parentSnvtEditor != null && parentSnvtEditor.isAssigned() && propertyNum >= 0 && elementIndexValue != null && elementIndexValue.trim().length() > 0 && parent != null;
  }

  /**
   * Order matters: leave the old parent's element list, stamp the new parent's unique ID, store
   * the link, join the new parent's list, then notify. With null the link is cleared but the
   * identifier keeps its previous value.
   */
  public void setParentSnvtEditor(@Nullable SnvtMetaPropertiesEditor snvtMetaPropertiesEditor) {
    if (parentSnvtEditor != null) {
      parentSnvtEditor.removeElementEditor(this);
    }

    if (snvtMetaPropertiesEditor != null) {
      snvtIdentifier.setValue(Long.toString(snvtMetaPropertiesEditor.getMetaMicroblock().getUniqueID()));
    }

    parentSnvtEditor = snvtMetaPropertiesEditor;
    if (parentSnvtEditor != null) {
      parentSnvtEditor.addElementEditor(this);
    }

    // Fires on every call, null included, after the new link is stored, so observers calling
    // getParentSnvtEditor already see the new parent.
    observableOverlord.notifyObservers(new ObserverNotification() {
      @Override
      public void notify(Object observer) {
        ((ParentChangedObserver) observer).parentChanged();
      }
    });
  }

  public SnvtMetaPropertiesEditor getParentSnvtEditor() {
    return parentSnvtEditor;
  }

  /**
   * Compares the values of the six bound fields (not the parents), so two distinct editors with
   * equal values are equal; since the values are mutable, an editor used as a hash key stops being
   * findable after an edit.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    SnvtElementPropertiesEditor that = (SnvtElementPropertiesEditor) o;

    if (index.getValue() != null ? !index.getValue().equals(that.index.getValue()) : that.index.getValue() != null)
      return false;
    if (objectNumber.getValue() != null ? !objectNumber.getValue().equals(that.objectNumber.getValue()) : that.objectNumber.getValue() != null)
      return false;
    if (property.getValue() != null ? !property.getValue().equals(that.property.getValue()) : that.property.getValue() != null)
      return false;
    if (snvtElementIndex.getValue() != null ? !snvtElementIndex.getValue().equals(that.snvtElementIndex.getValue()) : that.snvtElementIndex.getValue() != null)
      return false;
    if (snvtIdentifier.getValue() != null ? !snvtIdentifier.getValue().equals(that.snvtIdentifier.getValue()) : that.snvtIdentifier.getValue() != null)
      return false;
    if (value.getValue() != null ? !value.getValue().equals(that.value.getValue()) : that.value.getValue() != null)
      return false;

    return true;
  }

  /**
   * Combines the same six values in a fixed order with multiplier 31; a null field or null value
   * contributes 0, consistent with equals treating null values as equal.
   */
  @Override
  public int hashCode() {
    int result = snvtIdentifier != null ? Objects.hashCode(snvtIdentifier.getValue()) : 0;
    result = 31 * result + (snvtElementIndex != null ? Objects.hashCode(snvtElementIndex.getValue()) : 0);
    result = 31 * result + (objectNumber != null ? Objects.hashCode(objectNumber.getValue()) : 0);
    result = 31 * result + (property != null ? Objects.hashCode(property.getValue()) : 0);
    result = 31 * result + (index != null ? Objects.hashCode(index.getValue()) : 0);
    result = 31 * result + (value != null ? Objects.hashCode(value.getValue()) : 0);
    return result;
  }

  public void addParentChangedObserver(ParentChangedObserver observer) {
    observableOverlord.addObserver(observer, true);
  }

  public void removeParentChangedObserver(ParentChangedObserver observer) {
    observableOverlord.removeObserver(observer);
  }

  /**
   * Implemented by whoever must react to setParentSnvtEditor; parentChanged carries no arguments,
   * so the new parent is read back via getParentSnvtEditor.
   */
  public interface ParentChangedObserver {
    void parentChanged();
  }
}
