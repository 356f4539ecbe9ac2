package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An interface that allows a resizable control to be locked 
 * into fixed-width mode.
 * This mode, when turned on, declares that the width of the bounding rectangle
 * should be set by the control itself. The width may only be set by the control and we
 * reserve the right to increase the width based on the use of the control and its state.
 * A GET against the size field for a control in fixed-width mode will never return a width
 * that is smaller than what is returned by getMininumSize.
 */
public interface FixedWidthMode extends MinimumSize {

	 /**
	  * When fixed-width mode is on, the returned width is never below getMinimumSize().
	  */
	 Size getSize();
	 /**
	  * Set the whether this control will determine its own width in when
	  * the style changes or text is added. This corresponds to two different  
	  * behaviors. 
	  * false, the default:
	  * the control's width must be manually set and when text or style 
	  * changes then only the height will be adjusted.
	  *  
	  * true:
	  * the control's width will be set by the control - it cannot be manually resized
	  * and when text or style changes then only the width may be adjusted
	  * and the height will never be adjusted.
	  * 
	  * This method will change the way that the user can resize this control.
	  * when true. The height will only be resized by the user (by which the Control will lose the security to resize 
	  * it on its own in the future). The width of the control will be resized programatically by the Control.
	  * @param inFixedWidth
	  */
	 @JsonProperty("inFW")
	 void setInFixedWidth(Boolean inFixedWidth);

	 /**
	  * @return true, it the width of the rectangle that contains 
	  * this Control always has the <b>optimal width </b> for the control, given 
	  * its current state and that rectangle cannot be resized.
	  * This Optimal width will change depending on the current state 
	  * if this control, when it or its contents change in some way.
	  */
	 Boolean getInFixedWidth();
}
