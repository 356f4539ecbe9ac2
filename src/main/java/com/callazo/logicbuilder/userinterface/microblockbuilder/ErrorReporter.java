package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;

/**
 * Receives the error level of a tab pane so that the owner (a parent tab pane or the
 * application) can mark the tab and work out its own overall error level.
 */
public interface ErrorReporter
{
    /**
     * The tab pane says which tab the level belongs to, so one reporter can serve several panes.
     */
    public void setErrorLevel(TabPane tabPane, ErrorLevel errorLevel);
}
