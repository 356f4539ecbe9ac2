package com.callazo.green.addonsupport.access;

/**
 * An aspect that holds changes until the action that made them ends; it is committed together
 * with the write action of its location's context.
 */
public interface CommittableAspect extends Aspect {
    /**
     * Writes the changes held by the aspect.
     *
     * @throws Exception if the changes cannot be written
     */
    void commit() throws Exception;
}
