/*
 * Runs an in-place text edit on a control as one session: startEdit stores the control, view and
 * editor and takes the before snapshot, and endEdit either records one undo token for the whole
 * session or discards it. In between, each keystroke, move or clipboard call first changes a
 * TextEntryAssistant. The new text or selection is then pushed into the control, which renders a
 * preview and notifies listeners without creating an undo entry. Most methods read the fields set
 * by startEdit, so it must be called first.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.CellRange;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryAssistant;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryUtility;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;

import java.awt.Point;
import java.awt.Rectangle;

public class TextEntryActuator extends AbstractTouchViewControlEditActuator
{

  /**
   * Session fields, set by startEdit and read by the editing methods and endEdit.
   */
  private TouchViewControlAdapter controlAdapter;
  private TouchViewAdapter viewAdapter;
  private Object modifiedBy;
  private EntityModificationHint hint;

  /**
   * Descriptor passed to the token actuator when endEdit commits the session.
   */
  private String descriptorKey = "touchview.event-descriptor.text-field-edit";

  private TextEnterable textEnterable;
  private TextEntryUtility textEntryUtility;

  public TextEntryActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator,
    TextEntryUtility textEntryUtility)
  {
    super(undoRedoTokenActuator, modificationObservable);

    this.textEntryUtility = textEntryUtility;

    hint = new EntityModificationHint();
    hint.addHint(Hint.LocationChanged);
  }

  public void startEdit(TouchViewControlAdapter controlAdapter,
    TouchViewAdapter viewAdapter, Object modifiedBy)
  {

    this.controlAdapter = controlAdapter;
    this.textEnterable = (TextEnterable) controlAdapter.getTouchViewControl();
    this.viewAdapter = viewAdapter;
    this.modifiedBy = modifiedBy;

    // One snapshot of the active screen, taken at the start, is what a single undo of the whole
    // edit session returns to.
    beforeState = undoRedoTokenActuator.takeSnapshot(viewAdapter,
      viewAdapter.getTouchView().getActiveScreen());

    textEnterable.placeInEditMode(true);

  }

  public void endEdit(boolean keepChanges)
  {

    // Edit mode, set by startEdit, is the precondition; outside it, endEdit throws instead of
    // committing.
    if (textEnterable.fetchInEditMode())
    {
      if (keepChanges)
      {

        EntityModificationHint hint = new EntityModificationHint();
        hint.addHint(com.callazo.green.builder.foundation.entities.Hint.LocationChanged);

        // The after snapshot is taken at commit time, so every silent update made during the
        // session is folded into this one token.
        afterState = undoRedoTokenActuator.takeSnapshot(viewAdapter,
          viewAdapter.getTouchView().getActiveScreen());
        undoRedoTokenActuator.actuate(beforeState, afterState, viewAdapter, hint, 0, descriptorKey);

        // Listeners are notified only after the token has been recorded.
        modificationObservable.notifyChange(controlAdapter, viewAdapter, modifiedBy, hint);
      }

      // Done whether or not the changes are kept, so the control leaves edit mode.
      resetToken();

      textEnterable.placeInEditMode(false);

    }
    else
    {
      throw new RuntimeException("startEdit() must never have been called! "
        + "It must be called first to create an undo/redo token flow control content changes.");
    }
  }

  /**
   * Applies the edited text if it fits, or can be made to fit, within the authoring area;
   * otherwise reverts the edit and returns false.
   */
  public boolean updateLanguageValueTextSilent(TextEntryAssistant textEntryAssistant, TouchViewControlAdapter controlAdapter, Object modifiedBy,
    TouchViewAdapter view)
  {

    // The assistant's bounds are copied and moved to the control's location, so the check uses the
    // edited text's size at the spot where the control sits.
    Rectangle bounds = new Rectangle(textEntryAssistant.getBoundsCopy());
    bounds.setLocation(controlAdapter.getLocation());

    // There are three cases: the text already fits and is applied; it cannot be made to fit and is
    // reverted with false; or the utility makes it fit and it is applied.
    if (view.getTouchView().withinRelativeAuthoringAreaBounds(bounds)) {
      updateLanguageValueTextSilent(textEntryAssistant.getString(), textEntryAssistant.getSelectedCellRange(),controlAdapter,
        modifiedBy, view);
    }
    else if ((! textEntryUtility.fitWithinAuthoringArea(textEntryAssistant, controlAdapter, view)) ) {
      textEntryAssistant.revert();
      return false;
    } else {
      updateLanguageValueTextSilent(textEntryAssistant.getString(), textEntryAssistant.getSelectedCellRange(),controlAdapter,
        modifiedBy, view);
    }

    return true;


  }

  /**
   * Writes the text under the control's language value key in the view, places the selection,
   * re-renders and notifies listeners, with no undo token. The control must implement both
   * LanguageValueUser and TextEnterable, or a cast fails.
   */
  public void updateLanguageValueTextSilent(String languageValue, CellRange selectedCellRange, TouchViewControlAdapter controlAdapter, Object modifiedBy,
    TouchViewAdapter view)
  {

    LanguageValueUser control = (LanguageValueUser) controlAdapter.getTouchViewControl();

    LanguageValueKey languageValueKey = control.getLanguageValueKey();
    view.updateLanguageValue(languageValueKey, languageValue);
    TextEnterable textEnterable = (TextEnterable) controlAdapter.getTouchViewControl();
    textEnterable.placeSelectedCellRange(selectedCellRange);

    controlAdapter.renderPreview(view);

    EntityModificationHint hint = new EntityModificationHint();
    hint.addHint(Hint.LocationChanged);

    modificationObservable.notifyChange(controlAdapter, viewAdapter, modifiedBy,
      hint);
  }

  public void updateSelectedCellRangeSilent(TextEntryAssistant textEntryAssistant, TouchViewControlAdapter controlAdapter, Object modifiedBy,
    TouchViewAdapter view)
  {

    updateSelectedCellRangeSilent(textEntryAssistant.getSelectedCellRange(), controlAdapter, modifiedBy, view);

  }

  /**
   * Updates the selection only; the stored text is left untouched.
   */
  public void updateSelectedCellRangeSilent(CellRange selectedCellRange, TouchViewControlAdapter controlAdapter, Object modifiedBy,
    TouchViewAdapter view)
  {

    TextEnterable textEnterable = (TextEnterable) controlAdapter.getTouchViewControl();
    textEnterable.placeSelectedCellRange(selectedCellRange);

    controlAdapter.renderPreview(view);

    EntityModificationHint hint = new EntityModificationHint();
    hint.addHint(Hint.LocationChanged);

    modificationObservable.notifyChange(controlAdapter, viewAdapter, modifiedBy,
      hint);
  }

  /**
   * Does nothing outside edit mode; otherwise it puts the assistant's selected text on the
   * clipboard.
   */
  public void copy(TextEntryAssistant textEntryAssistant)
  {

    if (!textEnterable.fetchInEditMode())
    {
      return;
    }

    TouchViewClipboard clipboard = new TouchViewClipboard();
    clipboard.storeTextString(textEntryAssistant.getSelectedText());

  }

  public void cut(TextEntryAssistant textEntryAssistant)
  {

    if (!textEnterable.fetchInEditMode())
    {
      return;
    }

    // Copying comes first, so the selection is on the clipboard before delete removes it.
    copy(textEntryAssistant);
    textEntryAssistant.delete();
    // The shortened text goes through the fit check; if it fails, the assistant is reverted.
    updateLanguageValueTextSilent(textEntryAssistant, controlAdapter, modifiedBy, viewAdapter);

  }

  /**
   * Returns true only when clipboard text was inserted and could be forced inside the authoring
   * area. It returns false outside edit mode, when the clipboard holds no text, or when the insert
   * was reverted.
   */
  public boolean paste(TextEntryAssistant textEntryAssistant)
  {

    boolean needRefresh = false;

    if (!textEnterable.fetchInEditMode())
    {
      return false;
    }

    TouchViewClipboard clipboard = new TouchViewClipboard();
    String textToPaste = clipboard.retrieveTextString();

    if (textToPaste != null)
    {
      textEntryAssistant.insertString(textToPaste);

      // Unlike typing, which tries to fit the text only when it is out of bounds, pasting always
      // forces the text within the authoring area.
      if(textEntryUtility.forceWithinAuthoringArea(textEntryAssistant, controlAdapter, viewAdapter)) {
        updateLanguageValueTextSilent(textEntryAssistant.getString(), textEntryAssistant.getSelectedCellRange(),
          controlAdapter, modifiedBy, viewAdapter);
        needRefresh = true;
      } else {
        textEntryAssistant.revert();
        return false;
      }

    }

    return needRefresh;

  }

  /**
   * Cursor moves change only the selection and pass this actuator as the modifier, not the
   * modifiedBy stored by startEdit.
   */
  public void moveRight(TextEntryAssistant textEntryAssistant, boolean isSelectOn)
  {

    textEntryAssistant.moveRight(isSelectOn);
    updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  public void moveLeft(TextEntryAssistant textEntryAssistant, boolean isSelectOn)
  {

    textEntryAssistant.moveLeft(isSelectOn);
    updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  public void moveUp(TextEntryAssistant textEntryAssistant, boolean isSelectOn)
  {

    textEntryAssistant.moveUp(isSelectOn);
    updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  public void moveDown(TextEntryAssistant textEntryAssistant, boolean isSelectOn)
  {

    textEntryAssistant.moveDown(isSelectOn);
    updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  /**
   * Text-changing keys route through the fit check, and its boolean result is dropped here.
   */
  public void insertEndOfLine(TextEntryAssistant textEntryAssistant)
  {

    textEntryAssistant.insertEndOfLine();
    updateLanguageValueTextSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  public void delete(TextEntryAssistant textEntryAssistant)
  {

    textEntryAssistant.delete();
    updateLanguageValueTextSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  public void backspace(TextEntryAssistant textEntryAssistant)
  {

    textEntryAssistant.backspace();
    updateLanguageValueTextSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  /**
   * Moves the caret toward the end, with the flag choosing how far, then pushes the resulting
   * selection to the control.
   */
  public void moveToTheEnd(TextEntryAssistant textEntryAssistant, boolean toTheBitterEnd, boolean isSelectOn)
  {

    textEntryAssistant.moveToTheEnd(toTheBitterEnd, isSelectOn);
    updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  public void moveToTheBeginning(TextEntryAssistant textEntryAssistant, boolean toTheVeryBeginning, boolean isSelectOn)
  {

    textEntryAssistant.moveToTheBeginning(toTheVeryBeginning, isSelectOn);
    updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  public void insertCharacter(TextEntryAssistant textEntryAssistant, String characterString)
  {

    textEntryAssistant.insertCharacter(characterString);
    updateLanguageValueTextSilent(textEntryAssistant, controlAdapter, this, viewAdapter);

  }

  /**
   * A new, empty CellRange is pushed instead of the assistant's range, so the control shows no
   * selection until setEndLocation supplies one.
   */
  public void setStartLocation(TextEntryAssistant textEntryAssistant, Point relativePoint)
  {

    textEntryAssistant.setStartLocation(relativePoint);
    updateSelectedCellRangeSilent( new CellRange(), controlAdapter, this, viewAdapter);
  }

  public void setEndLocation(TextEntryAssistant textEntryAssistant, Point relativePoint)
  {

    textEntryAssistant.setEndLocation(relativePoint);
    updateSelectedCellRangeSilent(textEntryAssistant, controlAdapter, this, viewAdapter);
  }

}
