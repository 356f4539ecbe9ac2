/*
 * Holds one SNVT meta properties editor, fixed at construction, alongside a mutable ordered list
 * of network variable UI editors that callers add, remove, query by position and clear.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.logicbuilder.userinterface.pmt.lonworks.nv.NetworkVariableDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class groups together {@link SnvtMetaPropertiesEditor} with its network variable editors, if any.
 */
public class NetworkVariableSnvtGroup {

  private SnvtMetaPropertiesEditor snvtMetaPropertiesEditor;
  /**
   * Insertion-ordered and allowing duplicates; addChild appends, and removeChild drops only the
   * first equal entry.
   */
  private List<NetworkVariableDisplayedFieldUIEditor> children;

  public NetworkVariableSnvtGroup(SnvtMetaPropertiesEditor snvtMetaPropertiesEditor) {
    this.snvtMetaPropertiesEditor = snvtMetaPropertiesEditor;
    children = new ArrayList<NetworkVariableDisplayedFieldUIEditor>();
  }

  public void addChild(NetworkVariableDisplayedFieldUIEditor child) {
    children.add(child);
  }

  public void removeChild(NetworkVariableDisplayedFieldUIEditor child) {
    children.remove(child);
  }

  /**
   * Returns the live list, so changes made by the caller change this group.
   */
  public List<NetworkVariableDisplayedFieldUIEditor> getChildren() {
    return children;
  }

  /**
   * Both end accessors throw IndexOutOfBoundsException when the group has no children.
   */
  public NetworkVariableDisplayedFieldUIEditor getFirstChild() {
    return children.get(0);
  }

  public NetworkVariableDisplayedFieldUIEditor getLastChild() {
    return children.get(children.size() - 1);
  }

  public SnvtMetaPropertiesEditor getSnvtMetaPropertiesEditor() {
    return snvtMetaPropertiesEditor;
  }

  public int indexOf(NetworkVariableDisplayedFieldUIEditor child) {
    return children.indexOf(child);
  }

  public void clear() {
    children.clear();
  }
}
