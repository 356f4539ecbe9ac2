/*
 * Wraps one LogicAddOn so the extension loader can return it as the object provided for that
 * add-on.
 */
package com.callazo.logicbuilder.extension;

import com.callazo.addonsupport.logicbuilder.LogicAddOn;

public class LogicAddOnInfo
{
    private LogicAddOn logicAddOn;

    public LogicAddOnInfo(LogicAddOn logicAddOn)
    {
        this.logicAddOn = logicAddOn;
    }

    public LogicAddOn getLogicAddOn()
    {
        return logicAddOn;
    }
}
