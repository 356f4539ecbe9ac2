/*
 * Binds one control program and one of its logic blocks to an action executor, so that callers can
 * run actions against that block through a single reference. Both runAction overloads hand the
 * stored program and block to the executor together with the action and its description, and any
 * ActionException from the executor reaches the caller unchanged.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicAction;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicActionResult;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

public class LogicReferenceImpl implements LogicReference
{
    @NotNull private ControlProgram controlProgram;

    /**
     * The logic block that this reference represents.
     */
    @NotNull private LogicBlock logicBlock;
    
    @NotNull private ControlProgramActionExecutor controlProgramActionExecutor;

    public LogicReferenceImpl(@NotNull ControlProgram controlProgram, @NotNull LogicBlock logicBlock, @NotNull ControlProgramActionExecutor controlProgramActionExecutor)
    {
        this.controlProgram = controlProgram;
        this.logicBlock = logicBlock;
        this.controlProgramActionExecutor = controlProgramActionExecutor;
    }

    /**
     * Always true for this class.
     */
    public boolean isReal()
    {
        return true;
    }

    /**
     * The result is whatever the executor returns for this program and block.
     */
    public <R> R runAction(@NotNull LogicActionResult<R> logicAction, @NotNull String actionDescription) throws ActionException
    {
        return controlProgramActionExecutor.execute(controlProgram, logicBlock, logicAction, actionDescription);
    }

    public void runAction(@NotNull LogicAction logicAction, @NotNull String actionDescription) throws ActionException
    {
        controlProgramActionExecutor.execute(controlProgram, logicBlock, logicAction, actionDescription);
    }

    /**
     * Compares every non-static, non-transient field by reflection, the executor included, so two
     * references to the same block with different executors are not equal.
     */
    @Override
	public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    /**
     * Built by reflection over the same fields as equals, which keeps the two consistent.
     */
    @Override
	public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Reports the number of microblocks in the block's logic list.
     */
    @Override
	public String toString()
    {
        return "LogicReference: " +logicBlock.getLogicList().getMicroblocks().size() + " microblocks.";
    }
}
