/*
 * Bundles six collaborators an editor needs into one object whose fields never change: its
 * interaction callbacks, modified state, lock state, design-time flag, property validation and
 * equipment classification. It implements four of those interfaces by forwarding each call shown
 * to the matching delegate. Instances come from the constructors or from create with a
 * ControlProgram. Because every field is final, a different delegate can only be swapped in
 * through a clone overload, which reuses the other five. Equality, hashing and printing work by
 * reflection over all six fields.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Holds the settings passed to a displayed field editor and delegates to them.
 */
public class DisplayedFieldEditorInfo implements EditorInteraction, Modifiable, LockedFromUser, DesignTimeEnabled {

  /**
   * All fields are final and set once in the constructor. None is checked for null, so a
   * forwarding method throws NullPointerException if its delegate was passed as null.
   */
  private final EditorInteraction editorInteraction;
  private final Modifiable modifiable;
  private final LockedFromUser lockedFromUser;
  private final DesignTimeEnabled designTimeEnabled;
  private final ControlProgramPropertyValidation controlProgramPropertyValidation;
  private final EquipmentClassification equipmentClassification;

  /**
   * constructor, using the normal equipment classification
   */
  public DisplayedFieldEditorInfo(EditorInteraction editorInteraction,
                                  Modifiable modifiable,
                                  LockedFromUser lockedFromUser,
                                  DesignTimeEnabled designTimeEnabled,
                                  ControlProgramPropertyValidation controlProgramPropertyValidation) {
    // Delegates to the full constructor with EQUIPMENT_CLASSIFICATION_NORMAL, so both paths
    // initialise all six fields in one place.
    this(editorInteraction, modifiable, lockedFromUser, designTimeEnabled, controlProgramPropertyValidation, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
  }

  /**
   * Constructor with equipment classification parameter.
   */
  public DisplayedFieldEditorInfo(EditorInteraction editorInteraction,
                                  Modifiable modifiable,
                                  LockedFromUser lockedFromUser,
                                  DesignTimeEnabled designTimeEnabled,
                                  ControlProgramPropertyValidation controlProgramPropertyValidation,
                                  EquipmentClassification equipmentClassification) {
    this.editorInteraction = editorInteraction;
    this.modifiable = modifiable;
    this.lockedFromUser = lockedFromUser;
    this.designTimeEnabled = designTimeEnabled;
    this.controlProgramPropertyValidation = controlProgramPropertyValidation;
    this.equipmentClassification = equipmentClassification;
  }

  public EditorInteraction getEditorInteraction() {
    return editorInteraction;
  }

  public Modifiable getModifiable() {
    return modifiable;
  }

  public LockedFromUser getLockedFromUser() {
    return lockedFromUser;
  }

  public DesignTimeEnabled getDesignTimeEnabled() {
    return designTimeEnabled;
  }

  public ControlProgramPropertyValidation getControlProgramPropertyValidation() {
    return controlProgramPropertyValidation;
  }

  public EquipmentClassification getEquipmentClassification() {
    return equipmentClassification;
  }

  /**
   * Clones the object, but uses the given editor interaction
   *
   * @return a new DisplayedFieldEditorInfo object
   */
  public DisplayedFieldEditorInfo clone(EditorInteraction editorInteraction) {
    // Takes a parameter, so this overloads rather than overrides Object.clone; the other five
    // fields are shared with the original, not copied.
    return new DisplayedFieldEditorInfo(editorInteraction, modifiable, lockedFromUser, designTimeEnabled, controlProgramPropertyValidation, equipmentClassification);
  }

  /**
   * Clones the object, but uses the given modifiable
   */
  public DisplayedFieldEditorInfo clone(Modifiable modifiable) {
    return new DisplayedFieldEditorInfo(editorInteraction, modifiable, lockedFromUser, designTimeEnabled, controlProgramPropertyValidation, equipmentClassification);
  }

  /**
   * Clones the object, but uses the given lockedFromUser
   */
  public DisplayedFieldEditorInfo clone(Multiblock lockedFromUser) {
    // The parameter is typed Multiblock but stored as the LockedFromUser delegate, so only a
    // Multiblock can replace the lock state through this method.
    return new DisplayedFieldEditorInfo(editorInteraction, modifiable, lockedFromUser, designTimeEnabled, controlProgramPropertyValidation, equipmentClassification);
  }

  /**
   * Creates a DisplayedFieldEditorInfo object from the given arguments
   */
  public static DisplayedFieldEditorInfo create(EditorInteraction editorInteraction,
                                                ControlProgram controlProgram,
                                                boolean designTime,
                                                ControlProgramPropertyValidation controlProgramPropertyValidation) {
    // The same ControlProgram serves as both the modified-state and the lock-state delegate, and
    // the boolean is wrapped in a BasicDesignTimeEnabled. The classification defaults to normal
    // through the five-argument constructor.
    return new DisplayedFieldEditorInfo(editorInteraction, controlProgram, controlProgram, new BasicDesignTimeEnabled(designTime), controlProgramPropertyValidation);
  }

  /**
   * Reads the wrapped DesignTimeEnabled on each call, so the answer follows that delegate rather
   * than a value captured at construction.
   */
  public boolean isDesignTime() {
    return designTimeEnabled.isDesignTime();
  }

  /////////////////////////////////////////// EDITOR INTERACTION /////////////////////////////////

  public void needsRepainting(DirtyRegion dirtyRegion) {
    // Forwards the dirty region untouched; repainting and stop-editing handling belong entirely to
    // the wrapped EditorInteraction.
    this.editorInteraction.needsRepainting(dirtyRegion);
  }

  public void editingStopped(DirtyRegion dirtyRegion) {
    this.editorInteraction.editingStopped(dirtyRegion);
  }

  /////////////////////////////////////////// LOCKED FROM USER /////////////////////////////////////

  public boolean isLockedFromUser() {
    return lockedFromUser.isLockedFromUser();
  }

  ///////////////////////////////////// MODIFIABLE ///////////////////////////////////////////////

  public boolean isModified() {
    return modifiable.isModified();
  }

  /**
   * Both the flag and the modification type go to the wrapped Modifiable, which is the
   * ControlProgram when the object was built through create.
   */
  public void setModified(boolean modified, int modifiedType) {
    modifiable.setModified(modified, modifiedType);
  }

  public int getModifiedType() {
    return modifiable.getModifiedType();
  }

  ///////////////////////////////////// STANDARD FOUNDATION //////////////////////////////////////

  public boolean equals(Object object) {
    // Compares every field by reflection, so two objects are equal only when all six delegates are
    // equal; hashCode reflects over the same fields and stays consistent with this.
    return EqualsBuilder.reflectionEquals(this, object);
  }

  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
  }

}
