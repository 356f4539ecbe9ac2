/*
 * Models one clickable on-screen key that draws its pressed or released image at its current
 * location and changes state from pointer input. pressButton hit-tests a point, toggles the key on
 * a hit and records the resulting state. dragButton then shows that recorded state while the point
 * stays inside and its opposite outside, and releaseButton clears the key.
 */
package com.callazo.green.builder.foundation.view.bacview;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class BacviewButton
{
    private boolean pressed = false;
    public boolean  isPressed()    {   return pressed;             }

    public boolean  toggle()
    {
        pressed = !pressed;
        return isPressed();
    }

    public void press()     {   pressed = true;     }
    public void release()   {   pressed = false;    }

    private Point initLocation      = new Point();
    private Point location          = new Point();
    private Dimension dimension;

    public void setLocation(Point location) {   this.location = location;           }
    public void resetLocation()             {   location = initLocation;            }
    /**
     * Returns a copy of the starting location, not any location given to setLocation.
     */
    public Point getLocation()              {   return initLocation.getLocation();  }

    private Object id             = -1;

    private Image pressedImage;
    private Image releasedImage;

    public Object getId()        { return id; }

    public BacviewButton(Object id, Image onImage, Image offImage, Point initLocation)
    {
        this.id = id;

        pressedImage    = onImage;
        releasedImage   = offImage;
        // The hit area's size is taken from the released image only.
        dimension       = new Dimension(releasedImage.getWidth(null), releasedImage.getHeight(null) );
        this.initLocation = initLocation;
        resetLocation();
        
    }
    public void paint(Graphics g)
    {
        Image image = (isPressed() ? pressedImage : releasedImage);

        g.drawImage(image, location.x, location.y, null);
    }

    public boolean pressButton(Point pressedLocation)
    {
        boolean buttonPressed = false;
        Rectangle buttonRectangle = new Rectangle(location, dimension);
        if (buttonRectangle.contains(pressedLocation))
        {
            toggle();
            buttonPressed=true;
        }

        // Stored even on a miss, because dragButton reads it, so pressButton must be called before
        // dragButton.
        pressedButtonState = isPressed();
        return buttonPressed;
    }

    public void releaseButton()
    {
        release();
    }

    private boolean pressedButtonState = pressed;

    /**
     * Example: a released key clicked inside becomes pressed and stores true. Dragging outside
     * then shows it released, and dragging back in shows it pressed again.
     */
    public void dragButton(Point dragLocation)
    {
        Rectangle buttonRectangle = new Rectangle(location, dimension);
        if (buttonRectangle.contains(dragLocation))
            pressed = pressedButtonState;
        else
            pressed = !pressedButtonState;
    }


}
