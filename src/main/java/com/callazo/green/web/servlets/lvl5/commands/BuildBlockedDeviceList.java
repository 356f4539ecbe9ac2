/*
 * Command registered as buildBlockedDeviceList whose execute does nothing with the session,
 * request or message list.
 */
package com.callazo.green.web.servlets.lvl5.commands;

public class BuildBlockedDeviceList extends AbstractCommand
{
    @Override
    public void execute()
    {
    }
}
