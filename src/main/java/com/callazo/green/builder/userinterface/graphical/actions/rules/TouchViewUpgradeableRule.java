/*
 * Rule value that is true only when the given view is a TouchViewAdapter whose touch view has type
 * IMPRESS or SYSTEM_TOUCH; every other view, including other touch view types, yields false.
 */
package com.callazo.green.builder.userinterface.graphical.actions.rules;

import com.callazo.green.builder.foundation.actuators.RuleValue;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;

public class TouchViewUpgradeableRule extends RuleValue
{
   public boolean applyRule(final View view)
   {
      // Reset first so a true left over from an earlier view does not carry into this one.
      setValue(false);
      if (view instanceof TouchViewAdapter)
      {
         TouchViewAdapter touchViewAdapter = (TouchViewAdapter)view;
         final TouchViewType touchViewType = touchViewAdapter.getTouchView().getType();
         //return true if the touchview is an Impress or System Touch view.
         if (touchViewType == TouchViewType.IMPRESS || touchViewType == TouchViewType.SYSTEM_TOUCH)
         {
            setValue(true);
         }
      }
      return getValue();
   }
}
