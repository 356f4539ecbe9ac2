/*
 * Edits one Label through displayed fields: it builds the field widgets from the label's
 * definition pieces, relays change notifications between those fields and the label, and applies
 * text and direction edits with undo support. Construction records the label's current name and
 * whether it has more than one equivalent label. setText renames only this label through
 * LabelService. renameAllLabels then renames every label still carrying the recorded name to this
 * label's current name, after which the record is taken again. Direction changes go onto the undo
 * list as LabelDirectionMemento entries, whose restore replays the old value through a fresh
 * editor.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.LabelTextRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LabelDisplayedFieldEditor implements DisplayedFieldEditor
{
 private final ValueSetIdentifier valueSetIdentifier;
 private final Label label;
 private final EditorInteraction interaction;
 private final UndoList undoList;
 private final ServiceDirector serviceDirector;
 private final LockedFromUser lockedFromUser;
 private final DesignTimeEnabled designTimeEnabled;
 private final LabelService labelService;
 private final LogicList logicList;
 private final Modifiable modifiable;
 /**
  * Raw list of the DisplayedField objects built by buildEditorUI;
  * notificationOfDisplayedFieldChange casts each entry to DisplayedField.
  */
 private final List displayedFields = new ArrayList();
 private final DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();
 /**
  * Static, so every editor validates label text with the same rule instance.
  */
 public static LabelTextRule labelTextRule = new LabelTextRule();
 private final List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();

 /**
  * Name the label had at construction or at the last renameAllLabels; it serves as the old name
  * when matching labels are renamed.
  */
 private String orginalDisplayName;
 /**
  * True when the label has more than one equivalent label; this decides whether the rename-all
  * field is enabled.
  */
 private boolean hasMatchingLabels;
 private LabelDefinition.RenameAllLabelsDisplayedField renameAllLabelsDisplayedField;

 public LabelDisplayedFieldEditor( EditorInteraction interaction,
                                   ValueSetIdentifier valueSetIdentifier,
                                   Label label,
                                   LogicList logicList,
                                   Modifiable modifiable,
                                   UndoList undoList,
                                   ServiceDirector serviceDirector,
                                   LockedFromUser lockedFromUser,
                                   DesignTimeEnabled designTimeEnabled )
 {
  this.interaction = interaction;
  this.valueSetIdentifier = valueSetIdentifier;
  this.label = label;
  this.logicList = logicList;
  this.modifiable = modifiable;
  this.undoList = undoList;
  this.serviceDirector = serviceDirector;
  this.lockedFromUser = lockedFromUser;
  this.designTimeEnabled = designTimeEnabled;

  labelService = serviceDirector.getService( LabelService.class );

  // Must come after the field assignments because it reads label.
  resetWorkingLabelInformation();
 }

 public ValueSetIdentifier getValueSetIdentifier()
 {
  return valueSetIdentifier;
 }

 public ServiceDirector getServiceDirector()
 {
  return serviceDirector;
 }

 public String getDisplayName( LanguageInfo languageInfo )
 {
  return valueSetIdentifier.getLanguageInfo().getText( "label" );
 }

 public void setRenameAllLabelsDisplayedField( LabelDefinition.RenameAllLabelsDisplayedField renameAllLabelsDisplayedField )
 {
  this.renameAllLabelsDisplayedField = renameAllLabelsDisplayedField;
 }

 public LabelDefinition.RenameAllLabelsDisplayedField getRenameAllLabelsDisplayedField()
 {
  return renameAllLabelsDisplayedField;
 }

 public UserDisplayable getUserDisplayable()
 {
  return label;
 }

 public Definition getDefinition()
 {
  return label.getDefinition();
 }

 public Label getLabel()
 {
  return label;
 }

 public void cancelEditing()
 {
  interaction.editingStopped( null );
 }

 public void buildEditorUI( DisplayedFieldFactory.Interaction displayedFieldFactoryInteraction )
 {
  // A label inside a grouping gets only the non-editable pieces and cannot use rename-all.
  boolean isInAGroup = logicList.getGroupings().contains( label );
  List<EditorDefinitionPiece> editorPieces;
  if( isInAGroup )
   editorPieces = label.getDefinition().getNonEditableEditorDefinitionPieces();
  else
   editorPieces = label.getDefinition().getEditorDefinitionPieces();

  List displayedFields = DisplayedFieldFactory.build( this, editorPieces,
                                                      valueSetIdentifier, displayedFieldFactoryInteraction,
                                                      lockedFromUser, designTimeEnabled );
  // Appended, not replaced: calling buildEditorUI again adds a second set of fields that also
  // receive notifications.
  this.displayedFields.addAll( displayedFields );

  // Enable rename all labels if there are labels that match and the label can be edited.
  if( renameAllLabelsDisplayedField != null )
  {
   // The rename-all field must be set before buildEditorUI runs for this to take effect.
   renameAllLabelsDisplayedField.updateEnabledState( hasMatchingLabels && !isInAGroup );
  }
 }

 public Evaluator getEvaluator()
 {
  return null;
 }

 /**
  * Translates so that the label's bounds are centered in rectangle. For example, a rectangle width
  * of 100, a bounds width of 40 and a location x of 300 give dx 30 and midX 270, so the label is
  * drawn from x 30 to 70. The second translate undoes the first, leaving g2 as it was.
  */
 public void paintPreview( Graphics2D g2, Rectangle rectangle)
 {
  Rectangle bounds = label .getBounds();
  Point p = label.getLocation();
  int dx = (rectangle.width / 2) - (bounds.width / 2);
  int dy = rectangle.height / 2 - bounds.height / 2;
  int midX = p.x - dx;
  int midY = p.y - dy;
  g2.translate( -midX, -midY );
  label.paint( g2, 1.0f, null, valueSetIdentifier );
  g2.translate( midX, midY );
 }

 public void notificationOfDisplayedFieldChange( Definitionable definitionable )
 {
  // Notifications for any other definitionable are ignored; for this label, each built field is
  // told to refresh.
  if( definitionable != label )
   return;

  Iterator iterator = displayedFields.iterator();
  while( iterator.hasNext() )
  {
   DisplayedField displayedField = (DisplayedField) iterator.next();
   displayedField.notificationOfDisplayedFieldChange();
  }
 }

 public void notificationFromDisplayedFieldOfChange()
 {
  DisplayedFieldService.notifyDisplayedFieldChanged( this, label );
 }

 /**
  * Treats text as a boolean: Boolean.parseBoolean gives true only for true in any letter case, so
  * any other text sets input to false. An unchanged value returns null without touching undo or
  * the modified flag. Otherwise the old value is pushed as a memento, then repaint and change
  * notification follow.
  */
 public DisplayedFieldError setDirection( String text )
 {
  boolean orginalValue = label.isInput();

  try
  {
   boolean value = Boolean.parseBoolean( text );
   if( value == orginalValue )
    return null;
   label.setInput( value );
   undoList.add( new LabelDirectionMemento( orginalValue, this ) );
   interaction.needsRepainting( null );
   notificationFromDisplayedFieldOfChange();
   modifiable.setModified( true, 6 );
  }
  catch( Exception e )
  {
   e.printStackTrace();
   // Any exception during the change is returned as an IllegalArgument error carrying the raw text
   // instead of propagating.
   return new IllegalArgument( text );
  }

  return null;
 }

 private static class IllegalArgument implements DisplayedFieldError
 {
  private final String value;

  public IllegalArgument( String value )
  {
   this.value = value;
  }

  public String getMessage( LanguageInfo languageInfo )
  {
   return "Illegal argument: " + value;
  }
 }

 /**
  * Returns null for an unchanged name or a successful rename, and returns the rule's error
  * otherwise, leaving the label unchanged. orginalDisplayName is not updated here, so a later
  * renameAllLabels still knows the old name.
  */
 public DisplayedFieldError setText( String text )
 {
  String orginalText = label.getDisplayName();
  if( orginalText.equals( text ) )
   return null;

  DisplayedFieldError error = labelTextRule.validate( text, null );
  if( error != null )
  {
   return error;
  }
  else
  {
   labelService.renameSingleLabel( logicList, label, text, undoList, modifiable, interaction );
   notificationFromDisplayedFieldOfChange();

   if( renameAllLabelsDisplayedField != null )
   {
    // Unlike buildEditorUI, this update does not consider whether the label is in a grouping.
    renameAllLabelsDisplayedField.updateEnabledState( hasMatchingLabels );
   }
  }

  return null;
 }

  /**
   * Renames every label still matching orginalDisplayName to this label's current name. For
   * example, after setText changed A to B, labels named A become B. The record is then taken
   * again, so a second call uses B as the old name.
   */
  public void renameAllLabels()
  {
   String newName = label.getDisplayName();
   labelService.renameMatchingLabels( logicList, orginalDisplayName, newName, undoList, modifiable, interaction );

   resetWorkingLabelInformation();
  }

  private void resetWorkingLabelInformation()
  {
   orginalDisplayName = label.getDisplayName();
   hasMatchingLabels = label.getEquivalentLabels().size() > 1;
  }

 /**
  * Undo record for a direction change; it keeps the editor's collaborators so it can rebuild an
  * editor later.
  */
 private class LabelDirectionMemento implements Memento
 {
  private final boolean wasInput;
  private final EditorInteraction interaction;
  private final ValueSetIdentifier valueSetIdentifier;
  private final Label label;
  private final LogicList logicList;
  private final ServiceDirector serviceDirector;

  public LabelDirectionMemento( boolean wasInput, LabelDisplayedFieldEditor displayedFieldEditor )
  {
   this.label = displayedFieldEditor.label;
   this.wasInput = wasInput;
   this.interaction = displayedFieldEditor.interaction;
   this.valueSetIdentifier = displayedFieldEditor.valueSetIdentifier;
   this.logicList = displayedFieldEditor.logicList;
   this.serviceDirector = displayedFieldEditor.serviceDirector;
  }

  public String getDescription( LanguageInfo languageInfo )
  {
   return "Change label direction";
  }

  public void restore( UndoList undoList, Modifiable modifiable )
  {
   // Builds a new editor from the undo list and Modifiable passed to restore, plus the outer
   // editor's lock and design-time settings, then sets the old direction through it. When the
   // value differs, that call pushes a new memento onto that list and marks the model modified.
   LabelDisplayedFieldEditor displayedFieldEditor = new LabelDisplayedFieldEditor( interaction, valueSetIdentifier, label, logicList, modifiable, undoList, serviceDirector, lockedFromUser, designTimeEnabled );
   displayedFieldEditor.setDirection( Boolean.toString( wasInput ) );
  }
 }

 public DisplayedFieldEditor getTrueEditor( EditorDefinitionPiece piece )
 {
  // This editor handles every piece itself, whichever piece is passed.
  return this;
 }

 public DisplayedFieldLinker getDisplayedFieldLinker()
 {
  return displayedFieldLinker;
 }

 public void addPropertyChangeListener( PropertyChangeListener propertyChangeListener )
 {
  propertyChangeListeners.add( propertyChangeListener );
 }

 public void removePropertyChangeListener( PropertyChangeListener propertyChangeListener )
 {
  propertyChangeListeners.remove( propertyChangeListener );
 }

 public void removeAllPropertyChangeListeners()
 {
  propertyChangeListeners.clear();
 }

 /**
  * Visibility is decided entirely by the piece's own conditional info; the editor adds no
  * label-specific rule.
  */
 public boolean isShown( ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload conditionalPayload )
 {
  return conditionallyShownPiece.getConditionallyShownInfo().isShown( conditionalPayload );
 }
}
