/*
 * Lines up the text base lines of several controls with the base line of a primary control, moving
 * each one only vertically.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Point;
import java.util.List;

public class BaseLineUserUtility {

    public static void alignBaseLineUserControls(TouchViewControlAdapter primaryTouchViewControl, List<TouchViewControlAdapter> touchViewBaseLineUserControls) {

        // The primary and every listed control must wrap a BaseLineUser, or the cast throws
        // ClassCastException.
        BaseLineUser baseLineUser = (BaseLineUser) primaryTouchViewControl.getTouchViewControl();
        // This is the base line's absolute y: the primary's top plus its offset from the top. For
        // example, 100 + 14 = 114.
        int alignToThisBaseLine = primaryTouchViewControl.getLocation().y + baseLineUser.fetchBaseLineFromTop();

        for (TouchViewControlAdapter touchViewControlAdapter : touchViewBaseLineUserControls) {
            baseLineUser = (BaseLineUser) touchViewControlAdapter.getTouchViewControl();
            // The control's top moves so that its own offset lands on the shared line: with offset
            // 10, the top is set to 114 - 10 = 104, and x is kept.
            int newY = alignToThisBaseLine - baseLineUser.fetchBaseLineFromTop();
            Point location = touchViewControlAdapter.getLocation();
            touchViewControlAdapter.setLocation(location.x, newY);
        }

    }
}
