/*
 * Fixed DesignTimeEnabled implementation whose flag is set once by the constructor and only read
 * afterwards.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;

public class BasicDesignTimeEnabled implements DesignTimeEnabled
{
    private boolean isDesignTime = false;

    public BasicDesignTimeEnabled(boolean isDesignTime)
    {
        this.isDesignTime = isDesignTime;
    }

    public boolean isDesignTime()
    {
        return isDesignTime;
    }
}
