package com.callazo.green.datatable.engine.where;

/**
 * Declares no methods; implementations are recognised by type alone.
 */
public interface WhereConfiguration
{
 
    // this basically serves as a marker interface.
    
    
    
}
