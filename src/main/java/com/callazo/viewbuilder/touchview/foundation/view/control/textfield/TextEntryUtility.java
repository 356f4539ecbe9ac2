package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Utility for the TextField for dealing with text entry of the underlying model.
 */
public class TextEntryUtility
{
  /**
   * Verifies that the TextField control and all of its Cell borders are all within the authoring area.
   * <p/>
   * Warning: this method adjusts the location of the underlying control if it was in an invalid position.
   *
   * @param textEntryAssistant The text entry assistant that manages the visual representation for the text field control.
   * @param touchViewControlAdapter The adapter that knows how to access the TouchViewControl.
   * @param touchViewAdapter The adapter that knows how to process the given control.
   *
   * @return True if the TextField is within authoring area or was made to be within authoring area; otherwise false.
   */
  public boolean forceWithinAuthoringArea(TextEntryAssistant textEntryAssistant,
                                            TouchViewControlAdapter touchViewControlAdapter,
                                            TouchViewAdapter touchViewAdapter )
  {
    Rectangle bounds = textEntryAssistant.getBoundsCopy();
    // The assistant's size is combined with the model's location, because the assistant's own
    // location may not match the control.
    bounds.setLocation(touchViewControlAdapter.getLocation());

    // Verify the TextField is within the authoring area.
    boolean fitsWithinAuthoringArea =
      touchViewAdapter.getTouchView().withinRelativeAuthoringAreaBounds(bounds);

    // Did the TextField control fit within the authoring area?
    if ( !fitsWithinAuthoringArea)
    {
      TextEnterable textEntryControl =
        ( TextEnterable ) touchViewControlAdapter.getTouchViewControl();
      // First the control is only moved; resizing is tried only if moving fails.
      fitsWithinAuthoringArea = fitWithinAuthoringArea( textEntryAssistant, touchViewControlAdapter,
          touchViewAdapter );

      // Auto-width controls may be widened and wrapped as a last resort, while fixed-width
      // controls keep the width the author chose.
      if( fitsWithinAuthoringArea==false && textEntryControl.getInFixedWidth() == false )
      {
        // Adjust width to max AND Force Text Wrapping ON.
        fitsWithinAuthoringArea = resizeControlToMaxWidthAndForceTextWrappingOn( textEntryControl,
            touchViewControlAdapter, touchViewAdapter, textEntryAssistant );
      }
    }

    return fitsWithinAuthoringArea;
  }

  /**
   * Repositions the TextField (by updating the x, y of the underlying control model) to ensure that the
   * TextField control and all of its cell borders are within the authoring area.
   * <p/>
   * Warning: this method adjusts the location of the underlying control to be within authoring area.
   *
   * @param textEntryAssistant The text entry assistant that manages the visual representation for the text field control.
   * @param touchViewControlAdapter The adapter that knows how to access the TouchViewControl.
   * @param touchViewAdapter The adapter that knows how to process the given control.
   *
   * @return true if the TextField control and its cell borders were able to be repositioned within the authoring area;
   * otherwise, false.
   */
  public boolean fitWithinAuthoringArea(TextEntryAssistant textEntryAssistant,
                                        TouchViewControlAdapter touchViewControlAdapter,
                                        TouchViewAdapter touchViewAdapter )
  {
    boolean wasAbleToReposition = false;

    // Set the basic relative bounds with 0, 0 as the position.
    Rectangle authoringAreaBounds = new Rectangle( new Point(),touchViewAdapter.getAuthoringAreaBounds().getSize());

    Rectangle textEntryAssistantBounds = new Rectangle(touchViewControlAdapter.getLocation(),
        textEntryAssistant.getBoundsCopy().getSize()); // initial width and height.

    // Calculation for the offsets.
    int offsetY = 0; // Editor extends below visual bottom of the authoring area:
    int offsetX = 0; // Editor resized to wider than visual authoring area:

    // Fix y.

    offsetY =(textEntryAssistantBounds.y + textEntryAssistantBounds.height - 1)
      - (authoringAreaBounds.y + authoringAreaBounds.height - 1);

    // Fix x.

    offsetX =(textEntryAssistantBounds.x + textEntryAssistantBounds.width - 1)
      - ( authoringAreaBounds.x + authoringAreaBounds.width - 1);

    // Adjust to absolute. I.e, getting the delta from the y-offset to the top of the bounds after being fixed.
    offsetY = offsetY >= 0 ? offsetY : 0; // => move y-up or do nothing.
    // Negative overflow means the control already fits on that side. It is only ever shifted up or
    // left, so overflow at the top or left is not corrected here.
    offsetX = offsetX >= 0 ? offsetX : 0; // => move x-left or do nothing.


    //Resize if the offset x or offset y is > zero.
    textEntryAssistantBounds.x = textEntryAssistantBounds.x - offsetX;
    textEntryAssistantBounds.y = textEntryAssistantBounds.y - offsetY;

    // Fits within authoring area?
    wasAbleToReposition = ( touchViewAdapter.getTouchView().withinRelativeAuthoringAreaBounds(textEntryAssistantBounds));
    // The model location changes only if the shifted bounds fit; otherwise the control is left
    // untouched.
    if( wasAbleToReposition )
    {
      // Re-position.
      touchViewControlAdapter.setLocation(textEntryAssistantBounds.x, textEntryAssistantBounds.y);
    }

    return wasAbleToReposition;
  }

  /**
   * Resizes the TextField (by updating the width of the underlying control model) to the authoring area width
   * so that the control and all of its cell borders can fit within the authoring area.
   * <p/>
   * Once the control is resized to the max width, fixed width is forced on and the cells are repositioned.
   * <p/>
   * The control is then repositioned within the authoring area.
   *
   * @param textEntryControl The TextField control to resize.
   * @param touchViewControlAdapter The adapter that knows how to access the TouchViewControl.
   * @param touchViewAdapter The adapter that knows how to process the given control.
   * @param textEntryAssistant The text entry assistant that manages the visual representation for the text field control.
   *
   * @return true if the TextField control and its cell borders were able to be repositioned within the authoring area;
   * otherwise, false.
   */
  public boolean resizeControlToMaxWidthAndForceTextWrappingOn( TextEnterable textEntryControl,
      TouchViewControlAdapter touchViewControlAdapter,
      TouchViewAdapter touchViewAdapter, TextEntryAssistant textEntryAssistant )
  {
    TouchViewControl touchViewControl = touchViewControlAdapter.getTouchViewControl();

    // Set the basic relative bounds with 0, 0 as the position.
    Rectangle authoringAreaBounds = new Rectangle( new Point(),touchViewAdapter.getAuthoringAreaBounds().getSize());

    // The height is kept at the assistant's current height and is not recomputed for the wrapped
    // text.
    touchViewControl.setSize(new Size(authoringAreaBounds.width, textEntryAssistant.getBoundsCopy().height));
    // Fixed width must be on before positionCells so that the cells wrap to the new width.
    textEntryControl.setInFixedWidth( true );

    // Position the cell vectors and cells ahead of adjustment for position.
    textEntryAssistant.positionCells();

    // Reuses the move step with the new size; this still returns false if the control is too tall.
    return fitWithinAuthoringArea( textEntryAssistant, touchViewControlAdapter, touchViewAdapter );
  }

}
