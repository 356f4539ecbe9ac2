/*
 * Remembers a scroll position for each view, starting at the view's initial focal point, and
 * answers from the view's origin offset for views it does not hold.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.view.View;

import java.awt.Point;
import java.util.HashMap;

public class UIViewInfoDirector {

    private class ViewInfo {
        Point scrolledPosition;

        public ViewInfo(View view) {
            scrolledPosition = view.getInitialFocalPoint();
        }
    }

    public HashMap map = new HashMap(5);

    public void addView(View view) {
        // An existing entry is kept, so adding a view twice does not reset its stored position.
        ViewInfo info = (ViewInfo) map.get(view);
        if(info == null){
            info = new ViewInfo(view);
        }
        map.put(view, info);
    }

    public void removeView(View view) {
        map.remove(view);
    }

    public Point getScrolledPosition(View view) {
        ViewInfo info = (ViewInfo) map.get(view);
        if (info == null) {
            return new Point(view.getOriginOffset().x, view.getOriginOffset().y);
        }
        else {
            // Returns the stored Point itself, so a caller that changes it also changes the
            // record.
            return info.scrolledPosition;
        }
    }

    public void setScrolledPosition(View view, Point point) {
        ViewInfo info = (ViewInfo) map.get(view);
        if (info != null) {
            info.scrolledPosition = point;
        }
        else {
            // The recursion stops after one step, because addView has just created the entry.
            addView(view);
            setScrolledPosition(view, point);
        }
    }
}
