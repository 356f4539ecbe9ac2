package com.callazo.green.builder.foundation;

/**
 * Interface definition for objects capable of managing a set of entity editors.
 */
public interface EntityEditorAware {

    /** Returns true if the specified class has an editor otherwise false */
    public abstract boolean hasEditor(Class entity);
    
    /** Returns true if the specified entity has an editor otherwise false */
    public abstract boolean hasEditor(Object entity);

}
