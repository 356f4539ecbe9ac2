package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListSizeObserver;

/**
 * Tells registered observers when a logic list changes size. Each notification names the list that
 * changed.
 */
public class SizeService {

    private ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * Method addLogicListSizeObserver: allows people to register to know when the size of the logic list changes.
     */
    public void addLogicListSizeObserver( final LogicListSizeObserver logicListSizeObserver, final boolean inGreenEventThread )
    {
        observableOverlord.addObserver( logicListSizeObserver, inGreenEventThread );
    }

    /**
     * Method removeLogicListSizeObserver: allows people to unregister themselves from knowing when the size of the logic list changes.
     */
    public void removeLogicListSizeObserver( final LogicListSizeObserver logicListSizeObserver )
    {
        observableOverlord.removeObserver( logicListSizeObserver );
    }

    /**
     * Observers receive the list itself; no size value is included in the notification.
     */
    public void notifyLogicListSizeChange( final LogicList logicList )
    {
        ObserverNotification observerNotification = new ObserverNotification()
        {
            public void notify( Object observer )
            {
                LogicListSizeObserver sizeObserver = (LogicListSizeObserver) observer;
                sizeObserver.logicListSizeChanged( logicList );
            }
        };
        observableOverlord.notifyObservers( observerNotification );
    }

}
