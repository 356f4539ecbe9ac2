/*
 * Adds free resizing to the touch-view control adapter. Bounds set through the Sizable interface
 * are applied as a move followed by a resize, and custom bounds also switch controls that
 * implement FixedWidthMode into fixed width.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TouchViewControlPainter;

import java.awt.Point;
import java.awt.Rectangle;

public class TouchViewSizableControlAdapter  extends TouchViewControlAdapter implements Sizable
 {
     public TouchViewSizableControlAdapter(TouchViewControl touchViewControl, TouchViewControlPainter controlPainter, InternationalizationLord internationalizationLord)
         {
             super(touchViewControl, controlPainter, internationalizationLord);
         }

     @Override
         public void setBounds(Rectangle newSize)
         {
             Point location = newSize.getLocation();
             // Each super call refreshes the boundary, so the boundary ends up matching both the
             // new location and the new size.
             super.setLocation(location.x, location.y);
             super.setSize(newSize.getSize());
         }

     @Override
         public void setCustomBounds(Rectangle newSize)
         {
             setBounds(newSize);

             // Only controls implementing FixedWidthMode are switched; others just take the new
             // bounds.
             if(getTouchViewControl() instanceof FixedWidthMode)
                 ((FixedWidthMode) getTouchViewControl()).setInFixedWidth(true);
         }

     @Override
         public boolean isSizable()
         {
             return true;
         }

     @Override
         public Sizable.Type getSizableType()
         {
             // The sizable type is decided by the wrapped control, not by this adapter.
             return getTouchViewControl().getSizableType();
         }
 }
