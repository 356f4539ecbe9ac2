package com.callazo.logicbuilder.userinterface.test.control;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.common.view.LogicBlockViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;

import java.awt.Rectangle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The {@code CanvasReset} class handles logic for resetting the logic program
 * canvas to the origin point.
 */
public class CanvasReset {

    /**
     * Resets the canvas view to the origin if nothing in the current logic
     * occupies a negative coordinate.
     *
     * @param controlProgramViewInfoLord this allows manipulation the program's
     * current view.
     */
    public void resetCanvasToOriginIfPossible(ControlProgramViewInfoLord controlProgramViewInfoLord) {
        ControlProgramViewInfo viewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();

        // With no current control program view there is nothing to reset, so the method does
        // nothing.
        if(viewInfo == null) {
            return;
        }

        LogicBlock logicBlock = viewInfo.getCurrentLogicBlock();

        // The view is moved only when every item lies at or beyond the origin. Moving it while an
        // item sits at a negative coordinate could leave that item off the visible canvas.
        if(!isAnythingInNegativeSpace(logicBlock)) {
            resetToOrigin(viewInfo, controlProgramViewInfoLord.getControlProgramUI());
        }
    }

    /**
     * Determines whether there are any microblocks, wires, input/output boxes or any other
     * logic program item which has a negative coordinate.
     *
     * @param logicBlock the program to check.
     * @return true if at any negative coordinates occupied.
     */
    private boolean isAnythingInNegativeSpace(LogicBlock logicBlock) {
        Rectangle rectangle = logicBlock.getLogicList().calculateSmallestRectangle(false);

        // A null rectangle is treated as an empty logic list, so an empty program counts as not
        // negative and is reset.
        if(rectangle == null) {
            return false;
        }

        // A negative x alone is enough. For example, a rectangle at (-5, 20) blocks the reset.
        return rectangle.x < 0 || rectangle.y < 0;
    }

    /**
     * Resets the canvas back to the origin position.
     *
     * @param viewInfo the viewInfo which determines the view's position.
     * @param controlProgramUI this handles the current displayed information.
     */
    private void resetToOrigin(ControlProgramViewInfo viewInfo, ControlProgramUI controlProgramUI) {
        LogicBlockViewInfo logicViewInfo = viewInfo.getCurrentViewInfo();
        // Only the left and top expansions are zeroed. The right and bottom expansions are read
        // back from the UI so that they keep their current values.
        logicViewInfo.setExpansionInfo(0,
                                       controlProgramUI.getRightExpansion(),
                                       0,
                                       controlProgramUI.getBottomExpansion());
        // The view info is handed back to the UI so that the changed expansion takes effect in the
        // display.
        controlProgramUI.setCurrentViewInfo(logicViewInfo);
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
