/*
 * Notified with the LogicList whose size has changed.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface LogicListSizeObserver
{
    public void logicListSizeChanged( LogicList logicList );
}
