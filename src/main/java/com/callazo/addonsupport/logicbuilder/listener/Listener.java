package com.callazo.addonsupport.logicbuilder.listener;

/**
 * Parent interface for all listener types.
 */
public interface Listener
{
}
